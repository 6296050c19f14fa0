package com.obvavik.base.logback;

/**
 * The "Access" log: every access to a service or page.
 */
public final class AccessLogger extends XLoggerAdaptor {

  private static final AccessLogger SINGLETON = new AccessLogger();

  private AccessLogger() {
    super("Access");
  }

  public static XLoggerAdaptor getInstance() {
    return SINGLETON;
  }

  /**
   * Writes the access: errors for server errors, warnings for client errors.
   */
  public static void track(AccessEvent access) {
    int status = access.getStatus();
    if (status >= 500) SINGLETON.error(access);
    else if (status >= 400) SINGLETON.warn(access);
    else SINGLETON.info(access);
  }

}
