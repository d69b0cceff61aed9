package com.solmevo.fileTransfer.exceptions;

import javax.servlet.ServletException;

/**
 * <p>Error while receiving, storing or deleting files.</p>
 */

public class Q99qFileException extends ServletException {

	public Q99qFileException(String message) {
		super(message);
	}
}
