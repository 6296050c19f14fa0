/*
 * Runs an AntScript in the background to preview an upload; the script is attached through
 * setAntScript before the thread runs, and cancellation and progress output are forwarded to it
 * when present.
 */
package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

public final class PreviewThread extends ProcessThread {

  private AntScript _script;

  PreviewThread(String username, Group group, LoadingZone zone) {
    super(username, "Preview", group);
  }

  public void setAntScript(AntScript script) {
    this._script = script;
  }

  @Override
  public void cancel() {
    super.cancel();
    if (this._script != null) {
      this._script.cancel();
    }
  }

  @Override
  public void process() {
    // Without a script the thread reports a failure; an exception from the script is also turned
    // into a failure message.
    if (this._script == null) {
      fail("No preview script to run!");
    } else {
      try {
        setName("Preview of " + this._script.getProcessedFile().getPath());
        this._script.run();
      } catch (Exception ex) {
        fail("Loading Thread failed: "+ex.getMessage());
      }
    }
    complete("Success!!");
  }

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    // Nothing is written when no script is attached.
    if (this._script != null) {
      this._script.toXML(xml);
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    if (this._script != null) {
      this._script.print(out);
    }
  }

}
