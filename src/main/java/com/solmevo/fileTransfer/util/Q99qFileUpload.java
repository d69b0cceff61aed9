/*
 * Receives a multipart upload on behalf of a servlet and either writes each uploaded file into a
 * new random folder under the servlet's destination path or forwards it as a multipart POST to
 * another URL. It also deletes stored files, either locally or by asking a remote server to do so.
 * The constructor checks the request and sets up a DiskFileUpload from the servlet's temp
 * repository and size limit; upLoadFiles then parses the request once, checks content types and
 * sends each item to sendFiles or to getFileName and almacenarFichero. Results build up in the
 * public fields resultado and response across calls on one instance, and in the "portal" role
 * entries are joined with "###".
 */
package com.solmevo.fileTransfer.util;

import com.solmevo.fileTransfer.exceptions.Q99qComunicationException;
import com.solmevo.fileTransfer.exceptions.Q99qFileException;
import com.solmevo.fileTransfer.exceptions.Q99qNoMultipartException;
import com.solmevo.fileTransfer.exceptions.Q99qNotValidExtension;
import com.solmevo.fileTransfer.multipart.Q99qInputStreamPartSource;
import com.solmevo.fileTransfer.servlets.Q99qFileUploaderServlet;
import com.solmevo.jDebug.Q99qDebug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
 * <p/>
 * Title: Q99qFileUpload
 * </p>
 * <p/>
 * <p/>
 * Description: Clase para enviar los ficheros
 * </p>
 *
 */
public class Q99qFileUpload {
    /**
     * Incremented on every sendFiles call and every remote deleteFiles call; sendFiles puts it
     * into the part name.
     */
    private int cont = 0;
    private HttpServletRequest _request;
    private DiskFileUpload _file;
    private Q99qFileUploaderServlet _servlet;
    /**
     * Holds the full paths of files stored locally; upLoadFiles resets it when destino is null.
     */
    public String resultado = "";
    /**
     * In the "portal" role this gathers "###"-prefixed response bodies or stored paths; in other
     * roles it holds only the last remote response body.
     */
    public String response = "";

    public Q99qFileUpload(HttpServletRequest request, Q99qFileUploaderServlet servlet) throws Q99qNoMultipartException {
        _request = request;
        _servlet = servlet;

        // A deleteReferences POST from deleteFiles is a plain form post, so it is let through even
        // though it is not multipart.
        if (!FileUpload.isMultipartContent(request) && !"deleteReferences".equals(request.getParameter("accion"))) {
            throw new Q99qNoMultipartException("El formulario no es multipart");
        }

        DiskFileUpload file = new DiskFileUpload();
        // Items over 100 bytes are buffered to temp files in the repository path, and parseRequest
        // throws FileUploadException if the whole request exceeds _fileMax.
        file.setSizeThreshold(100);
        file.setRepositoryPath(_servlet._tempRepository);
        file.setSizeMax(_servlet._fileMax);
        _file = file;
    }

    /**
     * A null destino stores the files locally; otherwise each named file is forwarded to the URL
     * in destino.
     */
    public void upLoadFiles(String destino) throws Q99qFileException, Q99qComunicationException, Q99qNotValidExtension {
        List items = null;
        FileItem fileItem = null;

        try {
            items = _file.parseRequest(_request);
            Iterator iterator = items.iterator();
            if (_servlet._fileExtensions != null) {
                // extensionValida consumes this iterator, which is why a fresh one is taken just
                // below.
                extensionValida(iterator);
            }
            iterator = items.iterator();

            String path = _servlet._destinationPath;

            if (destino == null) {
                resultado = "";
                // Local files go into a new random folder, and path becomes that folder name plus
                // separator, relative to _destinationPath, which almacenarFichero and resultado
                // prepend.
                path = this.getNewFolder(_servlet._destinationPath) + _servlet._separator;
            }
            // In the "portal" role this table must already be set as a request attribute, because
            // form fields are copied into it.
            Hashtable parametros = (Hashtable) _request.getAttribute("parametros");

            while (iterator.hasNext()) {
                fileItem = (FileItem) iterator.next();

                if (_servlet._rol.equals("portal")) {
                    if (fileItem.isFormField()) {
                        Q99qDebug.trace(fileItem.getFieldName() + ":" + fileItem.getString());
                        parametros.put(fileItem.getFieldName(), fileItem.getString());
                        _request.setAttribute("parametros", parametros);
                    }
                }

                if (destino != null && fileItem.getName() != null && !fileItem.getName().trim().equals("")) {
                    // The name is encoded twice because the receiver decodes the fileName
                    // parameter once more: "a b.txt" becomes "a+b.txt", then "a%2Bb.txt", the
                    // container yields "a+b.txt" and URLDecoder yields "a b.txt".
                    sendFiles(fileItem.getInputStream(), destino + "?fileName=" + URLEncoder.encode(URLEncoder.encode(fileItem.getName())), fileItem.getName(), fileItem.getSize());
                } else if (fileItem.getName() != null && !fileItem.getName().trim().equals("")) {
                    String fileName = getFileName(fileItem.getName());
                    almacenarFichero(fileItem, path, fileName);
                    resultado += _servlet._destinationPath + path + fileName;
                }
                // Frees the item's temp storage once it has been sent or written.
                fileItem.delete();
            }
            items.clear();
        } catch (FileUploadException e) {
            // fileItem is still null if parseRequest failed, so cleanup errors are swallowed
            // before the exception is wrapped.
            try {
                fileItem.delete();
            } catch (Exception ex) {
            }
            try {
                items.clear();
            } catch (Exception ex) {
            }
            e.printStackTrace();
            throw new Q99qFileException("Q99qFileException: (" + _servlet._rol + ") "  + e.getMessage());
        } catch (IOException e) {
            try {
                fileItem.delete();
            } catch (Exception ex) {
            }
            try {
                items.clear();
            } catch (Exception ex) {
            }
            e.printStackTrace();
            throw new Q99qFileException("Q99qFileException: (" + _servlet._rol + ")" + e.getMessage());
        }
    }

    /**
     * Streams one file to URLDest as a multipart POST and records the response body in response;
     * any transport error or non-200 status becomes a Q99qComunicationException.
     */
    private void sendFiles(InputStream io, String URLDest, String fileName, long fileSize) throws Q99qComunicationException {
        cont++;
        Random random = new Random();
        HttpClient client = new HttpClient();

        MultipartPostMethod method = new MultipartPostMethod(URLDest);
        Q99qInputStreamPartSource source = new Q99qInputStreamPartSource(fileName, io, fileSize);
        // Part names are made unique per call, for example cont 2 and random 12345 give
        // "fileName212345".
        FilePart fPart = new FilePart("fileName" + cont + random.nextInt(), source);

        method.addPart(fPart);

        int statusCode = -1;
        int intentos = 0;

        while ((statusCode == -1) && (intentos < 3)) {
            try {
                statusCode = client.executeMethod(method);
            } catch (HttpRecoverableException e) {
                e.printStackTrace();
                // The connection is released before the exception is rethrown as a
                // Q99qComunicationException.
                method.releaseConnection();
                throw new Q99qComunicationException("Q99qComunicationException ERROR (" + _servlet._rol + ")  sendFiles : " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                method.releaseConnection();
                throw new Q99qComunicationException("Q99qComunicationException ERROR:  (" + _servlet._rol + ") " + "sendFiles : " + e.getMessage());
            }
        }
        // The body is read before releaseConnection, which frees the response stream.
        byte[] responseBody = method.getResponseBody();
        method.releaseConnection();
        if (statusCode != HttpStatus.SC_OK) {
            throw new Q99qComunicationException("Q99qComunicationException ERROR:  (" + _servlet._rol + ") " + "sendFiles : " + statusCode);
        }

        if (_servlet._rol.equals("portal")) {
            response += "###" + new String(responseBody);
        } else {
            response = new String(responseBody);
        }
    }

    /**
     * Writes fileItem to _destinationPath + path + fileNameG and wraps any failure in
     * Q99qFileException.
     */
    private void almacenarFichero(FileItem fileItem, String path, String fileNameG) throws Q99qFileException {
        try {
            if (_servlet._rol.equals("portal")) {
                if (fileItem.getName() != null && !fileItem.getName().trim().equals("")) {
                    File uploadedFile = new File(_servlet._destinationPath + path + fileNameG);
                    fileItem.write(uploadedFile);
                    response += "###" + path + fileNameG;
                }
            } else {
                // Outside the "portal" role a file is written only when its name matches the
                // fileName query parameter built by sendFiles, after one more decoding.
                String fileName = URLDecoder.decode(_request.getParameter("fileName"));
                if (fileName.equals(fileItem.getName())) {
                    File uploadedFile = new File(_servlet._destinationPath + path + fileNameG);
                    fileItem.write(uploadedFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Q99qFileException("Error  (" + _servlet._rol + ") al almacenarFichero: " + e.getMessage());
        }
    }


    /**
     * Deletes each listed file and then tries to remove its parent folder; errors on one entry are
     * printed and the rest still run.
     */
    private void borrarficheros(String ficheros) throws Q99qFileException {
        try {
            // StringTokenizer treats each '#' as a delimiter, so "###" and any run of '#' separate
            // entries and empty tokens are skipped.
            StringTokenizer tokenizer = new StringTokenizer(ficheros, "###");
            while (tokenizer.hasMoreElements()) {
                String fileName = tokenizer.nextToken();
                // Relative entries, as stored in response, are made absolute here.
                if (!fileName.startsWith(_servlet._destinationPath)) {
                    fileName = _servlet._destinationPath + fileName;
                }
                // The parent folder is everything before the last separator, for example
                // "/dest/123/a.txt" gives "/dest/123".
                String fileRandomPath = fileName.substring(0, fileName.lastIndexOf(_servlet._separator));
                try {
                    File file = new File(fileName);
                    File path = new File(fileRandomPath);
                    if (dentroDeDestino(file)) {
                        file.delete();
                    }
                    if (dentroDeDestino(path)) {
                        // File.delete removes a directory only when it is empty, so a folder that
                        // still holds other files stays.
                        path.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Q99qFileException("Error  (" + _servlet._rol + ") al borrar: " + e.getMessage());
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first; the trailing
     * separator stops base "/data/dest" from matching "/data/destX/f".
     */
    private boolean dentroDeDestino(File file) throws IOException {
        String base = new File(_servlet._destinationPath).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Despite its name it checks content types, not extensions: every item with a name and content
     * type must have its type in _fileExtensions, and the first mismatch throws.
     */
    private boolean extensionValida(Iterator iterator) throws Q99qNotValidExtension {
        FileItem fileItem;

        while (iterator.hasNext()) {
            fileItem = (FileItem) iterator.next();

            if (fileItem.getContentType() != null && fileItem.getName() != null && !fileItem.getName().trim().equals("")) {
                if (!_servlet._fileExtensions.contains(fileItem.getContentType())) {
                    throw new Q99qNotValidExtension("Content-Type del fichero: '" + fileItem.getName() + "' invalida.");
                }
            }
        }

        return true;
    }

    /**
     * Draws random non-negative numbers until path + number does not exist, creates that directory
     * and returns the number as text; path is joined directly, so it must end with a separator.
     */
    private synchronized String getNewFolder(String path) {
        String resultado = "";
        Random random = new Random();

        while (true) {
            int numero = random.nextInt();

            if (numero < 0) {
                numero = -1 * numero;
            }
            resultado = new Integer(numero).toString();
            File file = new File(path + resultado);

            if (!file.exists()) {
                file.mkdir();
                return resultado;
            }
        }
    }


    /**
     * Keeps only the last path segment of a client-sent name: "C:\docs\a.txt" splits on
     * backslashes and gives "a.txt", while "/home/u/a.txt" with separator "/" also gives "a.txt".
     */
    private String getFileName(String fileName) {
        String separatorWindows = "\\";
        StringTokenizer tokenizer = null;

        if (fileName.indexOf(separatorWindows) == -1) {
            tokenizer = new StringTokenizer(fileName, _servlet._separator);
        } else {
            tokenizer = new StringTokenizer(fileName, separatorWindows);
        }
        while (tokenizer.hasMoreElements()) {
            fileName = tokenizer.nextToken();
        }
        return fileName;
    }

    /**
     * With a URL the delete request goes to the remote server, whose constructor accepts it by its
     * accion parameter; without one the files are removed locally through borrarficheros.
     */
    public void deleteFiles(String files, String URLDest) throws Q99qComunicationException, Q99qFileException {
        if (URLDest != null) {
            cont++;
            HttpClient client = new HttpClient();

            PostMethod method = new PostMethod(URLDest);
            method.addParameter("accion", "deleteReferences");
            // The list is URL-encoded once on top of the form encoding PostMethod applies.
            method.addParameter("deleteReferences", URLEncoder.encode(files));

            int statusCode = -1;
            int intentos = 0;

            while ((statusCode == -1) && (intentos < 3)) {
                try {
                    statusCode = client.executeMethod(method);
                } catch (HttpRecoverableException e) {
                    e.printStackTrace();
                    method.releaseConnection();
                    throw new Q99qComunicationException("Q99qComunicationException ERROR (" + _servlet._rol + ")  sendDeleteFiles : " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    method.releaseConnection();
                    throw new Q99qComunicationException("Q99qComunicationException ERROR:  (" + _servlet._rol + ") " + "sendDeleteFiles : " + e.getMessage());
                }

            }
            method.releaseConnection();
        } else {
            borrarficheros(files);
        }
    }

}
