package com.solmevo.fileTransfer.servlets;

import com.solmevo.fileTransfer.config.Q99qConfig;
import com.solmevo.fileTransfer.exceptions.Q99qComunicationException;
import com.solmevo.fileTransfer.exceptions.Q99qFileException;
import com.solmevo.fileTransfer.exceptions.Q99qInitServletException;
import com.solmevo.fileTransfer.exceptions.Q99qNoMultipartException;
import com.solmevo.fileTransfer.exceptions.Q99qNotValidExtension;
import com.solmevo.fileTransfer.forms.Q99qFormMultiPartExample;
import com.solmevo.fileTransfer.util.Q99qFileUpload;
import com.solmevo.jDebug.Q99qDebug;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Base servlet of the file transfer application. It processes the GET and 
 * POST HTTP methods.</p>
 * 
 * <p>Servlet starts by init() method, which reads the init parameters 
 * configFile and rol and loads the rest of the configuration from the 
 * configuration file.</p>
 * 
 * <p>doPost (HttpRequest, HttpResponse) and doGet (HttpRequest, HttpResponse) 
 * either print the multipart form, upload the received files to the 
 * destination URL or delete previously uploaded references.</p>
 */

public class Q99qFileUploaderServlet extends HttpServlet {
	public String _rol;
	public long _fileMax = 1000000000;
	public int _numMax = 1;
	public HashSet _fileExtensions;
	public String _destinationPath;
	public String _separator = "/";
	public String _configFile; 
	public String _destinoURL;
	public int _sizeThreshold = 10000000;
	public String _tempRepository="/tmp/";
	
	private Hashtable uploaders = new Hashtable();
	
	/** 
	 * <p>Loads the servlet parameters and writes the resulting configuration 
	 * to the trace. The servlets should set a configFile and a rol.</p>
	 * 
	 * <p>For example:<br>
	 * &lt;servlet&gt;<br>
	 * &nbsp;&nbsp;&lt;servlet-name&gt; FileServlet &lt;/servlet-name&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;servlet-class&gt; FileServlet &lt;servlet-class&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;init-param&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;param-name&gt; configFile &lt;/param-name&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;param-value&gt; usr.jsp?page=params.jsp&id=fitxategi &lt;/param-value&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;/init-param&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;init-param&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;param-name&gt; rol &lt;/param-name&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;param-value&gt; portal &lt;/param-value&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;/init-param&gt;<br>
	 * &lt;servlet&gt;</p>
	 */
	public void init() throws Q99qInitServletException, ServletException{
		super.init();
		Q99qDebug.trace("Q99qFileUploaderServlet. init ()");
		
		try{
			//BASIC CONFIG ===========================================
			cargaDeParametrosInvariables();
			cargaDeParametrosVariables();
		}catch(Exception e){
			e.printStackTrace();
			throw new Q99qInitServletException("Q99qFileUploaderServlet init() --> Error: " + e.getMessage());
		}

		escribirConfiguracionServlet();	
	}
	
	/** 
	 * Prints the multipart form when accion is "form"; otherwise uploads the 
	 * files or deletes the given references and publishes the result 
	 * according to the servlet rol.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws Q99qComunicationException, IOException, Q99qNoMultipartException,
			Q99qFileException, Q99qNotValidExtension {
		String _resultados = "";
		Hashtable parametros = new Hashtable();
		Q99qFileUpload uploader = null;
		req.setAttribute("parametros", parametros);

		PrintWriter out = res.getWriter();
		String accion = req.getParameter("accion");
		if(accion != null && accion.equalsIgnoreCase("form")) {
			out.println(
				Q99qFormMultiPartExample.getMultiPartForm(
					getServletName(), _numMax));
		} else {
			uploader =  new Q99qFileUpload(req,this);
			// Only portal subclasses read it back (clearResources) and remove it (finishQ99qFileUploaderServlet)
			if(_rol.equals("portal"))
				uploaders.put(req, uploader);
			//Se comprueba si se trata de una operación de borrado
			if(req.getParameter("accion") != null &&
					req.getParameter("accion").trim().equals("deleteReferences")){
				if(_rol.equals("intermediario")){
					//Se trata de una operación de borrado
					uploader.deleteFiles(URLDecoder.decode(
							req.getParameter("deleteReferences")) , this._destinoURL);
				}else if(_rol.equals("destino")){
					uploader.deleteFiles(URLDecoder.decode(
							req.getParameter("deleteReferences")), this._destinoURL);
				}
			}else{
				//No se trata de una operación de borrado
				uploader.upLoadFiles(_destinoURL);
			}
			if(_rol.equals("portal")) {
				if(!uploader.response.equals("")) {
					_resultados=uploader.response.trim().substring(3,
							uploader.response.trim().length());
					req.setAttribute("_resultados", _resultados);
					req.setAttribute("uploader.response", uploader.response);
				}
				else {
					_resultados="";
					req.setAttribute("_resultados", _resultados);
				}
			}else if(_rol.equals("destino")){
				out.print(uploader.resultado.trim());
			}else if(_rol.equals("intermediario")){
				out.print(uploader.response.trim());
			}
		}
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		doPost(req, res);
	}
	
	/**
	 * There are 2 basic parameters to control servlets behaviour: configFile 
	 * and rol, both read from the servlet init parameters.
	 */
	private void cargaDeParametrosInvariables (){
		//PARAMETROS PROPIOS DEL SERVLET------------------------------------
		_configFile = getInitParameter("configFile");
		_rol = getInitParameter("rol");
	}
	
	/**
	 * Reads the servlet parameters from the configuration file, using the 
	 * servlet name as key prefix.<br>
	 * Maximum file size, maximum number of files, size threshold and temporal 
	 * repository keep their default values when they are not configured.
	 * 
	 * @throws IOException I/O input or output error.
	 * @throws ClassNotFoundException The class has not been found.
	 */
	private void cargaDeParametrosVariables() throws IOException,
			ClassNotFoundException {
		
		_destinoURL = Q99qConfig.getProperty(
			_configFile, this.getServletName() + "_destinoURL");
		
		_destinationPath = Q99qConfig.getProperty(
			_configFile, this.getServletName() + "_destinationPath");
		
		_separator = Q99qConfig.getProperty(
			_configFile ,this.getServletName() + "_separator");
		
		if(Q99qConfig.getProperty(_configFile, this.getServletName() + "_maxFileSize") != null){
			_fileMax = new Long(Q99qConfig.getProperty(
					_configFile, this.getServletName() + "_maxFileSize"));
		}
		
		if(Q99qConfig.getProperty(_configFile, this.getServletName() + "_maxNum") != null){
			_numMax = new Integer(Q99qConfig.getProperty(
					_configFile, this.getServletName() + "_maxNum"));
		}
		
		if(Q99qConfig.getProperty(_configFile, this.getServletName() + "_sizeThreshold") != null){
			_sizeThreshold = new Integer(Q99qConfig.getProperty(
					_configFile, this.getServletName() + "_sizeThreshold"));
		}
		
		if(Q99qConfig.getProperty(_configFile, this.getServletName() + "_tempRepository") != null){
			_tempRepository=Q99qConfig.getProperty(
					_configFile, this.getServletName() + "_tempRepository");
		}
		
		if(Q99qConfig.getProperty(_configFile, this.getServletName() + "_fileExtensions") != null){
			_fileExtensions = new HashSet();
			StringTokenizer tokenizer = new StringTokenizer(
					Q99qConfig.getProperty(
							_configFile , this.getServletName() + "_fileExtensions"),"|");
			while (tokenizer.hasMoreTokens()) {
				_fileExtensions.add(tokenizer.nextToken());
			}
		}
	}

	/**
	 * Outputs all configuration parameters to the trace.<br>
	 * This method is called when servlet initialization parameters are set.
	 */
	public void escribirConfiguracionServlet() {
		Q99qDebug.trace("=="+this.getServletName()+"==");
		Q99qDebug.trace("=parametros = de = iniciacion ===");
		Q99qDebug.trace("\t. _rol ->\t" + _rol);
		Q99qDebug.trace("\t. _fileMax ->\t" + _fileMax);
		Q99qDebug.trace("\t. _numMax ->\t" + _numMax);
		Q99qDebug.trace("\t. _fileExtensions ->\t" + _fileExtensions);
		Q99qDebug.trace("\t. _destinationPath ->\t" + _destinationPath);
		Q99qDebug.trace("\t. _separator ->\t" + _separator);
		Q99qDebug.trace("\t. _configFile ->\t" + _configFile);
		Q99qDebug.trace("\t. _destinoURL ->\t" + _destinoURL);
		Q99qDebug.trace("================================");
	}
	
	/**
	 * Builds a StringTokenizer over the upload results stored in the request.
	 * 
	 * @param req Servlet HTTP request.
	 * @return Returns an StringTokenizer object, empty if there are no results.
	 */
	protected StringTokenizer getResultados(HttpServletRequest req) {
		StringTokenizer resultados = null;
		String _resultados = (String)req.getAttribute("_resultados");
		String uploaderResponse = null;
		if(_resultados != null && !_resultados.equals("")){
			uploaderResponse = (String) req.getAttribute("uploader.response");
			resultados = new StringTokenizer(
					uploaderResponse.trim().substring(3,
						uploaderResponse.trim().length()), "###");
		}else{
			resultados = new StringTokenizer("");
		}
		
		return resultados;
	}
	
	/**
	 * Deletes the files referenced by the results stored in the request, 
	 * using the uploader of that request.
	 * 
	 * @param req Servlet HTTP request.
	 * @throws Q99qComunicationException Communication error.
	 * @throws Q99qFileException Specific exception for files.
	 */
	protected void clearResources(HttpServletRequest req) throws Q99qComunicationException, Q99qFileException {
		String _resultados = (String)req.getAttribute("_resultados");
		Q99qFileUpload uploader = (Q99qFileUpload)uploaders.get(req);
		uploader.deleteFiles(_resultados,this._destinoURL);
	}
	
	/**
	 * Looks up a parameter in the Hashtable of parameters saved in the request.
	 * 
	 * @param req Servlet HTTP request.
	 * @param parameter Parameter to search in the Hashtable.
	 * @return Result of parameter's search in the Hashtable.
	 */
	public String getParameter(HttpServletRequest req, String parameter) {
		Hashtable parametros = (Hashtable) req.getAttribute("parametros");
		if(parametros.get(parameter) != null)
			return(String) parametros.get(parameter);
		return null;
	}
	
	/**
	 * Removes the uploader of the request from the Hashtable of uploaders.
	 * 
	 * @param req Servlet HTTP request.
	 */
	protected void finishQ99qFileUploaderServlet(HttpServletRequest req)
	{
		uploaders.remove(req);
	}
}
