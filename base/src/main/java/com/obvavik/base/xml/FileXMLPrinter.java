package com.obvavik.base.xml;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.util.Medias;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes files and folders as XML: <code>file@name@path@type@media-type@length@modified</code>
 * (type "file" or "folder"), with the files of a folder inside to the depth asked.
 */
public final class FileXMLPrinter {

  /**
   * Adds attributes to the files written.
   */
  public abstract static class FileAttributes {

    /**
     * @param location the path of the file (relative to the web application or the root folder)
     */
    public abstract void toXML(XMLWriter xml, File f, String location) throws IOException;

    /**
     * @param location the path of the file (relative to the web application or the root folder)
     */
    public abstract void print(OutputPrinter out, File f, String location);

  }

  private FileXMLPrinter() {
  }

  /**
   * Writes a file with its path in the web application.
   *
   * @param depth   how many levels of a folder's files to include
   * @param content whether to include the content of text files
   */
  public static void toXML(File file, XMLWriter xml, int depth, boolean content, @Nullable FileAttributes attributes) throws IOException {
    toXML(file, xml, new File(Settings.getContextPath()), depth, content, attributes);
  }

  /**
   * Writes a file with its path relative to a root folder.
   */
  public static void toXML(File file, XMLWriter xml, File root, int depth, boolean content, @Nullable FileAttributes attributes) throws IOException {
    String base = root.getAbsolutePath();
    String path = file.getAbsolutePath();
    String location = (path.startsWith(base) ? path.substring(base.length()) : path).replace(File.separatorChar, '/');
    if (location.startsWith("/")) location = location.substring(1);
    write(file, location, xml, depth, content, attributes);
  }

  private static void write(File file, String location, XMLWriter xml, int depth, boolean content,
      @Nullable FileAttributes attributes) throws IOException {
    xml.openElement("file", true);
    xml.attribute("name", file.getName());
    xml.attribute("path", location);
    xml.attribute("type", file.isDirectory() ? "folder" : "file");
    String media = null;
    if (file.isFile()) {
      media = Medias.getMediaType(file);
      if (media != null) xml.attribute("media-type", media);
      xml.attribute("length", Long.toString(file.length()));
    }
    if (file.exists()) xml.attribute("modified", ISO8601.format(file.lastModified(), ISO8601.DATETIME));
    if (attributes != null) attributes.toXML(xml, file, location);
    if (content && file.isFile() && Medias.isText(media)) {
      xml.element("content", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
    File[] children = depth > 0 && file.isDirectory() ? file.listFiles() : null;
    if (children != null) {
      Arrays.sort(children);
      for (File child : children) {
        write(child, location.isEmpty() ? child.getName() : location + '/' + child.getName(), xml, depth - 1, content, attributes);
      }
    }
    xml.closeElement();
  }

}
