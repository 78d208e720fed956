/*
 * Turns result and list positions into integer weights that accumulate for each linked entity.
 */
package com.ixsadex.apollo.results;

import com.ixsadex.apollo.entities.EntityFrequency;

import java.util.LinkedHashMap;
import java.util.List;

public class Ranker {
    private Ranker() { }
    /**
     * Returns 100 divided by the rank, truncated. Rank 3 gives 33, any rank of 101 or more gives
     * 0, and a rank of zero or below gives 1.
     */
    public static int getReciprocalRank(int rank) {
        int reciprocalRank = 1;
        if (rank > 0) {
            double rawReciprocalRank = 1.0 / rank * 100.0;
            reciprocalRank = (int) rawReciprocalRank;
        }
        return reciprocalRank;
    }

    public static void updateLinkedEntityWeights(LinkedHashMap<String, EntityFrequency> linkedEntities, List<String> targetEntities, String targetField, int resultRank) {
        for (int listPosition = 0; listPosition < targetEntities.size(); listPosition++) {
            String targetEntity = targetEntities.get(listPosition);
            // Both positions are shifted to start at 1. The seed's first entity gets rank 2 and
            // weight 50, and the second entity of the vertex at index 1 gets rank 4 and weight 25.
            int overallRank = (resultRank + 1 + (listPosition + 1));
            int weight = Ranker.getReciprocalRank(overallRank);
            if (linkedEntities.containsKey(targetEntity)) {
                EntityFrequency existingEntry = linkedEntities.get(targetEntity);
                existingEntry.getAndAdd(weight);
            } else {
                linkedEntities.put(targetEntity, new EntityFrequency(targetEntity, weight, targetField));
            }
        }
    }
}
