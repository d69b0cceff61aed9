/*
 * Stand-in for the document server that Q99qFileDownloadServlet asks (<servlet>_URL in the settings):
 * the real one is outside this project. It answers a POST of sessionToken, documentId and fileName with
 * the bytes of the file documentId under the folder given at its start, and 404 where there is none.
 *
 * Run with the JDK alone: java stubs/Q99qDocumentServer.java <port> <folder>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class Q99qDocumentServer {

	public static void main(String[] args) throws Exception {
		final File carpeta = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String documentId = null;
			String cuerpo = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			for (String par : cuerpo.split("&")) {
				String[] claveValor = par.split("=", 2);
				if (claveValor.length == 2 && claveValor[0].equals("documentId"))
					documentId = URLDecoder.decode(claveValor[1], "UTF-8");
			}
			File fichero = new File(carpeta, documentId == null ? "" : documentId);
			boolean existe = fichero.isFile();
			byte[] datos = existe ? Files.readAllBytes(fichero.toPath())
					: ("No existe el documento: " + documentId).getBytes("UTF-8");
			exchange.sendResponseHeaders(existe ? 200 : 404, datos.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(datos);
			}
		});
		server.start();
		System.out.println("Q99qDocumentServer: http://localhost:" + args[0] + "/ sirve " + carpeta);
	}
}
