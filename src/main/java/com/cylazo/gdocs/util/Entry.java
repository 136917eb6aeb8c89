/*
 * Maps an Atom entry of a document list feed to fields through @Key annotations. It sends edit
 * requests for the entry to the service. Delete and update both target the entry's "edit" link and
 * send the stored etag as If-Match. This means the server can refuse the request if the entry
 * changed since it was fetched. Insert posts either Atom content or a raw file to a given feed
 * link. It parses the response into the same runtime class as the entry passed in.
 */
package com.cylazo.gdocs.util;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DataUtil;
import com.google.api.client.util.Key;
import com.google.api.client.xml.atom.AtomContent;
import com.google.api.data.docs.v3.atom.GoogleDocumentsListAtom;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Google Data API atom entry for a Document List feed.
 *
 */
public class Entry implements Cloneable {

  /** ETag. */
  @Key("@gd:etag")
  public String etag;

  /** Identifier. */
  @Key
  public String id;

  /** Link relations. */
  @Key("link")
  public List<Link> links;

  /** Resource id. */
  @Key("gd:resourceId")
  public String resourceId;

  /** Shared. */
  @Key("gd:sharing")
  public String sharing;

  /** Title. */
  @Key
  public String title;

  /** Last update time. */
  @Key("updated")
  public String updated;

  @Override
  protected Entry clone() {
    // DataUtil.clone copies the @Key fields into a new instance of the same class.
    return DataUtil.clone(this);
  }

  public void executeDelete(GoogleTransport transport) throws IOException {
    HttpRequest deleteRequest = transport.buildDeleteRequest();
    deleteRequest.setUrl(getEditLink());
    deleteRequest.headers.ifMatch = etag;
    // The response body is ignored; an HTTP error still surfaces as an IOException.
    deleteRequest.execute().ignore();
  }

  /**
   * Sends the whole entry as an Atom PUT, serialized with the document list namespace dictionary.
   * The result is parsed into the caller's runtime class, so subclass overrides can cast it
   * safely.
   */
  Entry executePatchRelativeToOriginal(
      GoogleTransport transport, Entry original) throws IOException {
    HttpRequest patchRequest = transport.buildPutRequest();
    patchRequest.setUrl(getEditLink());
    patchRequest.headers.ifMatch = etag;
    AtomContent content = new AtomContent();
    content.entry = this;
    content.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
    patchRequest.content = content;
    return patchRequest.execute().parseAs(this.getClass());
  }

  /**
   * Posts the entry; a type of -1 sends it as atom content, any other type
   * uploads the file at filepath.
   */
  public static Entry executeInsert(GoogleTransport transport, Entry entry,
          String metafeedLink, String filepath, int type)
      throws IOException, IllegalStateException {
    HttpRequest insertRequest = transport.buildPostRequest();
    insertRequest.setUrl(metafeedLink);
    if (type == -1) {
      AtomContent content = new AtomContent();
          content.namespaceDictionary = Util.NAMESPACE_DICTIONARY;
          content.entry = entry;
          insertRequest.content = content;
    }
    else {
      // The Slug header carries the entry title as the uploaded file's name.
      GoogleHeaders.setSlug(insertRequest.headers, entry.title);
      InputStreamContent content = new InputStreamContent();
      content.setFileInput(new File(filepath));
      // Type codes 1 to 7 each select a content type; any other code that is not -1 leaves the
      // content type unset.
      switch(type) {
      case 1:
              content.type = "application/pdf";
              break;
      case 2:
              content.type = "text/plain";
              break;
      case 3:
              content.type = "application/rtf";
              break;
      case 4:
              content.type = "image/jpeg";
              break;
      case 5:
              content.type = "application/x-director";
              break;
      case 6:
              content.type = "folder";
              break;
      case 7:
              content.type = "text/html";
              break;
      }
      insertRequest.content = content;
    }
    // The response is parsed as entry's own class, so callers passing a FolderEntry or DocsEntry
    // can cast the result.
    return insertRequest.execute().parseAs(entry.getClass());
  }

  private String getEditLink() {
    return Link.find(links, "edit");
  }


}
