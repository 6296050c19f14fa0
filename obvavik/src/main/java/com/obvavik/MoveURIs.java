package com.obvavik;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to allow moving a specified set of URIs from one path to another.
 *
 * <p>The form is as follows:
 * <form method="POST"
 * action="[SERVLET_URL]">
 *
 * <p><i>The current path</i><br>
 * Scheme: <input name="schemeOld" value="http" type="text"><br>
 * Host: <input name="hostOld" value="" type="text"><br>
 * Port: <input name="portOld" value="80" type="text"><br>
 * Path: <input name="pathOld" value="" type="text"><br>
 * <br><i>The new path</i><br>
 * Scheme: <input name="schemeNew" value="" type="text"><br>
 * Host: <input name="hostNew" value="" type="text"><br>
 * Port: <input name="portNew" value="" type="text"><br>
 * Path: <input name="pathNew" value="" type="text"><br>
 * <br>
 * Change Group URIs: <input name="groupURIs" value="yes" type="checkbox" checked><br/>
 * <br/>
 * <input type="submit" name="submit" value="Submit">
 * 
 * Add Groups:<select style="height:150px; width:400px" multiple="multiple" name="addGroups">
 *                  <option value="">(Do not add to a group)</option>
 *                  [&lt;xsl:for-each select="group"&gt; ]
 *                     <option value="[name]">[title]</option>. 
 *                  [&lt;/xsl:for-each&gt; ]
 *            </select>
 * </form>
 * 
 * <p>Check the &quot;Change Group URIs:&quot; check box to cause Group URIs begining with the current path
 * to change to the new path. Select the groups you want the newly updated URIs added.
 */
@PublicAPI(ant=PublicAPI.Support.UNSUPPORTED,layout=PublicAPI.Support.UNSUPPORTED)
public final class MoveURIs extends HttpServlet
{
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1364359806290324418L;

  /**
   * Template for use for the initial page.
   */
  private static XTemplateDoc tdoc =
    new XTemplateDoc("MoveURIs/MoveURIs.xsl");

  /**
   * Template for use for the success page.
   */
  private static XTemplateDoc smes_tdoc =
    new XTemplateDoc("MoveURIs/MoveURIsMessage.xsl");

  /**
   * Template for use for the error message page.
   */
  private static XTemplateDoc message_tdoc =
    new XTemplateDoc("MessagePage/MessagePage.xsl");

  /**
   * Shows the move form to system administrators only. The transaction is opened before the
   * permission check so that the check runs inside it, and it is aborted rather than committed
   * when the check fails.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    // Set the get and post encoding to UTF-8 if needed...
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // Must run before any parameter is read, because the character encoding cannot be changed
      // once the request body has been parsed.
      req.setCharacterEncoding("UTF-8");
    }

    // prepare a Database object.
    Database db = WebRequest.getDatabase(res);

    // return if we didn't get one
    if (db == null) return;

    // prepare a Transaction object
    Transaction tr = new Transaction(db);

    try
    {
      tr.begin();

      // get the Permissions object
      Permissions perm = CustomFactory.getPermissions();

      // check permissions
      if (!PermissionManager.check(req, res, db,
                            perm, new AdminSystemCheck(req)))
      {
        // abort transaction and return if we don't have permission
        tr.abort();

        return;
      }

      // set to html
      res.setContentType("text/html");

      // prepare an XTemplate object
      XTemplate tmpl =
        new XTemplate(new SiteXTemplateLoader(req, res));

      // resolve the template
      tmpl.resolve(tdoc);

      // commit the transaction
      tr.commit();
    }
    catch (StartTransactionException ex)
    {
      // The transaction never started here, so it is not aborted.
      WebRequest.sendError(req, res, ex, getServletConfig());
    }
    catch (Exception ex)
    {
      tr.abort();
      WebRequest.sendError(req, res, ex, getServletConfig());
    }
    finally
    {
      // Always closes the database, even after a permission failure or an error page.
      db.close();
      db = null;
    }
  }


  /**
   * Moves every URI under the old scheme, host, port and path to the new location, can add the
   * moved URIs to groups, and recomputes the group URIs affected on both sides. The host named by
   * hostNew must already exist; any missing host or group ends the request before anything is
   * changed.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    // Set the get and post encoding to UTF-8 if needed...
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // Must run before parametersToHash reads the parameters, or values that are not ASCII would
      // be decoded with the container default.
      req.setCharacterEncoding("UTF-8");
    }

    // get the request parameters as a map
    Map<String, String> params = WebUtilities.parametersToHash(req);

    // prepare a WebRequest object
    WebRequest wreq = new WebRequest(req, res);

    // prepare a Database object.
    Database db = wreq.getDatabase();

    // return if we didn't get one
    if (db == null) return;

    // prepare a Transaction object
    Transaction tr = new Transaction(db);

    try
    {
      tr.begin();

      // get the Permissions object
      Permissions perm = CustomFactory.getPermissions();

      // check permissions
      if (!PermissionManager.check(req, res, db,
                            perm, new AdminSystemCheck(req)))
      {
        // abort transaction and return if we don't have permission
        tr.abort();

        return;
      }

      // get the request parameters
      String host_name = params.get("hostNew").toLowerCase();
      // Hosts are looked up by their lowercased name. A missing host stops the move before any URI
      // is touched.
      Host host = DatabaseQuery.getHostByName(db, host_name);
      if (host == null)
      {
        res.setContentType("text/html");

        // prepare an XTemplate object
        XTemplate tmpl =
          new XTemplate(new SiteXTemplateLoader(req, res));

        // add the title
        tmpl.addObject("title", "Host does not exist");

        // add the message
        tmpl.addObject("message", "The host " + host_name +
                       " does not exits, please create it using Admin > Hosts");

        // set status to report the invalid parameter
        tmpl.addObject("status", "invalid-paramater");

        // resolve the template
        tmpl.resolve(message_tdoc);

        // commit the transaction
        tr.commit();

        return;
      }

      // get the parameters specifying the old path
      String scheme_old = params.get("schemeOld");
      // A missing hostOld, pathOld, hostNew or pathNew parameter throws NullPointerException here,
      // which the general catch turns into a 500 error after aborting.
      String host_old = params.get("hostOld").toLowerCase();
      Integer port_old = null;
      try
      {
        // A port that is empty or not numeric falls back to 80 without notice, whatever the
        // scheme. A missing parameter also lands here, because Integer.valueOf(null) throws
        // NumberFormatException.
        port_old = Integer.valueOf(params.get("portOld"));
      }
      catch (NumberFormatException ex)
      {
        port_old = 80;
      }
      String path_old = params.get("pathOld").toLowerCase();
      // Only one trailing slash is stripped, so "/docs/" and "/docs" match the same URIs. The old
      // path is lowercased while the new URI path keeps its case.
      if (path_old.endsWith("/")) path_old = path_old.substring(0, path_old.length()-1);

      // get the parameters specifying the new path
      String scheme_new = params.get("schemeNew");
      String host_new = params.get("hostNew").toLowerCase();
      Integer port_new = null;
      try
      {
        port_new = Integer.valueOf(params.get("portNew"));
      }
      catch (NumberFormatException ex)
      {
        port_new = 80;
      }
      String path_new = params.get("pathNew");
      // With "/new/" as the new path and "/docs" as the old one, the URI "/docs/a.html" becomes
      // "/new/a.html".
      if (path_new.endsWith("/")) path_new = path_new.substring(0, path_new.length()-1);
      // Group URI paths are stored lowercased, while the new path for document URIs keeps the case
      // the user typed.
      String guri_path_new = path_new.toLowerCase();

      // determine if we should also change group uris below this path
      String change_guris = params.get("groupURIs");

      // get groups to add the uris to
      String[] add_grps = req.getParameterValues("addGroups");
      Collection<Group> add_grpc = new ArrayList<Group>();

      // if 1st option selected then we are not adding group
      if (add_grps != null && "".equals(add_grps[0]))
      {
        // Only the first selected value is checked for the "do not add" option. Groups selected
        // alongside it are ignored.
        add_grps = null;
      }
      // otherwise try to get the groups
      else if (add_grps != null)
      {
        // get the groups
        for (String addGrp : add_grps)
        {
          Group grp = DatabaseQuery.getGroupByName(db, addGrp);

          if (grp != null)
          {
            // Every name must resolve. One unknown group aborts the whole request before any URI
            // is moved.
            add_grpc.add(grp);
          }
          // groups not found?
          else
          {
            // set to html
            res.setContentType("text/html");

            try
            {
              // prepare an XTemplate object
              XTemplate tmpl =
                new XTemplate(new SiteXTemplateLoader(req, res));

              // add the title
              tmpl.addObject("title", "Group Not Found");

              // set status to report failure
              tmpl.addObject("status", "not-found");

              // add the message
              tmpl.addObject("message", "Group " + addGrp + " not found. Please click on Back and correct the group name.");

              // add the link
              tmpl.addObject("link", "javascript:history.back()");

              // add the link label
              tmpl.addObject("linkLabel", "Back");

              // resolve the template
              tmpl.resolve(message_tdoc);
            }
            finally
            {
              // Aborts even if rendering the error page fails, so no partial change can be
              // committed.
              tr.abort();
            }

            return;
          }
        }
      }

      // get all of the matching URIs
      Collection<URI> uris = DatabaseQuery.
        getURIsBySchemeHostPortSubpathCol(db,
                                        scheme_old,
                                        host_old,
                                        port_old,
                                        path_old);

      // branches for management
      Iterator<URI> urii = uris.iterator();
      // These three lists exist only to build the "before --> after" report on the success page.
      Collection<String> uris_mod = new ArrayList<String>();
      Collection<String> guris_mod = new ArrayList<String>();
      Collection<String> guris_up = new ArrayList<String>();

      // iterate over the uris
      while (urii.hasNext())
      {
        URI uri = urii.next();

        // get the path
        String path = uri.getPath();

        // don't manage null paths, iterate until we match path
        // set path old according to root options
        if (path != null &&
            ("".equals(path_old) || path.equals(path_old) || path.startsWith(path_old + "/")))
        {
          // determine the path suffix
          path = path_new + path.substring(path_old.length());

          // prepare before string
          String old = URIRule.getURIString(uri);

          // update the uri
          uri.setScheme(scheme_new);
          // The URI takes the Host looked up from hostNew, so it is re-linked to that host record,
          // not just renamed.
          uri.setHost(host);
          // The subpath query may match more than the startsWith test does, so this test decides
          // which URIs are changed. An empty old path (after stripping "/") matches every non-null
          // path.
          uri.setPath(path);
          uri.setPort(port_new);

          // update the uri module string
          uris_mod.add(old + " --> " + URIRule.getURIString(uri));

          // add group if needed
          if (add_grps != null)
          {
            // add xlinks
            XLinkRule.addGroupsByURI(db, uri, null, add_grpc, null);
          }
        }
      }

      // create destination group uri collection
      Collection<GroupURI> guris_update = new ArrayList<GroupURI>();

      // get the group uris that match the new subpath
      Collection<GroupURI> guris_new = DatabaseQuery.
        getGroupURIsBySchemeHostPortSubpathCol(db,
                                               scheme_new,
                                               host_new,
                                               port_new,
                                               guri_path_new);

      // get all of the matching GURIs
      Collection<GroupURI> guris_old = DatabaseQuery.
        getGroupURIsBySchemeHostPortSubpathCol(db,
                                               scheme_old,
                                               host_old,
                                               port_old,
                                               path_old);

      // if we are changing group uris then do so
      if ("yes".equals(change_guris))
      {
        // branches for management
        Iterator<GroupURI> gurii = guris_old.iterator();

        // iterate over the uris
        while (gurii.hasNext())
        {
          // The same prefix rewrite as for URIs, but using the lowercased new path.
          GroupURI guri = gurii.next();

          // get the path
          String path = guri.getPath();

          // don't manage null paths, iterate until we match path
          // set path old according to root options
          if (path != null &&
              ("".equals(path_old) || path.equals(path_old) || path.startsWith(path_old + "/")))
          {
            // determine the path suffix
            path = guri_path_new + path.substring(path_old.length());

            // prepare before string
            String old = GroupURIRule.getURIString(guri);

            // update the uri
            guri.setScheme(scheme_new);
            guri.setHost(host);
            guri.setPath(path);
            guri.setPort(port_new);

            // update the guri module string
            guris_mod.add(old + " --> " + GroupURIRule.getURIString(guri));
          }
        }
      }
      // otherwise just update the group uris that
      // match the matching group uri path to recompute
      // content types
      else
      {
        // Without the checkbox the old group URIs keep their paths but are still recomputed,
        // because their matching URIs have moved away.
        guris_update.addAll(guris_old);
      }

      // remove found new group uris from update list
      guris_new.removeAll(guris_update);

      // add new groupuris to update list
      guris_update.addAll(guris_new);

      // add the group uris that match the substring of the change
      // so that the group association uri's content type is recomputed

      // add matching guris of the old path
      int i = path_old.lastIndexOf('/');
      // Group URIs on the parent of the old path, for example "/a/b" from "/a/b/c", may also match
      // the moved URIs and need recomputing.
      if (i != -1)
      {
        String subpath = path_old.substring(0, i);
        Collection<GroupURI> oldc = URIRule.matchGroupURIs(
          db, scheme_old, host_old, port_old, subpath);
        oldc.removeAll(guris_update);
        guris_update.addAll(oldc);
      }

      // add matching guris of the new path
      i = guri_path_new.lastIndexOf('/');
      if (i != -1)
      {
        String subpath = guri_path_new.substring(0, i);
        Collection<GroupURI> newc = URIRule.matchGroupURIs(
          db, scheme_new, host_new, port_new, subpath);
        newc.removeAll(guris_update);
        guris_update.addAll(newc);
      }

      // commit the transaction
      tr.commit(true);

      // discard the database cache
      db.discardCache();

      // iterate over group uris
      Iterator<GroupURI> gurii = guris_update.iterator();
      while (gurii.hasNext())
      {
        // get the group uri
        GroupURI guri = gurii.next();

        // update the group uri string
        guris_up.add(GroupURIRule.getURIString(guri));

        // update the group's uris
        GroupURIRule.updateURIs(db, guri);
      }

      // set to html
      res.setContentType("text/html");

      // prepare an XTemplate object
      XTemplate tmpl =
        new XTemplate(new SiteXTemplateLoader(req, res));

      tmpl.addObject("urisMod", uris_mod.iterator());
      tmpl.addObject("gurisMod", guris_mod.iterator());
      tmpl.addObject("gurisUp", guris_up.iterator());

      // resolve the template
      tmpl.resolve(smes_tdoc);

      // commit the transaction
      tr.commit();
    }
    catch (StartTransactionException ex)
    {
      // The transaction never started here, so there is nothing to abort.
      wreq.sendError(500, "Failed to start transaction: " + ex.getMessage());
    }
    catch (Exception ex)
    {
      tr.abort();
      wreq.sendError(500, ex);
    }
    finally
    {
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo()
  {
    return "Handles editing of groups.";
  }
}
