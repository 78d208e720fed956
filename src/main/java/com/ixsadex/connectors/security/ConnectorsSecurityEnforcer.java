package com.ixsadex.connectors.security;

import com.google.inject.Singleton;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.ConnectorJob;

import java.util.Set;
import java.util.TreeSet;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Builds the filter that limits a user's searches to the documents the user may see.
 *
 * The rule: a document a connector wrote (it carries its data source id in
 * ConnectorJob.DATA_SOURCE_FIELD) is visible only to the users its connector recorded in
 * ACL_FIELD, such as the owner of a crawled file. A document without a data source id was not
 * crawled and stays visible. Without a user name no crawled document is visible, and a crawled
 * document without ACL data is visible to nobody. The same rule holds in every collection.
 */
@Singleton
public class ConnectorsSecurityEnforcer {
    /** The field connectors fill with the names of the users who may see a document. */
    public static final String ACL_FIELD = "acl_ss";

    public SecurityFilter buildSecurityFilter(Set<String> collections, String username) {
        String notCrawled = "(*:* -" + ConnectorJob.DATA_SOURCE_FIELD + ":[* TO *])";
        String fq = username == null || username.trim().isEmpty()
                ? notCrawled
                : notCrawled + " OR " + ACL_FIELD + ":" + ClientUtils.escapeQueryChars(username);
        return new SecurityFilter(new TreeSet<String>(collections), username, fq);
    }
}
