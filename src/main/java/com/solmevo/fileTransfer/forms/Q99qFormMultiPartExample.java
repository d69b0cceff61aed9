package com.solmevo.fileTransfer.forms;

/**
 * <p>Example of the HTML multipart form that the portal servlets print.</p>
 */

public class Q99qFormMultiPartExample {

	/**
	 * Builds a multipart form that posts to the servlet.
	 * 
	 * @param servletName Name of the servlet, relative URL of the form action.
	 * @param numMax Number of file fields.
	 * @return HTML page with the form.
	 */
	public static String getMultiPartForm(String servletName, int numMax) {
		StringBuffer form = new StringBuffer();
		form.append("<html><body>\n");
		form.append("<form action=\"" + servletName + "\" method=\"post\" enctype=\"multipart/form-data\">\n");
		for(int i = 1; i <= numMax; i++) {
			form.append("<input type=\"file\" name=\"fichero" + i + "\"><br>\n");
		}
		form.append("<input type=\"submit\" value=\"Enviar\">\n");
		form.append("</form>\n</body></html>");
		return form.toString();
	}
}
