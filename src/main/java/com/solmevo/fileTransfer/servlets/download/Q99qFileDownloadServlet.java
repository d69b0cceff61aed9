/*
 * Relays a download: sends the request's sessionToken, documentId and fileName as a POST to a URL
 * read from the configuration file under the servlet's name, then copies the remote response body
 * to the client as an attachment. GET is handled the same as POST.
 */
package com.solmevo.fileTransfer.servlets.download;

import com.solmevo.fileTransfer.config.Q99qConfig;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class Q99qFileDownloadServlet extends HttpServlet {

	/**
	 * Set by init from the configFile init parameter and used by each request to look up the
	 * remote URL.
	 */
	private String _configFile;

	public void init() throws ServletException {
		_configFile = getInitParameter("configFile");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		PostMethod method = null;
		//Recogida de Parametros
		try{
	        String sessionToken = req.getParameter("sessionToken");
	        String documentId = req.getParameter("documentId");
	        String fileName = req.getParameter("fileName");
	        HttpClient client = new HttpClient();
	        // The key is the servlet name plus "_URL", so each servlet mapping can point to its
	        // own remote URL.
	        method = new PostMethod(Q99qConfig.getProperty(_configFile, this.getServletName() + "_URL") );
	        method.addParameter("sessionToken",sessionToken);
	        method.addParameter("documentId",documentId);
	        method.addParameter("fileName",fileName);

	        int statusCode = client.executeMethod(method);
	        // Any status other than 200 aborts before response headers are set; the outer catch
	        // turns it into a ServletException.
	        if(statusCode != HttpStatus.SC_OK){
	        	throw new ServletException("Error en la invocacion");
	        }
	        //*** Reading  **************************************
	        InputStream inputStream = method.getResponseBodyAsStream();
	        resp.setContentType("application/x-download");
	        // The attachment is named after documentId, while fileName is only passed on to the
	        // remote server.
	        resp.setHeader("Content-disposition", "attachment; filename=" + documentId);
	        try {
	            ServletOutputStream outs = resp.getOutputStream();
	            int theByte = -1;
	            // read() returns -1 at end of stream, which ends the byte-by-byte copy.
	            while((theByte = inputStream.read()) >= 0)
	            {
	                outs.write(theByte);
	            }
	            outs.flush();
	            outs.close();
	            inputStream.close();
	        }catch (IOException ioe){
	        	ioe.printStackTrace(System.out);
	            throw ioe;
	        }
	        method.releaseConnection();
		}catch (Exception e) {
	        // method is still null if the URL lookup or PostMethod construction failed, so there
	        // is no connection to release.
	        if (method != null) method.releaseConnection();
	        throw new ServletException(e.getMessage());
	    }

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
}
