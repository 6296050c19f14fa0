package com.obvavik;

import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Flags;
import com.obvavik.utils.TemplateServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet to manage options.
 *
 * <p>Manages cookies as follows:
 * <ul>
 * <li> seedType</li>
 * <li> xlinkDisplay</li>
 * <li> archive</li>
 * </ul>
 */
@PublicAPI
public final class Options extends TemplateServlet
{
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 3360249650925821641L;

  /**
   * Only one branch runs per request: groupDisplay wins over groupArchive, and the member options
   * are handled only when neither is present.
   */
  @Override
  public void updateXTemplate(HttpServletRequest req,
                              HttpServletResponse res,
                              Database db,
                              Transaction tr,
                              Permissions perm,
                              XTemplate tmpl)
    throws Exception
  {
    // get the request paramters from the web request
    String action = req.getParameter("action");
    // Unchecked boxes send no value, so a missing value means false when saving.
    boolean on_vacation = "true".equals(req.getParameter("onVacation"));
    boolean include_attachments = "true".equals(req.getParameter("emailInclude"));

    String seed_email = req.getParameter("seedEmail");
    String seed_form = req.getParameter("seedForm");
    String xlink_display = req.getParameter("xlinkDisplay");
    String archive = "yes".equals(req.getParameter("archive")) ? "show" : "hide";
    // Defaults to "form" when saving with neither email nor form selected.
    String seed_type = "form";

    String group_display = req.getParameter("groupDisplay");
    String group_archive = req.getParameter("groupArchive");

    HttpSession session = req.getSession();
    // Holds the group explorer settings under "GroupExplorer" in the session and is handed to the
    // template below.
    WebTransaction gwtr = new WebTransaction(session, "GroupExplorer", false);

    // update the group explorer settings if requested
    if (group_display != null)
    {
      gwtr.add("behavior", group_display);
      tmpl.addObject("status", "success-reload");
    }
    else if (group_archive != null)
    {
      gwtr.add("archive", group_archive);
      tmpl.addObject("status", "success-reload");
      
      // Runs after the archive setting is stored in the session, so the refreshed user details can
      // reflect it.
      SecurityUtils.updateUserDetails(req);
    }
    else
    {
      // get the mem by id
      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());

      // if Save is pressed then try to save the member changes
      if ("save".equals(action))
      {
        // create the seed type cookie
        if ("yes".equals(seed_email) && "yes".equals(seed_form))
        {
          seed_type = "both";
        }
        else if ("yes".equals(seed_email))
        {
          seed_type = "email";
        }

        // create the cookies
        Cookies.setPSCookie(res, "seedType", seed_type);
        Cookies.setPSCookie(res, "xlinkDisplay", xlink_display);
        Cookies.setPSCookie(res, "archive", archive);

        // if on vacation then add the flag
        if (on_vacation)
        {
          // Setting the vacation flag leaves the bounce count as it is. Clearing the flag also
          // resets the count to 0.
          mem.setSubmitPref
            (Flags.add(mem.getSubmitPref(), 'v'));
        }
        // otherwise set if off and reset the bounceReceived
        else
        {
          mem.setSubmitPref
            (Flags.remove(mem.getSubmitPref(), 'v'));

          mem.setBounceReceived(0);
        }

        // if include attachments is set then add the flag
        if (include_attachments)
        {
          mem.setSubmitPref
            (Flags.add(mem.getSubmitPref(), 't'));
        }
        // otherwise remove it
        else
        {
          mem.setSubmitPref
            (Flags.remove(mem.getSubmitPref(), 't'));
        }

        // changes have been saved
        tmpl.addObject("changessaved", "true");
      }
      // otherwise get the values from the cookies
      else
      {
        // When not saving, the values come from the cookies and may be null if a cookie has never
        // been set.
        seed_type = Cookies.getPSCookieValue(req, "seedType");
        xlink_display = Cookies.getPSCookieValue(req, "xlinkDisplay");
        archive = Cookies.getPSCookieValue(req, "archive");
      }

      // get the styles
      Collection<String> styles = new ArrayList<String>();

      // style from system
      String system_styles =
        TemplateConstants.get("styles", "ps/default");

      // add to styles
      styles.addAll(Arrays.asList(RuleUtils.delimitedToArray(system_styles, ",")));

      // add the styles of the displayed groups
      Collection<Group> grpc = GroupRule.getGroupsByNames(db, perm.getDisplayGroups());
      // Each group's CSS styles come after the system styles, so the system styles are listed
      // first.
      styles.addAll(GroupRule.getCSSOwnerStyles(grpc));

      // add configuration settings
      tmpl.addObject("maxAttachmentSize", GlobalSettings.get("maxAttachmentSize", "10000000"));

      // add the xlink display cookie value
      tmpl.addObject("xlinkDisplay", xlink_display);

      // add the seed type cookie value
      tmpl.addObject("seedType", seed_type);

      tmpl.addObject("archive", archive);

      // styles and the member
      tmpl.addObject("styles", styles.iterator());
      tmpl.addObject("mem", mem);

      // success
      tmpl.addObject("status", "success");

      // add permissions
      tmpl.addObject("permissions", perm);

      // add the gwtr
      tmpl.addTransaction(gwtr);
    }
  }

  @Override
  public String getXslPath()
  {
    return "";
  }
}
