/*
 * Starts a publishing run for the current member and prints the publisher's reply unchanged.
 * Access depends on whether a URI or a group is in the request. The Publisher is filled with the
 * session id, optional settings, the target, the member's identity and any forwarded parameters.
 * It is then run, and its response is read only afterwards.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Map;

/**
 * Starts a publishing process and prints the publisher's response.
 */
@Requires(database=true, member=true, group=true, parameters= {"project", "type", "target"})
public final class Start implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The check targets the URI when there is one, otherwise the group. With neither, the request
    // is forbidden. In every case the member check wraps it.
    PermissionCheck check = req.getURI() != null ? new ViewURICheck(req.getURI()) :
                              req.getGroup() != null ? new ViewGroupCheck(req.getGroup()) : new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(), check);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    Publisher publisher = new Publisher(Publisher.PublisherAction.PUBLISH);

    publisher.setJsessionid(req.getHttpServletRequest().getSession().getId());

    String loglevel = req.getParameter(StandardParameters.log_level);
    if (loglevel != null) publisher.setParameter("log-level", loglevel);

    // A perspective set as a request attribute by the layout is passed on as "style-view".
    String view = (String)req.getHttpServletRequest().getAttribute("com.obvavik.layout.ps-perspective");
    if (view != null) publisher.setParameter("style-view", view);

    if (req.getURI() != null) publisher.setUri(req.getURI());
    // The group is always set, while the URI is set only when present.
    publisher.setGroup(req.getGroup());

    // User information
    Member mem = req.getMember();
    publisher.setUsername(mem.getUsername());
    publisher.setUserID(mem.getId().toString());
    publisher.setUserFirstname(mem.getFirstName());
    publisher.setUserSurname(mem.getSurname());
    // Project, type and target are required by the annotation, but the document type is optional
    // and may be null.
    publisher.setConfigProjectName(req.getParameter(StandardParameters.project));
    publisher.setActionType(req.getParameter(StandardParameters.type));
    publisher.setSourceDocumentType(req.getParameter(StandardParameters.documenttype));
    publisher.setTarget(req.getParameter(StandardParameters.target));

    // Records the start time as epoch milliseconds in text form.
    publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));

    // pass the "ps-param-" request parameters on to the publisher
    Map<String, String> params = req.getParameters();

    for (Map.Entry<String, String> param : params.entrySet()) {
      String pname = param.getKey();
      // Only "ps-param-" parameters are forwarded, under their full names. For example,
      // "ps-param-lang=en" reaches the publisher as "ps-param-lang".
      if (pname.startsWith("ps-param-")) {
        publisher.setParameter(pname, param.getValue());
      }
    }

    // The response is read only after run returns.
    publisher.run();
    String response = publisher.getResponse();
    res.getPrinter().print(response);
  }

}
