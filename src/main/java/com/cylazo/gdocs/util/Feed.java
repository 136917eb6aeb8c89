/*
 * Sends one GET for a DocsUrl through the given transport and parses the response body into
 * whichever Feed subclass the caller passes.
 */
package com.cylazo.gdocs.util;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;

/**
 * Google Data API atom feed.
 */
public class Feed {

  /**
   * The URL is set on the request before execute, and feedClass picks the parsed type.
   */
  static Feed executeGet(HttpTransport transport, DocsUrl url,
      Class<? extends Feed> feedClass) throws IOException {
    HttpRequest request = transport.buildGetRequest();
    request.url = url;
    return request.execute().parseAs(feedClass);
  }

}
