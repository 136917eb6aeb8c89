/*
 * Holds the scheme, term and label attributes of an atom category element, each bound by its @Key
 * name; newKind fills all three for one kind.
 */
package com.cylazo.gdocs.util;

import com.google.api.client.util.Key;

/**
 * Google Data API atom category; a kind category tells folders from documents.
 */
public class Category {

  @Key("@scheme")
  public String scheme;

  @Key("@term")
  public String term;

  @Key("@label")
  public String label;

  /**
   * The term is the docs kind namespace with the kind appended, and the label is the bare kind, so
   * one string yields both.
   */
  public static Category newKind(String kind) {
    Category category = new Category();
    category.scheme = "http://schemas.google.com/g/2005#kind";
    category.term = "http://schemas.google.com/docs/2007#" + kind;
    category.label = kind;
    return category;
  }

}
