package com.obvavik.base.logback;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.net.URL;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

/**
 * Configures logback from the ObvaVik log configuration and knows where the logs go.
 *
 * <p>Logs are written under <code>WEB-INF/logs</code> of the web application, or under the folder
 * named by the system property <code>obvavik.logs</code>.
 */
public final class XLogConfigurator {

  /**
   * The system property with the folder of the logs (also used in the logback configuration).
   */
  public static final String LOGS_PROPERTY = "obvavik.logs";

  private XLogConfigurator() {
  }

  /**
   * @return the folder of all logs
   */
  public static File getLogsDirectory() {
    String dir = System.getProperty(LOGS_PROPERTY);
    if (dir == null) {
      dir = new File(Settings.getContextPath(), "WEB-INF/logs").getAbsolutePath();
      System.setProperty(LOGS_PROPERTY, dir);
    }
    return new File(dir);
  }

  /**
   * Reloads the logback configuration from <code>WEB-INF/config/&lt;name&gt;</code> if it exists,
   * otherwise from the classpath resource of that name.
   *
   * @param name The name of the configuration file, for example "logback-obvavik.xml"
   */
  public static void reload(String name) {
    ILoggerFactory factory = LoggerFactory.getILoggerFactory();
    if (!(factory instanceof LoggerContext)) return;
    LoggerContext context = (LoggerContext) factory;
    File logs = getLogsDirectory();
    logs.mkdirs();
    URL config = null;
    try {
      File file = new File(Settings.getContextPath(), "WEB-INF/config/" + name);
      if (file.exists()) config = file.toURI().toURL();
    } catch (IllegalStateException | java.net.MalformedURLException ex) {
      // no web application: use the classpath
    }
    if (config == null) config = XLogConfigurator.class.getResource("/" + name);
    if (config == null) {
      LoggerFactory.getLogger(XLogConfigurator.class).warn("No log configuration {} found", name);
      return;
    }
    context.reset();
    context.putProperty(LOGS_PROPERTY, logs.getAbsolutePath());
    JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(context);
    try {
      configurator.doConfigure(config);
    } catch (JoranException ex) {
      // logback reports the problem in its status
    }
    StatusPrinter.printInCaseOfErrorsOrWarnings(context);
  }

}
