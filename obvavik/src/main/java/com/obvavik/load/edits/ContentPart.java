package com.obvavik.load.edits;

import com.obvavik.base.xref.XRef;
import com.obvavik.common.UnforeseenException;

import java.io.IOException;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * A chunk of information that can either come from some raw XML string or from an XRef. 
 */
public final class ContentPart {

  /** Content as a string, if there is no associated XRef. */
  private final String stringContent;
  
  /** Content as a string comparison, if there is no associated XRef. */
  private final String stringComparisonContent;
  
  /** Content as an XRef, if there is no associated raw XML string. */
  private final XRef xrefContent;

  /**
   * Creates a basic ContentPart with raw strings.
   * 
   * @param content     The content of this part in PSML for publishing
   * @param comparison  The content of this part in PSML for comparisons
   */
  public ContentPart(String content, String comparison) {
    this.stringContent = content;
    this.stringComparisonContent = comparison;
    this.xrefContent = null;
  }

  /**
   * Creates a ContentPart from an XRef merge instruction.
   * 
   * @param xref  The XRef to hold as content
   */
  public ContentPart(XRef xref) {
    this.stringContent = null;
    this.stringComparisonContent = null;
    this.xrefContent = xref;
  }
  
  /** @return The xref this content part points to, if any. */
  public XRef getXRef() {
    return this.xrefContent;
  }
  
  /** @return True if this part deals with an xref */
  public boolean hasXRef() {
    return this.xrefContent != null;
  }
  
  /**
   * @return The comparison of this part in PSML or any empty string
   */
  public String toComparisonString() {
    // The raw comparison string takes precedence over the XRef. A part built from two null strings
    // falls through to the empty string.
    if (this.stringComparisonContent != null)
      return this.stringComparisonContent;
    
    if (this.xrefContent == null)
      return "";
    
    // XRef output is rendered afresh on each call and is not stored in this part.
    XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      this.xrefContent.xRefToPSMLForComparison(xsw);
    } catch (IOException ex) {
      // The IOException is rethrown unchecked so that this method, like toString(), declares no
      // checked exception.
      throw new UnforeseenException(ex);
    }
    return xsw.toString();
  }
  
  /**
   * @return The representation of this part in PSML or any empty string
   */
  public String toString() {
    // Uses the same precedence as toComparisonString(): the raw string first, then the XRef
    // rendered as publishable PSML.
    if (this.stringContent != null)
      return this.stringContent;
    
    if (this.xrefContent != null) {
      XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
      try {
        this.xrefContent.xRefToPSML(xsw, null, null, true, true);
      } catch (IOException ex) {
        throw new UnforeseenException(ex);
      }
      return xsw.toString();
    }
    
    return "";
  }
  
}
