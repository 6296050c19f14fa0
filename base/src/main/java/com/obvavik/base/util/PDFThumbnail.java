package com.obvavik.base.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Creates thumbnails of the first page of PDF documents.
 */
public final class PDFThumbnail extends Thumbnail {

  /** Resolution used to render the page */
  private static final float DPI = 72;

  public PDFThumbnail() {
  }

  @Override
  protected BufferedImage read(InputStream in) throws IOException {
    try (PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
      if (pdf.getNumberOfPages() == 0) return null;
      return new PDFRenderer(pdf).renderImageWithDPI(0, DPI);
    }
  }

}
