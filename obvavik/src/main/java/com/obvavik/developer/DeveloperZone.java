package com.obvavik.developer;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitZone;

/**
 * A reference to the different styling resource zones.
 *
 */
public enum DeveloperZone implements KitZone {

  /**
   * The folder containing the files of a package.
   */
  EXPORT,

  /**
   * The folder containing the files from the dropbox.
   */
  DROPBOX;

  /**
   * Callers must use folder(Kit); these zones always sit under a kit's template folder, so there
   * is no fixed path to return.
   */
  public String folder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This zone does not have a static folder");
  }

  @Override
  public String folder(Kit kit) {
    // Hidden subfolder of the kit's template zone, named after the constant in lower case, e.g.
    // "<template>/.export" or "<template>/.dropbox".
    return KitResources.Zone.TEMPLATE.folder(kit)+ "/."+this.name().toLowerCase();
  }
}
