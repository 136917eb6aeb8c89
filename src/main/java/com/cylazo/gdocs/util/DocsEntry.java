package com.cylazo.gdocs.util;

import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Data API atom entry for a Document List feed.
 */
public class DocsEntry extends Entry {

  /** Access. */
  @Key("gd:access")
  public String access;

  /**
   * Category array representing things like the file type (document,
   * presentation, etc.).
   */
  @Key("category")
  public List<Category> category = new ArrayList<Category>();
  
  /** Whether this entry has already been deleted. */
  public boolean alreadyDeleted = false;
     

  /**
   * Widens the protected Entry.clone to public and narrows its return type to DocsEntry.
   */
  @Override
  public DocsEntry clone() {
    return (DocsEntry) super.clone();
  }

  /**
   * The cast holds because Entry parses the response as this entry's runtime class.
   */
  public DocsEntry executePatchRelativeToOriginal(
      GoogleTransport transport, DocsEntry original) throws IOException {
    return (DocsEntry) super.executePatchRelativeToOriginal(transport, original);
  }

  /**
   * Delegates to the static Entry.executeInsert. The result is parsed as original's class, so the
   * cast holds only when original is a DocsEntry.
   */
  public DocsEntry executeInsert(GoogleTransport transport, Entry original,
          String postLink, String filepath, String filename, int kind)
      throws IOException {
    return (DocsEntry) Entry.executeInsert(transport, original, postLink,
            filepath, kind);
  }
}
