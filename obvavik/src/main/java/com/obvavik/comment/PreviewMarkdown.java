/*
 * Converts the text parameter from Markdown to HTML and returns the HTML string in an "html"
 * object. The @Requires annotation declares the group and text as required, and access needs only
 * a view check on the group.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.io.StringReader;

import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.md.MarkdownParser;

/**
 * Preview a markdown text
 */
@Requires(group=true, parameters="text")
@Output(types={OutputType.XML, OutputType.JSON})
public final class PreviewMarkdown implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewGroupCheck(req.getGroup());
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    MarkdownParser parser = new MarkdownParser();
    // A new parser is created per request, so no parser state carries over between requests.
    HTMLElement html = parser.parseToHTML(new StringReader(req.getParameter(StandardParameters.text)));
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("html");
    out.field("html", html.toString(), OutputPrinter.FieldOption.XML_COPY);
    out.endObject();
    out.flush();
  }

}
