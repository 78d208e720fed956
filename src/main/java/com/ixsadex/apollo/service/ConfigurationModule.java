package com.ixsadex.apollo.service;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Binds the shared ObjectMapper and creates at start the components that nothing else built at
 * start would create: the ZooKeeper client, the ZooKeeper configuration,
 * ConfigurationComponent and ClientComponent (whose proxies @WhenReady client resources wait for).
 */
public class ConfigurationModule implements Module {

  public ConfigurationModule() {
  }

  @Override
  public void configure(Binder binder) {
    binder.bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
    binder.bind(CuratorComponent.class).asEagerSingleton();
    binder.bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
    binder.bind(ConfigurationComponent.class).asEagerSingleton();
    binder.bind(ClientComponent.class).asEagerSingleton();
  }
}
