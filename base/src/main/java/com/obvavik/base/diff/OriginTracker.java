package com.obvavik.base.diff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.DiffException;
import org.obvavik.xmlwriter.XML;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds which version brought each part of the last version of some XML content: the versions are
 * compared in turn tag by tag and word by word, what a version adds takes its origin and what it
 * keeps keeps the origin it had.
 *
 * @param <T> the type of origin
 */
public final class OriginTracker<T> {

  private static final Pattern WORDS = Pattern.compile("\\s+|[^\\s]+");

  public OriginTracker() {
  }

  /**
   * @param history    the versions, oldest first
   * @param fromOrigin whether the content of the first version is attributed to it (otherwise it
   *                   is the untracked starting point)
   * @return the last version with the origin of each part
   * @throws DiffException if a version is not well-formed XML
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history, boolean fromOrigin) throws DiffException {
    TrackedSequence<T> sequence = new TrackedSequence<>();
    if (history.isEmpty()) return sequence;
    TrackedContent<T> first = history.get(0);
    for (String[] t : tokenize(first.content)) sequence.tokens.add(token(t, fromOrigin ? first.origin : null));
    for (TrackedContent<T> version : history.subList(1, history.size())) {
      List<String[]> next = tokenize(version.content);
      List<TrackedSequence.Token<T>> previous = new ArrayList<>(sequence.tokens);
      List<TrackedSequence.Token<T>> tracked = new ArrayList<>();
      int i = 0;
      int j = 0;
      for (AbstractDelta<?> delta : DiffUtils.diff(keys(previous), keys2(next)).getDeltas()) {
        for (; i < delta.getSource().getPosition(); i++, j++) tracked.add(previous.get(i));
        for (int k = 0; k < delta.getTarget().size(); k++, j++) tracked.add(token(next.get(j), version.origin));
        i += delta.getSource().size();
      }
      for (; i < previous.size(); i++) tracked.add(previous.get(i));
      sequence.tokens.clear();
      sequence.tokens.addAll(tracked);
    }
    return sequence;
  }

  private TrackedSequence.Token<T> token(String[] t, @Nullable T origin) {
    return new TrackedSequence.Token<>(t[0], t[1] != null, origin);
  }

  private static List<String> keys(List<? extends TrackedSequence.Token<?>> tokens) {
    List<String> keys = new ArrayList<>();
    for (TrackedSequence.Token<?> t : tokens) keys.add(t.xml);
    return keys;
  }

  private static List<String> keys2(List<String[]> tokens) {
    List<String> keys = new ArrayList<>();
    for (String[] t : tokens) keys.add(t[0]);
    return keys;
  }

  /**
   * @return the tags, words and white space of some XML as {xml, "text" or null}
   */
  static List<String[]> tokenize(String content) throws DiffException {
    List<String[]> tokens = new ArrayList<>();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.newSAXParser().parse(new InputSource(new StringReader(content)), new DefaultHandler() {
        private final StringBuilder text = new StringBuilder();
        private void flush() {
          for (Matcher m = WORDS.matcher(this.text); m.find();) tokens.add(new String[] {XML.escape(m.group()), "text"});
          this.text.setLength(0);
        }
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          flush();
          StringBuilder tag = new StringBuilder("<").append(qName);
          for (int k = 0; k < atts.getLength(); k++) {
            tag.append(' ').append(atts.getQName(k)).append("=\"").append(XML.escapeAttr(atts.getValue(k))).append('"');
          }
          tokens.add(new String[] {tag.append('>').toString(), null});
        }
        @Override
        public void endElement(String uri, String localName, String qName) {
          flush();
          tokens.add(new String[] {"</" + qName + ">", null});
        }
        @Override
        public void characters(char[] ch, int start, int length) {
          this.text.append(ch, start, length);
        }
      });
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      throw new DiffException("Unable to parse content to track: " + ex.getMessage(), ex);
    }
    return tokens;
  }

}
