package com.ixsadex.connectors.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The crawl state of one data source: named tables of items ordered by key, kept in memory on the
 * node that runs the data source's jobs. Puts and removes made by a thread between
 * beginUpdates(id) and commitUpdates(id) are applied together at the commit; outside a batch they
 * apply at once.
 */
public class ConnectorDb {

    private final String dataSourceId;
    private final Map<String, ConcurrentSkipListMap<String, Object>> tables = new ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Object>>();
    private final Map<String, List<Object[]>> batches = new ConcurrentHashMap<String, List<Object[]>>();
    private final ThreadLocal<String> currentBatch = new ThreadLocal<String>();

    public ConnectorDb(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /** The data source id, the number of tables and items, and each table's item count. */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new LinkedHashMap<String, Object>();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        int items = 0;
        for (Map.Entry<String, ConcurrentSkipListMap<String, Object>> e : tables.entrySet()) {
            int n = e.getValue().size();
            counts.put(e.getKey(), n);
            items += n;
        }
        stats.put("dataSourceId", dataSourceId);
        stats.put("tableCount", counts.size());
        stats.put("itemCount", items);
        stats.put("tables", counts);
        return stats;
    }

    public boolean hasTable(String table) {
        return tables.containsKey(table);
    }

    /** The table's name, item count, and first and last keys. */
    public Map<String, Object> getTableStats(String table) {
        ConcurrentSkipListMap<String, Object> t = tables.get(table);
        Map<String, Object> stats = new LinkedHashMap<String, Object>();
        stats.put("table", table);
        stats.put("itemCount", t == null ? 0 : t.size());
        if (t != null && !t.isEmpty()) {
            stats.put("firstKey", t.firstKey());
            stats.put("lastKey", t.lastKey());
        }
        return stats;
    }

    /** Returns false when there was no such table. */
    public boolean dropTable(String table) {
        return tables.remove(table) != null;
    }

    public void visit(String table, DbVisitor visitor) {
        ConcurrentSkipListMap<String, Object> t = tables.get(table);
        if (t == null) {
            return;
        }
        Map<String, Object> items = visitor.getStartKey() == null ? t : t.tailMap(visitor.getStartKey(), true);
        int left = visitor.getRows();
        for (Map.Entry<String, Object> e : items.entrySet()) {
            if (left-- <= 0) {
                break;
            }
            visitor.visit(e.getKey(), e.getValue());
        }
    }

    /** Null when the table or the item does not exist. */
    public Object getItem(String table, String key) {
        ConcurrentSkipListMap<String, Object> t = tables.get(table);
        return t == null ? null : t.get(key);
    }

    /** Creates the table if needed. */
    public void putItem(String table, String key, Object value) {
        update(new Object[]{table, key, value});
    }

    public void removeItem(String table, String key) {
        update(new Object[]{table, key, null});
    }

    public void beginUpdates(String batchId) {
        batches.put(batchId, new ArrayList<Object[]>());
        currentBatch.set(batchId);
    }

    public void commitUpdates(String batchId) {
        List<Object[]> ops = batches.remove(batchId);
        if (ops == null) {
            throw new IllegalStateException("No open batch '" + batchId + "'");
        }
        if (batchId.equals(currentBatch.get())) {
            currentBatch.remove();
        }
        synchronized (this) {
            for (Object[] op : ops) {
                apply(op);
            }
        }
    }

    private void update(Object[] op) {
        String batchId = currentBatch.get();
        List<Object[]> batch = batchId == null ? null : batches.get(batchId);
        if (batch != null) {
            batch.add(op);
        } else {
            synchronized (this) {
                apply(op);
            }
        }
    }

    // op = {table, key, value}; a null value removes the key.
    private void apply(Object[] op) {
        String table = (String) op[0];
        if (op[2] == null) {
            ConcurrentSkipListMap<String, Object> t = tables.get(table);
            if (t != null) {
                t.remove((String) op[1]);
            }
        } else {
            ConcurrentSkipListMap<String, Object> t = tables.get(table);
            if (t == null) {
                t = new ConcurrentSkipListMap<String, Object>();
                tables.put(table, t);
            }
            t.put((String) op[1], op[2]);
        }
    }
}
