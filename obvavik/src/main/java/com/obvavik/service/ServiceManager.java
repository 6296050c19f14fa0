package com.obvavik.service;

import com.obvavik.base.generator.GeneratorFactory;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Loads the services from the services configuration file (services.xml) and finds the service
 * for a path and HTTP method.
 *
 * <p>The file is loaded on the first request, and again on the first request after
 * {@link #clear()}.
 */
public final class ServiceManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceManager.class);

  private final File file;

  private final GeneratorFactory factory;

  private final ServiceRegistry registry = new ServiceRegistry();

  private boolean loaded = false;

  /**
   * @param file    The services configuration file
   * @param factory The factory creating the generators of the services
   */
  public ServiceManager(File file, GeneratorFactory factory) {
    this.file = file;
    this.factory = factory;
  }

  /**
   * Clears the services so that the configuration is loaded again on the next request.
   */
  public synchronized void clear() {
    this.registry.clear();
    this.loaded = false;
  }

  /**
   * @param path   The encoded path of the request (without the servlet path)
   * @param method The HTTP method
   *
   * @return the service for this path and method or <code>null</code> if there is none
   */
  public Service getInstance(String path, Service.HttpMethod method) {
    synchronized (this) {
      if (!this.loaded) load();
    }
    return this.registry.get(path, method);
  }

  /**
   * Loads the services from the configuration file.
   */
  private void load() {
    this.loaded = true;
    if (!this.file.exists()) {
      LOGGER.error("Services configuration {} does not exist: no service available", this.file);
      return;
    }
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      spf.setValidating(false);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = spf.newSAXParser();
      parser.parse(this.file, new ServicesHandler10(this.registry, this.factory));
      LOGGER.info("Services loaded from {}", this.file);
    } catch (ParserConfigurationException | SAXException | IOException | RuntimeException ex) {
      LOGGER.error("Unable to load services from {}", this.file, ex);
    }
  }

}
