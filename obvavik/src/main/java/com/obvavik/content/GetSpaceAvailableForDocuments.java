/*
 * Reports the usable and total bytes of the file system holding the configured document path as a
 * single disk-space XML element, behind an AdminSystemCheck permission. The process method reads
 * both figures from the operating system and getXML renders them, so the response text is fully
 * built before it is printed.
 */
package com.obvavik.content;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Prints out the disk space information.
 *
 * <p>Information today is based on the OS information.
 *
 * <pre>
 * &lt;disk-space usable="4656177152" total="44338569216"/&gt;
 * </pre>
 */
public final class GetSpaceAvailableForDocuments implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    File documents = new File(Settings.getDocumentPath());
    // Both values are in bytes; java.io.File reports 0 for either when the path does not name a
    // partition, for example when the document directory is missing.
    long usable = documents.getUsableSpace();
    long total = documents.getTotalSpace();
    String xml = getXML(usable, total);
    PrintWriter out = res.getPrinter();
    out.print(xml);
  }

  private String getXML(long usable, long total) throws IOException {
    // The XML is collected in a StringWriter and returned as a string, so nothing reaches the
    // response if writing fails partway.
    StringWriter writer = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(writer);
    xml.openElement("disk-space");
    xml.attribute("usable", Long.toString(usable));
    xml.attribute("total", Long.toString(total));
    xml.closeElement();
    return writer.toString();
  }
}
