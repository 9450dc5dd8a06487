/*
 * Stand-in for the app's SOAP web service and web site, which cannot be had here. It serves, on
 * 127.0.0.1 and a free port:
 * - POST /VALBERELWebService.asmx: a SOAP 1.2 call; the method named by the first element in the
 *   Body is answered with the JSON text of stubs/data/<method>.json, an unknown one with a fault;
 * - GET: the files below stubs/site (a folder gives its index.html), 404 for a missing one.
 * "{base}" in the data becomes this server's address, so the links in it lead back here.
 * It reads the request line itself: the app asks for domain + "/" + path, and a path that begins
 * with "//" is one that the JDK's HttpServer cannot route.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandinServer {

	public static final String SERVICE_PATH = "/VALBERELWebService.asmx";

	private final File folder;
	private ServerSocket server;
	private String base;

	public StandinServer(File folder) {
		this.folder = folder;
	}

	/** Starts on a free port and returns the base address, e.g. http://127.0.0.1:41234 */
	public String start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + server.getLocalPort();
		Thread acceptor = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						Thread worker = new Thread() {
							@Override
							public void run() {
								handle(socket);
							}
						};
						worker.setDaemon(true);
						worker.start();
					}
				} catch (IOException closed) {
					// stop() closed the socket
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return base;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void handle(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = readLine(in).split(" ");
			int length = 0;
			for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
				if (header.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(header.substring(15).trim());
				}
			}
			byte[] body = new byte[length];
			for (int read = 0; read < length; ) {
				read += in.read(body, read, length - read);
			}
			String path = request[1].split("\\?")[0].replaceAll("/+", "/");
			OutputStream out = socket.getOutputStream();
			if ("POST".equals(request[0]) && SERVICE_PATH.equals(path)) {
				answerSoap(out, body);
			} else {
				serveFile(out, path);
			}
			out.flush();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("UTF-8");
	}

	private void answerSoap(OutputStream out, byte[] request) throws IOException {
		String method = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(request))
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
		send(out, status, "application/soap+xml; charset=utf-8", xml.getBytes("UTF-8"));
	}

	private void serveFile(OutputStream out, String path) throws IOException {
		File site = new File(folder, "site").getCanonicalFile();
		File file = new File(site, path).getCanonicalFile();
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		if (!file.getPath().startsWith(site.getPath()) || !file.isFile()) {
			send(out, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".pdf") ? "application/pdf"
				: name.endsWith(".png") ? "image/png"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive"
				: "application/octet-stream";
		send(out, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Error")
				+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes("UTF-8"));
		out.write(body);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
