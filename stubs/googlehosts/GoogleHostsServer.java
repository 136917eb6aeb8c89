// Stand-in for Google's hosts (maps, sign-in and Docs), which can't be had here: one small HTTP
// server on loopback. The app is pointed at it by the system property penmemo.google.url
// (e.g. http://127.0.0.1:PORT); unset, the app uses Google's own URLs.
// By hand: java -cp target/classes googlehosts.GoogleHostsServer PORT ACCOUNT PASSWORD
package googlehosts;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class GoogleHostsServer {

	public final HttpServer server;
	/** Base URL, the value for penmemo.google.url. */
	public final String url;

	/** Starts on the given loopback port (0: a free one); only account/password may sign in. */
	public GoogleHostsServer(int port, String account, String password) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/maps", new MapsHandler());
		server.createContext("/accounts/ClientLogin", new SignIn(account, password));
		server.createContext("/feeds/", new DocsList(account));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GoogleHostsServer hosts = new GoogleHostsServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Serving on " + hosts.url + " (run the app with -Dpenmemo.google.url=" + hosts.url + ")");
	}
}
