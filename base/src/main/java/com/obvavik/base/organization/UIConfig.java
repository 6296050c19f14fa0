package com.obvavik.base.organization;

import java.util.Locale;

/**
 * The user interface settings of the organization.
 */
public final class UIConfig {

  /** The themes of the user interface. */
  public enum Theme {
    DEFAULT, LIGHT, DARK;

    @Override
    public String toString() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  static final UIConfig DEFAULT = new UIConfig(Theme.DEFAULT, "");

  private final Theme theme;

  private final String headerXML;

  UIConfig(Theme theme, String headerXML) {
    this.theme = theme;
    this.headerXML = headerXML;
  }

  public Theme getTheme() {
    return this.theme;
  }

  /**
   * @return the XML to insert in the header of the pages; empty for none.
   */
  public String getHeaderXML() {
    return this.headerXML;
  }

}
