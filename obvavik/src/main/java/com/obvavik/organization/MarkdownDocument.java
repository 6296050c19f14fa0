package com.obvavik.organization;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.DatabaseException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outputs the content of a Markdown document from the organization folder.
 *
 * <p>The document is in the folder configured in the <code>customFolder</code> property:
 *
 * <pre>
 *   [customFolder]/organization/[doc].md
 * </pre>
 *
 */
@Requires(parameters="name")
public class MarkdownDocument implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(MarkdownDocument.class);

  @Override
  @ContentPermission(NoCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    String document = req.getParameter(StandardParameters.name);
    // Clean up the file name
    document = RuleUtils.replaceNonFilenameChars(document);

    String customFolder = TemplateConstants.get("customFolder");

    if (customFolder != null) {
      String path = "/WEB-INF/template/" + customFolder + "/organization/" + document + ".md";
      File file = new File(Settings.getContextPath(), path);
      LOGGER.debug("Loading organization document {}", file);
      if (file.exists() && file.isFile()) {
        try (Reader fileReader = new FileReader(file)) {
          MarkdownParser parser = new MarkdownParser();
          PSMLElement psml = parser.parse(fileReader);
          XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
          psml.toXML(xml);
          String doc = xml.toString();
          if (!doc.startsWith("<document")) {
            doc = "<document>" + doc + "</document>";
          }
          res.getPrinter().write(doc);
        }
      } else {
        res.setError(GeneratorStatus.NOT_FOUND, "Invalid document path "+ path);
      }
    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, "There is no customFolder property specified");
    }
  }

}
