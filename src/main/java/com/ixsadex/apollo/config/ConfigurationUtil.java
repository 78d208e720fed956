package com.ixsadex.apollo.config;

import com.netflix.config.AggregatedConfiguration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.AbstractConfiguration;

public class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    /**
     * Tells where a key is set: a map from the name of each member configuration that defines it to
     * its value there, in priority order, so the first entry is the value in effect. Members added
     * without a name show as "[index]".
     */
    public static Object getPropertyLocations(String key, AggregatedConfiguration configuration) {
        Map<String, Object> locations = new LinkedHashMap<>();
        List<AbstractConfiguration> members = configuration.getConfigurations();
        List<String> names = configuration.getConfigurationNameList();
        for (int i = 0; i < members.size(); i++) {
            Object value = members.get(i).getProperty(key);
            if (value != null) {
                String name = i < names.size() ? names.get(i) : null;
                locations.put(name != null ? name : "[" + i + "]", value);
            }
        }
        return locations;
    }
}
