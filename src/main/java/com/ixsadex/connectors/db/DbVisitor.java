package com.ixsadex.connectors.db;

/**
 * Receives the items of one ConnectorDb table in key order, from the start key (inclusive; null
 * means the first key) for at most the given number of rows (default 100).
 */
public abstract class DbVisitor {
    public static final int DEFAULT_ROWS = 100;

    private String startKey;
    private int rows = DEFAULT_ROWS;

    public abstract void visit(String key, Object value);

    public String getStartKey() {
        return startKey;
    }

    public void setStartKey(String startKey) {
        this.startKey = startKey;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }
}
