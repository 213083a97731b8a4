/*
 * The store back-end stand-in (stubs/backend), for the back-end server that cannot be had here:
 * FTP serves the menu program (AX.prg, AX.cfg and phoenix.apk when one is put there) from a
 * folder, and HTTP answers the app's requests (POST /phoenix, form field "content") from the
 * tickets it keeps in memory. Run it with the README's command, or start it in-process.
 */
package backend;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BackEnd {
	private final FtpServer ftp;
	private final HttpServer http;
	private final Tickets tickets;

	/**
	 * Starts FTP on ftpPort for user and password, serving folder, and HTTP on httpPort (the app
	 * always posts to port 80).
	 */
	public BackEnd(File folder, int ftpPort, String user, String password, int httpPort) throws Exception {
		tickets = new Tickets(new Menu(new File(folder, "AX.prg")));

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(folder.getAbsolutePath());
		account.setAuthorities(new ArrayList<>());
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(account);
		ftp = factory.createServer();
		ftp.start();

		// Address reuse lets a new stand-in bind the port while the last one's connections wait out
		// TIME_WAIT.
		http = ServerBootstrap.bootstrap().setListenerPort(httpPort).setServerInfo("phoenix-stand-in")
				.setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build())
				.registerHandler("/phoenix", (request, response, context) -> {
					String content = "";
					if (request instanceof HttpEntityEnclosingRequest) {
						String body = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(),
								StandardCharsets.UTF_8);
						for (NameValuePair p : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
							if (p.getName().equals("content"))
								content = p.getValue();
						}
					}
					try {
						String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + tickets.handle(content);
						response.setEntity(new StringEntity(xml, ContentType.create("text/xml", StandardCharsets.UTF_8)));
					} catch (Tickets.Refusal r) {
						response.setStatusLine(request.getProtocolVersion(), r.status, r.getMessage());
						response.setEntity(new StringEntity("", StandardCharsets.UTF_8));
					} catch (Exception e) {
						response.setStatusLine(request.getProtocolVersion(), 800, "Bad request");
						response.setEntity(new StringEntity("", StandardCharsets.UTF_8));
					}
				}).create();
		http.start();
	}

	/** Answers a request document as POST /phoenix does; for looking at the tickets. */
	public String request(String xml) throws Exception {
		return tickets.handle(xml);
	}

	/** The terminal ids that registered. */
	public java.util.Set<String> terminals() {
		return tickets.terminals;
	}

	public void stop() {
		http.shutdown(1, TimeUnit.SECONDS);
		ftp.stop();
	}

	/** Arguments: folder, FTP port, user, password, HTTP port; defaults as the README gives them. */
	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : "stubs/backend/data");
		int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
		String user = args.length > 2 ? args[2] : "phoenix";
		String password = args.length > 3 ? args[3] : "phoenix";
		int httpPort = args.length > 4 ? Integer.parseInt(args[4]) : 80;
		new BackEnd(folder, ftpPort, user, password, httpPort);
		System.out.println("Back-end stand-in: FTP on port " + ftpPort + " serving " + folder
				+ ", HTTP on port " + httpPort + "; Ctrl-C stops it.");
	}
}
