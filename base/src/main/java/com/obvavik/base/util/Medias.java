package com.obvavik.base.util;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Media types of files, from the extension of their name.
 *
 * <p>The media types come from the <code>mime.properties</code> settings (extension in lower
 * case, without the dot, to media type), then from the media types known to Java.
 */
public final class Medias {

  /** The media type of files whose type is not known */
  private static final String UNKNOWN = "application/octet-stream";

  private Medias() {
  }

  /**
   * @param file The file
   *
   * @return its media type or <code>null</code> if unknown
   */
  public static String getMediaType(File file) {
    return getMediaType(file.getName());
  }

  /**
   * @param name A file name, a path or an extension (with or without the dot)
   *
   * @return the media type for its extension or <code>null</code> if unknown
   */
  public static String getMediaType(String name) {
    if (name == null) return null;
    int slash = name.lastIndexOf('/');
    if (slash >= 0) name = name.substring(slash + 1);
    int dot = name.lastIndexOf('.');
    String ext = (dot >= 0 ? name.substring(dot + 1) : name).toLowerCase(Locale.ROOT);
    if (ext.isEmpty()) return null;
    String type = null;
    try {
      type = Settings.get(SettingsFile.MIME, ext);
    } catch (RuntimeException ex) {
      // settings not loaded
    }
    if (type == null || type.isEmpty()) {
      type = URLConnection.getFileNameMap().getContentTypeFor("file." + ext);
    }
    return type;
  }

  /**
   * @param path The path of a file
   *
   * @return the media type for the extension of the path or <code>null</code> if unknown
   */
  public static String getMediaTypeForPath(String path) {
    if (path == null) return null;
    String name = path.substring(path.lastIndexOf('/') + 1);
    return name.indexOf('.') >= 0 ? getMediaType(name) : null;
  }

  /**
   * @return the media type used when the media type is unknown
   */
  public static String getUnknownMediaType() {
    return UNKNOWN;
  }

  /**
   * @param mediaType A media type
   *
   * @return <code>true</code> if it is a textual media type (text, XML, JSON, JavaScript...)
   */
  public static boolean isText(String mediaType) {
    if (mediaType == null) return false;
    String type = mediaType.toLowerCase(Locale.ROOT);
    int semi = type.indexOf(';');
    if (semi >= 0) type = type.substring(0, semi).trim();
    return type.startsWith("text/")
        || type.endsWith("/xml") || type.endsWith("+xml")
        || type.endsWith("/json") || type.endsWith("+json")
        || type.equals("application/javascript") || type.equals("application/ecmascript")
        || type.equals("application/x-javascript") || type.equals("image/svg+xml");
  }

}
