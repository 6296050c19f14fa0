package com.obvavik.search;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.Beta;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Returns various information about the search settings and index.
 *
 * <p>This generator returns:
 * <ul>
 *   <li>the current index version</li>
 *   <li>a prefix grouping (if any, all groups otherwise) with the total number of indexed groups per version</li>
 *   <li>if global, the index version on the public group which is used when checking cached URIs</li>
 * </ul>
 *
 * <p>This aims to provide quick information on the state of the index at an API level.
 *
 * <p>Parameters:
 * <ul>
 *   <li>{@code prefix}: a comma separated list of group names (optionally partial if they end with a '-')</li>
 *   <li>{@code include}: the string "personal" to include information on the personal groups.</li>
 * </ul>
 *
 */
@Requires(database=true)
@Beta
public final class About implements Generator, Cacheable {

  /**
   * Request attribute used to hand the group counts computed for the ETag on to process(), which
   * runs afterwards in the same request, so the query runs only once.
   */
  private static final String NUMBER_ATTRIBUTE = "com.obvavik.search.About.numbers";
  private static final String PERSONAL_NUMBER_ATTRIBUTE = "com.obvavik.search.About.personal";
  private static final String URLS_VERSION_ATTRIBUTE = "com.obvavik.search.About.urlsVersion";

  /**
   * The ETag combines a prefix hash with the current, old and obsolete counts, e.g.
   * "12345-10-2-0", plus the personal counts and the public group version when they apply. Any
   * change in these counts changes the tag. A query failure returns null instead of throwing.
   */
  @Override
  public String getETag(GeneratorRequest req) {
    boolean personal = "personal".equals(req.getParameter(StandardParameters.include));
    String prefix = req.getParameter(StandardParameters.prefix, "");
    try {
      Database db = req.getDatabase();
      // add how many
      Integer[] n = sumIndexVersionNumbers(db, prefix);
      // Stored before anything else is appended so that process() can reuse it. process() only
      // reuses a value that is an Integer[] and queries again otherwise.
      req.getHttpServletRequest().setAttribute(NUMBER_ATTRIBUTE, n);

      StringBuilder etag = new StringBuilder().append(prefix.hashCode());
      etag.append('-').append(n[0]).append('-').append(n[1]).append('-').append(n[2]);
      if (personal) {
        Integer[] ng = DatabaseQuery.getPersonalGroupsIndexVersionNumbers(db);
        req.getHttpServletRequest().setAttribute(PERSONAL_NUMBER_ATTRIBUTE, ng);
        etag.append('-').append(ng[0]).append('-').append(ng[1]).append('-').append(ng[2]);
      }
      // An empty prefix means a global report, so the public group's index version, which is used
      // when checking cached URIs, is also part of the tag.
      if (prefix.isEmpty()) {
        Group publicGroup = GroupRule.getPublicGroup(db);
        // A missing index version is reported as "0", the same as in process(), so the tag and the
        // output agree.
        String version = publicGroup.getIndexVersion() == null? "0" : publicGroup.getIndexVersion().toString();
        req.getHttpServletRequest().setAttribute(URLS_VERSION_ATTRIBUTE, version);
        etag.append('-').append(version);
      }
      return etag.toString();
    } catch (QueryFailedException ex) {
      return null; // or throw ex?
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Database db = req.getDatabase();

    // get the groups prefix (if any)
    String prefix = req.getParameter(StandardParameters.prefix, "");

    // are we returning personal groups information?
    boolean personal = "personal".equals(req.getParameter(StandardParameters.include));

    // load version numbers (from previous ETag call)
    Object loaded = req.getHttpServletRequest().getAttribute(NUMBER_ATTRIBUTE);
    // Three counts: [0] current, [1] old, [2] obsolete. Each index is read as a number of groups
    // at that index version.
    Integer[] numbers;
    if (loaded instanceof Integer[]) {
      numbers = (Integer[]) loaded;
    } else {
      // Get the total number of groups - grouped by index version; cannot be cached
      try {
        numbers = sumIndexVersionNumbers(db, prefix);
      } catch (QueryFailedException ex) {
        // Without the counts the response cannot be built, so the request ends with an error
        // before anything is written.
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load Index Version numbers: "+ ex.getMessage());
        return;
      }
    }
    // Result as a UniversalWriter so can be returned in both XML and JSON
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("about-index");

    out.startObject("index");
    out.field("version", Settings.CURRENT_INDEX_VERSION.intValue());
    out.endObject();

    out.startObject("groups");
    if (prefix != null)
      out.field("prefix", prefix);
    out.field("current", numbers[0].intValue());
    out.field("old", numbers[1].intValue());
    out.field("obsolete", numbers[2].intValue());
    out.endObject();

    // include personal groups summary
    if (personal) {
      loaded = req.getHttpServletRequest().getAttribute(PERSONAL_NUMBER_ATTRIBUTE);
      Integer[] personalNumbers;
      if (loaded instanceof Integer[]) {
        personalNumbers = (Integer[]) loaded;
      } else {
        // Get the total number of groups - grouped by index version; cannot be cached
        try {
          personalNumbers = DatabaseQuery.getPersonalGroupsIndexVersionNumbers(db);
        } catch (QueryFailedException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load personal groups Index Version numbers: "+ ex.getMessage());
          return;
        }
      }
      out.startObject("personal-groups");
      out.field("current", personalNumbers[0].intValue());
      out.field("old", personalNumbers[1].intValue());
      out.field("obsolete", personalNumbers[2].intValue());
      out.endObject();
    }

    // include URLs index information when reporting global information
    if (prefix == null || prefix.isEmpty()) {
      out.startObject("urls");
      String version = null;
      loaded = req.getHttpServletRequest().getAttribute(URLS_VERSION_ATTRIBUTE);
      if (loaded instanceof String) {
        version = (String) loaded;
      } else {
        Group publicGroup;
        try {
          publicGroup = GroupRule.getPublicGroup(db);
          version = publicGroup.getIndexVersion() == null? "0" : publicGroup.getIndexVersion().toString();
        } catch (DatabaseException ex) {
          out.field("error", "failed to load urls index version: "+ ex.getMessage());
        }
      }
      out.field("version", version == null? "0" : version);
      out.endObject();
    }

    out.endObject();
  }

  /**
   * Sums the counts over every prefix in a comma-separated list. A prefix without a trailing '-'
   * gets one, so "a,b" becomes "a-" and "b-". An empty input gives a single empty prefix, which
   * every name starts with.
   */
  private Integer[] sumIndexVersionNumbers(Database db, String groupPrefixes) throws QueryFailedException {
    Integer[] numbers = {0, 0, 0};

    List<String> prefixes = new ArrayList<>();
    for (String pref : groupPrefixes.split(",")) {
      pref = !pref.isEmpty() && !pref.endsWith("-")? pref.trim()+"-" : pref.trim();
      prefixes.add(pref);
    }
    // Sorting puts each prefix straight after any shorter prefix that it extends, so one check
    // against the last counted prefix is enough to skip it.
    Collections.sort(prefixes);
    // The starting value is a single space, which no prefix produced above begins with, so the
    // first prefix is always counted.
    String ancestor = " ";

    // skip prefixes already covered by a shorter prefix
    for (String pref : prefixes) {
      // Skips a prefix already covered by the last counted one, for example "a-b-" after "a-", so
      // those groups are not counted twice. Duplicate prefixes are skipped the same way.
      if (pref.startsWith(ancestor)) continue;
      ancestor = pref;
      Integer[] num = DatabaseQuery.getIndexVersionNumbers(db, pref);
      numbers[0] += num[0];
      numbers[1] += num[1];
      numbers[2] += num[2];
    }
    return numbers;
  }
}
