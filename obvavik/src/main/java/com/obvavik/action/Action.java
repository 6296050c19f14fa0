package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * An action to be performed for each object received by the batch servlet.
 *
 */
public interface Action<T extends DBObject> {

  /**
   * Checks that the current user has permission to perform this action.
   *
   * @param object The object to check for permissions.
   *
   * @return The permission check to check for permission.
   */
  PermissionCheck permissionCheck(T object);

  /**
   * Initialises this action (typically stuff common to all objects).
   *
   * @param parent the parent processor
   * @param db The database to use
   *
   * @throws ActionException If any error occurs initialising the action.
   */
  void init(ActionProcessor<T> parent, Database db) throws ActionException;
  
  /**
   * Processes an object received by the servlet.
   *
   * @param db The database for reading
   * @param tr The transaction
   * @param object The object to process.
   * @param xml The XML writer to write the object ID in.
   *
   * @throws ActionException If any error occurs processing the object.
   */
  void process(Database db, Transaction tr, T object, XMLWriter xml) throws ActionException;

  /**
   * After all objects have been received, the method complete is called and
   * the action can finish processing everything at once if required.
   *
   * @param db The database for reading
   * @param xml The XML writer to write the object ID in.
   *
   * @throws ActionException If the action failed to complete.
   */
  void complete(Database db, XMLWriter xml) throws ActionException;

}
