/*
 * Exports a ZooKeeper subtree through a Curator client into a ZNodeDump of paths and
 * string-encoded data, and writes such a dump back by creating, updating or deleting znodes.
 * Export walks children depth first, matching each full path against the exclude and include lists
 * and turning bytes into base64, UTF-8 text or nothing. Import reads the encoding recorded in the
 * dump to decide how to turn strings back into bytes, then walks the dump's child lists the same
 * way. Every public method is synchronized on the instance, so on one instance they run one at a
 * time.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.ZNode;
import com.ixsadex.apollo.common.models.ZNodeDump;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ZKImportExportComponent {
  private static final Logger LOG = LoggerFactory.getLogger(ZKImportExportComponent.class);


  /**
   * The accepted encodings for node data; getNodeInfo rejects any other encodeValues argument and
   * lists these in the error.
   */
  public static final List<String> ALLOWED_VALUES = Arrays.asList("none", "utf-8", "base64");

  /**
   * Null arguments default to base64, non-recursive and excluding ephemeral nodes. The root is
   * never matched against the include or exclude lists, and a missing root throws.
   */
  public synchronized ZNodeDump getNodeInfo(CuratorFramework curator, String path, Boolean recursive, List<String> excludePaths, List<String> includePaths, String encodeValues, Boolean ephemeral) throws Exception {
    String zkHost = curator.getZookeeperClient().getCurrentConnectionString();

    if (encodeValues == null) {
      encodeValues = "base64";
    } else if (!ALLOWED_VALUES.contains(encodeValues)) {
      throw new Exception("'" + encodeValues + "' is not an allowed value. Allowed values are " + ALLOWED_VALUES);
    }

    if (recursive == null) {
      recursive = false;
    }

    if (ephemeral == null) {
      ephemeral = false;
    }

    // The params are stored in the dump, so uploadZKData and updateZKData can later read
    // encodeValues back from it.
    ZNodeDump.ZNodeDumpRequest.Params params = new ZNodeDump.ZNodeDumpRequest.Params(zkHost, path, encodeValues, includePaths, excludePaths, recursive, ephemeral);
    ZNodeDump.ZNodeDumpRequest request = new ZNodeDump.ZNodeDumpRequest(DateTime.now(), params);

    Stat root = curator.checkExists().forPath(path);

    if (root != null) {
      byte[] data = curator.getData().forPath(path);

      String sData;
      // The default branch cannot be reached after the check above; "none" keeps the path with
      // null data.
      switch (encodeValues) {
        case "base64":
          sData = Base64.encodeBase64String(data);
          break;
        case "utf-8":
          sData = new String(data, StandardCharsets.UTF_8);
          break;
        case "none":
          sData = null;
          break;
        default:
          throw new Exception("Invalid value " + encodeValues + " for param 'values'. Valid values are " + ALLOWED_VALUES);
      }
      ZNode zNode = new ZNode(path, sData);
      // Without recursive the returned ZNode has no children; the ephemeral filter applies only to
      // descendants, never to the root.
      if (recursive) {
        List<String> children = curator.getChildren().forPath(path);
        zNode = parseZNodeRecursively(curator, zNode, children, path, excludePaths, includePaths, encodeValues, ephemeral);
      }

      return new ZNodeDump(request, zNode);
    } else {
      throw new Exception("Invalid path " + path + " for zkHost " + zkHost);
    }
  }

  /**
   * Creates the dump's root and any missing parents, then, with recursive (default true), its
   * descendants. ZooKeeper rejects creating a node that already exists, so this suits an empty
   * target tree.
   */
  public synchronized void uploadZKData(CuratorFramework curator, Boolean recursive, List<String> excludePaths, List<String> includePaths, ZNodeDump zNodeDump) throws Exception {
    if (recursive == null) {
      recursive = true;
    }

    // Base64 is assumed unless the dump names another encoding; a dump with no request or params
    // throws NullPointerException inside the try, which leaves base64 in force.
    boolean isBase64 = true;
    try {
      String encodeType = zNodeDump.getZnodeExportRequest().getParams().getEncodeValues();
      if (encodeType != null && !encodeType.equals("base64")) {
        isBase64 = false;
      }
    } catch (NullPointerException e) {
      LOG.warn("Exception while processing 'encodeValues' param from ZNodeDump object. Assuming the data is base64 encoded");
      e.printStackTrace();
    }

    ZNode zNode = zNodeDump.getzNode();

    if (zNode.getPath() != null) {

      if (zNode.getData() != null) {
        byte[] data;
        // Data is decoded only if it also looks like base64, so a string such as "a:b", whose
        // colon is outside the base64 alphabet, is stored as its UTF-8 bytes even when the dump
        // says base64.
        if (isBase64 && Base64.isBase64(zNode.getData())) {
          data = Base64.decodeBase64(zNode.getData());
        } else {
          data = zNode.getData().getBytes(StandardCharsets.UTF_8);
        }
        // Only the root gets creatingParentsIfNeeded; createZNodesRecursively uses plain create
        // and relies on each parent having been created just before its children.
        curator.create().creatingParentsIfNeeded().forPath(zNode.getPath(), data);
      } else {
        curator.create().creatingParentsIfNeeded().forPath(zNode.getPath());
      }

      if (recursive) {
        createZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths, isBase64);
      }
    } else {
      LOG.warn("znode path contains null value. Ignoring");
    }
  }

  /**
   * Unlike uploadZKData, the root is never created here: its data is replaced only when overwrite
   * is true. recursive defaults to true and overwrite to false, so by default only missing
   * descendants are added.
   */
  public synchronized void updateZKData(CuratorFramework curator, Boolean recursive, List<String> excludePaths, List<String> includePaths, Boolean overwrite, ZNodeDump zNodeDump) throws Exception {
    if (recursive == null) {
      recursive = true;
    }

    if (overwrite == null) {
      overwrite = false;
    }

    ZNode zNode = zNodeDump.getzNode();

    boolean isBase64 = true;
    try {
      String encodeType = zNodeDump.getZnodeExportRequest().getParams().getEncodeValues();
      if (encodeType != null && !encodeType.equals("base64")) {
        isBase64 = false;
      }
    } catch (NullPointerException e) {
      LOG.warn("Exception while processing 'encodeValues' param from ZNodeDump object. Assuming the data is base64 encoded");
      e.printStackTrace();
    }

    if (zNode.getPath() != null) {

      if (zNode.getData() != null) {
        byte[] data;
        if (isBase64 && Base64.isBase64(zNode.getData())) {
          data = Base64.decodeBase64(zNode.getData());
        } else {
          data = zNode.getData().getBytes(StandardCharsets.UTF_8);
        }
        if (overwrite) {
          curator.setData().forPath(zNode.getPath(), data);
        }
      } else {
        if (overwrite) {
          curator.setData().forPath(zNode.getPath());
        }
      }

      if (recursive) {
        createOverwriteZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths, overwrite, isBase64);
      }
    } else {
      LOG.warn("znode path contains null value. Ignoring");
    }
  }

  /**
   * A leaf is deleted directly; a node with children is deleted with its whole subtree only when
   * recursive is true (default false), otherwise it throws, as it does for a missing path.
   */
  public synchronized void deleteZKData(CuratorFramework curator, String path, Boolean recursive) throws Exception {
    String zkHost = curator.getZookeeperClient().getCurrentConnectionString();

    if (recursive == null) {
      recursive = false;
    }

    Stat stat = curator.checkExists().forPath(path);

    if (stat == null) {
      throw new Exception("Path '" + path + "' does not exist in host '" + zkHost + "'");
    }

    List<String> children = curator.getChildren().forPath(path);

    if (children == null || children.isEmpty()) {
      LOG.info("Deleting znode at path '" + path + "' in zk host '" + zkHost + "'");
      curator.delete().forPath(path);
    } else {
      if (recursive) {
        curator.delete().deletingChildrenIfNeeded().forPath(path);
      } else {
        throw new Exception("Cannot delete path '" + path + "' as it contains child znodes  for host '" + zkHost + "'");
      }
    }
  }

  /**
   * Appends to zNode.children each listed child that passes the filters, still exists and is
   * persistent unless ephemeral is true, then recurses into it and returns zNode changed in place.
   * Filters match exact full paths and skip the whole subtree: with root "/" and includePaths
   * ["/a/b"], "/a" is skipped first, so nothing below it is read and an include list must name
   * every ancestor.
   */
  private ZNode parseZNodeRecursively(CuratorFramework curator, ZNode zNode, List<String> children, String parent, List<String> excludePaths, List<String> includePaths, String encodeValues, boolean ephemeral) throws Exception {
    if (children.isEmpty()) {
      return zNode;
    } else {
      for (String child : children) {
        String fullPath;

        // Avoids a double slash under the root: parent "/" with child "x" gives "/x", parent "/a"
        // gives "/a/x".
        if (!parent.equals("/")) {
          fullPath = parent + "/" + child;
        } else {
          fullPath = "/" + child;
        }

        if (excludePaths != null && !excludePaths.isEmpty()) {
          if (excludePaths.contains(fullPath)) {
            continue;
          }
        }

        if (includePaths != null && !includePaths.isEmpty()) {
          if (!includePaths.contains(fullPath)) {
            continue;
          }
        }

        // A child listed above may be gone by now; a null stat just skips it instead of failing
        // the export.
        Stat stat = curator.checkExists().forPath(fullPath);

        if (stat != null) {
          // ephemeralOwner is zero for persistent nodes and holds the owning session id for
          // ephemeral ones.
          if (ephemeral || stat.getEphemeralOwner() == 0l) {
            byte[] data = curator.getData().forPath(fullPath);

            String sData;
            switch (encodeValues) {
              case "base64":
                sData = Base64.encodeBase64String(data);
                break;
              case "utf-8":
                sData = new String(data, StandardCharsets.UTF_8);
                break;
              case "none":
                sData = null;
                break;
              default:
                throw new Exception("Invalid option '" + encodeValues + "' for param 'encodeValues'. Valid values are " + ALLOWED_VALUES);
            }

            ZNode childZNode = new ZNode(fullPath, sData);
            List<String> kids = curator.getChildren().forPath(fullPath);

            if (zNode.children != null) {
              zNode.children.add(childZNode);
            } else {
              zNode.children = new ArrayList<>();
              zNode.children.add(childZNode);
            }

            // The result is not needed because childZNode is filled in place and is already
            // attached to zNode.
            parseZNodeRecursively(curator, childZNode, kids, fullPath, excludePaths, includePaths, encodeValues, ephemeral);

          } else {
            LOG.debug("Skipping ephemeral node '" + fullPath + "'");
          }
        } else {
          LOG.debug("Skipping child path '" + fullPath + "' as the stat is null");
        }
      }
    }
    return zNode;
  }


  /**
   * Depth-first create of each dumped node and then its children; a node removed by the exclude or
   * include list drops its whole subtree, matched by exact path.
   */
  private void createZNodesRecursively(CuratorFramework curator, List<ZNode> zNodes, List<String> excludePaths, List<String> includePaths, boolean isBase64) throws Exception {
    if (zNodes != null) {
      for (ZNode zNode : zNodes) {
        if (zNode.getPath() != null) {
          if ((excludePaths != null && !excludePaths.isEmpty()) && excludePaths.contains(zNode.getPath())) {
            continue;
          }

          if ((includePaths != null && !includePaths.isEmpty()) && !includePaths.contains(zNode.getPath())) {
            continue;
          }

          if (zNode.getData() != null) {
            byte[] data;
            if (isBase64 && Base64.isBase64(zNode.getData())) {
              data = Base64.decodeBase64(zNode.getData());
            } else {
              data = zNode.getData().getBytes(StandardCharsets.UTF_8);
            }
            // Plain create, so the parent must already exist; it was created just before this
            // recursion, or is the root.
            curator.create().forPath(zNode.getPath(), data);
          } else {
            curator.create().forPath(zNode.getPath());
          }

          createZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths, isBase64);
        } else {
          LOG.warn("znode path contains null value. Ignoring");
        }
      }
    }
  }

  /**
   * For each node, creates it if absent, otherwise replaces its data only with overwrite, then
   * recurses into its children; filtered nodes drop their subtrees as in createZNodesRecursively.
   */
  private void createOverwriteZNodesRecursively(CuratorFramework curator, List<ZNode> zNodes, List<String> excludePaths, List<String> includePaths, boolean overwrite, boolean isBase64) throws Exception {
    if (zNodes != null) {
      for (ZNode zNode : zNodes) {
        if (zNode.getPath() != null) {
          String path = zNode.getPath();
          // Existence is read once, before any write, and picks between setData and create for
          // this path.
          Stat stat = curator.checkExists().forPath(path);

          if ((excludePaths != null && !excludePaths.isEmpty()) && excludePaths.contains(zNode.getPath())) {
            continue;
          }
          if ((includePaths != null && !includePaths.isEmpty()) && !includePaths.contains(zNode.getPath())) {
            continue;
          }

          if (zNode.getData() != null) {
            String sData = zNode.getData();
            byte[] data;

            if (isBase64 && Base64.isBase64(sData)) {
              data = Base64.decodeBase64(sData);
            } else {
              data = sData.getBytes(StandardCharsets.UTF_8);
            }
            if (stat != null) {
              if (overwrite) {
                curator.setData().forPath(path, data);
              }
            } else {
              curator.create().forPath(path, data);
            }
          } else {
            if (stat != null) {
              if (overwrite) {
                curator.setData().forPath(path);
              }
            } else {
              curator.create().forPath(path);
            }
          }
          // Recursion happens even when an existing node was left unchanged, so missing
          // descendants of existing nodes are still created.
          createOverwriteZNodesRecursively(curator, zNode.getChildren(), excludePaths, includePaths, overwrite, isBase64);
        } else {
          LOG.warn("znode path contains null value. Ignoring");
        }
      }
    }
  }
}
