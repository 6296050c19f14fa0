package com.obvavik.xref;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Service to create an xref from the current URI to a target URI.
 *
 * <p>This service is protected using {@link com.obvavik.base.permission.AddEditXLinksCheck};
 * the current user must therefore have write access to the document.
 *
 *
 * <p>Supports the following parameters:<ul>
 *
 * <li><code>targeturi</code> The ID of the target URI.</li>
 * <li><code>labels</code> Comma-separated list of labels.</li>
 * <li><code>title</code> The title of the xref.</li>
 * <li><code>display</code> How the xref should be displayed: manual, document, document+fragment, document+manual.</li>
 * </ul>
 */
@Deprecated
@Requires(uri = true, database = true, group = true, member = true,
          parameters = { "targeturi"})
@PublicAPI
public final class CreateXRef implements Generator, SingleCheck {

  /**
   * Allowed values.
   */
  private static final Collection<String> DISPLAYS_ALLOWED = new ArrayList<>();

  static {
    // Accepted display values. The chosen value becomes the content role "XRef-" plus display,
    // e.g. "XRef-document+fragment".
    DISPLAYS_ALLOWED.add("manual");
    DISPLAYS_ALLOWED.add("document");
    DISPLAYS_ALLOWED.add("document+fragment");
    DISPLAYS_ALLOWED.add("document+manual");
  }

  /**
   * Default constructor.
   */
  public CreateXRef() {
  }

  @Override
  @ContentPermission(AddEditXLinksCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the current URI, which is the xref source, is checked for permission to add xlinks,
    // inside a member view check.
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    long targetid = req.getParameter(StandardParameters.targeturi, -1L);
    String labelString = req.getParameter(StandardParameters.labels, null);
    String title = req.getParameter(StandardParameters.title, null);
    // A missing display defaults to "document", which is one of the allowed values.
    String display = req.getParameter(StandardParameters.display, "document");
    if (!DISPLAYS_ALLOWED.contains(display)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid display parameter: "+display);
      return;
    }

    // Check targeturi
    URI target = DatabaseQuery.getURIById(req.getDatabase(), targetid);
    if (target == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Target URI "+targetid+" is invalid.");
      return;
    }

    // Look up the default fragment of the target
    Database db = req.getDatabase();
    URI source = req.getURI();
    LocatorRule.getLocatorByURIFragment(db, target, "default");
    // Labels are split on commas without trimming, so "a, b" gives "a" and " b". A missing or
    // empty string passes null rather than an empty array.
    String[] labels = labelString != null && !labelString.isEmpty() ? labelString.split(",") : null;

    // The xref always links the default fragments of source and target
    XLink xref = XLinkRule.createXRefXLink(req.getGroup(), "XRef-"+display, title, req.getMember(), labels, "none",
        true, source.getDisplayTitle(), "none", source, "default",
        target, "default", null, false, db);

    // The created xref is returned wrapped in an xref-creation element.
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("xref-creation");
    new XRef(xref).xRefToPSML(xml, db, req.getGroup().getId(), true);
    xml.closeElement();
  }

}
