package com.solmevo.fileTransfer;

import com.solmevo.fileTransfer.servlets.Q99qFileUploaderServlet;
import com.solmevo.jDebug.Q99qDebug;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test subclass of the portal: answers the form's "nombre" field and the 
 * references it stored, then deletes them with clearResources.
 */
public class Q99qPortalPrueba extends Q99qFileUploaderServlet {

	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		try {
			super.doPost(req, res);
			res.getWriter().print(getParameter(req, "nombre") + "|" + req.getAttribute("_resultados"));
			clearResources(req);
		} catch (Exception e) {
			Q99qDebug.trace(e.getMessage());
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			finishQ99qFileUploaderServlet(req);
		}
	}
}
