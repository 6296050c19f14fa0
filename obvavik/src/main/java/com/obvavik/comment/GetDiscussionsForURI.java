/*
 * Returns, as XML or JSON, the discussions on one URI, grouped by fragment locator.
 * getPermissionCheck adds a view check for an internal URI taken from the url parameter or the
 * request URI, and wraps it in a member view check when a member is set. process resolves the URI
 * from either the url or the request URI (giving both is an error) and builds the caller's group
 * names. It then queries discussions keyed by fragment and writes one locator per fragment,
 * folding each "//Discussion" keyed list into its base fragment. outputDiscussions writes the
 * unattached discussions, and outputAttachedTo writes the root comments of the attached ones.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Returns all discussions for a specific URI
 */
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetDiscussionsForURI implements Generator, SingleCheck {

  // Default for the results parameter; the value is then capped by DatabaseQuery.getMaxPageSize.
  private static final long DEFAULT_MAX_NB = 1000;
  
  // Default comment limit per discussion, used when comments is "all" or "archive", and for
  // archived attached discussions only as a limit of 1.
  private static final long DEFAULT_DISCUSSION_SIZE = 100;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Stays NoCheck for an external URI or a malformed url; process then reports the malformed url
    // as a bad request.
    PermissionCheck check = new NoCheck();
    // check access to uri
    if (req.getParameter(StandardParameters.url) != null) {
      try {
        // The external test uses the normalized URL, but ViewURICheck receives the raw parameter
        // string.
        if (!URIRule.isExternal(RuleUtils.URLEncodeNormalize(req.getParameter(StandardParameters.url)), req.getDatabase())) {
          check = new ViewURICheck(req.getParameter(StandardParameters.url));
        }
      } catch (MalformedURLException e) {
        // handled later
      }
    } else if (req.getURI() != null && !URIs.isExternal(req.getURI())) {
      check = new ViewURICheck(req.getURI());
    }
    // check access for member
    if (req.getMember() != null)
      return new ViewMemberCheck(req.getMember(), check);
    return check;
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    // Read parameters
    int max_results = (int)req.getParameter(StandardParameters.results, DEFAULT_MAX_NB);
    max_results = DatabaseQuery.getMaxPageSize(max_results);
    int discussion_size = (int)req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);
    String comments = req.getParameter(StandardParameters.comments, "all");
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    String attachedto = req.getParameter(StandardParameters.attachedto, "all");
    boolean archived = req.getParameter(StandardParameters.archived, false);
    Database db = req.getDatabase();
    URI uri = req.getURI();
    String fragment = req.getParameter(StandardParameters.fragment);
    // if the URL is set, get the URI and the fragment from the URL
    String url = req.getParameter(StandardParameters.url);
    if (url != null) {
      if (uri != null) {
        // Rejected outright rather than letting one of the two win.
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS, "Can not specifiy both uri and url.");
        return;
      }
      try {
        URL url_obj = RuleUtils.URLEncodeNormalize(url);
        uri = URIRule.getURIByURL(db, url_obj);
        if (uri == null) {
          res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.URL_NOT_FOUND, "No URI found for URL: " + url);
          return;
        }
        // The url's own ref (the part after '#') replaces any fragment parameter, and it is null
        // when the url has none.
        fragment = url_obj.getRef();
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_INVALID);
        return;
      }
    } else if (uri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_NOT_SPECIFIED);
      return;
    }
    UserDetails userdetails;
    if (req.getMember() != null)
      userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    else
      userdetails = SecurityUtils.getDefaultUserDetails();
    // Copied into a new list because the names are changed below; the flag keys are used as group
    // names.
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());
    Group cur_group = req.getGroup();
    // An administrator also sees the current group's discussions even without being a member of
    // it.
    if (cur_group != null && !grps.contains(cur_group.getName()) && MemberRule.isAdministrator(userdetails.flags()))
      grps.add(cur_group.getName());
    // Unless returngroups is "all", "admin" is dropped from both the query groups and the groups
    // written out.
    if (!"all".equals(returngroups))
      grps.remove("admin");
    Collection<Group> grpc = GroupRule.getGroupsByNames(db, grps);

    UniversalPrinter out = res.getUniversalWriter();
    
    // The finally block's endObject and flush close this URI output even when the query or the
    // writing throws.
    out.writeURI(uri, false);
    try {
      boolean include_attachedto = !"none".equals(attachedto);
      boolean include_returngroups = !"none".equals(returngroups);
      // get discussion fragments for the uri
      Map<String, List<Discussion>> loc_map = DatabaseQuery.getDiscussionsFragmentsByURIGroups(db, uri, grps, fragment, include_attachedto, max_results);
      // output the locators and discussions
      out.startCollection("locators", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Map.Entry<String, List<Discussion>> entry : loc_map.entrySet()) {
        List<Discussion> discussions = entry.getValue();
        // fragment
        String origfrag = entry.getKey();
        String curfrag = origfrag;
        List<Discussion> disc_discussions = null;
        // The null key is the fragment-less entry, written out as "default".
        if (curfrag == null) {
          curfrag = "default";
        }
        // "//Discussion" is 12 characters, so "intro//Discussion" becomes "intro". It is skipped
        // when "intro" is also a key, because that entry picks it up through the lookup below.
        // "default//Discussion" is skipped when the null key exists.
        if (curfrag.endsWith("//Discussion")) {
          // discussion fragment: strip the "//Discussion" suffix
          curfrag = curfrag.substring(0, curfrag.length()-12);
          if (loc_map.containsKey(curfrag) || ("default".equals(curfrag) && loc_map.containsKey(null))) {
            continue;
          }
        } else {
          disc_discussions = loc_map.get(curfrag + "//Discussion");
        }
        // A locator is written only when its own list or its "//Discussion" list has at least one
        // discussion.
        if (discussions.isEmpty() && ((disc_discussions == null) || disc_discussions.isEmpty())) {
          continue;
        }
        // create locator object
        out.startObject("locator");
        out.field("fragment", curfrag);
        // output discussions for the current fragment
        outputDiscussions(out, db, discussions, grpc, comments, include_returngroups, archived, discussion_size);
        if (disc_discussions != null) {
          outputDiscussions(out, db, disc_discussions, grpc, comments, include_returngroups, archived, discussion_size);
        }
        if (include_attachedto) {
          // origfrag, not curfrag, is used for the locator lookup, so the default entry looks up a
          // null fragment and an unpaired "//Discussion" key keeps its full key.
          outputAttachedTo(out, db, discussions, grpc, uri, origfrag, include_returngroups, archived);
          if (disc_discussions != null) {
            outputAttachedTo(out, db, disc_discussions, grpc, uri, origfrag, include_returngroups, archived);            
          }
        }
        out.endObject();
      }
      out.endCollection();
    } finally {
      out.endObject();
      out.flush();
    }
  }

  // Writes an attachedto collection with the root comment of each attached discussion; unattached
  // ones are left to outputDiscussions. The locator is looked up once, on the first root comment
  // found, and is null when no locator matches frag.
  private void outputAttachedTo(UniversalPrinter out, Database db, List<Discussion> discussions, Collection<Group> grpc, URI uri, String frag, boolean include_groups, boolean archived) throws IOException {
    Locator loc = null;
    out.startCollection("attachedto", OutputPrinter.CollectionOption.JSON_ONLY);
    // write comment objects
    for (Discussion discussion : discussions) {
      if (discussion.isAttached()) {
        // Archived mode loads one archive comment; otherwise only the root comment is loaded.
        if (archived)
         discussion.loadArchiveComments(db, 1);
        else
          discussion.loadRootComment(db);
        XLink xl = discussion.getRootComment();
        if (xl != null) {
          if (loc == null) {
            Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, frag));
            loc = loci.hasNext() ? loci.next() : null;
          }
          out.startObject("attachedto");
          out.writeComment(xl, db, loc, include_groups?grpc:null, true, true, true, false);
          out.endObject();
        }
      }
    }
    out.endCollection();
  }

  // Writes only unattached discussions. Comments are loaded by mode: "all" and "archive" up to
  // discussion_size, "first" and "last" load one comment, and "none" loads only the reply count.
  // Any other value loads nothing.
  private void outputDiscussions(UniversalPrinter out, Database db, List<Discussion> discussions, Collection<Group> grpc, String comments, boolean include_groups, boolean archived, int discussion_size) throws IOException {
    // write discussion objects
    for (Discussion disc : discussions) {
      if (!disc.isAttached()) {
        if ("all".equals(comments)) {
          disc.loadAllComments(db, discussion_size);
        } else if ("first".equals(comments)) {
          disc.loadFirstComment(db);
        } else if ("last".equals(comments)) {
          disc.loadLastComment(db, true);
        } else if ("archive".equals(comments)) {
          disc.loadArchiveComments(db, discussion_size);
        } else if ("none".equals(comments)) {
          disc.loadReplyCount(db);
        }
        // A discussion is written when archived is set, or when it has a non-negative reply count,
        // a root comment or a non-empty reply list.
        if (archived || (disc.getReplyCount() != null && disc.getReplyCount() >= 0) || disc.getRootComment() != null || (disc.getReplies() != null && !disc.getReplies().isEmpty())) {
          out.writeDiscussion(disc, null, include_groups?grpc:null);
        }
      }
    }
  }

}
