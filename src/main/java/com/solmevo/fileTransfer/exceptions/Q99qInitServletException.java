package com.solmevo.fileTransfer.exceptions;

import javax.servlet.ServletException;

/**
 * <p>Error while loading the servlet configuration in init().</p>
 */

public class Q99qInitServletException extends ServletException {

	public Q99qInitServletException(String message) {
		super(message);
	}
}
