/*
 * Stand-in for the nixr service of the Surelock kiosk lock, which is not part of this repository.
 * It listens on localhost:3333 and speaks as SocketClient does (DataInputStream.readUTF and
 * DataOutputStream.writeUTF): on each connection it sends the current status, "true" or "false";
 * "launch surelock" sets it true, "exit surelock" sets it false, and after each of them it sends
 * the new status; anything else is logged and changes nothing. Started by the init script nix-init.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NixrServer {
	static volatile boolean active = false;

	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(3333, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("nixr listening on localhost:3333");
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	static void serve(Socket socket) {
		try (socket;
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			out.writeUTF(String.valueOf(active));
			while (true) {
				String command = in.readUTF();
				System.out.println("received: " + command);
				if (command.equals("launch surelock"))
					active = true;
				else if (command.equals("exit surelock"))
					active = false;
				else
					continue;
				out.writeUTF(String.valueOf(active));
			}
		} catch (IOException e) {
			System.out.println("connection closed: " + e);
		}
	}
}
