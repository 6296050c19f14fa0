package com.obvavik.common.io;

import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

public final class KitFactory {

  private KitFactory() {
    // empty constructor
  }

  /**
   * Retrieves the list of available templates based on the directories in the
   * "/WEB-INF/config/template/" folder.
   *
   * @param webapp The file representing the web application.
   *
   * @return A list of templates matching the directories in "/WEB-INF/config/template/".
   */
  public static Collection<Kit> available(File webapp) {
    // Iteration order follows a HashSet, so the templates come back in no particular order.
    Collection<Kit> available = new ArrayList<>();
    Set<String> names = KitResources.available(webapp);
    for (String name : names) {
      Kit template = new Kit(name);
      available.add(template);
    }
    return available;
  }

  /**
   * Returns the kit of the specified owner for the standard perspective.
   *
   * @param owner The name of the owner (project) of the kit
   *
   * @return the kit or <code>null</code> if the name is not a valid kit name
   */
  @Nullable
  public static Kit getKit(@Nullable String owner) {
    return getKit(owner, Kit.STANDARD);
  }

  /**
   * Returns the kit of the specified owner for the specified perspective.
   *
   * @param owner       The name of the owner (project) of the kit
   * @param perspective The perspective (<code>null</code> for the standard perspective)
   *
   * @return the kit or <code>null</code> if the owner or perspective is not a valid name
   */
  @Nullable
  public static Kit getKit(@Nullable String owner, @Nullable String perspective) {
    String p = perspective != null ? perspective : Kit.STANDARD;
    if (!Kit.isValidName(owner) || !Kit.isValidName(p)) return null;
    return Kit.isDefault(owner) && Kit.STANDARD.equals(p) ? Kit.DEFAULT : new Kit(owner, p);
  }

  /**
   * The default chain of templates (ending with the default template).
   *
   * @param template The template
   *
   * @return the list of template
   */
  public static List<Kit> getChain(Kit template) {
    // The chain is ordered from the most specific template to the most general: the template
    // itself, then the global template if it is distinct, then default. A default template yields
    // a chain of one (two for a perspective, which falls back on the standard one).
    List<Kit> chain = new ArrayList<>();
    chain.add(template);
    // A perspective falls back on the standard perspective of the same owner
    if (!template.isStandard()) chain.add(template.isDefault() ? Kit.DEFAULT : new Kit(template.owner()));
    if (!template.isDefault()) {
      String globalTemplate = GlobalSettings.getGlobalTemplate();
      // The global template is skipped when it is the default or the template itself, so no entry
      // appears twice; a global name that fails validation throws here.
      if (globalTemplate != null && !Kit.isDefault(globalTemplate) && !(template.owner().equals(globalTemplate))) {
        chain.add(new Kit(globalTemplate));
      }
      chain.add(Kit.DEFAULT);
    }
    return chain;
  }

  /**
   * Resolve the template for a specific resource.
   *
   * @param location The location of the resource
   *
   * @return the template or <code>null</code>
   */
  @Nullable
  public static Kit forLocation(@Nullable String location) {
    if (location == null) return null;
    // The patterns are tried in order and the first match wins; only the last pattern has no
    // capture group, so it maps to DEFAULT.
    Pattern[] patterns = new Pattern[] {
        Pattern.compile("/?WEB-INF/config/template/([^/]+)/.*"),
        Pattern.compile("/?WEB-INF/template/([^/]+)/.*"),
        Pattern.compile("/?woconfig/([^/]+)/.*"),
        Pattern.compile("/?weborganic/.*")
    };
    for (Pattern p : patterns) {
      Kit template = forLocation(location, p);
      if (template != null) return template;
    }
    return null;
  }
  @Nullable
  private static Kit forLocation(String location, Pattern p) {
    Matcher m = p.matcher(location);
    if (m.matches()) {
      // A pattern without a group identifies the default template's own folder.
      if (m.groupCount() == 0) return Kit.DEFAULT;
      String template = m.group(1);
      // A captured folder name that is not a valid template name throws IllegalArgumentException
      // rather than returning null; a folder "{owner}.{perspective}" is the kit of a perspective.
      int dot = template.indexOf('.');
      return dot > 0 ? new Kit(template.substring(0, dot), template.substring(dot + 1)) : new Kit(template);
    }
    return null;
  }

}
