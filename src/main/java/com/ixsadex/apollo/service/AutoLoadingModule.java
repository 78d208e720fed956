package com.ixsadex.apollo.service;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module that binds every class of the base packages carrying one of
 * {@link #getAnnotationsToScanFor()} into the set binding of {@link #getBaseClass()}. The base
 * packages are "com.ixsadex" plus those listed under "com.ixsadex.base.packages". The set is bound
 * even when no class is found, so it can always be injected.
 */
public abstract class AutoLoadingModule extends AbstractModule {

  private static final Logger LOG = LoggerFactory.getLogger(AutoLoadingModule.class);

  public static final String BASE_PACKAGES_KEY = "com.ixsadex.base.packages";

  protected abstract Collection<Class<? extends Annotation>> getAnnotationsToScanFor();

  protected abstract TypeLiteral<?> getBaseClass();

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected void configure() {
    TypeLiteral base = getBaseClass();
    Multibinder multibinder = Multibinder.newSetBinder(binder(), base);
    Class<?> baseClass = base.getRawType();
    ClasspathScanner scanner = new ClasspathScanner(getBasePackages(), getAnnotationsToScanFor());
    for (Class<?> aClass : scanner.getClasses()) {
      if (!baseClass.isAssignableFrom(aClass) || aClass.isInterface() || Modifier.isAbstract(aClass.getModifiers())) {
        LOG.warn("Not binding " + aClass.getName() + ": not a concrete " + baseClass.getName());
        continue;
      }
      LOG.debug("Binding {} to {}", aClass.getName(), baseClass.getName());
      multibinder.addBinding().to((Class) aClass);
    }
  }

  private Set<String> getBasePackages() {
    Set<String> packages = new HashSet<String>();
    packages.add("com.ixsadex");
    for (Object o : ConfigurationManager.getConfigInstance().getList(BASE_PACKAGES_KEY, Collections.emptyList())) {
      packages.add(o.toString());
    }
    return packages;
  }
}
