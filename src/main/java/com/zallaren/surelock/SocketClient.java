package com.zallaren.surelock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * The SocketClient module creates and monitors socket connection between nix
 * and nixr.
 *
 */
public class SocketClient extends Thread {
	static Logger log = Logger.getLogger(SocketClient.class);
	static Socket socket = null;

	public void run() {
		try {
			socket = new Socket("localhost", SurelockConstants.port);
			new StatusReader(socket).start();
			while (true) {
			}
		} catch (Exception e) {
			log.error("Error in SocketClient thread" + e.getMessage() + e);
		}
	}

	/**
	 * 
	 * Handles the procedure to send data to the nixr process. It sends the data to
	 * the opened socket, data once written to the socket, is read by the nixr
	 * process.
	 * 
	 * @param command Data(command) to be communicated to the nixr process
	 */
	public static String sendDataToServer(String command) throws IOException, InterruptedException {
		try {
			if (socket != null) {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeUTF(command);
				out.flush();
				log.info("sent data to server");
			}
			return "Sent successfully";
		} catch (Exception e) {
			log.error("Error in sendDataToServer" + e.getMessage() + e);
			return null;
		}
	}

	public class StatusReader extends Thread {
		protected Socket socket;

		public StatusReader(Socket clientSocket) {
			this.socket = clientSocket;
		}

		/**
		 * 
		 * Listens to the socket at a fixed 1 second interval and updates the buttons
		 * when any data is present on the socket
		 * 
		 */
		public void run() {
			DataInputStream in = null;
			try {
				in = new DataInputStream(socket.getInputStream());
				String status = null;
				while (true) {
					try {
						Thread.sleep(1000);
						if(in.available() != 0) {
							 status = in.readUTF();
							log.info("status=" + status);
							if (status != null && status.equals("true"))
								SystemCommands.serverActive = true;
							else
								SystemCommands.serverActive = false;
							LoginFrame.updateButtonsForServerStatus();
						}
					} catch (Exception e) {
						log.error("Error in StatusReader" + e.getMessage() + e);
					}
				}
			} catch (IOException e) {
				log.error("Error in StatusReader" + e.getMessage() + e);
			} finally {
				try {
					in.close();
					socket.close();
				} catch (IOException e) {
					log.error("Error in StatusReader" + e.getMessage() + e);
				}
			}
		}
	}
}
