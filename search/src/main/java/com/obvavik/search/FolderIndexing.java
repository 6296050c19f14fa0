/*
 * Starts background indexing of one folder within a group. The permission check lets a request
 * through only when its URI is a folder and the member can edit the group. Processing then builds
 * a group indexing thread scoped to that folder's ID and adds the content types the request asks
 * for. It hands the thread to the shared process manager and prints the thread's state under a
 * folder-indexing object, without waiting for indexing to finish.
 */
package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.search.utils.IndexingThreadBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A generator that indexes a folder in a specified group.
 *
 */
@Requires(group=true, member=true, uri=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class FolderIndexing implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (!"folder".equals(req.getURI().getType()))
      return new ForbiddenCheck();
    else
      return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // When there is no types parameter, the default empty string matches none of the three names
    // checked below, so no type is added to the thread.
    List<String> types = Arrays.asList(Strings.split(req.getParameter(StandardParameters.types, ""), ','));
    GroupIndexingThread thread =  GroupIndexingThread.newInstance(req.getMember().getUsername(),
        "Indexing folder "+ req.getURI().getDecodedPath() +" in group "+ req.getGroup().getName(),
        req.getGroup());

    thread.setFolderID(req.getURI().getId());
    if (types.contains("document")) thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.DOCUMENT);
    if (types.contains("comment"))  thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.COMMENT);
    if (types.contains("version"))  thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.VERSION);

    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    // Result as a UniversalWriter so can be returned in both XML and JSON
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("folder-indexing");

    thread.print(out);
    out.endObject();

    // Accepted is set because the started thread keeps indexing after this response is returned.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
