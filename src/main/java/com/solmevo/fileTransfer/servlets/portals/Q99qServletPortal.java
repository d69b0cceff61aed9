package com.solmevo.fileTransfer.servlets.portals;

import com.solmevo.fileTransfer.exceptions.Q99qComunicationException;
import com.solmevo.fileTransfer.exceptions.Q99qFileException;
import com.solmevo.fileTransfer.exceptions.Q99qInitServletException;
import com.solmevo.fileTransfer.exceptions.Q99qNoMultipartException;
import com.solmevo.fileTransfer.exceptions.Q99qNotValidExtension;
import com.solmevo.fileTransfer.servlets.Q99qFileUploaderServlet;
import com.solmevo.jDebug.Q99qDebug;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Servlet implementation class for Servlet: Q99qServletPortal.</p>
 * 
 * <p>Subclass of Q99qFileUploaderServlet for a portal without popup windows.</p>
 * 
 * <p>Servlet starts by init() method and it doesn't change respect to 
 * Q99qFileUploaderServlet.<br>
 * doPost () method calls the base doPost ().<br>
 * Unless the accion parameter is "form", it then reads the results, 
 * executing the perform method of the servlet itself.</p>
 * 
 * <p>perform (StringTokenizer) method prints the results to the standard 
 * output.</p>
 */

public class Q99qServletPortal extends Q99qFileUploaderServlet {

	public void init() throws Q99qInitServletException, ServletException {

		super.init();
		
	}
	
	/** 
	 * <p>Runs the base POST processing and, unless the form was requested, 
	 * prints the upload results. Exceptions are written to the trace and 
	 * answered with an error status. The request's uploader is then removed.</p>
	 * 
	 * @param req Servlet HTTP request.
	 * @param res Servlet HTTP response.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) {

		try {
			super.doPost(req, res);

			if(req.getParameter("accion")!= null && req.getParameter("accion").equals("form"))
				return;

			perform(super.getResultados(req));
			
			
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
		} finally {
			finishQ99qFileUploaderServlet(req);
		}
	}	

	/** 
	 * <p>Outputs the end date of the sending and each one of the results 
	 * of the sent files.</p>
	 * 
     */
	private void perform(StringTokenizer resultados) {

		int cont=0;
		System.out.println("Envio de ficheros finalizado: " +
				new Date());
		while(resultados.hasMoreTokens()){
			cont++;
			System.out.println("Fichero (" + cont + "): " +
					resultados.nextToken());				
		}
	}
	
}
