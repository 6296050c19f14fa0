/*
 * Writes one "file" XML element for an incoming file: its name and path, any custom attributes,
 * then details that depend on whether the file exists and is a folder. Folder contents are written
 * by an optional callback, inside the still-open element.
 */
package com.obvavik.load;

import com.obvavik.base.util.Medias;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

public final class IncomingFileXMLPrinter {

  public interface ChildrenToXML {

    void childrenToXML(XMLWriter xml, File f, String path) throws IOException;

  }

  public static void toXML(IncomingFile ifile, XMLWriter xml) throws IOException {
    // A null callback means a folder's contents are not written.
    toXML(ifile, xml, null);
  }

  public static void toXML(IncomingFile ifile, XMLWriter xml, ChildrenToXML childrenToXML) throws IOException {
    String location = ifile.getPath();
    File f = ifile.getFile();
    xml.openElement("file");
    // The name is the text after the last '/', so "a/b/c.xml" gives "c.xml"; a path with no '/'
    // gives -1 + 1 = 0, so the whole path is used.
    xml.attribute("name", location.substring(location.lastIndexOf('/') + 1));
    xml.attribute("path", location);
    List<String> reserved = Arrays.asList(new String[] {
      "name", "path", "type", "original", "length", "modified", "text", "status", "media-type"
    });
    for (String att : ifile.getAttributeNames()) {
      // Skipping reserved names keeps custom attributes from clashing with those this method
      // writes itself.
      if (!reserved.contains(att)) {
        xml.attribute(att, ifile.getAttribute(att));
      }
    }
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        if (childrenToXML != null) {
          // The callback runs before closeElement, so what it writes becomes children of this
          // element.
          childrenToXML.childrenToXML(xml, f, location);
        }
      } else {
        xml.attribute("original", ifile.getOriginalPath());
        xml.attribute("type", "file");
        String type = Medias.getMediaType(f);
        boolean isText = Medias.isText(type);
        if (type != null) {
          xml.attribute("media-type", type);
        }
        xml.attribute("length", Long.toString(f.length()));
        xml.attribute("modified", ISO8601.format(f.lastModified(), ISO8601.DATETIME));
        xml.attribute("text", Boolean.toString(isText));
      }
    } else {
      // A missing file still reports its media type when one is detected, but no length or
      // modified date.
      xml.attribute("status", "not-found");
      String type = Medias.getMediaType(f);
      if (type != null) {
        boolean isText = Medias.isText(type);
        xml.attribute("media-type", type);
        xml.attribute("text", Boolean.toString(isText));
      }
    }
    xml.closeElement();
  }

}
