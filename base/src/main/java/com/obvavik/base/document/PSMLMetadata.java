package com.obvavik.base.document;

import com.obvavik.base.inspect.FileInspection;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.psml.template.Template;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.psml.template.TemplateFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the PSML metadata of a file from the media template for its extension in the kit of
 * the project.
 */
public final class PSMLMetadata {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLMetadata.class);

  private PSMLMetadata() {
  }

  /**
   * Writes the media template processed with the parameters of the file:
   * <code>ps.filename</code>, <code>ps.extension</code>, <code>ps.filesize</code>,
   * <code>ps.lastmodified</code>, <code>ps.group</code>, <code>ps.current[date|datetime|time]</code>
   * and <code>ps.[property]</code> for each property found in the file.
   *
   * @param owner the kit of the project
   * @param group the name of the group
   * @return <code>true</code> if written, <code>false</code> if there is no template or it fails
   */
  public static boolean generateMetadataFile(File file, String owner, String group, OutputStream out) {
    Map<String, String> attributes = FileInspection.inspect(file);
    String extension = attributes.get("extension");
    File template = extension == null ? null : PSMLFiles.findExtensionMediaTemplate(owner, extension);
    if (template == null) return false;
    Map<String, String> params = new HashMap<>();
    for (Map.Entry<String, String> att : attributes.entrySet()) params.put("ps." + att.getKey(), att.getValue());
    params.put("ps.filesize", String.valueOf(file.length()));
    params.put("ps.lastmodified", ISO8601.format(file.lastModified(), ISO8601.DATETIME));
    params.put("ps.group", group);
    long now = System.currentTimeMillis();
    params.put("ps.currentdate", ISO8601.format(now, ISO8601.CALENDAR_DATE));
    params.put("ps.currentdatetime", ISO8601.format(now, ISO8601.DATETIME));
    params.put("ps.currenttime", ISO8601.format(now, ISO8601.TIME));
    try {
      Template t = new TemplateFactory(StandardCharsets.UTF_8).parse(template);
      if (t == null) return false;
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      t.process(writer, params);
      writer.flush();
      return true;
    } catch (TemplateException | IOException ex) {
      LOGGER.error("Unable to generate metadata of {} from {}", file, template, ex);
      return false;
    }
  }

}
