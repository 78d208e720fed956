/*
 * Pairs the export request, which records when the export ran, from which ZooKeeper host and path
 * and with which filters, with the root ZNode of the exported tree. All three levels are beans
 * with no-argument constructors and getter/setter pairs. The nested Params keep their two flags as
 * Boolean, so a flag that was never set stays null rather than false.
 */
package com.ixsadex.apollo.common.models;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A ZooKeeper export: the request that made it and the exported tree. Its JSON is the dump file
 * the import/export command line writes and reads.
 */
public class ZNodeDump {
    private ZNodeDumpRequest znodeExportRequest;
    /**
     * Root of the exported subtree; deeper nodes hang off each ZNode's children list.
     */
    private ZNode zNode;

    public ZNodeDump() {
    }

    public ZNodeDump(ZNodeDumpRequest znodeExportRequest, ZNode zNode) {
        this.znodeExportRequest = znodeExportRequest;
        this.zNode = zNode;
    }

    public ZNodeDumpRequest getZnodeExportRequest() {
        return znodeExportRequest;
    }

    public void setZnodeExportRequest(ZNodeDumpRequest znodeExportRequest) {
        this.znodeExportRequest = znodeExportRequest;
    }

    /**
     * With the lower-case z, bean-style naming reads these accessors as the property "zNode".
     * Renaming them changes the property name that bean-based mapping reads and writes.
     */
    public ZNode getzNode() {
        return zNode;
    }

    public void setzNode(ZNode zNode) {
        this.zNode = zNode;
    }

    public static class ZNodeDumpRequest {
        /**
         * A Joda DateTime, which holds its time zone along with the instant.
         */
        private DateTime timestamp;
        private Params params;

        public ZNodeDumpRequest() {
        }

        public ZNodeDumpRequest(DateTime timestamp, Params params) {
            this.timestamp = timestamp;
            this.params = params;
        }

        public DateTime getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(DateTime timestamp) {
            this.timestamp = timestamp;
        }

        public Params getParams() {
            return params;
        }

        public void setParams(Params params) {
            this.params = params;
        }

        public static class Params {
            private String zkHost;
            private String path;
            /**
             * Kept as a String rather than a flag, and nothing here checks its value.
             */
            private String encodeValues;
            private List<String> includePaths;
            private List<String> excludePaths;
            /**
             * Boolean rather than boolean, so recursive and ephemeral each have three states:
             * true, false, or null when never set.
             */
            private Boolean recursive;
            private Boolean ephemeral;

            public Params() {
            }

            public Params(String zkHost, String path, String encodeValues, List<String> includePaths,
                          List<String> excludePaths, Boolean recursive, Boolean ephemeral) {
                this.zkHost = zkHost;
                this.path = path;
                this.encodeValues = encodeValues;
                this.includePaths = includePaths;
                this.excludePaths = excludePaths;
                this.recursive = recursive;
                this.ephemeral = ephemeral;
            }

            public String getZkHost() {
                return zkHost;
            }

            public void setZkHost(String zkHost) {
                this.zkHost = zkHost;
            }

            public String getPath() {
                return path;
            }

            public void setPath(String path) {
                this.path = path;
            }

            public String getEncodeValues() {
                return encodeValues;
            }

            public void setEncodeValues(String encodeValues) {
                this.encodeValues = encodeValues;
            }

            public List<String> getIncludePaths() {
                return includePaths;
            }

            public void setIncludePaths(List<String> includePaths) {
                // Stores the caller's list itself, not a copy, so later changes to that list show
                // in the request. The exclude list works the same way.
                this.includePaths = includePaths;
            }

            public List<String> getExcludePaths() {
                return excludePaths;
            }

            public void setExcludePaths(List<String> excludePaths) {
                this.excludePaths = excludePaths;
            }

            public Boolean getRecursive() {
                return recursive;
            }

            public void setRecursive(Boolean recursive) {
                this.recursive = recursive;
            }

            public Boolean getEphemeral() {
                return ephemeral;
            }

            public void setEphemeral(Boolean ephemeral) {
                this.ephemeral = ephemeral;
            }
        }
    }
}
