/*
 * Processes batches of URIs by mapping an action name to one of nine URI action implementations
 * and loading each URI by its ID from the database.
 */
package com.obvavik.action;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class URIActionProcessor extends ActionProcessor<URI> {

  private enum URIActionName {
    addlabel,
    removelabel,
    addversion,
    addworkflow,
    move,
    archive,
    usageschema,
    usagereport,
    validate,
  };

  public URIActionProcessor(HttpServletRequest req, HttpServletResponse res, String name) throws ActionException {
    super(req, res, name);
  }

  @Override
  public Action<URI> createAction(String name) {
    // valueOf is case-sensitive and throws IllegalArgumentException for any other spelling, such
    // as "AddLabel", which callers report as a bad action parameter.
    switch (URIActionName.valueOf(name)) {
      case addlabel:
        return new URIAddLabel();
      case removelabel:
        return new URIRemoveLabel();
      case addversion:
        return new URIAddVersion();
      case addworkflow:
        return new URIAddWorkflow();
      case move:
        return new URIMove();
      case archive:
        return new URIArchive();
      case usageschema:
        return new URIUsageSchema();
      case usagereport:
        return new URIUsageReport();
      case validate:
        return new URIValidate();
    }
    throw new IllegalArgumentException("'"+name+" is not a valid batch action for a URI.");
  }

  @Override
  public URI loadObject(Database database, Long id) throws ActionException {
    try {
      return DatabaseQuery.getURIById(database, id);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load URI with ID "+id, e);
    }
  }

}
