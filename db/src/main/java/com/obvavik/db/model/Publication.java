/*
 * An immutable value describing a publication, keyed by a string id. It is built either from an
 * XLink, its root URI and a Group, or from raw values. Identity is the id alone: equals and
 * hashCode ignore every other field.
 */
package com.obvavik.db.model;

import java.util.Date;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

public class Publication
{

  public static final String DEFAULT_TYPE = "default";

  private final String id;
  private final long hostId;
  private final long rootURIId;
  private final Date rootModified;
  private final @Nullable String title;
  private final long xlinkId;
  private final long defaultGroupId;
  private final @Nullable String type;

  /**
   * id is the xlink's content title; hostId is reached through root.getHost(); the title and type
   * stay null if their sources return null.
   */
  public Publication(XLink xlink, URI root, Group group)
  {
    this.id = xlink.getContentTitle();
    this.hostId = root.getHost().getId();
    this.rootURIId = root.getId();
    this.rootModified = root.getLastModified();
    this.title = root.getDisplayTitle();
    this.xlinkId = xlink.getId();
    this.defaultGroupId = group.getId();
    this.type = xlink.getType();
  }

  public Publication(String id, long hostId, long rootURIId, Date rootModified,
      String title, long xlinkId, long defaultGroupId, String type)
  {
    this.id = id;
    this.hostId = hostId;
    this.rootURIId = rootURIId;
    this.rootModified = rootModified;
    this.title = title;
    this.xlinkId = xlinkId;
    this.defaultGroupId = defaultGroupId;
    this.type = type;
  }

  public String getId()
  {
    return this.id;
  }

  public long getHostId()
  {
    return this.hostId;
  }

  public long getDefaultGroupId()
  {
    return this.defaultGroupId;
  }

  public long getRootURIId()
  {
    return this.rootURIId;
  }

  public Date getRootModified()
  {
    return this.rootModified;
  }

  public @Nullable String getTitle()
  {
    return this.title;
  }

  public long getXLinkId()
  {
    return this.xlinkId;
  }

  public @Nullable String getType()
  {
    return this.type;
  }

  /**
   * Two publications with the same id are equal even if their hosts or roots differ; id must be
   * non-null or equals throws.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Publication that = (Publication) o;
    return this.id.equals(that.id);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(this.id);
  }
}
