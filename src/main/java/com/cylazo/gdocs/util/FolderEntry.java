/*
 * Folder entry whose category is preset to the folder kind when it is constructed. It narrows the
 * base entry's clone, update and insert results to FolderEntry. Because the base methods parse
 * responses into the entry's runtime class, those casts hold.
 */
package com.cylazo.gdocs.util;

import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * Google Data API atom entry for a folder in a Document List feed.
 *
 */
public class FolderEntry extends Entry {

  /** Category. */
  @Key
  public Category category = Category.newKind("folder");

  /** Access. */
  @Key("gphoto:access")
  public String access;

  @Override
  public FolderEntry clone() {
    return (FolderEntry) super.clone();
  }

  public FolderEntry executePatchRelativeToOriginal(
      GoogleTransport transport, FolderEntry original) throws IOException {
    return (FolderEntry) super.executePatchRelativeToOriginal(transport, original);
  }

  /**
   * Type -1 makes the base insert send the entry as Atom content, so no file path is needed and
   * null is passed.
   */
  public static FolderEntry executeInsert(GoogleTransport transport,
      FolderEntry entry, String metafeedLink) throws IOException {
    return (FolderEntry) Entry.executeInsert(transport, entry, metafeedLink, null, -1);
  }

}
