package com.obvavik;

import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to monitor database.
 */
@PublicAPI(ant=PublicAPI.Support.UNSUPPORTED, layout=PublicAPI.Support.UNSUPPORTED)
public final class DBMonitor extends HttpServlet {
  //Class Fields

  private static final long serialVersionUID = -4731158832019279092L;

  //Override Methods

  /**
   * Checks that the database can be reached and that the admin group can be accessed.
   *
   * @param req - the HTTP request
   * @param res - the HTTP response
   * @throws ServletException - when an input or output error is detected when the servlet handles
   *         the GET request
   * @throws IOException - by the input stream
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // With no database the servlet returns at once and writes nothing further here.
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    // if there is no problem connection to the database
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Group grp = DatabaseQuery.getGroupByName(db, "admin");
      // A missing admin group reports 502, the same status used for database failures.
      if (grp == null)
        res.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Group admin not found.");
      else {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        out.println("Connected to database and accessed admin group OK");
      }
      tr.commit();

    } catch (StartTransactionException ex) {
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
      tr.abort();
      return;
    } catch (Exception ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      tr.abort();
      return;
    } finally {
      // Runs on every path, including the returns in the catch blocks.
      db.close();
      db = null;
    }

  } // doGet

  /**
   * Returns a short description of this servlet.
   *
   * @return String
   */
  @Override
  public String getServletInfo() {

    return "Try's to connect to the database";
  }

}
