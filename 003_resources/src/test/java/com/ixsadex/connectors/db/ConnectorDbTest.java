package com.ixsadex.connectors.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ConnectorDbTest {

  private static Map<String, Object> visit(ConnectorDb db, String start, int rows) {
    final Map<String, Object> seen = new LinkedHashMap<String, Object>();
    DbVisitor v = new DbVisitor() {
      @Override
      public void visit(String key, Object value) {
        seen.put(key, value);
      }
    };
    v.setStartKey(start);
    if (rows > 0) {
      v.setRows(rows);
    }
    db.visit("t", v);
    return seen;
  }

  @Test
  public void visitsInKeyOrderFromTheStartKeyWithinTheRowLimit() {
    ConnectorDb db = new ConnectorDb("ds");
    for (int i = 120; i > 0; i--) {
      db.putItem("t", String.format("k%03d", i), i);
    }
    assertEquals(DbVisitor.DEFAULT_ROWS, visit(db, null, 0).size());
    assertEquals("[k120]", visit(db, "k1195", 10).keySet().toString());
  }

  @Test
  public void batchedRemovesApplyOnlyAtTheirCommit() {
    ConnectorDb db = new ConnectorDb("ds");
    db.putItem("t", "a", 1);
    db.putItem("t", "b", 2);
    db.beginUpdates("1");
    db.removeItem("t", "a");
    assertEquals(1, db.getItem("t", "a"));
    db.commitUpdates("1");
    assertNull(db.getItem("t", "a"));
  }
}
