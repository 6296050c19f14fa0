package com.obvavik.publisher.core;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.properties.Settings;
import com.obvavik.publisher.ant.AntLogMessage;
import com.obvavik.publisher.ant.AntLogMessage.MessageType;
import com.obvavik.publisher.ant.AntMessageListener;
import com.obvavik.publisher.ant.AntRunner;
import com.obvavik.publisher.exceptions.BuildCancelledException;
import com.obvavik.publisher.utils.XMLTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.obvavik.berlioz.GlobalSettings;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a thread for publishing an item (document) using the publish ant scripts.
 *
 */
public final class PublishThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublishThread.class.getName());

  private final String id;

  private int logLevel = -1;

  private boolean downloadWorking = false;

  /**
   * The script to run.
   */
  private final File script;

  private final Map<String, String> properties;

  /**
   * The collection of messages produced by the worker.
   */
  private final Collection<AntLogMessage> messages = new ConcurrentLinkedQueue<AntLogMessage>();

  /**
   * The target of the script to run.
   */
  private final String target;

  /**
   * Whether cancellation has been requested.
   */
  private volatile boolean cancel = false;

  /**
   * The status of the current build process.
   */
  private MessageType status;

  /**
   * Creates a worker to publish using Ant scripts.
   *
   * @param id The process id.
   * @param script The script to run.
   * @param target The target to use in the script.
   * @param properties The properties to use.
   */
  public PublishThread(String id, File script, String target, Map<String, String> properties) {
    this.id = id;
    this.script = script;
    this.target = target;
    // A copy, so changes the caller makes to its map later do not affect the running job.
    this.properties = new HashMap<String, String>(properties);
    this.status = MessageType.INPROGRESS;

    // write out a message explaining log is started
    messages.add(new AntLogMessage(MessageType.INPROGRESS, "Publish Job started", "0", "starting", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  public void setDownloadWorking(boolean download) {
    this.downloadWorking = download;
  }

  public void setLogLevel(int level) {
    this.logLevel = level;
  }

  public void setLogLevel(String level) {
    if (level == null) {
      // Negative means unset, and getLogLevel then falls back to the global setting. Unrecognised
      // names leave the current level as it is.
      this.logLevel = -1;
    } else if ("info".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_INFO;
    } else if ("debug".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_DEBUG;
    } else if ("verbose".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_VERBOSE;
    } else if ("warn".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_WARN;
    } else if ("error".equalsIgnoreCase(level)) {
      this.logLevel = Project.MSG_ERR;
    }
  }

  /**
   * @return true is the thread is finished
   */
  public boolean isFinished() {
    // Status is read from other threads without synchronisation, so a reader may briefly see a
    // stale value.
    return MessageType.COMPLETE == this.status || MessageType.CANCEL == this.status || MessageType.ERROR == this.status;
  }

  /**
   * Request the cancellation of this thread.
   */
  public void cancel() {
    // Only sets a flag. The build stops at the next Ant event checked by CancelListener, not
    // immediately.
    this.cancel = true;
  }

  /**
   * @return true If the worker as been called to cancel
   */
  public boolean wasCancelled() {
    return this.cancel;
  }

  /**
   * Run the ant script and extract the messages and pass then on.
   */
  @Override
  public void run() {
    AntRunner runner = new AntRunner();

    // forward Ant messages at the configured log level
    runner.addListener(new AntMessageListener(this, getLogLevel()));
    runner.addListener(new CancelListener(this));

    try {
      runner.setProperties(this.properties, false);
      runner.init(this.script.getCanonicalPath(), null, null);

      runner.runTarget(target);
      // The working folder is zipped before the final status is written, so the download link
      // comes before the completion message.
      downloadWorking();
      // A cancel requested after the last Ant event still reports as cancelled rather than
      // complete.
      if (cancel)
        writeCancel();
      else
        writeComplete();
    } catch (BuildCancelledException e) {
      // to catch the Cancel listener
      downloadWorking();
      writeCancel();
      // The return has no effect beyond what finally already does; the runner is destroyed in
      // finally anyway.
      return;
    } catch (Throwable e) {
      // Catches everything, including errors, so the job always reaches a finished status and
      // never stays in progress.
      downloadWorking();
      if (cancel)
        writeCancel();
      else
        writeFail("An error occurred while running the Ant script: " + e.getMessage());
      LOGGER.error("Publish script failed", e);
    } finally {
      runner.destroy();
      runner = null;
    }
  }

  private int getLogLevel() {
    if (this.logLevel >= 0)
      return this.logLevel;

    // try getting from globalsetting
    String level = GlobalSettings.get("logging.level");

    if (level != null) {
      if ("debug".equalsIgnoreCase(level)) {
        return Project.MSG_DEBUG;
      } else if ("verbose".equalsIgnoreCase(level)) {
        return Project.MSG_VERBOSE;
      } else if ("info".equalsIgnoreCase(level)) {
        return Project.MSG_INFO;
      } else if ("warn".equalsIgnoreCase(level)) {
        return Project.MSG_WARN;
      } else if ("error".equalsIgnoreCase(level)) {
        return Project.MSG_ERR;
      }
    }

    return Project.MSG_INFO;
  }

  /**
   * Add a message to the list of messages, this is called by the Ant task listener.
   *
   * @param msg The message
   */
  public void pushAntLogMessage(AntLogMessage msg) {
    // Once finished, late messages are ignored so the final status message stays last.
    if (msg.isEmpty() || isFinished())
      return;
    // Only the latest in-progress message is kept, so progress reports replace each other instead
    // of piling up.
    if (msg.isType(MessageType.INPROGRESS)) {
      List<AntLogMessage> toremove = new ArrayList<AntLogMessage>();
      for (AntLogMessage lmsg : this.messages) {
        if (lmsg.isType(MessageType.INPROGRESS)) {
          toremove.add(lmsg);
        }
      }
      this.messages.removeAll(toremove);
    }
    this.messages.add(msg);
  }

  private void downloadWorking() {
    if (downloadWorking) {
      final Path working = new File(this.properties.get("ps-working")).toPath();
      String sessionPath = this.properties.get("ps-sessionfolder") + this.properties.get("ps-groupFolderNoPrefix")+ "/ps-working.zip";
      final File sessionRoot = new File(Settings.getContextPath(), "/WEB-INF/state/publish/session");
      final File session = new File(Settings.getContextPath(), "/WEB-INF/state/publish/session/"+sessionPath);

      try {
        // The zip target is built from request properties, so it must resolve inside the session
        // root. A path containing ".." that escapes it is refused.
        if (!session.getCanonicalFile().toPath().startsWith(sessionRoot.getCanonicalFile().toPath())) {
          this.messages.add(new AntLogMessage(MessageType.ERROR, "Unable to zip working folder: invalid session path"));
          return;
        }
      } catch (IOException ex) {
        this.messages.add(new AntLogMessage(MessageType.ERROR, "Unable to zip working folder: "+ex.getMessage()));
        return;
      }

      // Only regular files are stored. Empty folders do not appear in the zip, and entry names use
      // the platform separator.
      try (ZipOutputStream zout = new ZipOutputStream(FileUtils.openOutputStream(session))) {
        Files.walkFileTree(working, new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            zout.putNextEntry(new ZipEntry(working.relativize(file).toString()));
            Files.copy(file, zout);
            zout.closeEntry();
            return FileVisitResult.CONTINUE;
          }
        });
      } catch (IOException ex) {
        this.messages.add(new AntLogMessage(MessageType.ERROR, "Unable to zip working folder: "+ex.getMessage()));
        return;
      }

      // The last flag passed here marks the text for raw output, so the link element is written as
      // markup rather than escaped.
      this.messages.add(new AntLogMessage(MessageType.INFO, "<downloadWorkingLink>"+XMLTools.escape(this.properties.get("ps-engineUrl")+"/session/"+sessionPath)+"</downloadWorkingLink>", null, null, true));
    }
  }

  private void writeComplete() {
    this.status = MessageType.COMPLETE;
    this.messages.add(new AntLogMessage(MessageType.COMPLETE, "Publishing Complete"));
  }

  /**
   * Write out the build cancelled message.
   */
  private void writeCancel() {
    this.status = MessageType.CANCEL;
    this.messages.add(new AntLogMessage(MessageType.CANCEL, "Publishing Cancelled"));
  }

  /**
   * Write out the build failed message.
   *
   * @param error the fail message of the build.
   */
  private void writeFail(String error) {
    this.status = MessageType.ERROR;
    this.messages.add(new AntLogMessage(MessageType.ERROR, error));
    this.messages.add(new AntLogMessage(MessageType.FAIL, "Publishing Failed"));
  }

  /**
   * Write the messages from the worker to the writer.
   *
   * @param xml the writer.
   * @throws IOException If the writer encountered a problem with the output stream.
   */
  public void getMessages(XMLWriter xml, boolean peek) throws IOException {
    xml.openElement("publish", true);
    xml.attribute("id", this.id);

    xml.openElement("parameters");
    for (String prop : this.properties.keySet()) {
      // A property with a null value would throw here; the copied map has no such guard.
      xml.element(prop, this.properties.get(prop).toString());
    }
    xml.closeElement();

    xml.element("status", this.status.toString());

    // Locks the queue so two readers do not consume the same messages.
    synchronized (messages) {
      if (this.messages != null && !this.messages.isEmpty()) {
        // re-initialise the worker messages
        List<AntLogMessage> toremove = new ArrayList<AntLogMessage>();
        Iterator<AntLogMessage> msgs = this.messages.iterator();

        while (msgs.hasNext()) {
          AntLogMessage msg = msgs.next();
          msg.toXML(xml);
          if (!peek) {
            // Keeps the newest message so the next read still has context; it is marked as logged
            // so it is not reported as new again.
            if (msgs.hasNext()) {
              toremove.add(msg);
            } else {
              msg.setLogged(true);
            }
          }
        }
        this.messages.removeAll(toremove);
      }
    }
    xml.closeElement();
  }

  public String getMessages(boolean peek) {
    XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      getMessages(xsw, peek);
      return xsw.toString();
    } catch (IOException e) {
      LOGGER.error("Failed to write log messages as XML", e); //$NON-NLS-1$
      throw new UnforeseenException(e);
    }

  }

  /**
   * Listen for a cancellation request.
   */
  private static final class CancelListener implements BuildListener {

    /** The parent */
    private final PublishThread parent;

    /**
     * Creates a new cancel listener.
     *
     * @param dad the publisher worker.
     */
    public CancelListener(PublishThread dad) {
      this.parent = dad;
    }

    @Override
    public void buildFinished(BuildEvent event) {
    }

    @Override
    public void buildStarted(BuildEvent event) {
    }

    @Override
    public void messageLogged(BuildEvent event) {
      // Throwing from any Ant event aborts the build; run() catches this as
      // BuildCancelledException.
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }

    @Override
    public void targetFinished(BuildEvent event) {
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }

    @Override
    public void targetStarted(BuildEvent event) {
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }

    @Override
    public void taskFinished(BuildEvent event) {
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }

    @Override
    public void taskStarted(BuildEvent event) {
      if (this.parent.wasCancelled()) throw new BuildCancelledException();
    }
  }
}
