package com.obvavik.publication;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.List;

/**
 * Reloads the configuration for the publications for a given project
 */
@Requires(database=true,group=true,parameters="publicationtype")
@Output(types={OutputType.XML,OutputType.JSON})
public final class ReloadPublicationConfig implements Generator, SingleCheck {

  /**
   * Check users can configure the project.
   *
   * @param req    The incoming request
   *
   * @return a ConfigureProjectCheck permission, or no check if the group is not a project.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // A group that is not a project needs no permission here, because process rejects it with
    // BAD_REQUEST before reloading anything.
    Group project = req.getGroup();
    if (!GroupRule.isProject(project)) return new NoCheck();
    return new ConfigureProjectCheck(project);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Group project = req.getGroup();
    if (!GroupRule.isProject(project)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Group must be a project");
      return;
    }

    // Always present because @Requires lists publicationtype.
    String publicationtype = req.getParameter(StandardParameters.publicationtype);

    // reload the configurations for the given type
    PublicationManager.singleton().reloadPublicationConfig(project, publicationtype);

    // clear the TOC for all root publications of that type
    List<Publication> pubs = DatabaseQuery.getPublicationsByProjectType(req.getDatabase(), project.getName(), publicationtype);
    // clear the cache (TOC and update) for publications in this project
    for (Publication pub : pubs) {
      Group gp = DatabaseQuery.getGroupById(req.getDatabase(), pub.getDefaultGroupId());
      // The query matches by project name only, so a publication is cleared only if its default
      // group still exists and has the same owner directory as the project.
      if (gp != null && gp.getOwnerDirectory().equals(project.getOwnerDirectory())) {
        PublicationManager.singleton().clearCachedTOC(pub);
        PublicationManager.singleton().clearCachedUpdate(pub);
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    // An empty element only confirms that the reload completed.
    out.startObject("publication-config-reload");
    out.endObject();
  }
}
