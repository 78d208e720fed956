package com.ixsadex.apollo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryUtilsTest {

  @Test
  public void canonicalFormIsTrimmedLowerCasedAndSingleSpaced() {
    String canonical = QueryUtils.getCanonicalForm("  iPad \t Mini ");
    assertEquals("ipad mini", canonical);
    assertEquals(canonical, QueryUtils.getCanonicalForm(canonical));
    assertEquals(QueryUtils.getQueryUUID("iPad  Mini"), QueryUtils.getQueryUUID(canonical));
    assertTrue(QueryUtils.getQueryUUID(canonical).matches("[0-9a-f-]{36}"));
  }

  @Test
  public void cleanupKeepsWildcardsOrStripsPunctuation() {
    assertEquals("ipad* case", QueryUtils.cleanup(" iPad*  Case", true, false));
    assertEquals("www Example com a b", QueryUtils.cleanup("://www.Example.com/a-b", false, true));
  }
}
