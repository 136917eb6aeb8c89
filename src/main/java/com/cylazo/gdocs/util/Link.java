package com.cylazo.gdocs.util;

import com.google.api.client.util.Key;

import java.util.Iterator;
import java.util.List;

public class Link {

  /** Relation. */
  @Key("@rel")
  public String rel;

  /** Type. */
  @Key("@type")
  public String type;

  /** HREF. */
  @Key("@href")
  public String href;

  @Key("@starred")
  public boolean starred;

  /**
   * Returns the link for the given relation, or {@code null} for none found.
   *
   * @param links link relations
   * @param rel rel string
   */
  public static String find(List<Link> links, String rel) {
    // A null list yields null instead of throwing, but rel itself must not be null.
    if (links != null) {
      Iterator<Link> iterator = links.iterator();
      while (iterator.hasNext()) {
        Link link = iterator.next();
        // Calling equals on rel tolerates links without a rel attribute. The first match wins.
        if (rel.equals(link.rel)) {
          return link.href;
        }
      }
    }
    return null;
  }

}
