package com.solmevo.fileTransfer.exceptions;

import javax.servlet.ServletException;

/**
 * <p>The content type of an uploaded file is not in the configured list.</p>
 */

public class Q99qNotValidExtension extends ServletException {

	public Q99qNotValidExtension(String message) {
		super(message);
	}
}
