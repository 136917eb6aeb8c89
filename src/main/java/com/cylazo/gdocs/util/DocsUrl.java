/*
 * Builds Document List feed URLs by appending a relative path to GoogleDocumentsList.ROOT_URL; the
 * kinds field is a @Key-bound URL value left null unless a caller sets it.
 */
package com.cylazo.gdocs.util;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.util.Key;
import com.google.api.data.docs.v3.GoogleDocumentsList;

/**
 * Document List feed URL under {@link GoogleDocumentsList#ROOT_URL}.
 */
public class DocsUrl extends GoogleUrl {

  @Key
  public String kinds;

  public DocsUrl(String url) {
    super(url);
  }

  /**
   * relativePath is joined by plain concatenation, so it must begin where ROOT_URL ends.
   */
  public static DocsUrl fromRelativePath(String relativePath) {
    return new DocsUrl(GoogleDocumentsList.ROOT_URL + relativePath);
  }

}
