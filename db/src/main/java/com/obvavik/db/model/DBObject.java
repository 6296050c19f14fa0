package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;

import javax.jdo.JDOException;

/**
 * Base class of the objects stored in the database; subclasses narrow the type returned by
 * insert.
 */
public abstract class DBObject implements Comparable<DBObject> {

  /**
   * @return the identifier given by the database, null until inserted
   */
  public abstract Long getId();

  /**
   * Makes this object persistent in the database of the given connection.
   *
   * @param db the database
   * @return the persistent object
   * @throws InsertFailedException if the object could not be stored
   */
  public DBObject insert(Database db) throws InsertFailedException {
    try {
      return db.getPersistenceManager().makePersistent(this);
    } catch (JDOException ex) {
      throw new InsertFailedException("Failed to insert " + getClass().getSimpleName() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Deletes this object from the database of the given connection.
   *
   * @param db the database
   * @throws DeleteFailedException if the object could not be deleted
   */
  public void delete(Database db) throws DeleteFailedException {
    try {
      db.getPersistenceManager().deletePersistent(this);
    } catch (JDOException ex) {
      throw new DeleteFailedException("Failed to delete " + getClass().getSimpleName() + " " + getId() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Objects are ordered by identifier; objects not yet inserted come first.
   */
  @Override
  public int compareTo(DBObject o) {
    Long id = getId();
    Long other = o.getId();
    if (id == null) return other == null ? 0 : -1;
    return other == null ? 1 : id.compareTo(other);
  }
}
