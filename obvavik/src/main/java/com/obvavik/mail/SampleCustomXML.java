/*
 * Lists samples of custom XML for the group's template as one notifications document, for admin
 * callers only. It scans the template's notification folder for XML files whose names start with
 * the name parameter and derives a description from each file name. SampleXML.SampleHandler writes
 * each parsed sample into a string buffer. The buffer reaches the response only after every sample
 * has parsed.
 */
package com.obvavik.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.KitResources;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the list of samples of custom-xml allowing to create that custom XML.
 */
@Requires(group = true, parameters = "name")
public class SampleCustomXML implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    String name = req.getParameter(StandardParameters.name);
    // The asserts rely on the @Requires annotation declaring the group and the name parameter as
    // required.
    assert name != null;
    assert group != null;

    // Check if there are any samples and write samples XML
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, false);
    xml.openElement("notifications");
    List<File> samples = new ArrayList<>();
    String template = GroupRule.getTemplate(group);
    KitResources projectFiles = new KitResources(template);
    // A null, missing or non-directory notification folder adds nothing, giving an empty
    // notifications element.
    collect(projectFiles.getFile("notification"), samples, name);

    for (File sample : samples) {
      // Check that this is a sample
      if (sample.getName().equals(name+".xml")) {
        // The file named exactly name.xml has no description part after the name, so it is not
        // listed.
        continue;
      }

      // Extract description
      String description = sample.getName().substring(name.length()+1, sample.getName().length()-4).replace("_", " ");

      // Write sample
      InputStream in = sample.toURI().toURL().openStream();
      // The description is the file name between the name plus one separator character and ".xml",
      // with underscores turned into spaces: name "welcome" and file "welcome_short_text.xml" give
      // "short text".
      SampleXML.SampleHandler handler = new SampleXML.SampleHandler(xml, req.getHttpServletRequest(), description);
      try {
        XMLHelpers.parse(in, handler);
      } catch (FoundationException ex) {
        // The first sample that fails to parse ends the request with a server error, and samples
        // already parsed are dropped because they exist only in the string buffer.
        res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION,
            "Failed to parse sample XML: "+ex.getMessage());
        return;
      } finally {
        // The stream is closed in finally, so it is closed on the error return as well.
        in.close();
      }
    }
    xml.closeElement();

    XMLWriter out = res.getXMLWriter();
    out.writeXML(xml.toString());
  }

  private static void collect(@Nullable File dir, List<File> samples, String prefix) {
    if (dir != null && dir.exists() && dir.isDirectory()) {
      // Only files ending in .xml and starting with the prefix are collected, and a null result
      // from listFiles adds nothing.
      File[] files = dir.listFiles((d, name) -> name.endsWith(".xml") && name.startsWith(prefix));
      if (files != null) {
        samples.addAll(Arrays.asList(files));
      }
    }
  }

}
