package com.ixsadex.apollo.service.recommendation;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.governator.annotations.Configuration;

import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Settings of the Solr-backed recommendations: which field of an aggregate document the items
 * roll up by, which field holds their weight, and the field a query is matched against.
 */
@Singleton
public class RecommendationConfig extends ConfigurationComponent {

    public static final String DEFAULT_ROLLUP_FIELD = "doc_id_s";
    public static final String DEFAULT_ROLLUP_WEIGHT_FIELD = "weight_d";
    public static final String DEFAULT_QUERY_FIELD = "query_s";

    @Configuration("com.ixsadex.apollo.recommendation.rollup.field")
    Supplier<String> rollupFieldName = Suppliers.ofInstance(DEFAULT_ROLLUP_FIELD);

    @Configuration("com.ixsadex.apollo.recommendation.rollup.weight.field")
    Supplier<String> rollupWeightFieldName = Suppliers.ofInstance(DEFAULT_ROLLUP_WEIGHT_FIELD);

    @Configuration("com.ixsadex.apollo.recommendation.query.field")
    Supplier<String> queryFieldName = Suppliers.ofInstance(DEFAULT_QUERY_FIELD);

    @Inject
    public RecommendationConfig(ZooKeeperConfigurationComponent zkFactory, MetricRegistry metricRegistry) {
        super(zkFactory, metricRegistry);
    }

    /**
     * A new instance on every call, since callers add their own parameters to it.
     */
    public ModifiableSolrParams getSolrParams() {
        ModifiableSolrParams solrParams = new ModifiableSolrParams();
        solrParams.set("df", queryFieldName.get());
        return solrParams;
    }

    public Supplier<String> getRollupFieldName() {
        return rollupFieldName;
    }

    public Supplier<String> getRollupWeightFieldName() {
        return rollupWeightFieldName;
    }
}
