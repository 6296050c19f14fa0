/*
 * Starts a background thread that indexes the help content, and answers at once with that thread's
 * current state. Only logged-in members who pass the admin check may call it, and the reply can be
 * XML or JSON.
 */
package com.obvavik.search.help;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

/**
 * Starts a thread indexing all the help content.
 */
@Requires(member = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class HelpIndexing implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Only the exact value "true" clears the index first; an absent or other value means false.
    boolean clear = "true".equals(req.getParameter(StandardParameters.clear));
    // Initialise thread
    final HelpIndexingThread thread = HelpIndexingThread.newInstance(req.getMember().getUsername());
    // Set before start, since the thread reads this flag while it runs.
    thread.setClearFirst(clear);
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("help-indexing");
    // Prints the thread's state at this moment; the work goes on after the response, which is why
    // the status is ACCEPTED.
    thread.print(out);
    out.endObject();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }
}
