package com.obvavik.mail;

import com.obvavik.common.net.URLCoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.furi.URIParameters;
import org.obvavik.furi.URITemplate;

/**
 * Redirection permalinks to a webapp route for user to see an update in a more friendly way.
 *
 * This is useful to avoid breaking a permalink from a historical email.
 *
 */
public final class EmailPermalinkServlet extends HttpServlet {

  /**
   * As per requirement for Serializable classes
   */
  private static final long serialVersionUID = 20160504L;

  /**
   * These parameters fill template variables, and every other request parameter is copied into the
   * query string. "fragment" is listed here so that it is not copied again.
   */
  private static final List<String> URI_PARAMETER_NAMES = Arrays.asList("member", "group", "comment", "uri", "fragment");

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // redirect
    String path = req.getServletPath();

    // check if an url template exists for that path
    URITemplate template = getTemplate(path);
    // Paths with no template get a 404.
    if (template != null) {
      URIParameters parameters = new URIParameters();
      for (String name : URI_PARAMETER_NAMES) {
        String value = req.getParameter(name);
        if (value != null) parameters.set(name, value);
      }
      StringBuilder url = new StringBuilder(req.getContextPath());
      url.append(template.expand(parameters));
      // add other parameters
      boolean hasQuery = url.indexOf("?") >= 0;
      Map<String,String[]> map = req.getParameterMap();
      for (Map.Entry<String,String[]> e : map.entrySet()) {
        String name = e.getKey();
        if (!URI_PARAMETER_NAMES.contains(name)) {
          for (String value : e.getValue()) {
            if (hasQuery) {
              url.append('&');
            } else {
              url.append('?');
              hasQuery = true;
            }
            url.append(URLCoder.encode(name)).append('=').append(URLCoder.encode(value));
          }
        }
      }
      // add fragment
      String frag_param = req.getParameter("fragment");
      // A fragment of "default" adds no anchor, while "3" appends "#fragment-3".
      res.sendRedirect(url.toString() + (frag_param != null && !"default".equals(frag_param) ? "#fragment-"+frag_param : ""));

    } else {
      res.sendError(404);
    }
  }

  /**
   * Returns the templates
   * TODO load from input stream and allow to start without emails
   * @return the path of the template or <code>null</code>
   */
  private static URITemplate getTemplate(String path) {
    // Maps each permalink path to its route, and a new template is built on every call.
    switch (path) {
    case "/email/changeemail":
      return new URITemplate("/page/~/member/{member}/emailchange");
    case "/email/changepassword":
      return new URITemplate("/page/~/member/{member}/passwordchange");
    case "/email/comment":
      return new URITemplate("/page/{group}/comments/{comment}");
    case "/email/comments":
      // TODO deprecate and delete
      return new URITemplate("/page/{group}/comments");
    case "/email/download":
      return new URITemplate("/uri/{uri}?behavior=download");
    case "/email/getstarted":
      return new URITemplate("/page/~/member/{member}/getstarted");
    case "/email/home":
      return new URITemplate("/page/{group}/home");
    case "/email/members":
      return new URITemplate("/page/{group}/member/list");
    case "/email/moderatecommment":
      return new URITemplate("/fullpage/{group}/comment/{comment}/moderate");
    case "/email/moderatemember":
      return new URITemplate("/page/{group}/member/{member}/moderate");
    case "/email/mydetails":
      // TODO add fragment
      return new URITemplate("/page/dialog#open(~/account/details)");
    case "/email/mygroups":
      // TODO add fragment
      return new URITemplate("/page/dialog#open(~/account/groups)");
    case "/email/myinvitation":
      return new URITemplate("/page/dialog#open(~/account/groups/details?group={group})");
    case "/email/myoptions":
      // TODO add fragment
      return new URITemplate("/page/dialog#open(~/account/notifications)");
    case "/email/newcomment":
      return new URITemplate("/page/{group}/comment/new");
    case "/email/unsubscribe":
      return new URITemplate("/fullpage/~/unsubscribe?group={group}");
    case "/email/uri":
      return new URITemplate("/page/{group}/uri/{uri}?fragment={fragment}");
    case "/email/workflow":
      return new URITemplate("/page/{group}/uri/{uri}/workflow");
    default: return null;
    }
  }

}
