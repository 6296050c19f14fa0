package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;

import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Links a URI to a group, with per-group title, description, labels and archive and folder state.
 */
public final class GroupForURI extends DBObject {

  private Long id;
  private URI uri;
  private Group group;
  private Date created;
  private @Nullable Date modified;
  private String title;
  private String description;
  private String labels;
  private Boolean archived;
  private Boolean folder;
  private XLink xlink;
  private Date commentsModified;

  // ---------------------
  // Constructors
  // ---------------------

  /**
   * Creates a new instance of GroupForURI.
   */
  public static GroupForURI create(Database db) throws CreateFailedException {
    GroupForURI gfu = new GroupForURI();
    // The creation time is stamped here, so callers of create need not set it; the Database
    // argument is not used.
    gfu.setCreated(new Date());
    return gfu;
  }

  // ---------------------
  // Getters / Setters
  // ---------------------

  /* (non-Javadoc)
   * @see DBObject#getId()
   */
  @Override
  public Long getId() {
    return this.id;
  }

  public XLink getXLink() {
    return this.xlink;
  }

  public Group getGroup() {
    return this.group;
  }

  public URI getURI() {
    return this.uri;
  }

  public void setXLink(XLink newXLink) {
    this.xlink = newXLink;
  }

  public void setGroup(Group newgroup) {
    this.group = newgroup;
  }

  public void setURI(URI u) {
    this.uri = u;
  }

  public Boolean getArchived() {
    return this.archived;
  }

  public boolean isArchived() {
    // Identity comparison with Boolean.TRUE, so null and false both give false; a true value from
    // Boolean.valueOf or autoboxing is the cached TRUE instance.
    return this.archived == Boolean.TRUE;
  }

  public Boolean getFolder() {
    return this.folder;
  }

  public boolean isFolder() {
    // Null is treated as not a folder.
    return this.folder == Boolean.TRUE;
  }

  public Date getCommentsModified() {
    return this.commentsModified;
  }

  public Date getCreated() {
    return this.created;
  }

  public Date getModified() {
    // When no modification date has been set, the creation date is reported instead, so a record
    // never modified returns the time it was created.
    return this.modified == null ? this.created : this.modified;
  }

  public String getDescription() {
    return this.description;
  }

  public String getLabels() {
    return this.labels;
  }

  public String getTitle() {
    return this.title;
  }

  public void setArchived(Boolean isArchived) {
    this.archived = isArchived;
  }

  public void setFolder(Boolean isFolder) {
    this.folder = isFolder;
  }

  /**
   * @param commentsModifiedDate the commentsModifiedDate to set
   */
  public void setCommentsModified(Date commentsModifiedDate) {
    this.commentsModified = commentsModifiedDate;
  }

  public void setCreated(Date createdDate) {
    this.created = createdDate;
  }

  public void setModified(Date modifiedDate) {
    this.modified = modifiedDate;
  }

  public void setDescription(String theDescription) {
    this.description = theDescription;
  }

  public void setLabels(String theLabels) {
    this.labels = theLabels;
  }

  public void setTitle(String theTitle) {
    this.title = theTitle;
  }
}
