/*
 * Starts an embedded Jetty serving the web application in src/main/webapp plus two extra servlets,
 * then drives it over HTTP with commons-httpclient and checks the responses, the files left on
 * disk under /tmp/fileTransfer and the text the application prints. System.out is teed into one
 * shared buffer at start-up, so a test records traza.size() before acting and reads only what was
 * printed after that offset through trazaDesde. The uploaders maps inside the servlets are read by
 * reflection to confirm that no request leaves one behind. All tests share the one server and the
 * buffer.
 */
package com.solmevo.fileTransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solmevo.fileTransfer.exceptions.Q99qInitServletException;
import com.solmevo.fileTransfer.servlets.Q99qFileUploaderServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the application, through the servlets as web.xml wires them, 
 * in an embedded Jetty on the port that the shipped settings name.
 */
public class Q99qFileTransferTest {

	static final String URL = "http://localhost:8080/";
	static final String DESTINO = "/tmp/fileTransfer/destino/";
	/**
	 * Receives every byte printed after arrancar and is never reset, so offsets taken with size()
	 * stay valid across tests.
	 */
	static final ByteArrayOutputStream traza = new ByteArrayOutputStream();
	static Server server;
	static ServletHolder sinConfig;
	static WebAppContext context;

	@BeforeClass
	public static void arrancar() throws Exception {
		// mkdirs just returns false when a folder already exists, so reruns start without error.
		for (String carpeta : new String[] {"destino", "portalPopUp", "portalPrueba"})
			new File("/tmp/fileTransfer/" + carpeta).mkdirs();
		final PrintStream consola = System.out;
		// Each byte goes both to the real console and to the buffer; autoflush makes println reach
		// both at once.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				consola.write(b);
				traza.write(b);
			}
		}, true));
		server = new Server(8080);
		// Puts annotation scanning ahead of the jetty-web.xml step, so servlets declared by
		// annotation are registered together with those in web.xml.
		Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		context = new WebAppContext("src/main/webapp", "/");
		// The web application then loads its classes from the test classpath, so the Field taken
		// from Q99qFileUploaderServlet in uploaders belongs to the same class as the running
		// instances; with separate loaders Field.get would reject them.
		context.setParentLoaderPriority(true);
		ServletHolder prueba = new ServletHolder("portalPrueba", Q99qPortalPrueba.class);
		prueba.setInitParameter("configFile", "fileTransferPrueba.properties");
		prueba.setInitParameter("rol", "portal");
		context.addServlet(prueba, "/portalPrueba");
		// The properties file named here is not on the classpath; the holder is initialised
		// lazily, so the init failure surfaces only when the test calls getServlet.
		sinConfig = new ServletHolder("sinConfig", Q99qFileUploaderServlet.class);
		sinConfig.setInitParameter("configFile", "noExiste.properties");
		context.addServlet(sinConfig, "/sinConfig");
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void parar() throws Exception {
		server.stop();
	}

	/**
	 * releaseConnection runs in finally, so the connection is returned even when the status
	 * assertion fails.
	 */
	static String ejecutar(HttpMethod method, int estado) throws Exception {
		try {
			assertEquals(estado, new HttpClient().executeMethod(method));
			return method.getResponseBodyAsString();
		} finally {
			method.releaseConnection();
		}
	}

	static String enviar(String servlet, Part[] partes, int estado) throws Exception {
		MultipartPostMethod method = new MultipartPostMethod(URL + servlet);
		for (int i = 0; i < partes.length; i++)
			method.addPart(partes[i]);
		return ejecutar(method, estado);
	}

	/** How many uploaders the servlet still keeps. */
	static int uploaders(String servlet) throws Exception {
		Field campo = Q99qFileUploaderServlet.class.getDeclaredField("uploaders");
		campo.setAccessible(true);
		// Jetty hands back its wrapper around the servlet; getWrapped yields the instance whose
		// private map is read.
		Object instancia = ((ServletHolder.Wrapper) context.getServletHandler().getServlet(servlet).getServlet()).getWrapped();
		return ((Map) campo.get(instancia)).size();
	}

	/** A file part sent as a browser sends it: its content type with no charset. */
	static Part fichero(String campo, String nombre, String contenido, String tipo) {
		FilePart parte = new FilePart(campo, new ByteArrayPartSource(nombre, contenido.getBytes()), tipo, null);
		// FilePart otherwise adds a charset parameter to the part's Content-Type header; clearing
		// it leaves the bare type, e.g. text/plain.
		parte.setCharSet(null);
		return parte;
	}

	/** What the trace printed from here on. */
	static String trazaDesde(int inicio) {
		return traza.toString().substring(inicio);
	}

	static long ficheros(String carpeta) throws Exception {
		// Walks subfolders too, so files inside the numbered folders count; tests compare counts
		// before and after to prove nothing was stored.
		return Files.walk(Paths.get(carpeta)).filter(Files::isRegularFile).count();
	}

	static String leer(String ruta) throws Exception {
		return new String(Files.readAllBytes(Paths.get(ruta)));
	}

	@Test
	public void initCargaLaConfiguracionEnLaTraza() throws Exception {
		// Expects the destino servlet's init trace printed during start-up, listing its rol and
		// destinoURL parameters.
		assertTrue(traza.toString().contains("==destino==\n=parametros = de = iniciacion ===\n\t. _rol ->\tdestino"));
		assertTrue(traza.toString().contains("\t. _destinoURL ->\thttp://localhost:8080/intermediario"));
		try {
			sinConfig.getServlet();
			fail("init sin fichero de configuracion");
		} catch (Q99qInitServletException e) {
			assertTrue(e.getMessage().contains("noExiste.properties"));
		}
	}

	@Test
	public void formularioConMaxNumCampos() throws Exception {
		for (String servlet : new String[] {"portal", "portalPopUp"}) {
			String form = ejecutar(new GetMethod(URL + servlet + "?accion=form"), 200);
			assertTrue(form, form.contains("action=\"" + servlet + "\""));
			assertTrue(form.contains("multipart/form-data"));
			// n occurrences split the page into n+1 pieces, so two file inputs give 3 pieces and
			// the difference 2.
			assertEquals(2, form.split("type=\"file\"").length - 1);
		}
	}

	/** Posts two text files to the portal; groups 1 and 2: the stored paths that it printed. */
	static Matcher subirAlPortal(String a, String b) throws Exception {
		int inicio = traza.size();
		enviar("portal", new Part[] {
				fichero("f1", a, "contenido " + a, "text/plain"),
				fichero("f2", b, "contenido " + b, "text/plain")}, 200);
		String salida = trazaDesde(inicio);
		assertTrue(salida.contains("Envio de ficheros finalizado: "));
		// Both stored paths must be printed on consecutive lines, numbered 1 and 2.
		Matcher m = Pattern.compile("Fichero \\(1\\): (.*)\nFichero \\(2\\): (.*)\n").matcher(salida);
		assertTrue(salida, m.find());
		return m;
	}

	@Test
	public void subidaPortalIntermediarioDestino() throws Exception {
		Matcher m = subirAlPortal("a.txt", "b+c.txt");
		assertTrue(m.group(1), m.group(1).matches(DESTINO + "\\d+/a\\.txt"));
		// The plus sign must survive the chain through intermediario to destino; the regex escapes
		// it as a literal.
		assertTrue(m.group(2), m.group(2).matches(DESTINO + "\\d+/b\\+c\\.txt"));
		// Each file is stored in its own numbered folder under DESTINO.
		assertNotEquals(new File(m.group(1)).getParent(), new File(m.group(2)).getParent());
		assertEquals("contenido a.txt", leer(m.group(1)));
		assertEquals("contenido b+c.txt", leer(m.group(2)));
		// After the chain finishes, none of the three servlets may still hold an uploader.
		for (String servlet : new String[] {"portal", "intermediario", "destino"})
			assertEquals(servlet, 0, uploaders(servlet));
	}

	@Test
	public void peticionNoMultipartRechazada() throws Exception {
		int inicio = traza.size();
		long antes = ficheros(DESTINO);
		PostMethod method = new PostMethod(URL + "portal");
		method.addParameter("f1", "a.txt");
		ejecutar(method, 500);
		assertTrue(trazaDesde(inicio).contains("El formulario no es multipart"));
		assertEquals(antes, ficheros(DESTINO));
	}

	@Test
	public void campoDeFicheroVacioSeSalta() throws Exception {
		int inicio = traza.size();
		enviar("portal", new Part[] {
				fichero("f1", "", "", "text/plain"),
				fichero("f2", "c.txt", "contenido c", "text/plain")}, 200);
		String salida = trazaDesde(inicio);
		// The empty field is skipped and numbering counts only stored files, so c.txt is reported
		// as Fichero (1).
		assertTrue(salida, salida.matches("(?s).*Fichero \\(1\\): " + DESTINO + "\\d+/c\\.txt\n.*"));
		assertFalse(salida.contains("Fichero (2)"));
	}

	@Test
	public void ficheroMayorQueMaxFileSize() throws Exception {
		int inicio = traza.size();
		long antes = ficheros("/tmp/fileTransfer/portalPrueba");
		// 3000 bytes are meant to exceed the size limit that portalPrueba's settings allow; the
		// request fails with 500 and the folder keeps its file count.
		char[] grande = new char[3000];
		java.util.Arrays.fill(grande, 'x');
		enviar("portalPrueba", new Part[] {fichero("f1", "g.txt", new String(grande), "text/plain")}, 500);
		assertTrue(trazaDesde(inicio).contains("Q99qFileException: (portal)"));
		assertEquals(antes, ficheros("/tmp/fileTransfer/portalPrueba"));
	}

	@Test
	public void borradoDeReferenciasPorIntermediario() throws Exception {
		Matcher m = subirAlPortal("d.txt", "e.txt");
		PostMethod method = new PostMethod(URL + "intermediario");
		method.addParameter("accion", "deleteReferences");
		// Both stored paths go in one parameter joined by "###".
		method.addParameter("deleteReferences", m.group(1) + "###" + m.group(2));
		ejecutar(method, 200);
		for (int i = 1; i <= 2; i++) {
			assertFalse(new File(m.group(i)).exists());
			assertFalse(new File(m.group(i)).getParentFile().exists());
		}
		// Deletion removes the files and their numbered folders but keeps DESTINO itself.
		assertTrue(new File(DESTINO).isDirectory());
	}

	@Test
	public void subclaseDelPortal() throws Exception {
		String respuesta = enviar("portalPrueba", new Part[] {
				new StringPart("nombre", "Ana"),
				fichero("f1", "p.txt", "p", "text/plain")}, 200);
		// The answer is nombre, a bar, then the stored reference relative to the portal folder,
		// e.g. Ana|<number>/p.txt; substring(4) skips "Ana|".
		assertTrue(respuesta, respuesta.matches("Ana\\|\\d+/p\\.txt"));
		File fichero = new File("/tmp/fileTransfer/portalPrueba/" + respuesta.substring(4));
		// clearResources in Q99qPortalPrueba has already deleted both the file and its folder.
		assertFalse(fichero.exists());
		assertFalse(fichero.getParentFile().exists());
	}

	@Test
	public void tipoDeContenidoNoListadoRechazado() throws Exception {
		int inicio = traza.size();
		long antes = ficheros(DESTINO);
		enviar("portal", new Part[] {
				fichero("f1", "t.txt", "t", "text/plain"),
				fichero("f2", "i.png", "i", "image/png")}, 500);
		// One part of an unlisted type rejects the whole request, so even the text/plain part is
		// not stored.
		assertTrue(trazaDesde(inicio).contains("Content-Type del fichero: 'i.png' invalida."));
		assertEquals(antes, ficheros(DESTINO));
	}

	@Test
	public void portalPopUpGuardaYMuestraResultados() throws Exception {
		String pagina = enviar("portalPopUp", new Part[] {
				fichero("f1", "a.txt", "popup a", "text/plain"),
				fichero("f2", "b.txt", "popup b", "text/plain")}, 200);
		Matcher m = Pattern.compile("Ficheros enviados: (\\d+)/a\\.txt(\\d+)/b\\.txt").matcher(pagina);
		assertTrue(pagina, m.find());
		assertEquals("popup a", leer("/tmp/fileTransfer/portalPopUp/" + m.group(1) + "/a.txt"));
		assertEquals("popup b", leer("/tmp/fileTransfer/portalPopUp/" + m.group(2) + "/b.txt"));
		// A POST without a multipart body must fail with 500.
		ejecutar(new PostMethod(URL + "portalPopUp"), 500);
	}

	@Test
	public void descargaPorElServidorDeDocumentos() throws Exception {
		new File(DESTINO + "descarga").mkdirs();
		Files.write(Paths.get(DESTINO + "descarga/d.txt"), "documento".getBytes());
		String url = URL + "download?sessionToken=t&documentId=descarga/d.txt&fileName=d.txt";
		// Runs the single source file through the JDK's java launcher, serving DESTINO on port
		// 8081.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/Q99qDocumentServer.java", "8081", DESTINO).inheritIO().start();
		try {
			// Polls up to 100 times, 200 ms apart (about 20 seconds), until the port accepts a
			// connection.
			for (int i = 0; i < 100; i++) {
				try {
					new Socket("localhost", 8081).close();
					break;
				} catch (IOException e) {
					Thread.sleep(200);
				}
			}
			GetMethod method = new GetMethod(url);
			assertEquals("documento", ejecutar(method, 200));
			// The attachment name is taken from documentId, not from the fileName parameter.
			assertEquals("attachment; filename=descarga/d.txt", method.getResponseHeader("Content-disposition").getValue());
			ejecutar(new GetMethod(URL + "download?sessionToken=t&documentId=noExiste.txt&fileName=n.txt"), 500);
		} finally {
			stub.destroy();
			// Waiting for the process to end frees the port before the last request.
			stub.waitFor();
		}
		// With the document server stopped, the same download must fail with 500.
		ejecutar(new GetMethod(url), 500);
	}
}
