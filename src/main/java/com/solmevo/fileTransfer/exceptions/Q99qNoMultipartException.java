package com.solmevo.fileTransfer.exceptions;

import javax.servlet.ServletException;

/**
 * <p>The request is not a multipart form.</p>
 */

public class Q99qNoMultipartException extends ServletException {

	public Q99qNoMultipartException(String message) {
		super(message);
	}
}
