package com.obvavik.base.rule;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;

import java.io.File;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Loads the XSLT templates of the legacy servlets' pages from
 * <code>WEB-INF/template/&lt;style&gt;/&lt;Name&gt;/&lt;Name&gt;.xsl</code>, where the style is
 * the <code>styleOwner</code> parameter or the <code>customFolder</code> template constant, and
 * falls back to <code>default</code> when the style has no such file. The name is the simple
 * name of the servlet class that creates the loader.
 */
public final class SiteXTemplateLoader {

  private static final String DEFAULT_STYLE = "default";

  private final HttpServletRequest request;

  private final HttpServletResponse response;

  private final String name;

  private final String style;

  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res) {
    this.request = req;
    this.response = res;
    this.name = servletName(req);
    String s = req.getParameter("styleOwner");
    if (s == null || s.isEmpty() || s.contains("..") || s.contains("/") || s.contains("\\")) {
      s = TemplateConstants.get("customFolder");
    }
    this.style = s != null && !s.isEmpty() ? s : DEFAULT_STYLE;
  }

  /**
   * @return the simple name of the calling servlet class, or else the last part of the servlet path
   */
  private static String servletName(HttpServletRequest req) {
    Class<?> servlet = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
        .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
            .filter(Servlet.class::isAssignableFrom).findFirst().orElse(null));
    if (servlet != null) return servlet.getSimpleName();
    String path = req.getServletPath() != null ? req.getServletPath() : "";
    String last = path.substring(path.lastIndexOf('/') + 1);
    return last.substring(last.lastIndexOf('.') + 1);
  }

  public HttpServletRequest getRequest() {
    return this.request;
  }

  public HttpServletResponse getResponse() {
    return this.response;
  }

  /**
   * @return the path of the default template of the servlet, "&lt;Name&gt;/&lt;Name&gt;.xsl"
   */
  public String getDefaultPath() {
    return this.name + '/' + this.name + ".xsl";
  }

  /**
   * @param path the path of a template under the style folder, e.g. "MoveURIs/MoveURIs.xsl"
   * @return the template file of the style, or of the default style when the style has none
   */
  public File getTemplateFile(String path) {
    File root = new File(Settings.getContextPath(), "WEB-INF" + File.separator + "template");
    File file = styled(root, this.style, path);
    if (file != null && file.isFile()) return file;
    File def = styled(root, DEFAULT_STYLE, path);
    return def != null ? def : new File(new File(root, DEFAULT_STYLE), "missing.xsl");
  }

  private static @Nullable File styled(File root, String style, String path) {
    File folder = new File(root, style);
    File f = new File(folder, path.replace('/', File.separatorChar));
    try {
      // Stay under the style folder
      return f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) ? f : null;
    } catch (java.io.IOException ex) {
      return null;
    }
  }

}
