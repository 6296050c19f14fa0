/*
 * Resolves the target group from a non-empty group parameter, by name or ID, and otherwise from
 * the request's own group. Any lookup failure propagates to the caller.
 */
package com.obvavik.group;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

/**
 * Utilities for groups.
 *
 */
public final class Groups {

  public static Group getGroup(GeneratorRequest req) throws QueryFailedException {
    String group = req.getParameter(StandardParameters.group);
    if (!Strings.isEmpty(group)) {
      return GroupRule.getGroup(req.getDatabase(), group);
    } else {
      return req.getGroup();
    }
  }

}
