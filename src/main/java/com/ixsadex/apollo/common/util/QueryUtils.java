package com.ixsadex.apollo.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Normalises query text and derives the id under which a query is stored as an entity.
 */
public class QueryUtils {

  private QueryUtils() { } // this is a utility class that should not be instantiated

  /**
   * Trimmed, lower-cased, with runs of whitespace collapsed to one space: "  iPad  Mini " gives
   * "ipad mini". Null gives "".
   */
  public static String getCanonicalForm(String query) {
    return cleanup(query, true, false);
  }

  /**
   * Trims and collapses whitespace; lowerCase also lower-cases, and stripPunctuation turns every
   * run of characters other than letters and digits into one space ("http://a.b/c-d" gives
   * "http a b c d"). Without stripPunctuation, query syntax such as "*" is kept.
   */
  public static String cleanup(String text, boolean lowerCase, boolean stripPunctuation) {
    if (text == null) {
      return "";
    }
    String cleaned = text;
    if (lowerCase) {
      cleaned = cleaned.toLowerCase(Locale.ROOT);
    }
    if (stripPunctuation) {
      cleaned = cleaned.replaceAll("[^\\p{L}\\p{N}]+", " ");
    }
    return cleaned.replaceAll("\\s+", " ").trim();
  }

  /**
   * A name-based UUID of the canonical form, so queries differing only in case or spacing share
   * one id.
   */
  public static String getQueryUUID(String query) {
    return UUID.nameUUIDFromBytes(getCanonicalForm(query).getBytes(StandardCharsets.UTF_8)).toString();
  }
}
