package com.obvavik.base.generator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates generators from their class name; each class is instantiated once and shared, and
 * initialised if it is {@link Initializable}.
 */
public final class GeneratorFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorFactory.class);

  /**
   * Generator instances by class name.
   */
  private final Map<String, Generator> generators = new ConcurrentHashMap<>();

  /**
   * Creates a new factory.
   */
  public GeneratorFactory() {
  }

  /**
   * @param className The fully qualified name of the generator class
   *
   * @return the generator instance or <code>null</code> if it cannot be loaded
   */
  public synchronized Generator getInstance(String className) {
    if (className == null) return null;
    Generator generator = this.generators.get(className);
    if (generator == null) {
      try {
        Class<?> c = Class.forName(className);
        generator = (Generator) c.getDeclaredConstructor().newInstance();
        if (generator instanceof Initializable) {
          ((Initializable) generator).init();
        }
        this.generators.put(className, generator);
      } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
        LOGGER.error("Unable to load generator {}", className, ex);
        return null;
      }
    }
    return generator;
  }

}
