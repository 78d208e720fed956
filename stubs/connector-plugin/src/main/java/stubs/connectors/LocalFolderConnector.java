/*
 * STAND-IN connector plugin. The real connector plugins (crawlers of outside sources) are outside
 * code that no registry serves; this small working replacement lets the connectors service run
 * end to end. It is compiled with the service (the root pom adds this folder as a source root) and
 * reached only through ConnectorManager's loading by class name:
 *   POST /v1/connectors/plugins?alias=folder&class_name=stubs.connectors.LocalFolderConnector
 * Its one type, "folder", crawls the regular files directly inside a local folder (no subfolders).
 */
package stubs.connectors;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.ConnectorPlugin;
import com.ixsadex.connectors.security.ConnectorsSecurityEnforcer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;

public class LocalFolderConnector implements ConnectorPlugin {
    public static final String TYPE = "folder";
    public static final String PATH = "path";
    /** The ConnectorDb table with one item per file name: size, lastModified and owner. */
    public static final String TABLE = "files";

    @Override
    public Map<String, DataSourceType> getTypes() {
        ObjectType schema = new ObjectType("Local folder", "The files directly inside a folder of this node")
                .addProperty(PATH, "string", "Folder", "Absolute path of a folder the service can read", true);
        return Collections.singletonMap(TYPE, new DataSourceType(TYPE, "Filesystem", "Files of a local folder", schema));
    }

    @Override
    public List<ValidationError> verifyAccess(DataSource ds) {
        Object path = ds.getProperties().get(PATH);
        File dir = new File(String.valueOf(path));
        if (!dir.isDirectory() || !dir.canRead()) {
            return Collections.singletonList(new ValidationError("properties." + PATH, path, "path.not.readable"));
        }
        return Collections.emptyList();
    }

    /**
     * Records each file in the db and sends one document per file: id "dsId/fileName", name, path,
     * size, modification time, and the file's owner in the ACL field.
     */
    @Override
    public void crawl(DataSource ds, ConnectorJob job) throws Exception {
        File dir = new File(String.valueOf(ds.getProperties().get(PATH)));
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Cannot list folder " + dir);
        }
        Arrays.sort(files);
        for (File f : files) {
            if (job.isStopping()) {
                return;
            }
            if (!f.isFile()) {
                continue;
            }
            job.increment("files", 1);
            String owner = Files.getOwner(f.toPath()).getName();
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("size", f.length());
            item.put("lastModified", f.lastModified());
            item.put("owner", owner);
            job.getDb().putItem(TABLE, f.getName(), item);

            SolrInputDocument doc = new SolrInputDocument();
            doc.setField("id", ds.getId() + "/" + f.getName());
            doc.setField("file_name_s", f.getName());
            doc.setField("path_s", f.getAbsolutePath());
            doc.setField("size_l", f.length());
            doc.setField("last_modified_dt", new Date(f.lastModified()));
            doc.setField(ConnectorsSecurityEnforcer.ACL_FIELD, Collections.singletonList(owner));
            job.addDocument(doc);
            job.increment("documents", 1);
        }
    }
}
