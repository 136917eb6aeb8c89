package com.cylazo.gdocs.util;

import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

/**
 * Google Data API atom feed for a Document List feed.
 */
public class UserFeed extends Feed {

  /** List of document entries. */
  @Key("entry")
  public List<DocsEntry> documents;

  @SuppressWarnings("unchecked")
  public static UserFeed executeGet(
      GoogleTransport transport, DocsUrl url) throws IOException {
    // Changes the caller's url, so kinds stays "document" after this call.
    url.kinds = "document";
        return (UserFeed) Feed.executeGet(transport, url, UserFeed.class);
  }

}
