package com.obvavik.base.document;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The files of the PSML document types and media of a project's kit (falling back on the kits it
 * extends): <code>psml/[type]/</code> (document template, icon, CSS) and
 * <code>document/[extension]/</code> (media template).
 */
public final class PSMLFiles {

  private PSMLFiles() {
  }

  /**
   * @return the location in the web application of the icon (<code>icon.*</code>) of the
   *         document type, <code>null</code> if there is none
   */
  public static @Nullable String findIcon(String owner, String type) {
    return findInType(owner, type, "icon.");
  }

  /**
   * @return the location in the web application of the style sheet (<code>*.css</code>) of the
   *         document type, <code>null</code> if there is none
   */
  public static @Nullable String findCSS(String owner, String type) {
    return findInType(owner, type, ".css");
  }

  private static @Nullable String findInType(String owner, String type, String part) {
    File dir = find(owner, "psml/" + type);
    File[] files = dir == null ? null : dir.listFiles(f -> f.isFile() && (part.endsWith(".") ? f.getName().startsWith(part) : f.getName().endsWith(part)));
    if (files == null || files.length == 0) return null;
    String webapp = new File(Settings.getContextPath()).getAbsolutePath();
    String path = files[0].getAbsolutePath();
    return (path.startsWith(webapp) ? path.substring(webapp.length()) : path).replace(File.separatorChar, '/');
  }

  /**
   * @return the media template for the files with this extension, <code>null</code> if none
   */
  public static @Nullable File findExtensionMediaTemplate(String owner, String extension) {
    return find(owner, "document/" + extension + "/media-template.psml");
  }

  /**
   * @return the document template of the document type, else of the default type, else <code>null</code>
   */
  public static @Nullable File findDocumentTemplate(String owner, @Nullable String type) {
    File template = type == null || type.isEmpty() ? null : find(owner, "psml/" + type + "/document-template.psml");
    return template != null ? template : find(owner, "psml/default/document-template.psml");
  }

  /**
   * @param folder "psml" for document types, "publication" for publication types
   * @return the names of the types in the folder of the kits
   */
  public static Set<String> listAvailableTypes(String owner, String folder) {
    Set<String> types = new TreeSet<>();
    Kit kit = KitFactory.getKit(owner);
    if (kit == null) return types;
    File webapp = new File(Settings.getContextPath());
    for (Kit k : KitFactory.getChain(kit)) {
      File dir = KitResources.getFile(k, webapp, folder);
      File[] subs = dir == null ? null : dir.listFiles(File::isDirectory);
      if (subs == null) continue;
      for (File sub : subs) types.add(sub.getName());
    }
    return types;
  }

  private static @Nullable File find(String owner, String location) {
    Kit kit = KitFactory.getKit(owner);
    return kit == null ? null : KitResources.findFile(kit, new File(Settings.getContextPath()), location);
  }

}
