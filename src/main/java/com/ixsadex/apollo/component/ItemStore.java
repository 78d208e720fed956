/*
 * Stores items of type T as ZooKeeper nodes through Curator, serialized by the ItemReader and
 * ItemWriter passed to the parent AbstractItemStore. Paths come from the parent's path templates,
 * filled in from the uriParams map, and each node's ZooKeeper version provides optimistic
 * concurrency: writes and deletes must name the version they expect. The constructors that take a
 * CuratorComponent leave the client unset until init runs at readiness. Before then, every
 * operation fails in getCurator with IllegalStateException. Reads, writes and listing are timed
 * with the parent's Metrics timers.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriter;
import com.ixsadex.apollo.store.ItemWriters;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.codehaus.jackson.map.ObjectMapper;

public class ItemStore<T> extends AbstractItemStore<T> {

    protected CuratorFramework curatorFramework;
    /**
     * Mode used for nodes created by putItem. It is PERSISTENT unless the last constructor
     * supplies another.
     */
    protected final CreateMode createMode;

    public ItemStore(CuratorComponent curator, MetricRegistry metricRegistry, String storePath,
                     ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
        super(storePath, metricRegistry, itemReader, itemWriter);
        // we cannot initialize curatorFramework here
        // init(CuratorComponent) method will be called in which curatorFramework is initialized
        this.createMode = CreateMode.PERSISTENT;
    }

    public ItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String storePath,
                     ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
        super(storePath, metricRegistry, itemReader, itemWriter);
        this.curatorFramework = curator;
        this.createMode = CreateMode.PERSISTENT;
    }

    public ItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String storePath,
                     ItemReader<T> itemReader, ItemWriter<T> itemWriter, CreateMode createMode) {
        super(storePath, metricRegistry, itemReader, itemWriter);
        this.curatorFramework = curator;
        this.createMode = createMode;
    }

    @Deprecated
    public ItemStore(final CuratorComponent curator, final MetricRegistry metricRegistry,
                     final ObjectMapper mapper, final String storePath, final Class<T> itemClass) {
        super(storePath, metricRegistry, ItemReaders.newJacksonReader(mapper, itemClass),
              ItemWriters.newJacksonWriter(mapper, itemClass));
        this.createMode = CreateMode.PERSISTENT;
    }

    @WhenReady
    public void init(final CuratorComponent curator) {
        // Must run before any store operation when one of the CuratorComponent constructors was
        // used.
        this.curatorFramework = curator.get();
    }

    @Override
    public boolean hasItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
        String path = getPath(id, uriParams);
        try {
            // checkExists returns null for a missing node, so any Stat means the item is present.
            return getCurator().checkExists().forPath(path) != null;
        } catch (Exception e) {
            throw new ItemStoreException.ItemStorageException("Could not check path '" + path + "' in ZooKeeper", e);
        }
    }

    private CuratorFramework getCurator() {
        if (this.curatorFramework != null) {
            return curatorFramework;
        }
        throw new IllegalStateException("Zookeeper is not yet available");
    }

    public CreateMode getCreateMode() {
        return createMode;
    }

    @Override
    public ItemReadStore.ItemAndVersion<byte[]> getItemBytes(String id,
                                                             Map<String, Object> uriParams) throws ItemStoreException.ItemStorageException {
        final Timer.Context timerContext = getItemTimer.time();
        try {
            // The existence check and the read are separate calls, so a node deleted in between
            // shows up as NoNodeException below. It is reported as absent too.
            if (!hasItem(id, uriParams)) {
                return ItemReadStore.ItemAndVersion.absent();
            }
            String path = getPath(id, uriParams);
            byte[] jsonBytes;
            Stat stat = new Stat();
            try {
                jsonBytes = getCurator().getData().storingStatIn(stat).forPath(path);
            } catch (KeeperException.NoNodeException e) {
                return ItemReadStore.ItemAndVersion.absent();
            } catch (Exception e) {
                throw new ItemStoreException.ItemStorageException("Could not read bytes from ZooKeeper for path '" + path + "'", e);
            }
            // Besides the bytes, the result carries whether the node has child nodes and its
            // ZooKeeper data version, which the caller passes back to putItem or deleteItem.
            return ItemReadStore.ItemAndVersion.of(jsonBytes, stat.getNumChildren() > 0, stat.getVersion());
        } finally {
            timerContext.stop();
        }
    }

    @Override
    public int putItem(String id, Map<String, Object> uriParams,
                       T item, int version, boolean create) throws ItemStoreException {
        final Timer.Context timerContext = putItemTimer.time();
        try {
            // Writes "_id" into the caller's map so that the item-path template can refer to the
            // id; the caller sees this change.
            uriParams.put("_id", id);
            byte[] jsonBytes;
            try {
                jsonBytes = asBytes(item);
            } catch (Exception e) {
                throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "' with params '" + uriParams + "'", e);
            }
            // For a template such as "/items/{tenant}/{_id}" with tenant "a" and id "x", the path
            // built is "/items/a/x".
            URI uri = UriBuilder.fromPath(this.itemPath).buildFromMap(uriParams);
            String path = uri.getPath();
            int newVersion;
            if (create) {
                try {
                    // Missing parent nodes are created first. A new node starts at ZooKeeper
                    // version 0, which is why 0 is returned.
                    getCurator().create().creatingParentsIfNeeded().withMode(createMode).forPath(path, jsonBytes);
                    newVersion = 0;
                } catch (KeeperException.NodeExistsException e) {
                    throw new ItemStoreException.ItemAlreadyExistsException("Could not create path '" + path + "', already exists");
                } catch (Exception e) {
                    throw new ItemStoreException.ItemStorageException("Could not create path '" + path + "'", e);
                }
            } else {
                Stat newStat;
                try {
                    // The write succeeds only if the node's current version equals version;
                    // ZooKeeper treats -1 as matching any version. The new version is returned for
                    // the next update.
                    newStat = getCurator().setData().withVersion(version).forPath(path, jsonBytes);
                } catch (KeeperException.BadVersionException e) {
                    throw new ItemStoreException.ItemVersionException("Could not update path '" + path + "', wrong version");
                } catch (Exception e) {
                    throw new ItemStoreException.ItemStorageException("Could not update path '" + path + "'", e);
                }
                newVersion = newStat.getVersion();
            }
            return newVersion;
        } finally {
            timerContext.stop();
        }
    }

    @Override
    public boolean deleteItem(String id, Map<String, Object> uriParams, int version) throws ItemStoreException {
        if (!hasItem(id, uriParams)) {
            return false;
        }
        final String path = getPath(id, uriParams);
        try {
            // Child nodes are removed before the node itself, and only if the node's version
            // matches.
            getCurator().delete().deletingChildrenIfNeeded().withVersion(version).forPath(path);
            return true;
        } catch (KeeperException.NoNodeException e) {
            return false;
        } catch (KeeperException.BadVersionException e) {
            throw new ItemStoreException.ItemVersionException("Could not delete path '" + path + "', wrong version", e);
        } catch (Exception e) {
            throw new ItemStoreException.ItemStorageException("Could not delete path '" + path + "'", e);
        }
    }

    @Override
    public List<String> deleteAllItems(Map<String, Object> uriParams) throws ItemStoreException {
        List<String> ids = listItems(uriParams);
        List<String> deleted = new ArrayList<>(ids.size());
        for (String id : ids) {
            // Uses the inherited two-argument deleteItem, and only ids it reports as deleted are
            // returned.
            if (deleteItem(id, uriParams)) {
                deleted.add(id);
            }
        }
        return deleted;
    }

    @Override
    public List<String> listItems(Map<String, Object> uriParams) throws ItemStoreException {
        final Timer.Context timerContext = listItemsTimer.time();
        try {
            // Lists the children of the store-level path, not the item path, so uriParams needs
            // only the store template's variables.
            URI uri = UriBuilder.fromPath(this.storePath).buildFromMap(uriParams);
            String path = uri.toString();
            List<String> ids;
            try {
                // getChildren returns bare child node names, which are the item ids used in the
                // other methods.
                ids = getCurator().getChildren().forPath(path);
            } catch (KeeperException.NoNodeException e) {
                // A store path that does not exist yet counts as an empty store, not an error.
                ids = Collections.emptyList();
            } catch (Exception e) {
                LOG.debug("Could not list items in ZooKeeper path " + path, e);
                throw new ItemStoreException.ItemStorageException("Could not list items at ZooKeeper path " + path, e);
            }
            return ids;
        } finally {
            timerContext.close();
        }
    }
}
