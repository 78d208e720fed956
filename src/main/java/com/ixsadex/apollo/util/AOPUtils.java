package com.ixsadex.apollo.util;

import org.glassfish.hk2.api.AOPProxyCtl;

/**
 * Utilities for working with AOP proxies
 *
 */
public class AOPUtils {

  /**
   * Only HK2 and Guice AOP proxies are accepted; any other object throws IllegalArgumentException,
   * and null throws NullPointerException from getClass().
   */
  public static Class<?> resolveActualClass(Object proxyInstance) {
    if (proxyInstance instanceof AOPProxyCtl) {
      AOPProxyCtl ctl = (AOPProxyCtl)proxyInstance;
      return ctl.__getUnderlyingDescriptor().getImplementationClass();
    } else if (proxyInstance.getClass().getName().contains("$$EnhancerByGuice$$")) {
      // Guice's proxy subclasses the class it intercepts
      return proxyInstance.getClass().getSuperclass();
    } else {
      throw new IllegalArgumentException("Expected an AOPProxyCtl class, not "+proxyInstance.getClass());
    }
  }  
}
