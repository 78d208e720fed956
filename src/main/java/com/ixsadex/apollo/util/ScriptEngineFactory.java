package com.ixsadex.apollo.util;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Generate ScriptEngine objects for each thread
 *
 * TODO: The same engine is used for all scripts. Find a way to parameterize this.
 */
public class ScriptEngineFactory {

  /**
   * Each thread lazily gets its own engine on its first get(). That first call throws
   * IllegalStateException if no JavaScript engine is found.
   */
  private static final ThreadLocal<ScriptEngine> engineThreadLocal = new ThreadLocal<ScriptEngine>() {
    @Override
    protected ScriptEngine initialValue() {
      return ScriptEngineFactory.getJavascriptEngine();
    }
  };

  /**
   * Tried in this order; the first name the manager resolves wins.
   */
  public final static String[] JS_ENGINES = {"nashorn", "nashorn-jdk7", "javascript"};

  /**
   * Returns an instance javascript engine
   */
  public static ScriptEngine getJavascriptEngine() {
    // A new manager per call means each call returns a separate engine, never the per-thread one.
    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = null;
    for (String name : JS_ENGINES) {
      engine = manager.getEngineByName(name);
      if (engine != null) break;
    }

    if (engine == null) {
      throw new IllegalStateException("Could not find engine on the classpath. This is a fatal error.");
    }
    return engine;
  }

  /**
   * Returns new engine, given the extension (e.g. "js" or "py")
   */
  public static ScriptEngine getNewByExtension(String ext) {
    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = manager.getEngineByExtension(ext);
    if (engine == null) {
      throw new IllegalStateException("Could not find engine on the classpath. This is a fatal error.");
    }
    return engine;
  }

  /**
   * Returns new engine, given the mimetype (e.g. "text/javascript")
   */
  public static ScriptEngine getNewByMimeType(String mime) {
    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = manager.getEngineByMimeType(mime);
    if (engine == null) {
      throw new IllegalStateException("Could not find engine on the classpath. This is a fatal error.");
    }
    return engine;
  }

  /**
   * Returns new engine, given the literal name (e.g. "nashorn")
   */
  public static ScriptEngine getNew(String name) {
    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = manager.getEngineByName(name);
    if (engine == null) {
      throw new IllegalStateException("Could not find engine on the classpath. This is a fatal error.");
    }
    return engine;
  }

  /**
   * Get scripting engine instance for current thread.
   */
  public static ScriptEngine get() {
    return engineThreadLocal.get();
  }

  /**
   * Null means not yet checked. The first check creates the calling thread's engine if that thread
   * has none yet.
   */
  volatile private static Boolean compilable = null;

  public static boolean isCompilable() {
    if (compilable == null)
      compilable = get() instanceof Compilable;
    return compilable;
  }

}
