package com.obvavik.base.inspect;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the properties of files (title, description, labels, document ID...): those of a PSML
 * document in it, those of the PSML metadata of other files.
 */
public final class FileInspection {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileInspection.class);

  private FileInspection() {
  }

  /**
   * @return the properties of the file: its "filename", "extension" and, for PSML, those of its
   *         document (see {@link PSMLFileInspector})
   */
  public static Map<String, String> inspect(File file) {
    Map<String, String> attributes = new HashMap<>();
    String name = file.getName();
    attributes.put("filename", name);
    int dot = name.lastIndexOf('.');
    if (dot > 0) attributes.put("extension", name.substring(dot + 1).toLowerCase());
    if (name.toLowerCase().endsWith(".psml") && file.isFile()) attributes.putAll(read(file));
    return attributes;
  }

  /**
   * @param metadata the PSML metadata of the file (used when the file is not PSML itself)
   * @return the properties of the file, with those of its metadata if it has any
   */
  public static Map<String, String> inspectPSML(File file, File metadata) {
    Map<String, String> attributes = inspect(file);
    if (!file.getName().toLowerCase().endsWith(".psml") && metadata.isFile()) {
      Map<String, String> properties = read(metadata);
      properties.remove("type");
      attributes.putAll(properties);
    }
    return attributes;
  }

  private static Map<String, String> read(File psml) {
    try {
      return PSMLFileInspector.inspect(new ByteArrayInputStream(Files.readAllBytes(psml.toPath())));
    } catch (IOException ex) {
      LOGGER.warn("Unable to read {}", psml, ex);
      return new HashMap<>();
    }
  }

}
