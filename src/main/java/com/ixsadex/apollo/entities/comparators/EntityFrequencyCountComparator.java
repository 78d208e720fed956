package com.ixsadex.apollo.entities.comparators;

import com.ixsadex.apollo.entities.EntityFrequency;

/**
 * Highest frequency first. Equal frequencies compare as equal, so a stable sort keeps their order.
 */
public class EntityFrequencyCountComparator implements EntityFrequencyComparator {

  @Override
  public int compare(EntityFrequency first, EntityFrequency second) {
    return Integer.compare(second.intValue(), first.intValue());
  }
}
