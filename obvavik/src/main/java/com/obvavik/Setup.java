/*
 * Serves the setup page and applies the settings submitted from it. doGet and doPost first run the
 * same gate: if a database URL is already configured and the request does not carry a
 * dbusername/dbpassword pair equal to the stored database login, the database is opened and an
 * administrator permission check must pass. doGet then renders the form through writeResponse.
 * doPost validates the input, tests a changed SMTP server, creates the database, user and tables
 * as requested, saves the global, template and database settings, restarts mail, creates the admin
 * account, and then redirects or re-renders. Failures are reported through displayError, which
 * renders the setup error template.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.organization.ConfigSupplier;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is shown to users before the application is actually initialised.
 *
 * <p><b>Note:</b> This servlet requires super-user access level.
 */
@PublicAPI
public final class Setup extends HttpServlet {

  /**
   * For logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Setup.class);

  /** Database url name */
  private static final String DB_URL_PROPERTY = "DBURL";

  /** Database login name */
  private static final String DB_LOGIN_NAME_PROPERTY = "LoginName";

  /** Database login password */
  private static final String DB_LOGIN_PASSWORD_PROPERTY = "LoginPassword";

  /** Database type */
  private static final String DB_TYPE_PROPERTY = "DatabaseType";

  /** Database host name */
  private static final String DB_HOST_PROPERTY = "HostName";

  /** Database name */
  private static final String DB_NAME_PROPERTY = "DatabaseName";

  /**
   * As per interface.
   */
  private static final long serialVersionUID = -2727009870527377816L;

  /**
   * Template document for error.
   */
  private static XTemplateDoc setupErrorTemplate = new XTemplateDoc("Setup/SetupError.xsl");

  /**
   * Setup form.
   *
   * @param req  The servlet request.
   * @param res  The servlet response.
   *
   * @throws ServletException
   * @throws IOException
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // Applied only when the servlet API setting is not "2.2" and the client sent no encoding. It
    // has to run before the first getParameter call, because the container decodes parameters on
    // first read.
    if (!"2.2".equals(GlobalSettings.get("servletApi")) &&
        req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // These two values are compared with the stored database login below. A request that supplies
    // matching values skips the permission check.
    String db_username = req.getParameter("dbusername");
    String db_password = req.getParameter("dbpassword");
    String db_url = DatabaseSettings.get(DB_URL_PROPERTY);
    String login_name = DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY);
    String login_password = DatabaseSettings.getPassword();

    // Stays false when the permission block is skipped, so the form then reports a valid product
    // key.
    boolean product_invalid = false;

    // The check runs only for non-POST requests, and only when a database URL is set. It is then
    // skipped if dbusername and a non-empty dbpassword equal the stored login name and password.
    // Example: the URL is set and dbusername is absent, so the check runs.
    if (! "POST".equalsIgnoreCase(req.getMethod()) &&
        (db_url != null && ! "".equals(db_url)) &&
        (db_username == null || db_password == null ||
         "".equals(db_password) || ! db_username.equals(login_name) ||
         ! db_password.equals(login_password))) {
      Database db = null;
      try {
        // An open failure returns before the try, so db is non-null whenever the finally below
        // runs.
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        displayError(req, res, "error", "Database error", "Error when connecting to database", ex);
        return;
      }
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Permissions perm = CustomFactory.getPermissions();
        // When the layout attribute is exactly Boolean.TRUE, this method sets the status itself:
        // 403 if the user is logged in, 401 otherwise. When it is not set, the overload that
        // receives res is left to answer the client, and this method only aborts and returns.
        if (req.getAttribute("com.obvavik.layout") == Boolean.TRUE) {
          if (!PermissionManager.check(req, db, perm, new AdminSystemCheck(false))) {
            res.setStatus(perm.isLoggedIn() ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED);
            tr.abort();
            return;
          }
        } else {
          if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(false)))
           {
            tr.abort();
            return;
          }
        }

        // The NoCheck result is used only to set the productKeyInvalid flag on the form. It never
        // blocks the page.
        product_invalid = !PermissionManager.check(req, db, perm, new NoCheck());
        tr.commit();

      } catch (StartTransactionException ex) {
        // begin failed, so there is no transaction to abort, unlike the catch below.
        displayError(req, res, "error", "Database error", "Error when connecting to database", ex);
        return;

      } catch (FoundationException | DatabaseException ex) {
        tr.abort();
        displayError(req, res, "error", "Permissions error", "Error checking permissions", ex);
        return;

      } finally {
        // Runs on every exit from the try, including the early returns after a failed permission
        // check.
        db.close();
        db = null;
      }
    }

    writeResponse(req, res, product_invalid);
  }

  /**
   * Fills the template from the stored settings rather than from the request; only changesSaved
   * reads request data. Any exception from building or resolving the template becomes a 500, with
   * the standard servlet error attributes set for the container's error page.
   */
  private void writeResponse(HttpServletRequest req, HttpServletResponse res,
      boolean product_invalid) throws IOException {
    // The empty default keeps the string tests on the key below free of null.
    String productkey = GlobalSettings.get("productKey", "");
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("productKeyInvalid", Boolean.valueOf(product_invalid));
      tmpl.addObject("changesSaved",
          Boolean.valueOf("POST".equals(req.getMethod()) || "true".equals(req.getParameter("changesSaved"))));
      tmpl.addObject("smtpServerAddress", GlobalSettings.get("smtpServerAddress", "localhost"));
      tmpl.addObject("productKey", productkey);
      tmpl.addObject("projects", GlobalSettings.get("projects", "unlimited"));
      tmpl.addObject("topics", GlobalSettings.get("topics"));
      tmpl.addObject("members", GlobalSettings.get("members", "unlimited"));
      tmpl.addObject("licenseExpires", GlobalSettings.get("licenseExpires", ""));
      // True only when ConfigSupplier returns a non-empty result and the key is neither "dev" nor
      // 28 characters long starting with "s". Example: key "dev" with a non-empty result gives
      // false.
      tmpl.addObject("organizationDisabled", Boolean.valueOf(
          new ConfigSupplier().get().isEmpty() == false
              && productkey.equals("dev") == false
              && !(productkey.startsWith("s") && productkey.length() == 28)));
      tmpl.addObject("webSiteAddress", TemplateConstants.get("webSiteAddress"));
      tmpl.addObject("emailDomain", TemplateConstants.get("emailDomain"));
      // database information
      tmpl.addObject(DB_TYPE_PROPERTY, DatabaseSettings.get(DB_TYPE_PROPERTY));
      tmpl.addObject(DB_HOST_PROPERTY, DatabaseSettings.get(DB_HOST_PROPERTY));
      tmpl.addObject(DB_NAME_PROPERTY, DatabaseSettings.get(DB_NAME_PROPERTY));
      tmpl.addObject(DB_LOGIN_NAME_PROPERTY, DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY));

      String dburl = DatabaseSettings.get(DB_URL_PROPERTY);
      // When DBURL is unset or empty, it is absent from the template data rather than passed as an
      // empty value.
      if (dburl != null && !"".equals(dburl))
        tmpl.addObject(DB_URL_PROPERTY, dburl);

      tmpl.resolve();

    } catch (Exception ex) {
      // These are the standard servlet error attribute names, read by the container's error page
      // after sendError.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
    }
  }

  /**
   * Saves the options and runs the install/upgrade process.
   *
   * @param req  The servlet request.
   * @param res  The servlet response.
   *
   * @throws ServletException
   * @throws IOException
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // Same encoding rule as doGet; the many getParameter calls below depend on it.
    if (!"2.2".equals(GlobalSettings.get("servletApi")) &&
        req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    String database_type = req.getParameter(DB_TYPE_PROPERTY);
    String host_name = req.getParameter(DB_HOST_PROPERTY);
    String database_name = req.getParameter(DB_NAME_PROPERTY);
    String db_username = req.getParameter("dbusername");
    String db_password = req.getParameter("dbpassword");
    String new_login_name = req.getParameter(DB_LOGIN_NAME_PROPERTY);
    String new_login_password = req.getParameter(DB_LOGIN_PASSWORD_PROPERTY);
    String dba_login_name = req.getParameter("DBALoginName");
    String dba_login_password = req.getParameter("DBALoginPassword");
    String update_database = req.getParameter("updateDatabase");
    String create_database = req.getParameter("createDatabase");
    String create_tables = req.getParameter("createTables");
    String smtp_server_address = req.getParameter("smtpServerAddress");
    String web_site_address = req.getParameter("webSiteAddress");
    String email_domain = req.getParameter("emailDomain");
    String product_key = req.getParameter("productKey");
    String projects = req.getParameter("projects");
    String topics = req.getParameter("topics");
    String members = req.getParameter("members");
    String licenseExpires = req.getParameter("licenseExpires");

    String db_driver;
    String db_url;
    String create_db_url = null;
    String login_name;
    String login_password;

    // The stored values are the defaults. When updateDatabase is yes, they are replaced below, and
    // those replacements are what get saved.
    db_url = DatabaseSettings.get(DB_URL_PROPERTY);
    db_driver = DatabaseSettings.get("DBDriver");
    login_name = DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY);
    login_password = DatabaseSettings.getPassword();

    String admin_first = req.getParameter("AdminFirstName");
    String admin_surname = req.getParameter("AdminSurname");
    String admin_username = req.getParameter("AdminUsername");
    String admin_email = req.getParameter("AdminEmail");
    String admin_password = req.getParameter("AdminPassword");

    // Most fields must be non-empty. licenseExpires may be empty but must be present. The database
    // type, host, name and login name are required only when updateDatabase is yes. Example:
    // updateDatabase=yes with an empty HostName shows the missing-parameter page.
    if (web_site_address == null || "".equals(web_site_address) ||
        product_key == null || "".equals(product_key) ||
        projects == null || "".equals(projects) ||
        topics == null || "".equals(topics) ||
        members == null || "".equals(members) ||
       licenseExpires == null ||
        ("yes".equals(update_database) &&
         (database_type == null || "".equals(database_type) ||
          host_name == null || "".equals(host_name) ||
          database_name == null || "".equals(database_name) ||
          new_login_name == null || "".equals(new_login_name)))) {
      displayError(req, res, "missing-parameter",
          "Some Details Not Specified",
          "Please click on Back and make sure all details are filled in.");
      return;
    }

    // The strength rule applies only when a new MySQL database is being created as part of a
    // database update. Derby setups, and reuse of an existing database, accept any password.
    if ("yes".equals(create_database) && "yes".equals(update_database) && "MySQL".equals(database_type) &&
        SecurityUtils.isPasswordAtLeast(new_login_password, "STRONG") == false) {
      displayError(req, res, "invalid-parameter", "Weak Password",
          "The DB Login password must be at least Strong.");
      return;
    }

    boolean product_invalid = false;
    // Same gate as in doGet, but a POST is not exempt, and the overload that receives res is
    // always used.
    if (db_url != null && ! "".equals(db_url) &&
        (db_username == null || db_password == null ||
         "".equals(db_password) || ! db_username.equals(login_name) ||
         ! db_password.equals(login_password))) {
      Database db = null;
      try {
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        displayError(req, res, "error", "Database error", "Error when connecting to database", ex);
        return;
      }

      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Permissions perm = CustomFactory.getPermissions();
        if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(false))) {
          tr.abort();
          return;
        }
        tr.commit();

      } catch (StartTransactionException ex) {
        displayError(req, res, "error", "Database error", "Error when connecting to database", ex);
        return;

      } catch (FoundationException | DatabaseException ex) {
        tr.abort();
        displayError(req, res, "error", "Permissions error", "Error when checking permissions", ex);
        return;

      } finally {
        db.close();
        db = null;
      }
    }

    // Any exception from here to the end of admin creation lands in the handler at the bottom,
    // which shows a Setup Error page. Settings saved before the failure remain saved.
    try {
      // Set when the SMTP address changes, or later when the email domain changes. Mail is stopped
      // and started only after all settings are saved.
      boolean restartMailServer = false;
      if (smtp_server_address != null) {
        String existingServer = GlobalSettings.get("smtpServerAddress", "localhost");
        if (!existingServer.equals(smtp_server_address)) {
          restartMailServer = true;
          try {
            // The port comes from smtpServerPort, falling back to mailPort and then to 25. A
            // non-numeric value throws NumberFormatException, which reaches the outer handler.
            int port = new Integer(GlobalSettings.get("smtpServerPort", GlobalSettings.get("mailPort", "25"))).intValue();
              // The probe reads the greeting, sends QUIT and reads the reply. A connect or read
              // failure ends the request before any setting is written.
              Socket mail_socket = new Socket(smtp_server_address, port);
          try {
          // a server that accepts but never answers fails the test rather than holding the request
          mail_socket.setSoTimeout(30000);
          PrintWriter mail_out = new PrintWriter(mail_socket.getOutputStream(), true);
          BufferedReader mail_in = new BufferedReader(new InputStreamReader(mail_socket.getInputStream()));
          mail_in.readLine(); //read in the opening message.
          mail_out.println("QUIT");
          mail_in.readLine();
          } finally {
          mail_socket.close();
          }

          } catch (IOException ex) {
            displayError(req, res, "error", "Mail server error", "Error when testing the Mail Server", ex);
            return;
          }
        }
      }

      // upgrade database
      if ("yes".equals(update_database)) {
        // The password from the form replaces the stored one only when it is non-empty, so a
        // repeated setup can keep the saved password.
        login_name = new_login_name;
        if (new_login_password != null && !"".equals(new_login_password)) {
          login_password = new_login_password;
        }
        if ("MySQL".equals(database_type)) {
          db_driver = "com.mysql.jdbc.Driver";
          create_db_url = "jdbc:mysql://" + host_name;
          db_url = create_db_url + "/" + database_name + "?useSSL=false";
          // allow public key retrieval when creating the database
          create_db_url += "?useSSL=false&allowPublicKeyRetrieval=true";
        } else if ("Derby".equals(database_type)) {
          db_driver = "org.apache.derby.jdbc.EmbeddedDriver";
          // With Derby, both URLs carry create=true, so the first connection creates the database.
          // For any type other than MySQL or Derby, create_db_url stays null and the stored driver
          // is kept.
          create_db_url = "jdbc:derby:" + database_name + ";create=true";
          db_url = create_db_url;
          // derby home defaults to WEB-INF/derby
          if (System.getProperty("derby.system.home")==null) {
            File db = new File(Settings.getContextPath(), "WEB-INF"+File.separator+"derby");
            if (!db.exists())
              db.mkdir();
            System.setProperty("derby.system.home", db.getAbsolutePath());
          }
        }
        // Replace the appropriate package-*.jdo with package.jdo
        renameJDOPackageFile(database_type, "/com/obvavik/db/model");
        renameJDOPackageFile(database_type, "/com/obvavik/db/oauth");
        // open a connection to test that everything works
        Class.forName(db_driver).newInstance();
        // When creating the database, the DBA credentials are tested against the server URL,
        // because the target database and user may not exist yet. Otherwise the application login
        // is tested against the full URL. Either connection is closed at once.
        if ("yes".equals(create_database) && create_db_url != null) {
          Connection con = DriverManager.getConnection(create_db_url, dba_login_name, dba_login_password);
          con.close();
        } else {
          Connection con = DriverManager.getConnection(db_url, login_name, login_password);
          con.close();
        }
      }

      // create database
      if ("yes".equals(create_database) && "yes".equals(update_database) && create_db_url != null) {
        // only MySQL needs this
        Class.forName(db_driver).newInstance();
        Connection con = DriverManager.getConnection(create_db_url, dba_login_name, dba_login_password);

        try {
          // Only MySQL runs statements. For Derby, opening the create=true connection already
          // created the database, and this block just closes it.
          if ("MySQL".equals(database_type)) {
            // escape backslashes and single quotes
            String escaped_password = login_password.replace("\\", "\\\\").replace("'", "\\'");
            // Example: my`db becomes `my``db`.
            String quoted_database = quoteIdentifier(database_name);
            String quoted_user = quoteString(new_login_name);
            executeSQL(con, "create database "+quoted_database+" character set utf8;");
            // The escaped password is passed along so executeSQL can mask it in the log. The
            // wildcard-host grant is added only when the database host is not localhost.
            executeSQL(con, "create user "+quoted_user+"@localhost  identified by '"+escaped_password+"'", escaped_password);
            executeSQL(con, "grant all on "+quoted_database+".* to "+quoted_user+"@localhost", escaped_password);
            if (!"localhost".equals(host_name)) {
              executeSQL(con, "grant all on "+quoted_database+".* to "+quoted_user+"@\"%\"  identified by '"+escaped_password+"'", escaped_password);
            }
          }
        } finally {
          // A close failure is logged rather than thrown, so it cannot replace an exception from
          // the statements above.
          try {
            con.close();
          } catch (SQLException ex) {
            LOGGER.error("Unable to close connection", ex);
          }
        }
      }

      // create tables
      if ("yes".equals(create_tables) && "yes".equals(update_database)) {
        // The script path is <webapp root>/WEB-INF/sql/<DatabaseType>.sql, for example
        // .../WEB-INF/sql/MySQL.sql.
        String base_path = getServletConfig().getServletContext().getRealPath("/");
        if (!base_path.endsWith(File.separator)) base_path += File.separator;
        base_path += "WEB-INF"+File.separator+"sql"+File.separator;
        String real_path = base_path + database_type + ".sql";

        Class.forName(db_driver).newInstance();
        Connection con = DriverManager.getConnection(db_url, login_name, login_password);
        BufferedReader in;
        // The connection is already open, so it is closed here if the file cannot be opened; the
        // finally below covers only the read loop.
        try {
          in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(real_path)), "ISO-8859-1"));
        } catch (IOException ex) {
          con.close();
          throw ex;
        }
        try {
          String line = null;
          // Each statement is a run of consecutive non-empty lines, joined with no separator. A
          // blank line ends it, one trailing ';' is dropped, and empty runs are skipped. Example:
          // "create table t (", "id int);", "" gives "create table t (id int)".
          while ((line = in.readLine()) != null) {
            StringBuilder sql = new StringBuilder();
            for (; line != null && !"".equals(line); line = in.readLine()) {
              sql.append(line);
            }
            String sql_string = sql.toString();
            if (sql_string.endsWith(";")) sql_string = sql_string.substring(0, sql_string.length()-1);
            if (!"".equals(sql_string)) {
              executeSQL(con, sql_string);
            }
          }
        } finally {
          // An IOException while closing is logged rather than rethrown.
          try {
            in.close();
            con.close();
          } catch (IOException ex) {
            LOGGER.error("Unable to close file/connection", ex);
          }
        }
      }

      // Global settings are saved before the template and database settings, so a later failure
      // leaves them saved.
      Settings.set("global", "productKey", product_key);
      Settings.set("global", "projects", projects);
      Settings.set("global", "topics", topics);
      Settings.set("global", "members", members);
      Settings.set("global", "licenseExpires", licenseExpires);
      if (smtp_server_address != null) {
        Settings.set("global", "smtpServerAddress", smtp_server_address);
      }
      Settings.save("global");

      Settings.set("template", "webSiteAddress", web_site_address);
      // An empty domain counts as absent and removes the key instead of storing "".
      if (email_domain != null && email_domain.isEmpty())
        email_domain = null;
      // Read before the change, so the comparison below can detect a new, cleared or added domain.
      String current = TemplateConstants.get("emailDomain");
      if (email_domain == null)
        Settings.remove("template", "emailDomain");
      else
        Settings.set("template", "emailDomain", email_domain);
      // Example: the old domain is set and the new one is cleared, so email_domain is null while
      // current is not, and mail restarts.
      if (!restartMailServer) {
        restartMailServer = (email_domain == null && current != null) ||
            (email_domain != null && !email_domain.equals(current));
      }
      Settings.save("template");

      // Close existing connections before switching to the new database settings
      if ("yes".equals(update_database)) {
        Database.closeAll();
        Settings.set("database", "DBDriver", db_driver);
        Settings.set("database", "DBURL", db_url);
        Settings.set("database", DB_TYPE_PROPERTY, database_type);
        Settings.set("database", DB_HOST_PROPERTY, host_name);
        Settings.set("database", DB_NAME_PROPERTY, database_name);
        Settings.set("database", DB_LOGIN_NAME_PROPERTY, login_name);
        // The password is stored through DatabaseSettings.setPassword, not through Settings.set
        // like the other database keys.
        DatabaseSettings.setPassword(login_password);
        Settings.save("database");
        // Reload the jdo settings
        Settings.load("jdo", Settings.getContextPath());
        Database.reloadConfig();
      }

      if (restartMailServer) {
        // Stop and start the mail service so that the new mail server address and domain are used
        Initialise.stopMail();
        Initialise.initMail(getServletContext());
      }

      Database db = null;
      try {
        // After a database update, this open uses the newly saved settings.
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        displayError(req, res, "error", "Database connection error",
            "Error when opening the Database", ex);
        return;
      }
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        if ("yes".equals(update_database)) {
          // The session is logged out only when the database was switched.
          SecurityUtils.logout(db, req, res);
        }
        CreateAdmin.createAdmin(admin_first, admin_surname, admin_username, admin_email, admin_password, db, tr, req);

        Permissions perm = CustomFactory.getPermissions();
        product_invalid = !PermissionManager.check(req, db, perm, new NoCheck());

        tr.commit();

      } catch (StartTransactionException ex) {
        displayError(req, res, "error", "Database connection error",
            "Error when opening the Database", ex);
        Settings.set("database", DB_URL_PROPERTY, "");

      } catch (IOException ex) {
        tr.abort();
        displayError(req, res, "error", "Administrator Creation Error",
            "Admin creation error", ex);
        Settings.set("database", DB_URL_PROPERTY, "");

      } finally {
        db.close();
        db = null;
      }
    } catch (Exception ex) {
      // The class name is prefixed unless the exception is exactly java.lang.Exception. Example:
      // an SQLException with message "Access denied" shows "java.sql.SQLException: Access denied".
      LOGGER.error("Setup Error", ex);
      displayError(req, res, "error", "Setup Error", "The following error occurred during setup: " +
          (!"java.lang.Exception".equals(ex.getClass().getName())
          ? ex.getClass().getName()+": "
          : "") + ex.getMessage());
      return;
    }

    // Reached after a successful save, and also after the admin-creation failures above, which
    // fall through.
    OrganizationManager.instance().load();

    // redirect=no re-renders the form in this response. Otherwise the value is appended as a path
    // to the site address; when the product key is invalid, it is replaced by the setup page with
    // changesSaved=true.
    String redirect = req.getParameter("redirect");
    if (!"no".equals(redirect)) {
      if (product_invalid) {
        // Force changesSaved
        redirect = TemplateConstants.get("sitePrefix")+"/page/~/psadmin/setup?changesSaved=true";
      }
      final int httpport = 80;
      final int httpsport = 443;
      res.sendRedirect(
          Settings.getServerScheme()+"://"+
          TemplateConstants.get("webSiteAddress")+
          ((Settings.getServerPort() == httpport ||
              ("https".equals(req.getScheme()) && Settings.getServerPort() == httpsport))? "" : (":"+Settings.getServerPort()))+
          redirect);
    } else {
      writeResponse(req, res, product_invalid);
    }
  }

  /**
   * Checks the site package file exists and copies its contents to the name package.jdo location
   * @param dbtype
   * @param folder
   */
  private void renameJDOPackageFile(String dbtype, String folder) {

    // Determines the package file
    if ("Derby".equals(dbtype)) {
      // "Derby" selects package-derby.jdo. Any other value, including null, selects
      // package-mysql.jdo.
      dbtype = dbtype.toLowerCase();
    } else {
      dbtype = "mysql";
    }
    // The file is read from the classpath and written as package.jdo under the webapp's
    // WEB-INF/classes folder, replacing any existing contents.
    InputStream pckFile = getClass().getResourceAsStream(folder + "/package-" + dbtype + ".jdo");

    try {
      // A stream that reports no available bytes is treated as missing. These
      // IllegalArgumentExceptions reach doPost's outer handler as a Setup Error.
      if (pckFile == null || pckFile.available() <= 0) {
        throw new IllegalArgumentException("Failed to locate package file " + folder + "/package-" + dbtype
            + ".jdo");
      }

      // Create package folder (does not hurt if existing)
      String dir = new File(getServletContext()
          .getRealPath("/"), "WEB-INF/classes" + folder).getPath();
      File currentDir = new File(dir);
      if (!currentDir.exists() && !currentDir.mkdirs())
        throw new IllegalArgumentException("Failed to create folder " + folder);

      // Create package
      File currentfile = new File(dir, "package.jdo");
      // An existing package.jdo is reused. FileOutputStream truncates it before the copy.
      if (!currentfile.exists() && !currentfile.createNewFile())
        throw new IllegalArgumentException("Failed to create new package file " + folder + "/package.jdo");

      // Write the selected package file contents to package.jdo
      FileOutputStream fos = new FileOutputStream(currentfile);
      try {
        int read;
        byte[] buffer = new byte[4096];
        while ((read = pckFile.read(buffer)) != -1) {
          fos.write(buffer, 0, read);
        }
      } finally {
        // close and free
        fos.close();
      }
    } catch (IOException e) {
      // Copy failures become unchecked exceptions, so this method declares no IOException.
      throw new IllegalArgumentException(
          "Could not copy " + folder + "/package.jdo file: " + e.getMessage());
    } finally {
      if (pckFile != null)
        try {
          pckFile.close();
        } catch (IOException ex) {
          LOGGER.error("Unable to close package file", ex);
        }
    }
  }

  /**
   * Logs the statement text unmasked.
   */
  private void executeSQL(Connection con, String sqlstring) throws SQLException {
    executeSQL(con, sqlstring, null);
  }

  /**
   * Backticks are doubled inside a MySQL identifier.
   */
  private static String quoteIdentifier(String name) {
    return "`" + name.replace("`", "``") + "`";
  }

  /**
   * Same escaping as the password literal in doPost, with the quotes added. Example: o'k becomes
   * 'o\'k'.
   */
  private static String quoteString(String value) {
    return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }
  
  /**
   * Only the first occurrence of the password is masked, and only in the logged text; the executed
   * SQL is unchanged. Example: "identified by 'pw'" is logged as "identified by '[password
   * removed]'".
   */
  private void executeSQL(Connection con, String sqlstring, String password) throws SQLException {
    Statement s = con.createStatement();
    String logstring = sqlstring;
    if (password != null) {
      int i = logstring.indexOf(password);
      if (i != -1) {
        logstring = logstring.substring(0, i)+"[password removed]"+logstring.substring(i+password.length());
      }
    }
    LOGGER.info("Executing: {}", logstring);
    int rows = s.executeUpdate(sqlstring);
    LOGGER.info("Rows Updated: {}", rows);
    s.close();
  }

  /**
   * Displays a nice looking error page.
   * All parameters are encoded correctly.
   *
   * @param req     the servlet request
   * @param res     the servlet response
   * @param status  the XML <status> value
   * @param title   the XML <title> value
   * @param message the message to display
   * @param throwable The throwable causing the error
   *
   * @throws IOException
   */
  private void displayError(HttpServletRequest req, HttpServletResponse res, String status,
      String title, String message, Throwable throwable) throws IOException {
    // Logs the stack trace here and appends the throwable's message. Example: "Error when
    // connecting to database: " followed by that message.
    LOGGER.error(message, throwable);
    displayError(req, res, status, title, message + ": " + throwable.getMessage());
  }

  /**
   * Displays a nice looking error page.
   * All parameters are encoded correctly.
   *
   * @param req           the servlet request
   * @param res           the servlet response
   * @param status        the XML <status> value
   * @param errorTitle    the XML <title> value
   * @param errorMessage  the message to display
   *
   * @throws IOException
   */
  private void displayError(HttpServletRequest req, HttpServletResponse res, String status,
      String errorTitle, String errorMessage) throws IOException {
    // When the template resolves, the response status is 400 for every error, including database
    // failures. If the template itself fails, the request falls back to a 500 through the
    // container's error page.
    LOGGER.error(errorMessage);
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", errorTitle);
      tmpl.addObject("status", status == null ? "error" : status);
      tmpl.addObject("message", errorMessage);
      tmpl.addObject("link", "javascript:history.back()");
      tmpl.addObject("linkLabel", "Back");
      tmpl.resolve(setupErrorTemplate);
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);

    } catch (XTemplateException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
    }
  }

  @Override
  public String getServletInfo() {
    return "Handles ObvaVik configuration setup.";
  }

}
