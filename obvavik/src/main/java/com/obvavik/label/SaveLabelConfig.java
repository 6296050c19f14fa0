/*
 * Handles a request to change a group's label configuration. The permission check asks only for
 * view rights when the request changes nothing, and for configure rights otherwise. process either
 * deletes the group's config file (use_default) or builds a config from the per-type "<key>-label"
 * parameters and saves it. It then writes the resulting or current config as XML.
 */
package com.obvavik.label;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Generator used to save the label configuration for a group.
 *
 */
@Requires(group = true)
public final class SaveLabelConfig implements Generator, SingleCheck {

  @Override
  @ContentPermission(ConfigureProjectCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // When use_default is "true", readOnly starts false and the loop breaks at once; otherwise any
    // present "<key>-label" parameter, e.g. "comment-label", switches to ConfigureProjectCheck.
    boolean readOnly = !"true".equals(req.getParameter(StandardParameters.use_default));
    for (LabelType type : LabelType.values()) {
      if (!readOnly) break;
      if (req.getParameter(type.key()+"-label") != null) {
        readOnly = false;
        break;
      }
    }
    return readOnly ? new ViewGroupCheck(group) : new ConfigureProjectCheck(group);
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Logger logger = req.getLogger(this);
    Group group = req.getGroup();
    String owner = group.getOwnerDirectory();
    logger.debug("Owner: {}", owner);
    try {
      LabelConfig config = null;
      boolean useDefault = "true".equals(req.getParameter(StandardParameters.use_default));
      // When the owner is missing or not valid for this group, nothing is deleted or saved and
      // only the current config is returned.
      if (owner != null && isValidOwner(group, owner)) {
        if (useDefault) {
          File f = LabelConfigManager.getConfigFile(group);
          logger.info("Deleting label config file: {}", f.getAbsolutePath());
          if (f.exists())
            f.delete();
        } else {
          // Get configuration from parameters
          for (LabelType type : LabelType.values()) {
            String infos = req.getParameter(type.key()+"-label");
            if (infos != null) {
              List<LabelInfo> labels = new ArrayList<>();
              // Splits on commas that are not preceded by a backslash, so escaped commas stay in a
              // label; empty entries such as the middle of "a,,b" are skipped.
              for (String info : infos.split("(?<!\\\\),")) {
                if (info.length() > 0)
                  labels.add(toLabelInfo(info));
              }
              // The config is created at the first type that has a parameter, so a request with
              // none saves nothing.
              if (config == null)
                config = new LabelConfig(owner);
              config.set(type, labels);
            }
          }
          // Save configuration file
          if (config != null) {
            File f = LabelConfigManager.getConfigFile(group);
            logger.info("Saving label config file: {}", f.getAbsolutePath());
            LabelConfigManager.save(f, config);
          }
        }
      }
      // Covers deletion, no type parameters or an invalid owner: the config is read back through
      // LabelConfigManager, so the response shows what is now stored.
      if (config == null) {
        config = LabelConfigManager.getLabelConfig(owner);
      }
      XMLWriter xml = res.getXMLWriter();
      config.toXML(xml);
    } catch (SAXException ex) {
      // Parse errors from loading the stored config surface to the caller as IOException.
      throw new IOException(ex);
    }
  }

  private static LabelInfo toLabelInfo(String info) {
    // Fields are split on unescaped colons, then "\," and "\:" are unescaped: "Urgent:Needs
    // review\: now:#f00" gives name "Urgent", description "Needs review: now", color "#f00";
    // fields past the third are ignored.
    String[] data = info.split("(?<!\\\\):");
    String name = data[0].replaceAll("\\\\(,|:)", "$1");
    String description = data.length > 1 ? data[1].replaceAll("\\\\(,|:)", "$1") : null;
    String color = data.length > 2 ? data[2].replaceAll("\\\\(,|:)", "$1") : null;
    LabelInfo label = new LabelInfo(name, description);
    label.setColor(color);
    return label;
  }

  /**
   * Prevent users from saving config labels as a parent
   *
   * @param group the group
   * @param owner the owner directory of the group
   * @return whether the group is the owner or one of its sub-projects
   */
  private static boolean isValidOwner(Group group, String owner) {
    // With owner "acme", groups "acme" and "acme-docs" pass but "acmecorp" does not.
    return group.getName().equals(owner) || group.getName().startsWith(owner + '-');
  }
}
