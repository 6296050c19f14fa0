package com.obvavik.base.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Creates a PNG thumbnail of a file that fits in the specified width and height.
 */
public abstract class Thumbnail {

  private int width = 100;

  private int height = 100;

  /**
   * Whether the image keeps its proportions (otherwise it is centred on a white box of the
   * thumbnail's size).
   */
  protected boolean preserveProportions = true;

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * Reads the file and writes its thumbnail as a PNG image.
   *
   * @param in  The file content
   * @param out Receives the thumbnail
   *
   * @throws IOException If the file cannot be read or is not in a supported format
   */
  public void createThumbnail(InputStream in, BufferedOutputStream out) throws IOException {
    BufferedImage image = read(in);
    if (image == null) throw new IOException("Unsupported format");
    double scale = Math.min(1.0, Math.min((double) this.width / image.getWidth(), (double) this.height / image.getHeight()));
    int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
    int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
    int boxW = this.preserveProportions ? w : this.width;
    int boxH = this.preserveProportions ? h : this.height;
    BufferedImage thumb = new BufferedImage(boxW, boxH, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = thumb.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      if (!this.preserveProportions) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, boxW, boxH);
      }
      g.drawImage(image, (boxW - w) / 2, (boxH - h) / 2, w, h, null);
    } finally {
      g.dispose();
    }
    ImageIO.write(thumb, "png", out);
    out.flush();
  }

  /**
   * @param in The file content
   *
   * @return the image to make a thumbnail of or <code>null</code> if the format is not supported
   *
   * @throws IOException If the file cannot be read
   */
  protected abstract BufferedImage read(InputStream in) throws IOException;

}
