package com.obvavik.export;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.GenericQuery;
import com.obvavik.search.queries.Ranges;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.ScoreDoc;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.flint.lucene.search.FieldFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows to export a list of documents managed via ObvaVik.
 *
 * <p>This URI allows to:
 *
 * <ul>
 *   <li>Export documents contained within a folder
 *   <li>Export document based on a given context
 *   <li>Export based on a query (with
 *       {@link StandardParameters#with with}/{@link StandardParameters#since since}/{@link StandardParameters#ranges ranges})
 * </ul>
 *
 * <p>Parameters (from {@link StandardParameters}):
 *
 * <ul>
 *   <li>{@link StandardParameters#publicationid publicationid} - ID of the publication
 *   <li>{@link StandardParameters#uri uri}* - ID of the source URI to export, this or another
 *       option is required.
 *   <li>{@link StandardParameters#path path}* - Path of the source URI or folder
 *   <li>{@link StandardParameters#uris uris}* - Comma separated list of URIs to export, requires
 *       {@link StandardParameters#context context} as well.
 *   <li>{@link StandardParameters#host host} - Host for path, defaults to current host in the
 *       request.
 *   <li>{@link StandardParameters#scheme scheme} - Scheme for path, defaults to the configured
 *       document scheme.
 *   <li>{@link StandardParameters#port port} - Port for the path, defaults to the configured
 *       document port.
 *   <li>{@link StandardParameters#since since} - Only consider all the documents since a date and
 *       within the folder. Must be ISO8601 date.
 *   <li>{@link StandardParameters#with with} - Only consider the documents matching the filter
 *       within the folder. See {@link StandardParameters#with with} for more information on the
 *       syntax for valid filters.
 *   <li>{@link StandardParameters#ranges ranges} - Range filters on index fields.
 *   <li>{@link StandardParameters#includes includes} - An include pattern to only export matching
 *       URIs
 *   <li>{@link StandardParameters#excludes excludes} - An exclude pattern to exclude URIs from
 *       export
 *   <li>{@link StandardParameters#xref_types xref_types} - Types of XRefs to follow
 *   <li>{@link StandardParameters#forward_depth forward_depth} - How far to export links
 *   <li>{@link StandardParameters#reverse_depth reverse_depth} - How far to export backlinks
 *   <li>{@link StandardParameters#context context} - To specify the context of the export
 *   <li>{@link StandardParameters#load_images load_images} - Bundle the export with the images
 *       indexed for each document
 *   <li>{@link StandardParameters#load_alternates load_alternates} - Bundle the export with the
 *       alternate files (documents only) indexed for each document, can be combined with
 *       {@link StandardParameters#load_images load_images}
 *   <li>{@link StandardParameters#release release} - The name of the release to export.
 *   <li>{@link StandardParameters#compare compare} - The name of an earlier release to export
 *       differences against or the name of a baseline.
 *   <li>{@link StandardParameters#metadata_only metadata_only} - Only export metadata.
 *   <li>{@link StandardParameters#image_metadata_only image_metadata_only} - Only export metadata
 *       for images.
 *   <li>{@link StandardParameters#fail_on_error fail_on_error} - Should the export fail if error
 *       are found (default is true)
 * </ul>
 *
 * @see ProcessManager
 */
@Requires(member = true)
public final class Export implements MultipleCheck, Generator {

  private static final Logger LOGGER = LoggerFactory.getLogger(Export.class);

  // ---------------------------------------------------------------------------------------------

  private static final String COMMA = ",";

  // ---------------------------------------------------------------------------------------------

  /** Maximum number of URI a synchronous export is allowed to process */
  private static final int SYNCHRONOUS_MAX_URI = 20;

  // ---------------------------------------------------------------------------------------------

  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    UserDetails userDetails =
        SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId());

    // Passing a null response means errors are not reported here; process() calls again with a
    // response and reports them then.
    ExportDetails details = retrieveURIs(req, null, userDetails, true);

    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    // A null result still needs a check list, so NoCheck lets the request reach process(), which
    // reports the real error.
    if (details == null) {
      // We will return an error but to do that we need to create a PermissionCheck
      // as the error object is not available yet
      checks.add(new NoCheck());
    } else if (details.groupURI != null) {
      checks.add(new ViewURICheck(details.groupURI));
    } else {
      for (URI uri : details.allURIs) {
        checks.add(new ViewURICheck(uri));
      }
    }
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    UserDetails userDetails =
        SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId());
    ExportDetails details = retrieveURIs(req, res, userDetails, false);
    // Something went wrong
    if (details == null) return;

    // -----------------------------------------------------------------------------------------
    // Set all the options from the request as expected
    ExportThread thread =
        new ExportThread(req.getMember().getUsername(), details.group, details.context, userDetails);

    // Export options
    String types = req.getParameter(StandardParameters.xref_types);
    // Depths default to 0; xref types are lowercased and comma split, or null when absent.
    thread.setXRefFilter(
        Long.valueOf(req.getParameter(StandardParameters.forward_depth, 0L)).intValue(),
        Long.valueOf(req.getParameter(StandardParameters.reverse_depth, 0L)).intValue(),
        types == null ? null : types.toLowerCase().split(COMMA));
    thread.setRelease(req.getParameter(StandardParameters.release));
    thread.setCompare(req.getParameter(StandardParameters.compare));
    thread.setPublicationID(req.getParameter(StandardParameters.publicationid));
    thread.setMetadataOnly(
        req.getParameter(StandardParameters.metadata_only, false),
        req.getParameter(StandardParameters.image_metadata_only, false));
    // load_images falls back to resolve_images, which in turn defaults to true.
    thread.setLoadDetails(
        req.getParameter(
            StandardParameters.load_images,
            req.getParameter(StandardParameters.resolve_images, true)),
        req.getParameter(StandardParameters.load_alternates, false));
    // Only the exact string "true" enables it; any other value, including "TRUE", disables failing
    // on error.
    thread.setFailOnError(
        "true".equals(req.getParameter(StandardParameters.fail_on_error, "true")));

    // Add all the URIs
    for (URI uri : details.allURIs) {
      thread.addURIToExport(uri.getId());
    }
    // A single URI names the thread by its path, otherwise by count; zero URIs gives "Export of 0
    // documents".
    if (details.allURIs.size() == 1) {
      thread.setName("Export of " + details.allURIs.iterator().next().getDecodedPath());
    } else {
      thread.setName(
          "Export of "
              + details.allURIs.size()
              + " document"
              + (details.allURIs.size() == 1 ? "" : "s"));
    }

    // Get the process manager
    ProcessManager manager = ProcessManager.getInstance();

    // If URIs > SYNCHRONOUS_MAX_URI, then we put the thread in the background
    if (details.allURIs.size() > SYNCHRONOUS_MAX_URI) {
      manager.start(thread);
      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {
      // Prepare for inline processing
      manager.prepareForStart(thread, true);
      // At most SYNCHRONOUS_MAX_URI URIs are processed inline; a true result means work remains
      // and the thread must be handed to the background.
      boolean shouldKeepGoing = thread.processURIs(req.getDatabase(), req.getTransaction(), SYNCHRONOUS_MAX_URI);
      if (shouldKeepGoing) {
        // We now need to execute the process in the background
        manager.execute(thread, false);
        res.setStatus(GeneratorStatus.ACCEPTED);
      } else {
        if (thread.hasError()) {
          res.setStatus(GeneratorStatus.BAD_REQUEST);
        }
        // Errors and cancellations abort the request transaction so nothing written during inline
        // processing is committed.
        if (thread.hasError() || thread.wasCancelled()) {
          req.getTransaction().abort();
        }
      }
      // Remove from manager if not needed
      manager.clearIfFinished(thread.getThreadID());
    }
    res.getPrinter().write(thread.toXML());
  }

  /**
   * Retrieve the list of URIs that should be exported based on the parameters and request.
   *
   * @param req The generator request, containing the parameters and user details.
   * @param res The generator response used to report errors.
   * @param userdetails The user details for the current user, used for security checks.
   * @param forPermissions Flag to indicate whether the call is for permission checks.
   *
   * @return An ExportDetails instance set and initialised.
   */
  private ExportDetails retrieveURIs(GeneratorRequest req, GeneratorResponse res, UserDetails userdetails, boolean forPermissions) {
    Database db = req.getDatabase();

    Group group = req.getGroup();
    String context = cleanupContext(req.getParameter(StandardParameters.context));

    URI uri = req.getURI();
    if (uri == null) {
      String path = req.getParameter(StandardParameters.path);
      String uris = req.getParameter(StandardParameters.uris);
      // Without a URI in the request, either 'path' or 'uris' must be given.
      if (path == null && uris == null) {
        if (res != null) {
          res.setError(
              GeneratorStatus.BAD_REQUEST,
              "'path' or 'uris' is required if there is no URI specified.");
        }
        return null;
      }

      // The 'uris' list takes precedence over 'path' when both are given.
      if (uris != null) {
        if (context == null) {
          if (res != null) {
            res.setError(GeneratorStatus.BAD_REQUEST, "'context' is required if 'uris' is specified.");
          }
          return null;
        }

        ExportDetails details = new ExportDetails(context);

        // Different URIs: they must all be in the same context
        // and at least one must belong to the group if one is given
        URI u = null;
        boolean oneURIBelongsToGroup = false;
        // Any blank or non numeric ID fails the whole request with BAD_REQUEST; duplicate IDs are
        // added twice.
        for (String uid : uris.split(",")) {
          try {
            // Load URI
            u = DatabaseQuery.getURIById(db, Long.parseLong(uid));
            if (u == null) {
              if (res != null) {
                res.setError(GeneratorStatus.BAD_REQUEST, "Failed to load URI with ID " + uid);
              }
              return null;
            }

            // Check context matched
            if (!u.getDecodedPath().startsWith(details.context)) {
              if (res != null) {
                res.setError(
                    GeneratorStatus.BAD_REQUEST,
                    "A source URI ("
                        + u.getDecodedPath()
                        + ") is not within the context ("
                        + details.context
                        + ")");
              }
              return null;
            }

            details.addURI(u);

            // If a group is passed to the service,
            // check whether this URI belongs to it
            if (!oneURIBelongsToGroup && group != null) {
              if (URIRule.belongsToGroup(db, u.getId(), group.getName())) {
                oneURIBelongsToGroup = true;
              }
            }

          } catch (DatabaseException e) {
            return serverError("Failed to load URI with ID " + uid + " from DB", e, res);
          } catch (NumberFormatException e) {
            if (res != null) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Invalid URI ID " + uid);
            }
            return null;
          }
        }

        // If no group is passed to the service,
        // check for the group one of the URIs belongs to
        if (group == null) {
          if (u != null) {
            try {
              group = URIRule.getGroupForURI(db, u.getId(), userdetails);
            } catch (DatabaseException ex) {
              return serverError("Failed to load groups for URI with ID " + u.getId(), ex, res);
            }
          }
        } else if (!oneURIBelongsToGroup) {
          if (res != null) {
            res.setError(
                GeneratorStatus.BAD_REQUEST, "No URIs belong to group (" + group.getName() + ")");
          }
          return null;
        }

        details.setGroup(group);
        return details;
      }

      // Normalises the path: e.g. "docs/" with prefix "/ps" becomes "/ps/docs" before the lookup.
      if (!path.startsWith("/")) {
        path = '/' + path;
      }

      String prefix = TemplateConstants.get("sitePrefix");
      if (!path.startsWith(prefix)) {
        path = prefix + path;
      }

      // Chop trailing slash
      if (path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }

      // Scheme and port: default values taken from config
      String host = req.getParameter(StandardParameters.host, req.getHostName());
      String scheme = req.getParameter(StandardParameters.scheme, TemplateConstants.get("documentScheme"));
      // Port defaults to the configured document port and is narrowed to int for the queries.
      long port = req.getParameter(StandardParameters.port, Integer.parseInt(TemplateConstants.get("documentPort")));

      // Single URI to export
      try {
        // The stored path is URL encoded, so the decoded path is encoded before matching.
        uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, (int) port, RuleUtils.URLEncodeFilepath(path));
      } catch (QueryFailedException e) {
        return serverError(
            "Failed to load URI with scheme "
                + scheme
                + ", host "
                + host
                + ", port "
                + port
                + " and path "
                + path,
            e, res);
      }

      // If no URI, it can be a folder group URI
      // in which case all the URIs under it should be added
      if (uri == null) {
        GroupURI guri = null;

        // Try group uris
        try {
          guri =
              DatabaseQuery.getGroupURIBySchemeHostPortPath(
                  db, scheme, host, (int) port, path + "/*");
          if (guri == null) {
            if (res != null) {
              res.setError(
                  GeneratorStatus.NOT_FOUND,
                  "Failed to find URI or Group URI with scheme "
                      + scheme
                      + ", host "
                      + host
                      + ", port "
                      + port
                      + " and path "
                      + path);
            }
            return null;
          }
        } catch (DatabaseException e) {
          return serverError(
              "Failed to load Group URI with scheme "
                  + scheme
                  + ", host "
                  + host
                  + ", port "
                  + port
                  + " and path "
                  + (path + "/*"),
              e, res);
        }

        // Check context matches
        if (context != null && !guri.getPath().startsWith(context)) {
          if (res != null) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Source is not within context (" + context + ")");
          }
          return null;
        }

        // If there is no group in the request,
        // use the group the Group URI belongs to
        if (group == null) {
          try {
            group = GroupURIRule.getGroupForGroupURI(db, guri.getId(), userdetails);
          } catch (DatabaseException ex) {
            return serverError(
                "Failed to load groups for Group URI with ID " + guri.getId(), ex, res);
          }
        } else if (!GroupURIRule.belongsToGroup(guri, group.getName())) {
          if (res != null) {
            res.setError(
                GeneratorStatus.BAD_REQUEST,
                "Group URI does not belong to group (" + group.getName() + ")");
          }
          return null;
        }

        // Permission checks need only the group URI, not the expanded list of documents under it.
        if (forPermissions) {
          // For permission checks, set the group uri
          ExportDetails details =
              new ExportDetails(
                  context != null ? context : GroupURIs.truncatePath(guri.getPath()));
          details.setGroupURI(guri);
          details.setGroup(group);
          return details;
        }
        return filterURIs(
            guri.getScheme(),
            guri.getHost().getName(),
            guri.getPort(),
            GroupURIs.truncatePath(guri.getPath()),
            GroupURIs.truncatePath(guri.getPath()),
            group,
            req,
            res);
      }
    }

    // In a context and doesn't match stop here
    if (context != null && !uri.getDecodedPath().startsWith(context)) {
      if (res != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Source is not within context (" + context + ")");
      }
      return null;
    }

    if (group != null) {
      // Check source URI belongs to the group
      try {
        if (!URIRule.belongsToGroup(db, uri.getId(), group.getName())) {
          if (res != null) {
            res.setError(
                GeneratorStatus.BAD_REQUEST,
                "Source does not belong to group (" + group.getName() + ")");
          }
          return null;
        }
      } catch (DatabaseException ex) {
        return serverError("Failed to check if URI " + uri.getId() + " belongs to Group", ex, res);
      }

    } else {
      // Check group of source
      try {
        group = URIRule.getGroupForURI(db, uri.getId(), userdetails);
      } catch (DatabaseException e) {
        return serverError("Failed to load group for URI " + uri.getId(), e, res);
      }
    }

    // Non folder URIs are exported alone, as are all URIs during permission checks; only folder
    // and unverified types are expanded.
    if ((!"folder".equals(uri.getType()) && !"unverified".equals(uri.getType())) || forPermissions) {
      ExportDetails details =
          new ExportDetails(
              context != null ? context : uri.getDecodedPath().replaceAll("/[^/]+$", ""));
      details.addURI(uri);
      details.setGroup(group);
      return details;
    }

    return filterURIs(
        uri.getScheme(),
        uri.getHost().getName(),
        uri.getPort(),
        uri.getPath(),
        uri.getDecodedPath(),
        group,
        req,
        res);
  }

  /**
   * Filters URIs based on the provided parameters and request.
   *
   * @param scheme The scheme of the URIs to filter.
   * @param host The host of the URIs to filter.
   * @param port The port of the URIs to filter.
   * @param path The path of the URIs to filter.
   * @param decoded The decoded path of the URIs to filter.
   * @param group The group to which the URIs should belong.
   * @param req The generator request, containing the parameters and details for filtering.
   * @param res The generator response used to report errors.
   *
   * @return An instance of <code>ExportDetails</code> representing the filtered URIs.
   */
  private ExportDetails filterURIs(String scheme, String host, int port, String path, String decoded,
      Group group, GeneratorRequest req, GeneratorResponse res) {

    String context = cleanupContext(req.getParameter(StandardParameters.context));
    Database db = req.getDatabase();
    String with = req.getParameter(StandardParameters.with);
    String since = req.getParameter(StandardParameters.since);
    String ranges = req.getParameter(StandardParameters.ranges);
    String includes= req.getParameter(StandardParameters.includes);
    String excludes= req.getParameter(StandardParameters.excludes);

    // Create path pattern filter so we can
    // include/exclude URIs if provided
    URIPathPatternFilter filter = new URIPathPatternFilter(decoded);
    if (includes != null) {
      filter.addIncludePatterns(includes.split(","));
    }
    if (excludes != null) {
      filter.addExcludePatterns(excludes.split(","));
    }

    // ---------------------------------------------------------------------------------------------
    // Without filters
    if (with == null && since == null && ranges == null) {
      try {
        ExportDetails details = new ExportDetails(context != null ? context : decoded);
        details.setGroup(group);
        for (URI u :
            DatabaseQuery.getURIsBySchemeHostPortSubpathCol(
                db, scheme, host, port, path.replaceFirst("/$", "") + "/")) {

          // A URI is kept only if included and not excluded.
          if (filter.hasPatterns()
              && (!filter.isIncluded(u.getDecodedPath()) || filter.isExcluded(u.getDecodedPath()))) {
            continue;
          }
          details.addURI(u);
        }
        return details;
      } catch (DatabaseException e) {
        LOGGER.error("Failed to load list of uris", e);
        return serverError(
            "Failed to load list of URIs with scheme "
                + scheme
                + ", host "
                + host
                + ", port "
                + port
                + " and path "
                + decoded,
            e, res);
      }
    }

    // ---------------------------------------------------------------------------------------------
    // With filters

    // -- Check indexing job isn't running then execute query
    IndexMaster master = IndexMaster.getInstance();
    // Index results may be incomplete while a batch indexing job runs, so filtered export is
    // refused then.
    List<IndexJob> jobs = master.getIndexJobs(db, group);
    for (IndexJob job : jobs) {
      if (job.isBatch()) {
        return serverError("There is a bulk indexing operation currently running", null, res);
      }
    }

    try {
      GenericQuery.Builder builder = new GenericQuery.Builder();
      builder.addType("document");
      builder.group(group);
      builder.database(req.getDatabase());

      // Source based
      builder.addSearchField("psancestor");
      builder.question(decoded);

      // With
      if (with != null && !with.isEmpty()) {
        for (String s : with.split(COMMA)) {
          // All fields facet are dynamic
          int c = s.indexOf(':');

          // Valid syntax field:value
          if (c >= 0) {
            // A reader is taken per facet and released straight after building it.
            IndexReader reader = master.getReader(db, group);
            FieldFacet facet;
            try {
              facet = FieldFacet.newFacet(s.substring(0, c), reader);
            } finally {
              master.release(db, group, reader);
            }
            builder.addFieldFacet(facet, s.substring(c + 1));
          }
        }
      }

      // Since
      if (since != null) {
        try {
          builder.from(ISO8601.parseAuto(since));
        } catch (ParseException e) {
          return serverError("Failed to parse since date " + since, e, res);
        }
      }

      // Ranges
      if (ranges != null && !ranges.isEmpty()) {
        // Get the catalog of the group's index
        Catalog catalog = Catalogs.getCatalog(master.getCatalog(group.getId()));
        // Empty entries, e.g. from "a,,b", are skipped.
        String[] rangesParam = Strings.split(ranges, ',');
        for (String range : rangesParam) {
          if (!range.isEmpty()) {
            builder.addRange(Ranges.createRange(range, catalog == null ? null : catalog.name()));
          }
        }
      }

      // Search documents
      GenericQuery query = builder.build();
      ExportDetails details = new ExportDetails(context != null ? context : decoded);
      details.setGroup(group);

      // page is one based and increments per search; counter keeps counting across pages.
      int page = 1;
      int pageSize = 1000;
      int counter = 0;
      SearchResults results;
      while (true) {
        // 1000 at a time
        results = master.search(db, group, query, pageSize, page++);
        try {
        if (results.getTotalNbOfResults() > 0) {
          // For each, add the URI
          ScoreDoc[] sd = results.getScoreDoc();
          // This assumes the score doc indexes line up with counter across pages; counter is not
          // reset per page.
          while (counter < sd.length) {
            Document doc = results.getDocument(sd[counter++].doc);

            // Check additional filters
            if (filter.hasPatterns()) {
              // Rebuilds the document path from indexed folder and filename fields for pattern
              // matching.
              String subpath = doc.get("psfolder") + '/' + doc.get("psfilename");
              if (!filter.isIncluded(subpath) || filter.isExcluded(subpath)) {
                continue;
              }
            }

            // Get URI
            long uriid = Long.parseLong(doc.get("psid"));
            try {
              URI uri = DatabaseQuery.getURIById(db, uriid);
              if (uri != null) {
                details.addURI(uri);
              } else {
                // An indexed ID with no database row is logged and skipped rather than failing the
                // export.
                LOGGER.error("Failed to load a URI from an indexed URI ID {}", uriid);
              }
            } catch (DatabaseException e) {
              return serverError("Failed to load indexed URI " + uriid, e, res);
            }
          }
        }

        // Done
        if (counter == results.getTotalNbOfResults()) {
          break;
        }
        } finally {
          results.terminate();
        }
      }
      return details;

    } catch (IOException e) {
      return serverError("Failed to read index when applying filters", e, res);
    } catch (IndexException e) {
      return serverError("Failed to apply filters", e, res);
    }
  }

  /**
   * Handle server errors through this method.<br>
   * If {@code res} is not null, sets the error with the message and exception message,
   * otherwise logs the error.<br>
   * Note: this method always returns null, allowing its immediate return within other methods to
   * signal an error condition.
   *
   * @param message The error message to be reported.
   * @param e The exception that caused the error condition, may be null.
   * @param res The generator response object, used to set the error if not null.
   *
   * @return Always returns null, allowing for early return from methods calling this one.
   */
  private ExportDetails serverError(String message, Exception e, GeneratorResponse res) {
    if (res != null) {
      res.setError(
          GeneratorStatus.SERVER_ERROR, message + (e == null ? "" : ": " + e.getMessage()));
    } else {
      LOGGER.error(message, e);
    }
    return null;
  }

  /**
   * Normalises a context: adds a leading slash and the site prefix and drops one trailing slash;
   * e.g. "a/" with prefix "/ps" gives "/ps/a", and "/" gives the prefix.
   */
  private static String cleanupContext(String context) {
    if (context == null) return null;

    String cleaned = context;
    // An empty context stays empty and then receives the prefix.
    if (!cleaned.isEmpty() && cleaned.charAt(0) != '/') {
      cleaned = '/' + cleaned;
    }
    String prefix = TemplateConstants.get("sitePrefix");
    if (!cleaned.startsWith(prefix)) {
      if ("/".equals(cleaned)) {
        cleaned = prefix;
      } else {
        cleaned = prefix + cleaned;
      }
    }
    if (cleaned.endsWith("/")) {
      cleaned = cleaned.substring(0, cleaned.length() - 1);
    }
    return cleaned;
  }

  /**
   * Holds what the export needs: context, group and either a group URI for permission checks or
   * the list of URIs.
   */
  private static class ExportDetails {
    private final String context;
    private final Collection<URI> allURIs = new ArrayList<>();

    private Group group = null;
    private GroupURI groupURI = null;

    public ExportDetails(String context) {
      this.context = context;
    }

    public void setGroup(Group group) {
      this.group = group;
    }

    public void setGroupURI(GroupURI groupURI) {
      this.groupURI = groupURI;
    }

    public void addURI(URI uri) {
      allURIs.add(uri);
    }
  }
}
