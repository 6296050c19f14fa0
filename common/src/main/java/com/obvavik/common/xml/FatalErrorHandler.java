package com.obvavik.common.xml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An error handler which stops parsing on fatal errors only: warnings and recoverable errors are
 * logged.
 */
public final class FatalErrorHandler implements ErrorHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(FatalErrorHandler.class);

  @Override
  public void warning(SAXParseException ex) {
    LOGGER.debug("Warning at line {}: {}", ex.getLineNumber(), ex.getMessage());
  }

  @Override
  public void error(SAXParseException ex) {
    LOGGER.debug("Error at line {}: {}", ex.getLineNumber(), ex.getMessage());
  }

  @Override
  public void fatalError(SAXParseException ex) throws SAXException {
    throw ex;
  }
}
