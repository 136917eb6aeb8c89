/*
 * Constants for the Google Documents List feed: the protocol version, root feed URL and auth token
 * type; the class cannot be instantiated.
 */
package com.google.api.data.docs.v3;

public final class GoogleDocumentsList {
	public static final String VERSION = "3";

	public static final String ROOT_URL = "https://docs.google.com/feeds/";

	public static final String AUTH_TOKEN_TYPE = "writely";

	private GoogleDocumentsList() {
	}

}
