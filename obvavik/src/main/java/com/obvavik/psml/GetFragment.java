/*
 * Returns one fragment of a document for a logged-in member, with optional transclusion,
 * publication context and draft content. process configures a DocumentContentResolver, then writes
 * its content in one of two ways. When newproperties is "true", the fragment is parsed and, for
 * properties fragments, property XML from the document or media template is inserted between the
 * fragment's opening and closing XML. Otherwise the raw content is written with any XML
 * declaration removed.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Returns an XML fragment of a document based on its fragment identifier.
 *
 */
@Requires(group=true, uri=true, member=true, parameters="fragment")
public final class GetFragment implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(GetFragment.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member check wraps the URI view check.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String   fragment = req.getParameter(StandardParameters.fragment);
    URI          uri  = req.getURI();
    Group      group  = req.getGroup();

    // The resolver is built for this URI and group, with fragment info and PSML format enabled.
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), req.getGroup().getName());
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);

    // the new document fragment is not transcluded by default
    if (req.getParameter(StandardParameters.transclude, false)) {
      // User details are loaded only when transclusion is requested, since only the resolver's
      // transclusion step uses them.
      UserDetails userdetails = SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId());
      resolver.setTransclude(userdetails);

      String publicationid = req.getParameter(StandardParameters.publicationid);
      if (publicationid != null) {
        // Position defaults to 1 and is narrowed from long to int.
        int position = (int)req.getParameter(StandardParameters.position, 1L);
        Publication publication = Publications.findValidURIPublication(req.getDatabase(), publicationid, true, uri);
        // If no publication is found for this id and URI, transclusion goes ahead without a
        // publication context.
        if (publication != null) {
          resolver.setPublication(publication, position, true);
        }
      }
    }

    // Include draft if required
    if (req.getParameter(StandardParameters.includedraft, false)) {
      // Adds the requesting member's draft content to the resolved fragment.
      resolver.includeDraftContent(req.getMember().getId());
    }

    if ("true".equals(req.getParameter(StandardParameters.newproperties))) {
      Writer output = res.getPrinter();
      // parse through the new fragment
      PropertiesFragmentHandler handler = new PropertiesFragmentHandler();
      try {
        // FoundationException from parsing is rethrown as IOException.
        XMLHelpers.parse(resolver.getContent(req.getDatabase()), handler);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to parse fragment", ex);
        throw new IOException("Failed to parse fragment: "+ex.getMessage(), ex);
      }
      output.write(handler.getBeforeXML());
      // Template properties are merged only when the fragment element is "properties-fragment" or
      // "properties"; any other fragment is written as before plus after XML.
      if ("properties-fragment".equals(handler.getFragmentElement()) || "properties".equals(handler.getFragmentElement())) {
        File template;
        // PSML documents use the document template for their style config; other files use the
        // media template for their file extension.
        if (URIRule.isPSML(uri)) {
          template = PSMLFiles.findDocumentTemplate(group.getOwnerDirectory(), URIRule.getStyleConfig(uri));
        } else {
          template = PSMLFiles.findExtensionMediaTemplate(group.getOwnerDirectory(), PSML.getFileExtension(uri));
        }
        // With no template found, no extra property XML is written.
        if (template != null) {
          try {
            DocumentTemplateHandler handler2 = new DocumentTemplateHandler(handler.getFragmentElement(), handler.getFragmentType(), handler.getPropertyNames(), false);
            XMLHelpers.parse(new FileInputStream(template), handler2);
            output.write(handler2.getPropertyXML());
          } catch (FoundationException ex) {
            LOGGER.error("Failed to parse fragment", ex);
            throw new IOException("Failed to parse fragment: "+ex.getMessage(), ex);
          }
        }
      }
      output.write(handler.getAfterXML());
    } else {
      String content;
      try {
        // A URIException from the resolver becomes a server error response, and nothing is
        // written.
        content = IOUtils.toString(resolver.getContent(req.getDatabase()), StandardCharsets.UTF_8);
      } catch (URIException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: "+ex.getMessage());
        return;
      }
      if (content == null || content.isEmpty()) {
        // Empty or null content is replaced by an empty document-fragment element, so the response
        // always holds an element.
        content = "<document-fragment/>";
      } else {
        // get rid of the XML declaration
        content = content.replaceAll("<\\?xml(.*?)>", "");
      }
      res.getPrinter().write(content);
    }
  }

}
