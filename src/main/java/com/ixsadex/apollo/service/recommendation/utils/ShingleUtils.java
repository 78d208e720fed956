package com.ixsadex.apollo.service.recommendation.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Word n-grams ("shingles") of weighted queries.
 */
public class ShingleUtils {

    private ShingleUtils() { } // this is a utility class that should not be instantiated

    /**
     * Adds the query's weight to every run of consecutive words in it, from single words up to the
     * whole query: "a b c" adds to a, b, c, "a b", "b c" and "a b c".
     */
    public static void extractShingles(Map<String, Float> shingles, String query, float weight) {
        if (null == query || query.trim().isEmpty()) {
            return;
        }
        String[] words = query.trim().split("\\s+");
        for (int size = 1; size <= words.length; size++) {
            for (int start = 0; start + size <= words.length; start++) {
                StringBuilder shingle = new StringBuilder(words[start]);
                for (int i = start + 1; i < start + size; i++) {
                    shingle.append(' ').append(words[i]);
                }
                Float sum = shingles.get(shingle.toString());
                shingles.put(shingle.toString(), null == sum ? weight : sum + weight);
            }
        }
    }

    /**
     * The same entries in a map ordered by weight, highest first; equal weights in text order.
     */
    public static Map<String, Float> sortShinglesByWeight(Map<String, Float> shingles) {
        List<Map.Entry<String, Float>> entries = new ArrayList<>(shingles.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Float>>() {
            @Override
            public int compare(Map.Entry<String, Float> first, Map.Entry<String, Float> second) {
                int byWeight = Float.compare(second.getValue(), first.getValue());
                return byWeight != 0 ? byWeight : first.getKey().compareTo(second.getKey());
            }
        });
        Map<String, Float> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, Float> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
