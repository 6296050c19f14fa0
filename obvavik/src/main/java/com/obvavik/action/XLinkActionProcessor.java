package com.obvavik.action;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.XLink;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The action processor for XLinks (comments and tasks), the counterpart of
 * {@link URIActionProcessor}.
 */
public final class XLinkActionProcessor extends ActionProcessor<XLink> {

  public XLinkActionProcessor(HttpServletRequest req, HttpServletResponse res, String name) throws ActionException {
    super(req, res, name);
  }

  @Override
  public Action<XLink> createAction(String name) {
    // No batch action is defined for XLinks yet, so every name is refused (400 for the callers).
    throw new IllegalArgumentException("'"+name+"' is not a valid batch action for an XLink.");
  }

  @Override
  public XLink loadObject(Database database, Long id) throws ActionException {
    try {
      return DatabaseQuery.getXLinkById(database, id);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load XLink with ID "+id, e);
    }
  }

}
