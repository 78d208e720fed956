package com.ixsadex.apollo.util;

import org.glassfish.hk2.api.AOPProxyCtl;

/**
 * Utilities for working with AOP proxies
 *
 */
public class AOPUtils {

  /**
   * Only HK2 AOP proxies are accepted; any other object throws IllegalArgumentException, and null
   * throws NullPointerException from getClass().
   */
  public static Class<?> resolveActualClass(Object proxyInstance) {
    if (proxyInstance instanceof AOPProxyCtl) {
      AOPProxyCtl ctl = (AOPProxyCtl)proxyInstance;
      return ctl.__getUnderlyingDescriptor().getImplementationClass();
    } else {
      throw new IllegalArgumentException("Expected an AOPProxyCtl class, not "+proxyInstance.getClass());
    }
  }  
}
