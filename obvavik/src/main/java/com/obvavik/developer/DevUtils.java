/*
 * Static helpers for the developer tools: a file filter for listings, an older save routine, and
 * the rules deciding whether a kit location may be edited or viewed.
 */
package com.obvavik.developer;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.developer.config.Resource;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

final class DevUtils {

  private DevUtils() {
  }

  /**
   * A filter that accepts all visible and readable files.
   */
  protected static final FileFilter READABLE_AND_VISIBLE = new FileFilter() {
    @Override
    public boolean accept(File file) {
      // Also rejects names starting with a dot, since isHidden does not treat dot names as hidden
      // on every platform.
      return file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0;
    }
  };

  @Deprecated
  private static boolean backup(File file) {
    File backup = new File(file.getParentFile(), file.getName()+".back");
    return file.renameTo(backup);
  }

  /**
   * Creates the parent folder if needed and renames any existing file to name.back. It then writes
   * the content as UTF-8 and leaves a name.copy duplicate of the new content beside it.
   */
  @Deprecated
  public static void save(Resource resource, String content) throws IOException {
    File file = resource.getFile();
    File dir = file.getParentFile();
    if (!dir.exists()) {
      FileUtils.forceMkdir(dir);
    }
    if (file.exists()) {
      backup(file);
    }
    FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    FileUtils.copyFile(file, new File(file.getParentFile(), file.getName()+".copy"));
  }

  /**
   * Default and unknown kits are never editable. With a project given, its name must equal the kit
   * owner. Without one, the owner must name an existing group that is a project.
   */
  public static boolean allowEditing(Database db, String location, Group project) throws QueryFailedException {
    Kit kit = KitFactory.forLocation(location);
    if (kit == null || kit.isDefault()) return false;

    if (project != null) {
      if (project.getName().equals(kit.owner())) return true;
    } else {
      Group p = DatabaseQuery.getGroupByName(db, kit.owner());
      if (p != null && GroupRule.isProject(p)) return true;
    }
    return false;
  }

  /**
   * Default kits are viewable by anyone. Other kits need their owner among the given projects, so
   * an empty collection allows only default kits.
   */
  public static boolean allowViewing(String location, Collection<Group> projects) {
    Kit kit = KitFactory.forLocation(location);
    if (kit == null ) return false;
    else if (kit.isDefault()) return true;

    for (Group p : projects) {
      if (p.getName().equals(kit.owner())) return true;
    }
    return false;
  }

}
