/*
 * Runs Ant publish jobs on a cached thread pool as a singleton, and tracks them in one shared
 * static PublishThreadList. Jobs are indexed both by a caller-supplied id and by a key built from
 * the publish properties. publish refuses to start a job while an unfinished one holds the same
 * key, and reports that job's id, status and last message. A finished job under the key is dropped
 * and replaced. cancel, peek and getProgressMessage find a job by id or by the same key, and
 * unknown jobs get a fixed "not running" XML reply.
 */
package com.obvavik.publisher.core;

import com.obvavik.common.util.Base64;
import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.xml.XMLUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The list of threads queued to publish content using Ant.
 *
 */
public final class PublishManager {

  /**
   * Created eagerly at class load; the private constructor leaves getInstance as the only way to
   * reach it.
   */
  private static final PublishManager INSTANCE = new PublishManager();

  private static final Logger LOGGER = LoggerFactory.getLogger(PublishManager.class);

  /**
   * Evaluates to 4, just below Thread.NORM_PRIORITY (5), so publishing threads yield to
   * normal-priority work.
   */
  private static final int THREAD_PRIORITY = Math.round(4.0F);

  /**
   * Hold the list of threads (a thread is removed when a finished job is published again or
   * when its progress is read with removal of completed jobs requested).
   */
  private static PublishThreadList threadsList = new PublishThreadList();

  /**
   * Service to execute tasks from.
   */
  private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r,
          "Publishing Thread with priority of " + THREAD_PRIORITY);
      t.setPriority(THREAD_PRIORITY);
      return t;
    }
  });

  private PublishManager() {
  }

  /**
   * @return publish manager instance
   */
  public static PublishManager getInstance() {
    return INSTANCE;
  }

  /**
   * Publish the specified content.
   */
  public void publish(String id, File script, String target, String level, boolean download, Map<String, String> properties) throws AlreadyRunningException {
    // The script must be an existing regular file; directories and missing paths are rejected
    // before any lookup.
    if (script == null || !script.exists() || !script.isFile())
      throw new IllegalArgumentException("Invalid publish script");

    // Two publishes whose properties produce the same key are treated as the same target, so only
    // one may run at a time.
    String key = buildPublishKey(properties);

    if (threadsList.hasKey(key)) {
      PublishThread thread = threadsList.getWithKey(key);

      if (!thread.isFinished()) {
        // Peek mode, so this check does not consume the running job's queued messages.
        String messages = thread.getMessages(true);
        MessagesParser handler = new MessagesParser();
        try {
          XMLUtils.parse(handler, new StringReader(messages), false);
        } catch (BerliozException ex) {
          LOGGER.error("Failed to parse publish job messages: {}", ex);
          // If the job's own XML cannot be parsed, the caller still gets AlreadyRunningException,
          // only without id, status or message.
          throw new AlreadyRunningException(null, null, null);
        }

        throw new AlreadyRunningException(handler.jobid, handler.status, handler.lastMessage);
      }

      // The finished job is removed so the new one can take over its key.
      threadsList.removeWithKey(key);
    }

    PublishThread cpdt = new PublishThread(id, script, target, properties);
    cpdt.setLogLevel(level);
    cpdt.setDownloadWorking(download);

    this.threadPool.execute(cpdt);
    // The working folder root is stored with the job so that isWorkingFolderInUse can report it.
    threadsList.add(id, key, cpdt, getWorkingFolderRoot(properties));
  }

  private String getWorkingFolderRoot(Map<String, String> properties) {
    String root = properties.get("ps-working");
    // Trims the path back to its first ps-upload, ps-folder, ps-uri or ps-group segment, e.g.
    // "/data/ps-folder/abc/def" becomes "/data/ps-folder". A path with no such segment is returned
    // unchanged.
    return root == null ? null : root.replaceAll("((/|\\\\)ps-(upload|folder|uri|group))(/|\\\\).*?$", "$1");
  }

  public boolean isWorkingFolderInUse(File folder) {
    // Exact string match against the stored roots, so a path spelled differently from the
    // ps-working value will not match.
    return threadsList.hasWorkingFolder(folder.getAbsolutePath());
  }

  /**
   * Only sets the job's cancel flag; an unknown id is ignored.
   */
  public void cancel(String processID) {
    PublishThread thread = threadsList.getWithID(processID);
    if (thread != null)
      thread.cancel();
  }

  public void cancel(Map<String, String> properties) {
    PublishThread thread = threadsList.getWithKey(buildPublishKey(properties));

    if (thread != null)
      thread.cancel();
  }

  public Map<String, StringBuffer> peek(Collection<String> processIDs) {
    Map<String, StringBuffer> msgs = new HashMap<String, StringBuffer>();

    // A null or empty collection means every registered job.
    for (String id : (processIDs == null || processIDs.isEmpty()) ? this.threadsList.getIDs() : processIDs) {
      PublishThread thread = this.threadsList.getWithID(id);
      // Peek mode leaves each job's messages queued.
      StringBuffer sb = thread == null ? notRunning(id) : new StringBuffer(thread.getMessages(true));

      msgs.put(id, sb);
    }

    return msgs;
  }

  public StringBuffer getProgressMessage(String processID, boolean removeIfCompleted) {
    PublishThread thread = this.threadsList.getWithID(processID);

    if (thread == null)
      return notRunning(processID);

    boolean finished = thread.isFinished();
    // Non-peek read: the job drops every returned message except the last, so later calls see only
    // new messages.
    String msg = thread.getMessages(false);

    if (removeIfCompleted && finished)
      this.threadsList.removeWithID(processID);

    return new StringBuffer(msg);
  }

  public StringBuffer getProgressMessage(Map<String, String> props, boolean removeIfCompleted) {
    String key = buildPublishKey(props);

    PublishThread thread = this.threadsList.getWithKey(key);

    // A key lookup has no id to report, so the reply carries an empty one.
    if (thread == null)
      return notRunning("");

    if (removeIfCompleted && thread.isFinished())
      this.threadsList.removeWithKey(key);

    // The job was fetched before removal, so its messages can still be read after it leaves the
    // list.
    return new StringBuffer(thread.getMessages(false));
  }

  /**
   * Build the "not running" message for a process.
   *
   * @param processID the process id
   * @return the message as XML
   */
  private static StringBuffer notRunning(String processID) {
    // Uses the same publish/status/message layout that running jobs produce, so callers parse both
    // the same way.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

    xml.openElement("publish", true);
    xml.attribute("id", processID == null ? "" : processID);
    xml.element("title", "Publishing Action Not Running");
    xml.element("status", "error");
    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText("This publishing action is not currently running, "
        + "this may be because the same object has been published again.");
    xml.closeElement();
    xml.closeElement();

    return new StringBuffer(xml.toString());
  }

  private static String buildPublishKey(Map<String, String> properties) {
    String uriPath = properties.get("ps-uriPath");

    if (uriPath != null) {
      return properties.get("ps-uriScheme") + "://" + properties.get("ps-uriHost") + ":"
          + properties.get("ps-uriPort") + uriPath;
    }

    String uploadPath = properties.get("ps-uploadPath");

    if (uploadPath != null) {
      return properties.get("ps-host") + ":" + properties.get("ps-port") + "/"
          + properties.get("ps-groupName") + "/.upload/" + properties.get("ps-username") + uploadPath;
    }

    return "http://" + properties.get("ps-host") + ":" + properties.get("ps-port")
        + properties.get("ps-groupFolder");
  }

  /**
   * Creates a folder name from a hash of the session id.
   *
   * @param jsessionid the session id
   * @return the folder name, or null if the session id is null
   */
  public static String createSessionFolder(String jsessionid) {
    // A null session id gives a null folder name, not an exception.
    if (jsessionid == null)
      return null;

    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(jsessionid.getBytes("UTF-8"));
      String hash = new String(Base64.encode(sha.digest()));

      // check for "unfriendly" characters
      StringBuilder toreturn = new StringBuilder();
      // Removes these characters, plus anything at or below space or at or above DEL, from the
      // encoded hash.
      String notAllowedInFolder = "/\\?%*:|<>$+=";
      int space = 32;
      int del = 127;
      for (int i = 0; i < hash.length(); i++) {
        char c = hash.charAt(i);
        if (notAllowedInFolder.indexOf(c) == -1 && c > space && c < del)
          toreturn.append(c);
      }
      return toreturn.toString();
    } catch (NoSuchAlgorithmException ex) {
      // SHA-256 and UTF-8 are required on every Java platform, so these branches are not expected
      // to run.
      throw new IllegalStateException("Failed to create session folder", ex);
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("Failed to create session folder", ex);
    }
  }

  /**
   * Keeps the publish element's id and the text of the last status and last message elements; each
   * later match overwrites the earlier one.
   */
  private static final class MessagesParser extends DefaultHandler {

    private String jobid = null;
    private String status = null;
    private String lastMessage = null;

    private StringBuilder text = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      if ("status".equals(localName) || "message".equals(localName)) {
        this.text = new StringBuilder();
      } else if ("publish".equals(localName)) {
        this.jobid = attributes.getValue("id");
      }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
      // Text outside status or message elements is ignored because the buffer is null.
      if (this.text != null)
        this.text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("status".equals(localName) && this.text != null) {
        this.status = this.text.toString();
      } else if ("message".equals(localName) && this.text != null) {
        this.lastMessage = this.text.toString();
      }
      // Reset after every end tag, so a child element inside a message stops collection and that
      // message is not recorded.
      this.text = null;
    }
  }
}
