package com.obvavik.action;

import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The action processor is responsible for processing objects through the Batch Servlet.
 *
 */
public abstract class ActionProcessor<T extends DBObject> {

  /**
   * The action to perform on each object.
   */
  private final Action<T> _action;

  /**
   * The HTTP servlet request.
   */
  private final HttpServletRequest _req;

  /**
   * The HTTP servlet response.
   */
  private final HttpServletResponse _res;

  /**
   * The member who logged in.
   */
  private Long _member = null;

  /**
   * The total number of IDs to process.
   */
  private int _totalIds = 0;

  /**
   * The parameters of a generator request (set by ActionUtils), read instead of the servlet's.
   */
  Map<String, String> _parameters = null;

  /**
   * The result of the batch when run from a generator, <code>null</code> from the servlet.
   */
  private ActionResult _result = null;

  private static final Logger LOGGER = LoggerFactory.getLogger(ActionProcessor.class);

  /**
   * createAction runs inside this constructor, before any subclass field is set, so
   * implementations must not depend on subclass instance state. An IllegalArgumentException from
   * it propagates to the caller.
   */
  public ActionProcessor(HttpServletRequest req, HttpServletResponse res, String name) throws ActionException {
    this._req = req;
    this._res = res;
    _action = createAction(name);
  }

  /**
   * @return The ID of the authenticated member.
   */
  public final Long getMemberID() {
    // Stays null until execute has passed the login check and found the member.
    return _member;
  }

  /**
   * The number of IDs passed to execute, counting those later denied or failed; zero before
   * execute.
   */
  public final int getTotalIDs() {
    return _totalIds;
  }

  protected final String getParameter(String name) {
    // A generator request gives its own parameters, "action."-prefixed names first.
    if (this._parameters != null)
      return this._parameters.getOrDefault("action."+name, this._parameters.get(name));
    return this._req.getParameter(name);
  }

  /**
   * For actions that run in a background thread: the thread reported in the result.
   */
  public final void setThread(ProcessThread thread) {
    if (this._result != null) this._result.thread = thread;
  }

  /**
   * Execute an action on each object for a generator: denied IDs are collected in the result
   * instead of setting the response status, and the XML of the actions is returned as the
   * publisher response unless the action started a thread.
   *
   * @param ids The IDs to process.
   * @return the result of the batch.
   */
  public final ActionResult execute(Long[] ids) throws ActionException {
    this._result = new ActionResult();
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    execute(ids, xml);
    if (this._result.thread == null) this._result.publisherResponse = xml.toString();
    return this._result;
  }

  /**
   * Execute an action on each object.
   * @param ids The IDs to process.
   * @param xml The XML writer to use to output messages.
   */
  public final void execute(Long[] ids, XMLWriter xml) throws ActionException {
    // Set before init so that actions can read the batch size there.
    this._totalIds = ids.length;
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      throw new ActionException("Unable to open database connection.", ex);
    }
    try {
      xml.openElement("actions", true);
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        // ----
        // Check if user is logged in
        Permissions perm = CustomFactory.getPermissions();
        // A user who is not logged in gets 401 and no object is processed; the finally block still
        // closes the element and the database.
        if (!PermissionManager.check(this._req, db, perm, new AuthenticatedInternalCheck())) {
          if (this._result != null) throw new ActionException("You need to log in first.");
          this._res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          ActionUtils.xmlError(xml, "Access denied", "You need to log in first.");
          return;
        }

        // If no member is found, the member ID stays null.
        Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
        if (mem != null) {
          this._member = mem.getId();
        }

        // An ActionException from init is not caught per ID, so it ends the whole batch without a
        // commit.
        _action.init(this, db);
        // Failures for one ID are written as an error entry and the loop moves on. Any denied ID
        // sets the status to 403, even if other IDs succeed.
        for (Long id : ids) {
          try {
            T object = loadObject(db, id);
            PermissionCheck check = this._action.permissionCheck(object);
            if (!PermissionManager.check(this._req, db, perm, check)) {
              if (this._result != null) this._result.disallowed.add(id);
              else this._res.setStatus(HttpServletResponse.SC_FORBIDDEN);
              errorMessage(xml, id, "Access denied.", null);
            } else {
              _action.process(db, tr, object, xml);
            }
          } catch (ActionException ex) {
            errorMessage(xml, id, "Failed to run action.", ex);
            LOGGER.error(ex.getMessage());
          }
        }

        // Runs once, after every ID, and before the final commit.
        _action.complete(db, xml);
        tr.commit();

      } catch (StartTransactionException ex) {
        LOGGER.error("Unable to start a transaction.", ex);
        throw new ActionException("Unable to start a transaction.", ex);
      } catch (DatabaseException ex) {
        tr.abort();
        LOGGER.error("Unknown database error.", ex);
        throw new ActionException("Unknown database error.", ex);
      } catch (IOException ex) {
        tr.abort();
        LOGGER.error("Failed writing response.", ex);
        throw new ActionException("Failed writing response.", ex);
      } catch (FactoryException ex) {
        tr.abort();
        LOGGER.error("Unable to check for Permission.", ex);
        throw new ActionException("Unable to check for Permission.", ex);
      } finally {
        // Runs on every path, including the early return for a user who is not logged in, so the
        // "actions" element is always closed.
        try {
          xml.closeElement();
        } finally {
          db.close();
          db = null;
        }
      }
    } catch (IOException ex) {
      LOGGER.error("Error while writing the response.", ex);
      throw new ActionException("Error while writing the response.", ex);
    }
  }

  /**
   * Writes an error entry shaped as action, then object with the ID, then the status, message and
   * optional stack trace.
   */
  private void errorMessage(XMLWriter xml, Long id, String message, Throwable throwable) throws IOException {
    xml.openElement("action", true);
    xml.openElement("object", false);
    xml.attribute("id", id.toString());
    xml.closeElement();
    ActionUtils.xmlError(xml, message, throwable);
    xml.closeElement();
  }

  /**
   * @param name the action name
   *
   * @return the action for this name, but this call does not initialise the action.
   *
   * @see Action#init(ActionProcessor, Database).
   */
  public abstract Action<T> createAction(String name);

  /**
   * @return the object with the specified ID.
   */
  public abstract T loadObject(Database database, Long id) throws ActionException;

  /**
   * The outcome of a batch run from a generator.
   */
  public static final class ActionResult {

    private final Collection<Long> disallowed = new ArrayList<>();

    private String publisherResponse = null;

    private ProcessThread thread = null;

    /**
     * @return the IDs the member was not allowed to process.
     */
    public Collection<Long> getDisallowed() {
      return this.disallowed;
    }

    /**
     * @return the XML written by the actions, <code>null</code> when a thread was started.
     */
    public String getPublisherResponse() {
      return this.publisherResponse;
    }

    /**
     * @return the thread started by the action, or <code>null</code>.
     */
    public ProcessThread getThread() {
      return this.thread;
    }
  }

}
