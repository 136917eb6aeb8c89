// Stand-in for Google's ClientLogin sign-in (POST https://www.google.com/accounts/ClientLogin):
// takes the form's Email and Passwd and answers Auth=<token> to the one account and password the
// server was started with, 403 Error=BadAuthentication to any other.
package googlehosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class SignIn implements HttpHandler {

	private final String account;
	private final String password;

	SignIn(String account, String password) {
		this.account = account;
		this.password = password;
	}

	/** The token the account is given; clients send it back as "Authorization: GoogleLogin auth=<token>". */
	static String token(String account) {
		return "penmemo-" + Integer.toHexString(account.hashCode());
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = DocsList.params(new String(DocsList.body(exchange), StandardCharsets.UTF_8));
		// accountType and service are not read and the answer is never CaptchaRequired, unlike
		// ClientLogin.
		if ("POST".equals(exchange.getRequestMethod()) && account.equals(form.get("Email")) && password.equals(form.get("Passwd"))) {
			DocsList.send(exchange, 200, "text/plain", "SID=sid\nLSID=lsid\nAuth=" + token(account) + "\n");
		} else {
			DocsList.send(exchange, 403, "text/plain", "Error=BadAuthentication\n");
		}
	}
}
