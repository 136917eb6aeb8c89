/*
 * Rewrites Google URLs to a configured base, builds each request on ApacheHttpTransport.INSTANCE
 * and wraps it so that executing it first closes the previous response's content. Every build
 * method runs the same chain: to() for the URL, the Apache build, then after() for the wrapper.
 * The last response is the only shared state, read and replaced while holding the INSTANCE lock,
 * so requests executed from different threads run one at a time.
 */
package com.cylazo.gdocs.util;

import com.google.api.client.apache.ApacheHttpTransport;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.http.LowLevelHttpTransport;

import java.io.IOException;

/**
 * Hands the app's requests (GET, POST, PUT, DELETE) on to ApacheHttpTransport.INSTANCE. When the
 * system property penmemo.google.url is set (e.g. http://127.0.0.1:8089), requests to Google's
 * hosts (docs.google.com, www.google.com) go to that base instead.
 * Android's own HttpClient frees the connection a response left unread (an error answer) when the
 * next request starts; httpclient 4.5 throws IllegalStateException there, so the last response is
 * closed before the next request goes out.
 */
public class GoogleHostsTransport extends LowLevelHttpTransport {

	public static final GoogleHostsTransport INSTANCE = new GoogleHostsTransport();

	/**
	 * Response of the most recent execute by any request built here; null before the first one.
	 */
	private LowLevelHttpResponse last;

	/**
	 * Headers and content pass straight through; only execute adds the close-then-execute step.
	 */
	private LowLevelHttpRequest after(final LowLevelHttpRequest request) {
		return new LowLevelHttpRequest() {
			public void addHeader(String name, String value) {
				request.addHeader(name, value);
			}

			public void setContent(HttpContent content) throws IOException {
				request.setContent(content);
			}

			public LowLevelHttpResponse execute() throws IOException {
				// The lock spans both the close and the execute, so no other request can start
				// between freeing the old connection and sending the new request.
				synchronized (GoogleHostsTransport.this) {
					if (last != null && last.getContent() != null) {
						last.getContent().close();
					}
					return last = request.execute();
				}
			}
		};
	}

	private static String to(String url) {
		String base = System.getProperty("penmemo.google.url");
		// The property is read on every call, so setting or clearing it applies to the next
		// request. Only the scheme, the google.com host with any subdomains and an optional port
		// are replaced; the path and query stay. The lookahead needs the host to end at /, ? or
		// the end, so a longer host name that only begins the same way is left alone.
		return base == null ? url : url.replaceFirst("^https?://([\\w-]+\\.)*google\\.com(:\\d+)?(?=[/?]|$)", base);
	}

	@Override
	public LowLevelHttpRequest buildDeleteRequest(String url) throws IOException {
		return after(ApacheHttpTransport.INSTANCE.buildDeleteRequest(to(url)));
	}

	@Override
	public LowLevelHttpRequest buildGetRequest(String url) throws IOException {
		return after(ApacheHttpTransport.INSTANCE.buildGetRequest(to(url)));
	}

	@Override
	public LowLevelHttpRequest buildPostRequest(String url) throws IOException {
		return after(ApacheHttpTransport.INSTANCE.buildPostRequest(to(url)));
	}

	@Override
	public LowLevelHttpRequest buildPutRequest(String url) throws IOException {
		return after(ApacheHttpTransport.INSTANCE.buildPutRequest(to(url)));
	}
}
