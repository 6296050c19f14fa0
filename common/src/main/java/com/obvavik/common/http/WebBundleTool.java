package com.obvavik.common.http;

import com.obvavik.common.util.MD5;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Bundles JavaScript or CSS files into a single file stored in the bundles folder.
 *
 * <p>The name of a bundle includes a hash of the files (path, length and date) so that a bundle
 * is only written again when one of its files changes. Relative URLs in CSS files are rewritten
 * to be relative to the virtual folder the bundles are served from.
 */
public final class WebBundleTool {

  /**
   * URLs in CSS: group 2 is the URL.
   */
  private static final Pattern CSS_URL = Pattern.compile("url\\(\\s*(['\"]?)([^'\")]+)\\1\\s*\\)");

  /**
   * CSS comments.
   */
  private static final Pattern CSS_COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);

  private final File bundles;

  /**
   * The folder matching the URL the bundles are served from.
   */
  private @Nullable File virtual = null;

  /**
   * @param bundles The folder where bundles are stored
   */
  public WebBundleTool(File bundles) {
    this.bundles = bundles;
  }

  /**
   * @param virtual The folder matching the URL the bundles are served from.
   */
  public void setVirtual(File virtual) {
    this.virtual = virtual;
  }

  /**
   * Returns the bundle for the specified files, writing it if it does not exist yet.
   *
   * @param files    The files to bundle (all JavaScript or all CSS)
   * @param name     The name of the bundle ("bundle" if <code>null</code>)
   * @param minimize Whether to minimize the bundle
   *
   * @return the bundle file.
   *
   * @throws IOException If a file cannot be read or the bundle cannot be written.
   */
  public File bundle(List<File> files, @Nullable String name, boolean minimize) throws IOException {
    boolean css = files.get(0).getName().endsWith(".css");
    StringBuilder key = new StringBuilder(Boolean.toString(minimize));
    for (File f : files) {
      key.append('|').append(f.getCanonicalPath()).append(':').append(f.length()).append(':').append(f.lastModified());
    }
    String filename = (name != null ? name : "bundle") + "-" + MD5.hash(key.toString()).substring(0, 12) + (css ? ".css" : ".js");
    File bundle = new File(this.bundles, filename);
    if (bundle.exists()) return bundle;
    StringBuilder content = new StringBuilder();
    for (File f : files) {
      String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
      if (css) text = rewriteURLs(text, f);
      content.append(minimize ? minimize(text, css) : text).append(css ? "\n" : ";\n");
    }
    this.bundles.mkdirs();
    File tmp = new File(this.bundles, filename + ".tmp");
    java.nio.file.Files.write(tmp.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
    java.nio.file.Files.move(tmp.toPath(), bundle.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    return bundle;
  }

  /**
   * Rewrites the relative URLs of the CSS file to be relative to the virtual folder.
   */
  private String rewriteURLs(String css, File file) throws IOException {
    File v = this.virtual;
    if (v == null) return css;
    Path base = v.getCanonicalFile().toPath();
    Path folder = file.getCanonicalFile().getParentFile().toPath();
    Matcher m = CSS_URL.matcher(css);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String url = m.group(2).trim();
      String rewritten = url;
      if (!url.startsWith("/") && !url.startsWith("#") && !url.contains(":")) {
        rewritten = base.relativize(folder.resolve(url).normalize()).toString().replace(File.separatorChar, '/');
      }
      m.appendReplacement(out, Matcher.quoteReplacement("url("+ m.group(1) + rewritten + m.group(1) +")"));
    }
    m.appendTail(out);
    return out.toString();
  }

  /**
   * Removes CSS comments, and blank lines and the whitespace around lines.
   */
  private static String minimize(String text, boolean css) {
    String t = css ? CSS_COMMENT.matcher(text).replaceAll("") : text;
    StringBuilder out = new StringBuilder(t.length());
    for (String line : t.split("\r?\n")) {
      String l = css ? line.trim() : line.stripTrailing();
      if (!l.isEmpty()) out.append(l).append('\n');
    }
    return out.toString();
  }
}
