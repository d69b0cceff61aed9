package com.solmevo.fileTransfer.servlets.portals;

import com.solmevo.fileTransfer.exceptions.Q99qComunicationException;
import com.solmevo.fileTransfer.exceptions.Q99qFileException;
import com.solmevo.fileTransfer.exceptions.Q99qInitServletException;
import com.solmevo.fileTransfer.exceptions.Q99qNoMultipartException;
import com.solmevo.fileTransfer.exceptions.Q99qNotValidExtension;
import com.solmevo.fileTransfer.servlets.Q99qFileUploaderServlet;
import com.solmevo.jDebug.Q99qDebug;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Servlet implementation class for Servlet: Q99qServletPortalPopUp.</p>
 * 
 * <p>Subclass of Q99qFileUploaderServlet for a portal that works in a popup 
 * window.</p>
 * 
 * <p>Servlet starts by the initial method init() and its behavior is the 
 * one of Q99qFileUploaderServlet.<br>
 * doPost () method calls the base doPost ().</p>
 * 
 * <p>The difference is in performResponse () method, which is the one 
 * responsible of forwarding the response of this particular servlet to the 
 * results page.</p>
 */

public class Q99qServletPortalPopUp extends Q99qFileUploaderServlet {

	public void init() throws Q99qInitServletException, ServletException {

		super.init();

	}

	/** 
	 * <p>Runs the base POST processing and, unless the form was requested, 
	 * forwards to the results page. Exceptions are written to the trace and 
	 * answered with an error status. The request's uploader is then removed.</p>
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) {

		try {
			super.doPost(req, res);

			if(req.getParameter("accion")!= null && req.getParameter("accion").equals("form"))
				return;

			performResponse(req, res);

		} catch (Q99qComunicationException e) {
			Q99qDebug.trace(e.getMessage());
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (IOException e) {
			Q99qDebug.trace(e.getMessage());
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (Q99qFileException e) {
			Q99qDebug.trace(e.getMessage());
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (Q99qNotValidExtension e) {
			Q99qDebug.trace(e.getMessage());
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (Q99qNoMultipartException e) {
			Q99qDebug.trace(e.getMessage());
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			Q99qDebug.trace(e.getMessage());
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			finishQ99qFileUploaderServlet(req);
		}
	}	

	/**
	 * <p>Appends the upload results to the referencia parameter of 
	 * /resultados.jsp and forwards the request there.</p>
	 */
	private void performResponse(HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {

		String url = "/resultados.jsp?referencia=";
		String contestacion = "";

		StringTokenizer resultados = super.getResultados(req);
		while(resultados.hasMoreTokens()){
			contestacion = contestacion + resultados.nextToken();				
		}

		url = url + URLEncoder.encode(contestacion);
		RequestDispatcher rd = req.getRequestDispatcher(url);
		rd.forward(req, res);

	}

}
