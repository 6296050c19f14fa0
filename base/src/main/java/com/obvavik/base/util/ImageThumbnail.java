package com.obvavik.base.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Creates thumbnails of images (the formats supported by Java Image I/O: PNG, JPEG, GIF, BMP...).
 */
public final class ImageThumbnail extends Thumbnail {

  public ImageThumbnail() {
  }

  /**
   * @param preserve <code>false</code> to centre the image on a white box of the thumbnail's size
   */
  public void setPreserveProportions(boolean preserve) {
    this.preserveProportions = preserve;
  }

  @Override
  protected BufferedImage read(InputStream in) throws IOException {
    return ImageIO.read(in);
  }

}
