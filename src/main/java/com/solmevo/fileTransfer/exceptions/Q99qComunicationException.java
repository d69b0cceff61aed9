package com.solmevo.fileTransfer.exceptions;

import javax.servlet.ServletException;

/**
 * <p>Communication error with the destination URL.</p>
 */

public class Q99qComunicationException extends ServletException {

	public Q99qComunicationException(String message) {
		super(message);
	}
}
