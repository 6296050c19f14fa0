package com.obvavik.base.url;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The files of the URL types of the global kit (falling back on the default kit).
 */
public final class URLFiles {

  private URLFiles() {
  }

  /**
   * @param type the type of URL
   * @return its template (<code>url/[type]/url-template.psml</code>), else the default one, else
   *         <code>null</code>
   */
  public static @Nullable File findURLTemplate(@Nullable String type) {
    Kit kit = KitFactory.getKit(GlobalSettings.get("globalTemplate"));
    if (kit == null) kit = Kit.DEFAULT;
    File webapp = new File(Settings.getContextPath());
    File template = type == null || type.isEmpty() ? null : KitResources.findFile(kit, webapp, "url/" + type + "/url-template.psml");
    return template != null ? template : KitResources.findFile(kit, webapp, "url/default/url-template.psml");
  }

}
