/*
 * Exposes the Document List atom namespace dictionary, taken as is from GoogleDocumentsListAtom,
 * under this package.
 */
package com.cylazo.gdocs.util;

import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.data.docs.v3.atom.GoogleDocumentsListAtom;

public class Util {

  /** Namespaces of the Document List atom feeds. */
  public static final XmlNamespaceDictionary NAMESPACE_DICTIONARY =
      GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;

}
