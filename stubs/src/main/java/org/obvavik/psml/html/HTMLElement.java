// Stand-in for the outside library org.obvavik.psml (class HTMLElement), written from its callers.
package org.obvavik.psml.html;

/**
 * An HTML element as well-formed XML (see {@link #toString()}).
 */
public class HTMLElement {

  private final String name;

  private final String content;

  /**
   * @param name    the element name
   * @param content its content as well-formed XHTML
   */
  public HTMLElement(String name, String content) {
    this.name = name;
    this.content = content;
  }

  /**
   * @return the element as XML.
   */
  @Override
  public String toString() {
    return '<' + this.name + '>' + this.content + "</" + this.name + '>';
  }

}
