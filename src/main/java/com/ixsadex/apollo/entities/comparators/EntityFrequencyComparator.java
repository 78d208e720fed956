package com.ixsadex.apollo.entities.comparators;

import com.ixsadex.apollo.entities.EntityFrequency;

import java.util.Comparator;

/**
 * An order on EntityFrequency objects, as used to sort them.
 */
public interface EntityFrequencyComparator extends Comparator<EntityFrequency> {
}
