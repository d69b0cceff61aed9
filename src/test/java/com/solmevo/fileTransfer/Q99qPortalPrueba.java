package com.solmevo.fileTransfer;

import com.solmevo.fileTransfer.servlets.portals.Q99qServletPortal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test subclass of the portal: answers the form's "nombre" field and the 
 * references it stored, then deletes them with clearResources.
 */
public class Q99qPortalPrueba extends Q99qServletPortal {

	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		super.doPost(req, res);
		try {
			res.getWriter().print(getParameter(req, "nombre") + "|" + req.getAttribute("_resultados"));
			if(req.getAttribute("_resultados") != null)
				clearResources(req);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		finishQ99qFileUploaderServlet(req);
	}
}
