package com.obvavik.base.logback;

import com.obvavik.base.mail.MailLogger;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the mail log of a day back, page by page.
 */
public final class MailLogHandler {

  private MailLogHandler() {
  }

  /**
   * Writes a page of the mail log of the day; records that are not well-formed XML are left out.
   *
   * @param date     The day
   * @param xml      Where the records go
   * @param page     The page (from 1)
   * @param pagesize The number of records a page
   */
  public static void parseDayLogs(Date date, XMLWriter xml, long page, long pagesize)
      throws ParserConfigurationException, SAXException, IOException {
    LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
    List<XLogEvent> events = new ArrayList<>();
    for (XLogEvent event : ((XLoggerAdaptor) MailLogger.getInstance()).read(day)) {
      try {
        parser.parse(new InputSource(new StringReader(event.toXML())), new DefaultHandler());
        events.add(event);
      } catch (SAXException ex) {
        // a broken record
      }
    }
    int total = events.size();
    int size = pagesize > 0 ? (int) pagesize : Math.max(total, 1);
    int from = (int) Math.min((Math.max(page, 1) - 1) * size, total);
    xml.openElement("mail-log", true);
    xml.attribute("date", day.toString());
    xml.attribute("total", total);
    xml.attribute("page", (int) Math.max(page, 1));
    xml.attribute("pagesize", size);
    for (XLogEvent event : events.subList(from, Math.min(from + size, total))) {
      xml.writeXML(event.toXML());
    }
    xml.closeElement();
  }

}
