package com.obvavik.base.web;

import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Renders the pages of legacy servlets: the objects added to the template are written as XML
 * which is transformed with the XSLT of the page into HTML.
 *
 * <p>Strings, numbers and booleans are elements with their value as text. Database objects (and
 * other beans) are elements named after their class with their simple properties as attributes;
 * an XPath such as "Member | Replies/Contents" includes their related objects. Lists are elements
 * containing an element per item.
 */
public final class XTemplate {

  /**
   * Properties never written.
   */
  private static final List<String> HIDDEN = Arrays.asList("password", "secret", "hash", "salt", "token", "key");

  private SiteXTemplateLoader loader;

  private final PrintWriter writer;

  private final HttpServletRequest request;

  private final StringBuilder content = new StringBuilder();

  private String timezoneOffset = null;

  /**
   * @param loader The loader of the site's templates (also gives the response written to)
   */
  public XTemplate(SiteXTemplateLoader loader) {
    this.loader = loader;
    this.writer = null;
    this.request = loader != null ? loader.getRequest() : null;
  }

  /**
   * Creates a template including the request path and parameters; the loader is set later.
   *
   * @param req The HTTP request
   */
  public XTemplate(HttpServletRequest req) {
    this.loader = null;
    this.writer = null;
    this.request = req;
  }

  /**
   * Creates a template which writes its XML, untransformed, to the writer.
   *
   * @param writer The writer receiving the XML
   * @param extra  Not used
   */
  public XTemplate(PrintWriter writer, Object extra) {
    this.loader = null;
    this.writer = writer;
    this.request = null;
  }

  /**
   * @param loader The loader of the site's templates
   */
  public void setLoader(SiteXTemplateLoader loader) {
    this.loader = loader;
  }

  /**
   * @param offset The timezone offset of the user, written on the root element
   */
  public void setTimezoneOffset(String offset) {
    this.timezoneOffset = offset;
  }

  public void addObject(String name, String value) {
    appendObject(this.content, name, value, null, null);
  }

  public void addObject(String name, Boolean value) {
    appendObject(this.content, name, value, null, null);
  }

  public void addObject(String name, Integer value) {
    appendObject(this.content, name, value, null, null);
  }

  public void addObject(String name, int value) {
    appendObject(this.content, name, Integer.valueOf(value), null, null);
  }

  public void addObject(String name, Iterator<?> items) {
    appendObject(this.content, name, items, null, null);
  }

  /**
   * @param name  The name of the element containing the items
   * @param items The items
   * @param xpath The related objects of each item to include
   */
  public void addObject(String name, Iterator<?> items, String xpath) {
    appendObject(this.content, name, items, xpath, null);
  }

  public void addObject(String name, XTemplateNode node) {
    node.toXML(this.content, name, null);
  }

  /**
   * @param name  The name of the element when the node has none
   * @param node  The node
   * @param xpath The related objects of the node's object to include
   */
  public void addObject(String name, XTemplateNode node, String xpath) {
    node.toXML(this.content, name, xpath);
  }

  /**
   * Adds an object: a string, number, boolean, list, node or bean (database object, permissions...).
   */
  public void addObject(String name, Object object) {
    appendObject(this.content, name, object, null, null);
  }

  /**
   * @param name   The name of the element
   * @param object The database object
   * @param xpath  Its related objects to include, for example "Member | Contents"
   */
  public void addObject(String name, Object object, String xpath) {
    appendObject(this.content, name, object, xpath, null);
  }

  /**
   * Adds the values of a web transaction.
   */
  public void addTransaction(WebTransaction transaction) {
    this.content.append("<transaction name=\"").append(escape(transaction.getName())).append("\">");
    for (Map.Entry<String, Object> e : transaction.values().entrySet()) {
      this.content.append("<value name=\"").append(escape(e.getKey())).append("\">")
          .append(escape(String.valueOf(e.getValue()))).append("</value>");
    }
    this.content.append("</transaction>");
  }

  /**
   * Renders the page with the default XSLT of the servlet (or, without a loader, writes the XML).
   *
   * @throws IOException If the page cannot be rendered
   */
  public void resolve() throws IOException {
    if (this.loader == null) {
      Writer out = this.writer;
      out.write(toXML());
      out.flush();
      return;
    }
    try {
      resolve(new XTemplateDoc(this.loader.getDefaultPath()));
    } catch (XTemplateException ex) {
      throw new IOException(ex.getMessage(), ex);
    }
  }

  /**
   * Renders the page with the XSLT.
   *
   * @param doc The XSLT
   *
   * @throws XTemplateException If the XSLT cannot be loaded or fails
   * @throws IOException        If the page cannot be written
   */
  public void resolve(XTemplateDoc doc) throws XTemplateException, IOException {
    File xsl = this.loader.getTemplateFile(doc.getPath());
    HttpServletResponse res = this.loader.getResponse();
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
      if (this.writer != null) {
        transformer.transform(new StreamSource(new StringReader(toXML())), new StreamResult(this.writer));
      } else {
        res.setContentType("text/html");
        res.setCharacterEncoding("utf-8");
        transformer.transform(new StreamSource(new StringReader(toXML())), new StreamResult(res.getWriter()));
        res.getWriter().flush();
      }
    } catch (TransformerException ex) {
      throw new XTemplateException("Unable to render " + doc.getPath() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * @return the XML of this template
   */
  private String toXML() {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root");
    if (this.timezoneOffset != null) xml.append(" timezone-offset=\"").append(escape(this.timezoneOffset)).append('"');
    xml.append('>');
    if (this.request != null) {
      xml.append("<request uri=\"").append(escape(this.request.getRequestURI())).append("\">");
      Enumeration<String> names = this.request.getParameterNames();
      while (names.hasMoreElements()) {
        String n = names.nextElement();
        xml.append("<parameter name=\"").append(escape(n)).append("\">").append(escape(this.request.getParameter(n))).append("</parameter>");
      }
      xml.append("</request>");
    }
    xml.append(this.content).append("</root>");
    return xml.toString();
  }

  // XML of objects
  // ---------------------------------------------------------------------------------------------

  /**
   * Appends an object as an element.
   *
   * @param xml    Receives the XML
   * @param name   The name of the element
   * @param object The object
   * @param xpath  Related objects of beans to include ("A | B/C")
   * @param node   A node whose attributes and children are added to the element (may be null)
   */
  static void appendObject(StringBuilder xml, String name, Object object, String xpath, XTemplateNode node) {
    if (object == null) return;
    if (object instanceof XTemplateNode) {
      ((XTemplateNode) object).toXML(xml, name, xpath);
    } else if (isSimple(object)) {
      xml.append('<').append(name).append('>').append(escape(toText(object))).append("</").append(name).append('>');
    } else if (object instanceof Iterator || object instanceof Iterable) {
      Iterator<?> items = object instanceof Iterator ? (Iterator<?>) object : ((Iterable<?>) object).iterator();
      xml.append('<').append(name).append('>');
      while (items.hasNext()) {
        Object item = items.next();
        appendObject(xml, elementName(item), item, xpath, null);
      }
      xml.append("</").append(name).append('>');
    } else if (object instanceof Map) {
      xml.append('<').append(name).append('>');
      for (Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet()) {
        xml.append("<entry name=\"").append(escape(String.valueOf(e.getKey()))).append("\">")
            .append(escape(String.valueOf(e.getValue()))).append("</entry>");
      }
      xml.append("</").append(name).append('>');
    } else {
      appendBean(xml, name, object, xpath, node);
    }
  }

  private static void appendBean(StringBuilder xml, String name, Object bean, String xpath, XTemplateNode node) {
    xml.append('<').append(name);
    Method[] methods = bean.getClass().getMethods();
    Arrays.sort(methods, Comparator.comparing(Method::getName));
    // A property with both a getX and an isX getter is written once
    Set<String> written = new HashSet<>();
    for (Method m : methods) {
      String property = property(m);
      if (property == null || written.contains(property)) continue;
      if (!isSimpleType(m.getReturnType())) continue;
      Object value = invoke(m, bean);
      if (value != null && written.add(property)) xml.append(' ').append(property).append("=\"").append(escape(toText(value))).append('"');
    }
    if (node != null) node.appendAttributes(xml);
    xml.append('>');
    for (Map.Entry<String, String> related : parseXPath(xpath).entrySet()) {
      Method getter = getter(bean.getClass(), related.getKey());
      if (getter == null) continue;
      Object value = invoke(getter, bean);
      appendObject(xml, related.getKey(), value, related.getValue(), null);
    }
    if (node != null) node.appendChildren(xml);
    xml.append("</").append(name).append('>');
  }

  /**
   * @return the related objects to include: name to the XPath of their own related objects
   */
  private static Map<String, String> parseXPath(String xpath) {
    Map<String, String> related = new LinkedHashMap<>();
    if (xpath == null) return related;
    for (String step : xpath.split("\\|")) {
      String s = step.trim();
      if (s.isEmpty()) continue;
      int slash = s.indexOf('/');
      String first = slash < 0 ? s : s.substring(0, slash);
      String rest = slash < 0 ? null : s.substring(slash + 1);
      String existing = related.get(first);
      related.put(first, existing == null ? rest : rest == null ? existing : existing + " | " + rest);
    }
    return related;
  }

  private static Method getter(Class<?> c, String name) {
    for (String prefix : new String[] {"get", "is"}) {
      try {
        Method m = c.getMethod(prefix + name);
        if (!Modifier.isStatic(m.getModifiers())) return m;
      } catch (NoSuchMethodException ex) {
        // try next
      }
    }
    return null;
  }

  private static String property(Method m) {
    if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) return null;
    String n = m.getName();
    String p;
    if (n.startsWith("get") && n.length() > 3 && !"getClass".equals(n)) p = n.substring(3);
    else if (n.startsWith("is") && n.length() > 2) p = n.substring(2);
    else return null;
    String lower = p.toLowerCase(Locale.ROOT);
    for (String hidden : HIDDEN) {
      if (lower.contains(hidden)) return null;
    }
    return lower;
  }

  private static Object invoke(Method m, Object bean) {
    try {
      return m.invoke(bean);
    } catch (IllegalAccessException | InvocationTargetException | RuntimeException ex) {
      return null;
    }
  }

  private static boolean isSimple(Object o) {
    return isSimpleType(o.getClass());
  }

  private static boolean isSimpleType(Class<?> c) {
    return c.isPrimitive() && c != void.class || c == String.class || Number.class.isAssignableFrom(c)
        || c == Boolean.class || c == Character.class || Date.class.isAssignableFrom(c) || c.isEnum();
  }

  private static String toText(Object o) {
    if (o instanceof Date) return ISO8601.DATETIME.format(((Date) o).getTime());
    return String.valueOf(o);
  }

  /**
   * @return the element name for an item: the simple name of its class, "item" for simple values
   */
  static String elementName(Object o) {
    if (o == null || isSimple(o)) return "item";
    String n = o.getClass().getSimpleName();
    return n.isEmpty() ? "item" : n;
  }

  /**
   * @return the text escaped for XML
   */
  static String escape(String text) {
    if (text == null) return "";
    StringBuilder s = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': s.append("&amp;"); break;
        case '<': s.append("&lt;"); break;
        case '>': s.append("&gt;"); break;
        case '"': s.append("&quot;"); break;
        default: s.append(c);
      }
    }
    return s.toString();
  }

}
