package com.obvavik.label;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.UnforeseenException;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.psml.PSML;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

@Requires(group = true)
public final class GetLabelConfig implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The uri parameter may be absent (use the request URI), "none" (group level only) or a
    // numeric ID; process reads it again the same way.
    String uriid = req.getParameter(StandardParameters.uri);
    URI uri = null;
    // Use the URI from the request if no URI id was provided
    if (uriid == null) {
      uri = req.getURI();
    } else if (!"none".equals(uriid)) {
      // Load the URI if not none
      try {
        // A non-numeric ID throws NumberFormatException, which is denied like a missing URI.
        uri = DatabaseQuery.getURIById(req.getDatabase(), Long.parseLong(uriid));
      } catch (DatabaseException | NumberFormatException ex) {
        // A missing URI is denied without saying why, so the response does not reveal whether the
        // ID exists.
        req.getLogger(this).debug("Failed to load URI with ID {}: {}", uriid, ex.getMessage());
        // Be discreet in response at this point
        return new ForbiddenCheck();
      }
    }
    // Check for access to the URI if there is one
    if (uri != null) return new ViewURICheck(req.getGroup(), uri);
    // Check for access to group
    Group group = req.getGroup();
    // With no URI and no group, access is denied outright.
    if (group == null) return new ForbiddenCheck();
    return new ViewGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    String types = req.getParameter(StandardParameters.types);
    Collection<LabelType> labelTypes = null;
    if (types != null) {
      labelTypes = new HashSet<>();
      for (String t : types.split(",")) {
        try {
          // Matching ignores case and allows hyphens; for example "a-b" becomes "A_B".
          LabelType lt = LabelType.valueOf(t.toUpperCase(Locale.ROOT).replace('-', '_'));
          labelTypes.add(lt);
        } catch (IllegalArgumentException ex) {
          // Invalid label type!! => 400
          res.setError(GeneratorStatus.BAD_REQUEST, "Invalid label type "+t);
          // One invalid type stops the request before anything is written.
          return;
        }
      }
    }

    // Whether to load the configurations
    boolean loadconfigs = "true".equals(req.getParameter(StandardParameters.loadconfigs));

    // Optionally load the URI
    String uriid = req.getParameter(StandardParameters.uri);
    URI uri = null;
    // "none" skips URI lookup, so only the group configuration is used.
    boolean noUris = "none".equals(uriid);
    if (uriid == null) {
      uri = req.getURI();
    } else if (!noUris) {
      try {
        uri = DatabaseQuery.getURIById(req.getDatabase(), Long.parseLong(uriid));
      } catch (DatabaseException ex) {
        // Permission checking already loaded this URI, so a failure now is treated as unexpected.
        throw new UnforeseenException(ex);
      }
    }

    try {
      // Get the config based on the group
      LabelConfig config = LabelConfigManager.getLabelConfig(group);

      // Check for PSML configuration override
      if (URIRule.isPSML(uri)) {
        String documenttype = URIRule.getStyleConfig(uri);
        if (documenttype != null) {
          // Find labeling configuration for a given document type
          try {
            // A document-type configuration built from the group configuration replaces it; null
            // leaves the group one in place.
            LabelConfig modified = PSML.findLabelingConfig(group.getOwnerDirectory(), documenttype, config);
            if (modified != null) {
              config = modified;
            }
          } catch (FoundationException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load labels from PSML document config: "+ex.getMessage());
            return;
          }
        }
      }
      // Produce the output
      XMLWriter xml = res.getXMLWriter();
      // A null labelTypes writes every type.
      config.toXML(xml, labelTypes);
    } catch (SAXException ex) {
      throw new IOException(ex);
    }
  }
}
