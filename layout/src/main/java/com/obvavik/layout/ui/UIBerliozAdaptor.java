/*
 * Turns a Berlioz content request into a generator request by reading the SharedRequestContext
 * stored on the HTTP request under that class's name, and copying its database, transaction,
 * group, member and URI. It also decides whether a generator may run from the permission checks
 * the generator declares, and wraps the XML writer as the generator response. The context
 * attribute must be set before toRequest is called.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.spi.BerliozAdaptor;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Creates new Berlioz requests and responses and adapt to the ones used in the generators.
 */
public class UIBerliozAdaptor implements BerliozAdaptor {

  @Override
  public GeneratorRequest toRequest(ContentRequest req) {
    // The cast assumes the request came from the servlet layer; any other ContentRequest type
    // throws ClassCastException.
    HttpServletRequest httpRequest = ((HttpContentRequest) req).getHttpRequest();
    BerliozGeneratorRequest r = new BerliozGeneratorRequest(httpRequest);
    // If no context was stored under this name, context is null and the next line throws.
    SharedRequestContext context = (SharedRequestContext) httpRequest.getAttribute(SharedRequestContext.class.getName());
    Member member = context.getMember();
    // A member named in the path takes precedence; otherwise the authenticated member is used,
    // which may also be null.
    if (member == null) {
      member = context.getSelfMember();
    }
    r.setDatabase(context.getDatabase());
    r.setTransaction(context.getTransaction());
    r.setHostname(httpRequest.getServerName());
    r.setGroup(context.getGroup());
    r.setMember(member);
    r.setURI(context.getURI());
    Map<String, String> parameters = toSimpleMap(req);
    r.putParameters(parameters);
    return r;
  }

  @Override
  public boolean hasPermission(Generator generator, GeneratorRequest req) {
    try {
      Permissions permissions = new Permissions();
      Database db = req.getDatabase();
      boolean hasPermission = true;
      // A generator implementing neither SingleCheck nor MultipleCheck keeps the initial true and
      // is always allowed.
      if (generator instanceof SingleCheck) {
        PermissionCheck check = ((SingleCheck) generator).getPermissionCheck(req);
        hasPermission = PermissionManager.check(req.getHttpServletRequest(), db, permissions, check);

      } else if (generator instanceof MultipleCheck) {
        List<PermissionCheck> checks = ((MultipleCheck) generator).getPermissionChecks(req);
        for (PermissionCheck check : checks) {
          // Once one check fails, the && skips the remaining PermissionManager calls, so later
          // checks never run. An empty list stays true.
          hasPermission = hasPermission && PermissionManager.check(req.getHttpServletRequest(), db, permissions, check);
        }
      }
      return hasPermission;

    } catch (DatabaseException ex) {
      // A database failure during any check counts as a denial.
      return false;
    }
  }

  @Override
  public GeneratorResponse toResponse(XMLWriter xml) {
    return new BerliozGeneratorResponse(xml);
  }

  private static Map<String, String> toSimpleMap(ContentRequest req) {
    Map<String, String> parameters = new HashMap<>();
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      String value = req.getParameter(name);
      // The assertion only runs when assertions are enabled; otherwise a null value would be
      // stored as is.
      assert value != null;
      parameters.put(name, value);
    }
    return parameters;
  }

}
