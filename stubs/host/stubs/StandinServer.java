/*
 * Stand-in for the app's SOAP web service and web site, which cannot be had here. It serves, on
 * 127.0.0.1 and a free port:
 * - POST /VALBERELWebService.asmx: a SOAP 1.2 call; the method named by the first element in the
 *   Body is answered with the JSON text of stubs/data/<method>.json, an unknown one with a fault;
 * - GET: the files below stubs/site (a folder gives its index.html), 404 for a missing one.
 * "{base}" in the data becomes this server's address, so the links in it lead back here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandinServer implements HttpHandler {

	public static final String SERVICE_PATH = "/VALBERELWebService.asmx";

	private final File folder;
	private HttpServer server;
	private String base;

	public StandinServer(File folder) {
		this.folder = folder;
	}

	/** Starts on a free port and returns the base address, e.g. http://127.0.0.1:41234 */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			// the app asks for domain + "/" + path, so the raw path may begin with "//"
			String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
			if ("POST".equals(exchange.getRequestMethod()) && SERVICE_PATH.equals(path)) {
				answerSoap(exchange);
			} else {
				serveFile(exchange, path);
			}
		} finally {
			exchange.close();
		}
	}

	private void answerSoap(HttpExchange exchange) throws IOException {
		String method = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS("*", "Body").item(0);
			for (Node n = body.getFirstChild(); n != null && method == null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					method = n.getLocalName();
				}
			}
		} catch (Exception e) {
			method = null;
		}
		File data = new File(folder, "data/" + method + ".json");
		String inner;
		int status;
		if (method != null && data.isFile()) {
			String json = new String(Files.readAllBytes(data.toPath()), "UTF-8").replace("{base}", base);
			inner = "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
					+ escape(json) + "</" + method + "Result></" + method + "Response>";
			status = 200;
		} else {
			inner = "<soap12:Fault><soap12:Code><soap12:Value>soap12:Sender</soap12:Value></soap12:Code>"
					+ "<soap12:Reason><soap12:Text xml:lang=\"en\">Unknown method " + escape(String.valueOf(method))
					+ "</soap12:Text></soap12:Reason></soap12:Fault>";
			status = 500;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
				+ inner + "</soap12:Body></soap12:Envelope>";
		send(exchange, status, "application/soap+xml; charset=utf-8", xml.getBytes("UTF-8"));
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		File site = new File(folder, "site").getCanonicalFile();
		File file = new File(site, path).getCanonicalFile();
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		if (!file.getPath().startsWith(site.getPath()) || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".pdf") ? "application/pdf"
				: name.endsWith(".png") ? "image/png"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive"
				: "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
