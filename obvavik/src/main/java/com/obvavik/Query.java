/*
 * Serves an admin page for running SQL SELECT text against the application database and writes the
 * results back to the browser. doGet gets a database handle from the request layer, begins a
 * transaction, passes the permission check, and writes an HTML form that posts a "sql" field back
 * to this servlet. doPost repeats the same handle, transaction and permission steps. When mode is
 * "jdo" it runs the text through DatabaseQuery; otherwise it closes the handle and opens its own
 * JDBC connection from DatabaseSettings, then prints each command's rows as comma-separated plain
 * text. Caught errors set the servlet error attributes and send status 500.
 */
package com.obvavik;

import com.obvavik.base.permission.AdminDatabaseCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Query extends HttpServlet {

	private static final long serialVersionUID = 8275191374805828628L;

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// in Servlet API 2.2, no character encoding in request
		if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
    	  req.setCharacterEncoding("UTF-8");
		// A null handle ends the request here; this method then writes nothing further.
		Database db = WebRequest.getDatabase(res);
		if (db == null) {
			return;
		}
		Transaction tr = new Transaction(db);
		try {
			// If begin throws StartTransactionException, the first catch handles it without
			// calling abort.
			tr.begin();
			Permissions perm = CustomFactory.getPermissions();

			// A false result aborts the transaction and returns without writing the form; the
			// finally block still closes db.
			if (!PermissionManager.check(req, res, db, perm, new AdminDatabaseCheck(req))) {
				tr.abort();
				return;
			}

			res.setContentType("text/html");
			PrintWriter out = res.getWriter();
			out.println("<HTML><HEAD>");
			out.println("<TITLE>SQL Query");
			out.println("</TITLE></HEAD><BODY>");
			out.println("<H1>SQL Query</H1>");
			out.println("<P><B>Enter your SQL SELECT commands below and click on submit.</B></P>");
			out.println("<P><B>NOTE: On Linux MySQL table names are case sensative</B></P>");
			out.println(
					"<form method=\"POST\" action=\"" + TemplateConstants.get("servletPrefix") + "/com.obvavik.Query\">");
			out.println("  <p><textarea rows=\"9\" name=\"sql\" cols=\"62\"></textarea></p>");
			out.println("  <p><input type=\"submit\" value=\"Submit\" name=\"B1\"></p>");
			out.println("</form>");
			out.println("</BODY></HTML>");
			out.close();
			tr.commit();
		} catch (StartTransactionException ex) {
			// These are the attribute names containers use for error pages, so an error page can
			// show the URI, the servlet and the exception.
			req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
			req.setAttribute("javax.servlet.error.servlet_name", getServletName());
			req.setAttribute("javax.servlet.error.exception", ex);
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start the transaction: "
					+ ex.getMessage());
		} catch (Exception ex) {
			tr.abort();
			req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
			req.setAttribute("javax.servlet.error.servlet_name", getServletName());
			req.setAttribute("javax.servlet.error.exception", ex);
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
		} finally {
			// This runs on every path, including the early return after a failed permission check.
			db.close();
			db = null;
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// in Servlet API 2.2, no character encoding in request
		if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
    	  req.setCharacterEncoding("UTF-8");
		Database db = WebRequest.getDatabase(res);
		if (db == null) {
			return;
		}
		Transaction tr = new Transaction(db);
		try {
			tr.begin();

			Permissions perm = CustomFactory.getPermissions();

			if (!PermissionManager.check(req, res, db, perm, new AdminDatabaseCheck(req))) {
				tr.abort();
				return;
			}
			// Both branches below write plain text, so the content type is set before either of
			// them runs.
			res.setContentType("text/plain");
			PrintWriter out = res.getWriter();
			
			// "jdo" mode runs the query through the database layer
			if ("jdo".equals(req.getParameter("mode"))) {
				String sqlparam = req.getParameter("sql");
				// The text passes only if its lowercase form starts with "select" and it does not
				// contain " into ". For example, "select * from t" runs, while "update t set x=1"
				// gets the refusal message.
				if (sqlparam.toLowerCase().startsWith("select") && !(sqlparam.indexOf(" into ") != -1 ? true : false)) {
					DatabaseQuery.executeSQLQuery(db, sqlparam, out);
				} else {
					out.println("Only SELECT queries are allowed");
				}
			} 
			// db is closed and set to null here so the outer finally skips it, and the JDBC path
			// below runs on its own connection.
			tr.commit();
			db.close();
			db = null;
			
			// The jdo path returns before the inner try, so the writer is not closed by this
			// method on that path.
			if ("jdo".equals(req.getParameter("mode"))) {
				return;
			}
			
			try {
				String username = DatabaseSettings.get("LoginName");
				String password = DatabaseSettings.getPassword();

				// need to load the driver class..
				try {
					// jdbc driver class name
					Class.forName(DatabaseSettings.get("DBDriver")).newInstance();
				} catch (InstantiationException ex) {
					ex.printStackTrace(out);
					tr.abort();
					return;
				} catch (IllegalAccessException ex) {
					ex.printStackTrace(out);
					tr.abort();
					return;
				} catch (ClassNotFoundException e) {
					e.printStackTrace(out);
					tr.abort();
					return;
				}
				// The connection uses the DBURL and LoginName settings with the stored password,
				// and the finally block at the end of the inner try closes it.
				Connection con = DriverManager.getConnection(DatabaseSettings.get("DBURL"), username, password);
				Statement s = null;
				try {
					// Commands are separated by blank lines. Consecutive non-empty lines are
					// appended with nothing between them, so "select a, b " followed by "from t"
					// becomes "select a, b from t".
					BufferedReader in = new BufferedReader(new StringReader(req.getParameter("sql")));

					String line;
					while ((line = in.readLine()) != null) {
						StringBuilder sql = new StringBuilder();
						// The inner loop stops at an empty line or at the end of input. The outer
						// readLine then reads the line after the blank line, or null again at the
						// end.
						while (line != null && !"".equals(line)) {
							sql.append(line);
							line = in.readLine();
						}
						String sql_string = sql.toString();
						// Runs of several blank lines produce an empty command, and empty commands
						// are skipped.
						if (!"".equals(sql_string)) {
							// Each command gets its own Statement, closed at the end of its turn.
							// If a command fails, the finally block closes the last one, and JDBC
							// treats closing an already closed Statement as having no effect.
							s = con.createStatement();

							if (sql_string.toLowerCase().startsWith("select")
									&& !(sql_string.indexOf(" into ") != -1 ? true : false)) {
								ResultSet rs = s.executeQuery(sql_string);

								// header of resultset
								ResultSetMetaData rsmd = rs.getMetaData();
								// JDBC numbers columns from 1, so the loops run from 1 to numCols
								// and print a comma before every column but the first.
								int numCols = rsmd.getColumnCount();
								for (int i = 1; i <= numCols; i++) {
									if (i > 1) {
										out.print(",");
									}
									out.print(rsmd.getColumnLabel(i));
								}
								out.println("");

								boolean more = rs.next();
								while (more) {
									// each result row
									for (int i = 1; i <= numCols; i++) {
										if (i > 1) {
											out.print(",");
										}
										// A SQL NULL comes back as a null String, which
										// PrintWriter.print writes as "null".
										String value = rs.getString(i);
										out.print(value);
									}
									out.println("");
									more = rs.next();
								}
							} else {
								out.println("Only SELECT queries are allowed");
							}
							s.close();
						}
					}

				} catch (SQLException e) {
					// A failure stops the remaining commands, and the stack trace goes into the
					// response body rather than to an error page.
					e.printStackTrace(out);
				} finally {
					if (s != null) {
						s.close();
					}
					con.close();
				}
			} finally {
				// The writer is closed whether the JDBC work succeeds or fails.
				out.close();
			}
		} catch (DatabaseException ex) {
			req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
			req.setAttribute("javax.servlet.error.servlet_name", getServletName());
			req.setAttribute("javax.servlet.error.exception", ex);
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to communicate with Database: "
					+ ex.getMessage());
		} catch (java.sql.SQLException ex) {
			// tr may be already committed this transaction was only read ie abort here should also be harmless
			tr.abort();
			req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
			req.setAttribute("javax.servlet.error.servlet_name", getServletName());
			req.setAttribute("javax.servlet.error.exception", ex);
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
		} catch (FactoryException e) {
			tr.abort();
			req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
			req.setAttribute("javax.servlet.error.servlet_name", getServletName());
			req.setAttribute("javax.servlet.error.exception", e);
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: " + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
				db = null;
			}
		}
	}

	@Override
	public String getServletInfo() {
		return "Executes SQL SELECT commands on ObvaVik database.";
	}

}
