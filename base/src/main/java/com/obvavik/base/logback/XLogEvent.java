package com.obvavik.base.logback;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An event read back from an X-log: the attributes of its record and the record itself.
 */
final class XLogEvent {

  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

  private final Map<String, String> _attributes;

  private final String _xml;

  private final LocalDateTime _datetime;

  private XLogEvent(Map<String, String> attributes, String xml, LocalDateTime datetime) {
    this._attributes = attributes;
    this._xml = xml;
    this._datetime = datetime;
  }

  /**
   * @return the event of this line or <code>null</code> if the line is not an event
   */
  static @Nullable XLogEvent parse(String line) {
    if (!line.startsWith("<event")) return null;
    int end = line.indexOf('>');
    if (end < 0) return null;
    Map<String, String> attributes = new HashMap<>();
    Matcher m = ATTRIBUTE.matcher(line.substring(0, end));
    while (m.find()) attributes.put(m.group(1), unescape(m.group(2)));
    String datetime = attributes.get("datetime");
    if (datetime == null) return null;
    try {
      return new XLogEvent(attributes, line, LocalDateTime.parse(datetime, XLoggerAdaptor.DATETIME));
    } catch (RuntimeException ex) {
      return null;
    }
  }

  @Nullable String get(String name) {
    return this._attributes.get(name);
  }

  /**
   * @return the value of the attribute of the inner element (first match)
   */
  @Nullable String getInner(String name) {
    int start = this._xml.indexOf('>') + 1;
    Matcher m = Pattern.compile(" " + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(this._xml);
    return m.find(start) ? unescape(m.group(1)) : null;
  }

  String getLevel() {
    String level = this._attributes.get("level");
    return level == null ? "INFO" : level;
  }

  LocalDateTime getDateTime() {
    return this._datetime;
  }

  /**
   * @return the record as XML
   */
  String toXML() {
    return this._xml;
  }

  private static String unescape(String value) {
    if (value.indexOf('&') < 0) return value;
    return value.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&#10;", "\n").replace("&#13;", "\r").replace("&amp;", "&");
  }

}
