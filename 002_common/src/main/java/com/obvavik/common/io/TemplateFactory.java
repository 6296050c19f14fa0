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

public final class TemplateFactory {

  private TemplateFactory() {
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
  public static Collection<Template> available(File webapp) {
    // Iteration order follows a HashSet, so the templates come back in no particular order.
    Collection<Template> available = new ArrayList<>();
    Set<String> names = TemplateFiles.available(webapp);
    for (String name : names) {
      Template template = new Template(name);
      available.add(template);
    }
    return available;
  }

  /**
   * The default chain of templates (ending with the default template).
   *
   * @param template The template
   *
   * @return the list of template
   */
  public static List<Template> getChain(Template template) {
    // The chain is ordered from the most specific template to the most general: the template
    // itself, then the global template if it is distinct, then default. A default template yields
    // a chain of one.
    List<Template> chain = new ArrayList<>();
    chain.add(template);
    if (!template.isDefault()) {
      String globalTemplate = GlobalSettings.getGlobalTemplate();
      // The global template is skipped when it is the default or the template itself, so no entry
      // appears twice; a global name that fails validation throws here.
      if (globalTemplate != null && !Template.isDefault(globalTemplate) && !(template.name().equals(globalTemplate))) {
        chain.add(new Template(globalTemplate));
      }
      chain.add(Template.DEFAULT);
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
  public static Template forLocation(@Nullable String location) {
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
      Template template = forLocation(location, p);
      if (template != null) return template;
    }
    return null;
  }
  @Nullable
  private static Template forLocation(String location, Pattern p) {
    Matcher m = p.matcher(location);
    if (m.matches()) {
      // A pattern without a group identifies the default template's own folder.
      if (m.groupCount() == 0) return Template.DEFAULT;
      String template = m.group(1);
      // A captured folder name that is not a valid template name throws IllegalArgumentException
      // rather than returning null.
      return new Template(template);
    }
    return null;
  }

}
