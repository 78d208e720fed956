package com.ixsadex.apollo.common.models;

/**
 * A feature of a collection, such as "signals", that can be switched on or off.
 */
public class Feature {

  public boolean enabled;
}
