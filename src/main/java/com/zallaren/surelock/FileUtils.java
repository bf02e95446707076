package com.zallaren.surelock;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.apache.log4j.Logger;

/**
 *         Used for file operations
 * 
 */
public class FileUtils {

	static Logger log = Logger.getLogger(FileUtils.class);

	/**
	 * 
	 * Used to write to the file
	 * 
	 * @param file     File in which the data needs to be written
	 * @param data     Data to be written to the file
	 * @param isAppend value is 'true' to append to already existing file of false
	 *                 creates a new file. Example: true/false
	 * 
	 */
	public static boolean writeToFile(File file, String data, boolean isAppend) {

		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, isAppend))) {
			bw.write(data);
			return true;
		} catch (Exception e) {
			log.error("Cannot write to file " + file.getAbsolutePath() + ". " + e.getMessage(), e);
		}
		return false;

	}

}
