package com.solmevo.jDebug;

/**
 * <p>Trace of the file transfer application.</p>
 */

public class Q99qDebug {

	/**
	 * Writes the line to the server's output.
	 * 
	 * @param linea Line to write.
	 */
	public static void trace(String linea) {
		System.out.println(linea);
	}
}
