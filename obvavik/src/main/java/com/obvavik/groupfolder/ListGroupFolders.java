/*
 * Lists a group's folder URIs as an XML or JSON object, optionally with sharing details for a
 * member. getETag builds the whole output, stores it with its request in thread-local fields and
 * returns its MD5 hash. process reuses that output when called with the same request object on the
 * same thread, otherwise builds it again, and clears both fields either way. createOutput picks
 * the URIs, sorts them by path, filters them and writes each through a UniversalPrinter into a
 * string.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(database = true, group = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class ListGroupFolders implements Generator, SingleCheck, Cacheable {
  private final static Logger LOGGER = LoggerFactory.getLogger(ListGroupFolders.class);

  // Holds the output built by getETag for the calling thread. process builds the output itself
  // when nothing is stored for the same request.
  private ThreadLocal<String> threadOutput = new ThreadLocal<String>();

  // The request for which threadOutput was built.
  private ThreadLocal<GeneratorRequest> threadRequest = new ThreadLocal<GeneratorRequest>();

  // Orders URIs by path using String.compareTo, so ordering is case-sensitive by char value ("B/x"
  // before "a/x"). A null first argument counts as smaller and a null second as larger.
  private static final Comparator<GroupURI> PATH_ALPHABETICAL_ORDER = new Comparator<GroupURI>() {
    @Override
    public int compare(GroupURI guri1, GroupURI guri2) {
      if (guri1 == null)
        return -1;

      if (guri2 == null)
        return 1;

      return guri1.getPath().compareTo(guri2.getPath());
    }
  };

  public ListGroupFolders() {
    // default constructor
  }

  // When the request names a member, the group view check is wrapped in a member view check;
  // otherwise only the group check applies.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    if (req.getMember() != null)
      return new ViewMemberCheck(req.getMember(), new ViewGroupCheck(req.getGroup()));
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {

    // Both flags default to true and are read the same way in process, so a stored output matches
    // what process would build itself.
    boolean owned = req.getParameter(StandardParameters.owned, true);
    boolean sharing = req.getParameter(StandardParameters.sharing, true);

    // Add to check if in cache
    String output = createOutput(req.getDatabase(), req.getGroup(), req.getMember(), sharing, owned, req.getOutputType());
    // Stored so that the following process call on this thread can print the same text whose hash
    // became the ETag, without querying again.
    this.threadOutput.set(output);
    this.threadRequest.set(req);
    return MD5.hash(output);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    boolean owned = req.getParameter(StandardParameters.owned, true);
    boolean sharing = req.getParameter(StandardParameters.sharing, true);
    // Get from cache
    String output = this.threadRequest.get() == req ? this.threadOutput.get() : null;
    this.threadOutput.remove();
    this.threadRequest.remove();
    if (output == null) {
      output = createOutput(req.getDatabase(), req.getGroup(), req.getMember(), sharing, owned, req.getOutputType());
    }
    res.getPrinter().print(output);
  }

  private String createOutput(Database db, Group group, @Nullable Member member, boolean sharing, boolean owned, OutputType outputType) throws IOException, DatabaseException {
    GroupURI dguri = GroupURIRule.getDefaultGroupURI(group);
    List<GroupURI> guris;
    // With owned set, a default URI present and a non-project group, folders are looked up by the
    // default URI's scheme, host, port and truncated path plus the group id. Otherwise the group's
    // own URIs are copied into a list so they can be sorted.
    if (owned && dguri != null && !GroupRule.isProject(group)) {
      guris = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathGroup(db, dguri.getScheme(), dguri.getHost().getName(),
          dguri.getPort(), GroupURIs.truncatePath(dguri.getPath()), group.getId());
    } else {
      guris = new ArrayList<>(group.getGroupURIsCol());
    }

    Collections.sort(guris, PATH_ALPHABETICAL_ORDER);

    StringWriter s = new StringWriter();
    UniversalPrinter out = UniversalPrinter.newWriter(s, outputType);
    out.startObject("groupfolders");

    UserDetails userdetails = null;
    // Sharing details are loaded once per call, only when a member is given and sharing is on, and
    // are reused for every folder.
    if (member != null && sharing)
      userdetails = new UserDetailsManager().get(db, member.getId());

    out.startCollection("groupfolders", OutputPrinter.CollectionOption.JSON_ONLY);

    for (GroupURI guri : guris) {
      Boolean shared = null;
      // External URIs are not queried, and a failed query is only logged; both leave shared null,
      // which the filter below treats like a shared folder.
      if (!guri.getExternal()) {
        try {
          shared = GroupURIRule.isShared(db, guri);
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load shared groups for GroupURI {}", guri.getId(), ex);
        }
      }

      // skip general group URIs, wildcard paths and unshared non-default folders
      if (!GroupURIRule.isGeneralGroupURI(guri, group) && !guri.getPath().endsWith("%") && (shared == null || shared || GroupURIRule.isDefaultGroupURI(guri, group))) {
        // writeGroupFolder leaves the folder's object open until the endObject below, so the
        // optional sharing details are written inside it.
        out.writeGroupFolder(guri, false, shared);

        if (userdetails != null)
          out.writeGroupFolderSharingDetails(guri, userdetails, db);

        out.endObject();
      }
    }
    out.endCollection();
    out.endObject();

    return s.toString();
  }
}
