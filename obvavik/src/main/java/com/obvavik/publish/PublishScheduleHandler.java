package com.obvavik.publish;

import com.obvavik.common.util.ISO8601;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for parsing the XML of PublishEvents
 *
 */
public final class PublishScheduleHandler extends DefaultHandler {

  /**
   * Slf4j logger for local logging
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishScheduleHandler.class);

  // Constant XML tag names

  private static final String ELEMENT_EVENT = "event";

  /**
   * Element and attribute names expected in the schedule configuration file.
   */
  private static final String ELEMENT_START = "start";

  private static final String ATTRIBUTE_DATETIME = "datetime";

  private static final String ELEMENT_REPEAT = "repeat";

  private static final String ATTRIBUTE_DAYS = "days";

  private static final String ATTRIBUTE_MINUTES = "minutes";

  private static final String ATTRIBUTE_HOURS = "hours";

  private static final String ATTRIBUTE_UNTIL = "until";

  private static final String ATTRIBUTE_DAYSOFWEEK = "daysofweek";

  private static final String ELEMENT_TARGET = "target";

  private static final String ATTRIBUTE_NAME = "name";

  private static final String ELEMENT_DESCRIPTION = "description";

  private static final String ELEMENT_PARAM = "param";

  private static final String ATTRIBUTE_VALUE = "value";

  /**
   * The list of publishing events for this scheduler.
   */
  private final List<PublishEvent> events = new ArrayList<PublishEvent>();

  /**
   * The current event being scheduled
   */
  private PublishEvent currentEvent = null;

  /**
   * Used internally to get param definitions and description
   */
  private final StringBuffer buffer = new StringBuffer();

  /**
   * Project name assigned to every event parsed by this handler.
   */
  private final String project;

  /**
   * Creates a new handler for the scheduler with the specified project.
   *
   * @param proj    The project of the publish events.
   */
  public PublishScheduleHandler(String proj) {
    this.project = proj;
  }

  public Iterator<PublishEvent> getEvents() {
    return this.events.iterator();
  }

  /**
   * Records the characters (as text buffer).
   *
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text keeps building up across child elements until the next start tag resets the buffer.
    this.buffer.append(ch, start, length);
  }

  /**
   * On end tag add the current event to the list.
   *
   * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    if (ELEMENT_EVENT.equals(localName)) {
      try {
        // An event that fails completeInitialisation is logged and skipped, and parsing carries on
        // with the next event.
        this.events.add(this.currentEvent.completeInitialisation());
      } catch (IllegalStateException ex) {
        LOGGER.error("Failed to add scheduled publish event: {}", ex.getMessage());
      }
      // Clearing the current event lets the next "event" element start a new one; events are never
      // nested.
      this.currentEvent = null;
    } else if (isDescriptionTagName(localName)) {
      // The description is the text gathered since the last start tag, so markup nested inside the
      // description cuts it short.
      this.currentEvent.setDescription(this.buffer.toString());
    }
  }

  /**
   * Depending on current path.
   *
   * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  @Override
  public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException {
    // Every other branch needs a current event, so elements outside an "event" are ignored.
    if (isEventTagName(localName)) {
      this.currentEvent = new PublishEvent(this.project);
    } else if (isTargetTagName(localName)) {
      this.currentEvent.setTarget(attributes.getValue(ATTRIBUTE_NAME));
    } else if (isStartTagName(localName)) {
      String date = attributes.getValue(ATTRIBUTE_DATETIME);
      if (date == null)
        throw new SAXException("Missing attribute datetime in element start.");
      try {
        this.currentEvent.setStartDate(ISO8601.parseAuto(date));
      } catch (ParseException e) {
        throw new SAXException("Invalid format for start date: "+date+'.');
      }
    } else if (isRepeatTagName(localName)) {
      int delay;
      PublishEvent.Repeat repeat;
      String days = attributes.getValue(ATTRIBUTE_DAYS);
      String hours = attributes.getValue(ATTRIBUTE_HOURS);
      String minutes = attributes.getValue(ATTRIBUTE_MINUTES);
      // Only one unit is used, with priority days, then hours, then minutes. For example, days="1"
      // with hours="6" repeats daily and the hours are ignored.
      if (days != null) {
        try {
          delay = Integer.parseInt(days);
        } catch (NumberFormatException e) {
          throw new SAXException("Invalid number of days: "+days+'.');
        }
        repeat = PublishEvent.Repeat.DAYS;
      } else if (hours != null) {
        try {
          delay = Integer.parseInt(hours);
        } catch (NumberFormatException e) {
          throw new SAXException("Invalid number of hours: "+hours+'.');
        }
        repeat = PublishEvent.Repeat.HOURS;
      } else if (minutes != null) {
        try {
          delay = Integer.parseInt(minutes);
        } catch (NumberFormatException e) {
          throw new SAXException("Invalid number of minutes: "+minutes+'.');
        }
        repeat = PublishEvent.Repeat.MINUTES;
      } else
        throw new SAXException("One of days, hours or minutes is needed in element repeat.");
      // set repetition
      this.currentEvent.setRepeat(delay, repeat);
      // for an end date
      String until = attributes.getValue(ATTRIBUTE_UNTIL);
      if (until != null) {
        try {
          // A bad "until" value leaves the event without an end date instead of failing the parse.
          this.currentEvent.setEndDate(ISO8601.parseAuto(until));
        } catch (ParseException ex) {
          LOGGER.error("Format error for attribute {} in element {}, value is {}",
              ATTRIBUTE_UNTIL, ELEMENT_REPEAT, until);
        }
      }
      // for a restriction by day of week
      this.currentEvent.setDaysOfWeek(attributes.getValue(ATTRIBUTE_DAYSOFWEEK));
    } else if (isParamTagName(localName)) {
      String name = attributes.getValue(ATTRIBUTE_NAME);
      if (name == null)
        throw new SAXException("Attribute name is required for element param");
      String value = attributes.getValue(ATTRIBUTE_VALUE);
      if (value == null)
        throw new SAXException("Attribute value is required for element param");
      this.currentEvent.addParameter(name, value);
    }
    // reset buffer to record text if any
    buffer.setLength(0);
  }

  /**
   * @param name Name of element
   *
   * @return <code>true</code> if element is "event" and there is no current event.
   */
  public boolean isEventTagName(String name) {
    return ELEMENT_EVENT.equals(name) && this.currentEvent == null;
  }

  /**
   * @param name Name of element
   *
   * @return <code>true</code> if element is "start" and there is a current event.
   */
  public boolean isStartTagName(String name) {
    return ELEMENT_START.equals(name) && this.currentEvent != null;
  }

  /**
   * @param name Name of element
   *
   * @return <code>true</code> if element is "repeat" and there is a current event.
   */
  public boolean isRepeatTagName(String name) {
    return ELEMENT_REPEAT.equals(name) && this.currentEvent != null;
  }

  /**
   * @param name Name of element
   *
   * @return <code>true</code> if element is "target" and there is a current event.
   */
  public boolean isTargetTagName(String name) {
    return ELEMENT_TARGET.equals(name) && this.currentEvent != null;
  }

  /**
   * @param name Name of element
   *
   * @return <code>true</code> if element is "description" and there is a current event.
   */
  public boolean isDescriptionTagName(String name) {
    return ELEMENT_DESCRIPTION.equals(name) && this.currentEvent != null;
  }

  /**
   * @param name Name of element
   *
   * @return <code>true</code> if element is "param" and there is a current event.
   */
  public boolean isParamTagName(String name) {
    return ELEMENT_PARAM.equals(name) && this.currentEvent != null;
  }
}
