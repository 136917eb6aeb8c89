/*
 * A plain holder for a start index, an end index and a url string, with no behavior.
 */
package com.cylazo.penmemo.util;

class LinkSpec {
    int start;
    int end;
    String url;
}
