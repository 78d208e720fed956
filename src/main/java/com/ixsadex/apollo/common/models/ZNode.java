package com.ixsadex.apollo.common.models;

import java.util.List;

/**
 * One ZooKeeper node of a dump: its path, its data as encoded by the dump, and its children
 * (null until the first child is added).
 */
public class ZNode {
    private String path;
    private String data;
    public List<ZNode> children;

    public ZNode() {
    }

    public ZNode(String path, String data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<ZNode> getChildren() {
        return children;
    }

    public void setChildren(List<ZNode> children) {
        this.children = children;
    }
}
