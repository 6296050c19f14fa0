/*
 * Lists a member's saved export, import and split config files for a project group, written under
 * a member-configs object as XML or JSON. Access is refused outright for groups that are not
 * projects; otherwise both a member view check and a group view check apply. The files come from a
 * fixed directory under the web context and are filtered against a fixed set of names.
 */
package com.obvavik.publisher;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;

/**
 * Lists the config files saved for a member in a project.
 */
@Requires(database=true, member=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListMemberConfigs implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    Member member = req.getMember();
    if (!GroupRule.isProject(group))
      return new ForbiddenCheck();
    return new ViewMemberCheck(member, new ViewGroupCheck(group));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Member member = req.getMember();
    // Hyphens in the group name become directory levels: group "acme-books" with member 42 maps to
    // WEB-INF/config/template/acme/books/member/42 under the context path.
    File root = new File(Settings.getContextPath(), "WEB-INF/config/template/"+group.getName().replace('-','/')+"/member/"+member.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-configs");
    out.field("project", group.getName());
    out.field("user", member.getId().longValue());
    File[] files = root.listFiles();
    // listFiles returns null when the directory is missing or is not a directory, which yields an
    // object with only the project and user fields.
    if (files != null) {
      for (File file : files) {
        if (ListMemberConfigs.isConfigFileName(file.getName()))
          out.writeFile(file, 0, false);
      }
    }
    out.endObject();
  }

  private static boolean isConfigFileName(String filename) {
    // Exact, case-sensitive match against five names, so other files in the folder are never
    // output.
    return filename != null && (
        filename.equals("word-export-config.xml")
     || filename.equals("word-export-template.docx")
     || filename.equals("pdf-export-config.xml")
     || filename.equals("word-import-config.xml")
     || filename.equals("psml-split-config.xml")
    );
  }
}
