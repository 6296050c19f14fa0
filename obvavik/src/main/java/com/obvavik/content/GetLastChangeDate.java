/*
 * Reports the date of the most recent documentation, comment or file change on a URI, or on one
 * fragment of it. The answer is a single ISO 8601 datetime element.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

@Requires(uri=true, database=true)
public final class GetLastChangeDate implements Generator, SingleCheck {

  /**
   * Roles that must match by exact name.
   */
  private static final String[] ROLES_EQUALS = {"Documentation", "Comment", "File Upload", "File Attachment", "File Creation"};

  /**
   * Pattern for roles that begin with Documentation-.
   */
  private static final String[] ROLES_STARTS_WITH = {"Documentation-%"};

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewURICheck(req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    Database db = req.getDatabase();
    Date latest = null;
    String fragment = req.getParameter(StandardParameters.fragment);
    if (fragment == null) {
      // Without a fragment, every locator of the URI is queried and the latest date is kept. For
      // example, changes on two locators at 10:00 and 11:30 give 11:30.
      for (Locator loc : uri.getLocatorsCol()) {
        XLink last = DatabaseQuery.getXLinkByContentRoleLocatorLastChange(db, ROLES_EQUALS, ROLES_STARTS_WITH, loc.getId());
        if (last != null && (latest == null || latest.before(last.getDate()))) {
          latest = last.getDate();
        }
      }
    } else {
      // With a fragment, only the locator for that fragment is queried.
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
      XLink last = DatabaseQuery.getXLinkByContentRoleLocatorLastChange(db, ROLES_EQUALS, ROLES_STARTS_WITH, loc.getId());
      latest = last != null? last.getDate() : null;
    }
    // When no matching change exists, the current time is reported, so the response always holds a
    // datetime.
    if (latest == null) {
      latest = new Date();
    }
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.element("datetime", ISO8601.format(latest.getTime(), ISO8601.DATETIME));
    xml.flush();
  }

}
