package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates the objects that a deployment can replace by its own implementation.
 *
 * <p>The class names are read from the global settings <code>permissionsClass</code> and
 * <code>xlinkChangesClass</code>; by default the classes of this product are used.
 */
public final class CustomFactory {

  private CustomFactory() {
  }

  /**
   * @return a new permissions object
   * @throws FactoryException if the configured class cannot be instantiated
   */
  public static Permissions getPermissions() throws FactoryException {
    String name = GlobalSettings.getString("permissionsClass", Permissions.class.getName());
    try {
      Class<? extends Permissions> c = Class.forName(name).asSubclass(Permissions.class);
      return c.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException ex) {
      throw new FactoryException("Unable to create permissions of class " + name + ": " + ex);
    }
  }

  /**
   * @param uri the URI the changes apply to
   * @param req the request (<code>notify_async=true</code> sends the notifications asynchronously)
   * @return a new XLink changes object
   */
  public static XLinkChanges getXLinkChanges(URI uri, HttpServletRequest req) {
    boolean async = "true".equals(req.getParameter("notify_async"));
    String name = GlobalSettings.getString("xlinkChangesClass", XLinkChanges.class.getName());
    try {
      Class<? extends XLinkChanges> c = Class.forName(name).asSubclass(XLinkChanges.class);
      return c.getConstructor(URI.class, boolean.class).newInstance(uri, async);
    } catch (ReflectiveOperationException | ClassCastException ex) {
      return new XLinkChanges(uri, async);
    }
  }

}
