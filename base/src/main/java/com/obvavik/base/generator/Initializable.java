package com.obvavik.base.generator;

/**
 * A generator that must be initialised when it is loaded by the {@link GeneratorFactory} and
 * destroyed when it is discarded.
 */
public interface Initializable {

  /**
   * Called once when the generator is loaded.
   */
  void init();

  /**
   * Called once when the generator is discarded.
   */
  void destroy();

}
