/*
 * STAND-IN for the SDR (IBM's Service Director), the HTTPS server that SACM forwards to.
 * It listens with TLS on the port given to it, with the key store given to it (password changeit).
 * A POST is kept as a file in the post folder and answered 200 with a sessionless-sdr-return-v2
 * document telling how many bytes it received; a GET serves the file at that path from the file
 * folder, with Content-Length and Last-Modified; anything else gets 404.
 *
 * java -cp target/classes stubs.SdrServer <port> <key store> <post folder> <file folder>
 */
package stubs;

import com.ibm.sa.cm.util.trans.IOUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SdrServer implements HttpHandler {

	private File postDir;
	private File fileDir;
	private int posts = 0;

	public SdrServer(File postDir, File fileDir) {
		this.postDir = postDir;
		this.fileDir = fileDir;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage : java stubs.SdrServer <port> <key store> <post folder> <file folder>");
			System.exit(1);
		}
		start(Integer.parseInt(args[0]), args[1], new File(args[2]), new File(args[3]));
		System.out.println("SDR stand-in listening on port " + args[0]);
	}

	/**
	 * Starts the server; stop it with stop(0).
	 */
	public static HttpsServer start(int port, String keyStore, File postDir, File fileDir) throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keyStore);
		ks.load(in, pw);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		postDir.mkdirs();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", new SdrServer(postDir, fileDir));
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) {
		try {
			String method = ex.getRequestMethod();
			if (method.equals("POST")) {
				byte[] body = ex.getRequestBody().readAllBytes();
				synchronized (this) {
					Files.write(new File(postDir, "request" + (++posts) + ".bin").toPath(), body);
				}
				String agent = ex.getRequestHeaders().getFirst("User-Agent");
				reply(ex, 200, IOUtil.getXml("Received " + body.length + " bytes from " + agent + "\r\n", "100").getBytes());
				return;
			}
			File file = new File(fileDir, ex.getRequestURI().getPath());
			if (method.equals("GET") && file.isFile()) {
				SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				http.setTimeZone(TimeZone.getTimeZone("GMT"));
				ex.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
				reply(ex, 200, Files.readAllBytes(file.toPath()));
				return;
			}
			reply(ex, 404, "Not found\r\n".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private void reply(HttpExchange ex, int code, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
