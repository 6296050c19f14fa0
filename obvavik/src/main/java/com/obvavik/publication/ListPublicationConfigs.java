package com.obvavik.publication;

import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.psml.GetConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Retrieves all publication types defined for the specified group.
 *
 * <p>Uses the following parameters:<dl>
 * <dt>group</dt><dd>The name of the group to list publication configuration for</dd>
 * <dt>includes</dt><dd>Comma separated list of files in the template to include in the listing</dd>
 * </dl>
 *
 *
 * <p>Returns the following data:
 * <pre>
 * &lt;publication-types&gt;
 *   &lt;publication-type name="..." definedby="..."&gt;
 *   [ &lt;publication-config&gt; ]
 *   &lt;/publication-type&gt;
 * &lt;/publication-types&gt;
 * </pre>
 */
@Requires(group=true)
public final class ListPublicationConfigs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    Group group = req.getGroup();
    // Defaults to publication-config; names are split on commas without trimming, so spaces stop a
    // name matching.
    String includes = req.getParameter(StandardParameters.includes, "publication-config");
    List<String> includeFiles = Arrays.asList(includes.split(","));

    // Loop through all publication type in the group
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("publication-types");
    Set<String> types = PSMLFiles.listAvailableTypes(req.getGroup().getOwnerDirectory(), "publication");
    for (String type : types) {
      File typedir = findTypeDirectory(group, type);
      // The name two directories above the type directory is reported as the part that defines the
      // type.
      String defined = typedir.getParentFile().getParentFile().getName();
      xml.openElement("publication-type");
      xml.attribute("name", type);
      xml.attribute("definedby", defined);
      // Add configuration if needed
      if (includeFiles.contains("publication-config")) {
        GetConfig.includeFile(xml, typedir, "publication-config.xml");
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Find the template directory for the specific type of publication within this group.
   *
   * @param group the group the publication is found in
   * @param type the publication type
   *
   * @return The path of the directory.
   */
  protected static File findTypeDirectory(Group group, String type) {
    // Without a standard kit, the default publication template directory is used.
    Kit kit = KitFactory.getKit(group.getOwnerDirectory(), "standard");
    File typedir = kit == null ? null : KitResources.findFile(kit, new File(Settings.getContextPath()), "publication/"+type);
    if (typedir == null) {
      // With no type-specific directory, the default publication template directory is used.
      typedir = new File(Settings.getContextPath()+"/WEB-INF/template/default/"+"publication"+"/default");
    }
    return typedir;
  }

}
