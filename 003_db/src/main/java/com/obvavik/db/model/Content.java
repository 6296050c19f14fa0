package com.obvavik.db.model;

import com.obvavik.db.Database;

import org.eclipse.jdt.annotation.Nullable;

public class Content extends DBObject {

  private Long id;

  private @Nullable String type;

  private @Nullable String data;

  private @Nullable byte[] binaryData;

  private @Nullable XLink xlink;

  /**
   * The database argument is not used; the new content starts with every field unset.
   */
  public static Content create(final Database db) {
    final Content c = new Content();
    return c;
  }
  
  @Override
  public final Long getId() {
    return this.id;
  }

  public final @Nullable String getType() {
    return this.type;
  }
  
  public final @Nullable String getData() {
    return this.data;
  }
  
  public final byte @Nullable [] getBinaryData() {
    return this.binaryData;
  }
  
  public final void setBinaryData(final byte[] newBinaryData) {
    this.binaryData = newBinaryData;
  }

  public final void setType(final String newType) {
    // Type and data are checked by Helper.ensureNotEmpty, while binary data and the XLink are
    // stored as given.
    this.type = Helper.ensureNotEmpty(newType);
  }

  public final void setData(final String newData) {
    this.data = Helper.ensureNotEmpty(newData);
  }

  public final @Nullable XLink getXLink() {
    return this.xlink;
  }
  
  public void setXLink(final XLink newXLink) {
    this.xlink = newXLink;
  }

}
