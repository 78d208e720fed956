/*
 * Tests ZooKeeper export, import, update and delete, both through ZKImportExportCli.main and
 * through ZKImportExportComponent directly. Each test gets a fresh TestingServer and Curator
 * client from setUp, seeded with a small /demo tree, and tearDown closes both so no data leaks
 * between tests. Dumps are JSON ZNodeDump files read and written with the same ObjectMapperFactory
 * mapper. The CLI helper prepends the connect string so every command targets this test's server.
 */
package com.ixsadex.apollo.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.ZNode;
import com.ixsadex.apollo.common.models.ZNodeDump;
import com.ixsadex.apollo.component.ZKImportExportComponent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZKImportExportCliTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestingServer server;
    private CuratorFramework curator;
    /**
     * Used directly for calls whose filter, encoding and ephemeral options are easier to pass as
     * arguments than through the command line.
     */
    private final ZKImportExportComponent component = new ZKImportExportComponent();
    private final ObjectMapper mapper = ObjectMapperFactory.create();

    @Before
    public void setUp() throws Exception {
        server = new TestingServer();
        curator = ApolloCuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        curator.start();
        // /demo = "root", /demo/a = "ä" with children x and y, /demo/b = "b"
        put("/demo", "root");
        // A non-ASCII value checks that text survives the UTF-8 and base64 paths unchanged.
        put("/demo/a", "ä");
        put("/demo/a/x", "x1");
        put("/demo/a/y", "y1");
        put("/demo/b", "b");
    }

    @After
    public void tearDown() throws Exception {
        curator.close();
        server.close();
    }

    private void put(String path, String value) throws Exception {
        // Parents are created as needed, and values are stored as UTF-8 bytes so that get decodes
        // them symmetrically.
        curator.create().creatingParentsIfNeeded().forPath(path, value.getBytes(StandardCharsets.UTF_8));
    }

    private String get(String path) throws Exception {
        return new String(curator.getData().forPath(path), StandardCharsets.UTF_8);
    }

    private void cli(String... args) throws Exception {
        // For example cli("-c", "delete", "-p", "/x") becomes ["-z", <connect>, "-c", "delete",
        // "-p", "/x"].
        String[] all = new String[args.length + 2];
        all[0] = "-z";
        all[1] = server.getConnectString();
        System.arraycopy(args, 0, all, 2, args.length);
        ZKImportExportCli.main(all);
    }

    private ZNodeDump read(File f) throws Exception {
        return mapper.readValue(f, ZNodeDump.class);
    }

    @Test
    public void exportThenImportRestoresTheTree() throws Exception {
        File dump = new File(tmp.getRoot(), "demo.json");
        // No encoding option is given, yet the dump records base64.
        cli("-c", "export", "-p", "/demo", "-f", dump.getPath());
        ZNodeDump exported = read(dump);
        assertEquals("base64", exported.getZnodeExportRequest().getParams().getEncodeValues());
        // the dump reads back exactly what export wrote, the request's DateTime included
        assertEquals(FileUtils.readFileToString(dump, "UTF-8"), mapper.writeValueAsString(exported));

        // The tree is removed first, so the import has to recreate every node rather than find it
        // present.
        curator.delete().deletingChildrenIfNeeded().forPath("/demo");
        cli("-c", "import", "-f", dump.getPath());
        assertEquals("root", get("/demo"));
        assertEquals("ä", get("/demo/a"));
        assertEquals("y1", get("/demo/a/y"));
        assertEquals("b", get("/demo/b"));
    }

    @Test
    public void updateCreatesMissingNodesAndOverwritesOnlyWithOverwrite() throws Exception {
        // Arguments as used across these tests: path, a flag true for whole trees, exclude paths,
        // include paths, encoding, and whether to keep ephemeral nodes.
        ZNodeDump dump = component.getNodeInfo(curator, "/demo", true, null, null, "utf-8", false);
        // Edits the dump so that /demo/b differs from the stored value and /demo/c does not yet
        // exist.
        for (ZNode child : dump.getzNode().getChildren()) {
            if (child.getPath().equals("/demo/b")) {
                child.setData("b2");
            }
        }
        dump.getzNode().getChildren().add(new ZNode("/demo/c", "new"));
        File file = new File(tmp.getRoot(), "edited.json");
        FileUtils.writeStringToFile(file, mapper.writeValueAsString(dump), "UTF-8");

        // Without -o, update creates the missing /demo/c but keeps the existing /demo/b as "b".
        cli("-c", "update", "-f", file.getPath());
        assertEquals("b", get("/demo/b"));
        assertEquals("new", get("/demo/c"));

        // With -o, the edited value replaces "b", while /demo/a keeps "ä" because the dump holds
        // that same value.
        cli("-c", "update", "-f", file.getPath(), "-o");
        assertEquals("b2", get("/demo/b"));
        assertEquals("ä", get("/demo/a"));
    }

    @Test
    public void deleteRefusesANodeWithChildrenUnlessRecursive() throws Exception {
        // A leaf is deleted without -r.
        cli("-c", "delete", "-p", "/demo/a/x");
        assertNull(curator.checkExists().forPath("/demo/a/x"));
        try {
            // A node with children fails without -r, and the error message names the path in
            // quotes.
            cli("-c", "delete", "-p", "/demo/a");
            fail("a node with children was deleted without -r");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'/demo/a'"));
        }
        cli("-c", "delete", "-p", "/demo/a", "-r");
        assertNull(curator.checkExists().forPath("/demo/a"));
    }

    @Test
    public void exportChecksEncodingAndPath() throws Exception {
        try {
            // Encodings outside the allowed set, such as latin-1, are refused before anything is
            // exported.
            component.getNodeInfo(curator, "/demo", true, null, null, "latin-1", false);
            fail("unknown encoding accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("'latin-1' is not an allowed value"));
        }
        try {
            // Exporting a path that does not exist is an error rather than an empty dump.
            component.getNodeInfo(curator, "/missing", true, null, null, null, false);
            fail("missing path exported");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("Invalid path /missing"));
        }
    }

    @Test
    public void filtersApplyOnExportAndImport() throws Exception {
        // Excluding /demo/a drops it with its children x and y, leaving /demo/b as the only child.
        ZNode root = component.getNodeInfo(curator, "/demo", true, Collections.singletonList("/demo/a"), null, "utf-8", false).getzNode();
        assertEquals(1, root.getChildren().size());
        assertEquals("/demo/b", root.getChildren().get(0).getPath());
        // the same through the command line, with the short option its help shows
        File dump = new File(tmp.getRoot(), "excluded.json");
        // Besides filtering, the dump records the exclude list and ephemeral=false in its request
        // params.
        cli("-c", "export", "-p", "/demo", "-f", dump.getPath(), "-ep", "/demo/a");
        ZNodeDump excluded = read(dump);
        assertEquals(Collections.singletonList("/demo/a"), excluded.getZnodeExportRequest().getParams().getExcludePaths());
        assertEquals(1, excluded.getzNode().getChildren().size());
        assertFalse(excluded.getZnodeExportRequest().getParams().getEphemeral());

        // an included child keeps only the descendants that are listed too
        root = component.getNodeInfo(curator, "/demo", true, null, Arrays.asList("/demo/a", "/demo/a/y"), "utf-8", false).getzNode();
        assertEquals(1, root.getChildren().size());
        assertEquals("/demo/a/y", root.getChildren().get(0).getChildren().get(0).getPath());

        ZNodeDump all = component.getNodeInfo(curator, "/demo", true, null, null, "utf-8", false);
        curator.delete().deletingChildrenIfNeeded().forPath("/demo");
        // Filters also apply on upload: the excluded /demo/a is not created, while /demo/b is
        // restored.
        component.uploadZKData(curator, true, Collections.singletonList("/demo/a"), null, all);
        assertNull(curator.checkExists().forPath("/demo/a"));
        assertEquals("b", get("/demo/b"));
    }

    @Test
    public void ephemeralNodesAreLeftOutUnlessAsked() throws Exception {
        // The ephemeral node belongs to this client's session, so it exists only while curator
        // stays open.
        curator.create().withMode(CreateMode.EPHEMERAL).forPath("/demo/e", "eph".getBytes(StandardCharsets.UTF_8));
        // Only the last argument changes: false gives a and b, true adds e for three children.
        assertEquals(2, component.getNodeInfo(curator, "/demo", true, null, null, null, false).getzNode().getChildren().size());
        assertEquals(3, component.getNodeInfo(curator, "/demo", true, null, null, null, true).getzNode().getChildren().size());
    }

    @Test
    public void valueEncodings() throws Exception {
        // The bytes 0xff 0x00 are not valid UTF-8 text, so only base64 can carry them; they encode
        // to "/wA=".
        curator.setData().forPath("/demo/b", new byte[]{(byte) 0xff, 0});
        ZNodeDump base64 = component.getNodeInfo(curator, "/demo/b", false, null, null, "base64", false);
        assertEquals("/wA=", base64.getzNode().getData());
        assertEquals("ä", component.getNodeInfo(curator, "/demo/a", false, null, null, "utf-8", false).getzNode().getData());

        // With encoding "none" no data is written into the dump.
        ZNodeDump none = component.getNodeInfo(curator, "/demo", true, null, null, "none", false);
        assertNull(none.getzNode().getData());
        curator.delete().deletingChildrenIfNeeded().forPath("/demo");
        // Uploading a dump without data still creates every node, each with empty data.
        component.uploadZKData(curator, true, null, null, none);
        // nodes created without data get empty data, not the client host's address
        assertEquals("", get("/demo/a/x"));

        curator.delete().deletingChildrenIfNeeded().forPath("/demo");
        // This dump was taken of /demo/b alone with a false tree flag, so upload restores its
        // exact bytes and does not recreate the sibling /demo/a.
        component.uploadZKData(curator, true, null, null, base64);
        assertArrayEquals(new byte[]{(byte) 0xff, 0}, curator.getData().forPath("/demo/b"));
        assertFalse(curator.getChildren().forPath("/demo").contains("a"));
    }
}
