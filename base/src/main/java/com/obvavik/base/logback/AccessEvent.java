/*
 * Records one HTTP access for the access log. Request method, URI and remote address are captured
 * at creation; the caller then sets the component, time, status, group, document and permission
 * before the event is logged. toXMLLog writes one empty access element carrying only the
 * attributes that have values. The ticket, user, title and group getters supply the XLoggable
 * fields, with the user name doubling as the ticket.
 */
package com.obvavik.base.logback;

import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An access to a service or page, written to the access log.
 *
 * <p>Its ticket is the user (or "anonymous"), so that the ticket log of a user lists their accesses.
 */
public final class AccessEvent implements XLoggable {

  /**
   * The level of permission the access needed.
   */
  public enum Permission {
    PROJECT_MANAGER, ADMINISTRATOR, MEMBER, PUBLIC
  }

  private final String _method;

  private final String _path;

  private final @Nullable String _ip;

  private final @Nullable String _username;

  private @Nullable String _componentType;

  private @Nullable String _componentId;

  /**
   * -1 means no time was set, and the time attribute is then left out.
   */
  private long _time = -1;

  /**
   * 0 until setStatus is called, and still written as status="0".
   */
  private int _status = 0;

  private @Nullable Long _groupid;

  private @Nullable String _group;

  private @Nullable Long _uriid;

  private @Nullable String _docpath;

  private @Nullable Permission _permission;

  /**
   * Instances come only from newInstance.
   */
  private AccessEvent(String method, String path, @Nullable String ip, @Nullable String username) {
    this._method = method;
    this._path = path;
    this._ip = ip;
    this._username = username;
  }

  /**
   * @param req      The request accessed
   * @param username The user, <code>null</code> if anonymous
   */
  public static AccessEvent newInstance(HttpServletRequest req, @Nullable String username) {
    // getRequestURI excludes the query string.
    return new AccessEvent(req.getMethod(), req.getRequestURI(), req.getRemoteAddr(), username);
  }

  /**
   * @param type The type of component, for example "service" or "ui"
   * @param id   Its ID
   */
  public void setComponent(String type, @Nullable String id) {
    this._componentType = type;
    this._componentId = id;
  }

  /**
   * @param time How long the access took in ms
   */
  public void setTime(long time) {
    this._time = time;
  }

  public void setStatus(int status) {
    this._status = status;
  }

  public int getStatus() {
    return this._status;
  }

  public void setGroup(@Nullable Group group) {
    // A null group clears both the ID and the name, so they are always set or cleared together.
    this._groupid = group == null ? null : group.getId();
    this._group = group == null ? null : group.getName();
  }

  public void setDocDetails(URI uri) {
    this._uriid = uri.getId();
    this._docpath = uri.getDecodedPath();
  }

  public void setPermission(@Nullable Permission permission) {
    this._permission = permission;
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    xml.append("<access");
    // Lower-cased, so "GET" is written as method="get".
    attribute(xml, "method", this._method.toLowerCase());
    attribute(xml, "path", this._path);
    attribute(xml, "component", this._componentType);
    attribute(xml, "id", this._componentId);
    attribute(xml, "status", Integer.toString(this._status));
    // Zero is written; only the unset -1 is skipped.
    if (this._time >= 0) attribute(xml, "time", Long.toString(this._time));
    // The enum name is lower-cased, so PROJECT_MANAGER becomes permission="project_manager".
    if (this._permission != null) attribute(xml, "permission", this._permission.name().toLowerCase());
    if (this._uriid != null) attribute(xml, "uriid", this._uriid.toString());
    attribute(xml, "docpath", this._docpath);
    attribute(xml, "ip", this._ip);
    xml.append("/>");
  }

  private static void attribute(Appendable xml, String name, @Nullable String value) throws IOException {
    // Null values produce nothing; other values are escaped and written with a leading space, as
    // in  path="/a".
    if (value != null) xml.append(' ').append(name).append("=\"").append(XMLUtils.escapeAttValue(value)).append('"');
  }

  @Override
  public @Nullable Long getGroupID() {
    return this._groupid;
  }

  @Override
  public @Nullable String getGroup() {
    return this._group;
  }

  @Override
  public String getTicket() {
    // An anonymous access returns "anonymous" here while getUser returns null.
    return this._username == null ? "anonymous" : this._username;
  }

  @Override
  public @Nullable String getUser() {
    return this._username;
  }

  @Override
  public String getTitle() {
    // Type "service" with id "x" gives "service:x"; with no id it gives "service:" plus the
    // request path; with neither, just the path.
    return (this._componentType == null ? "" : this._componentType + ':') + (this._componentId == null ? this._path : this._componentId);
  }

  @Override
  public @Nullable TYPE getType() {
    // Access events carry no type.
    return null;
  }

}
