// Stand-in for the outside library org.obvavik.flint (class IndexManager), written from its callers.
package org.obvavik.flint;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentFetcher;
import org.obvavik.flint.content.ContentTranslator;
import org.obvavik.flint.content.ContentTranslatorFactory;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;
import org.obvavik.flint.lucene.LuceneDeleteRule;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.LuceneUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Queues indexing jobs and runs them on its own threads.
 *
 * <p>Jobs run by priority, then in the order they were queued; two jobs of the same index never
 * run at the same time. A job fetches its content, translates it to XML, transforms that XML
 * with the index templates into documents, adds the fields of the index, then replaces the
 * documents selected by the delete rule of the content. Indexes are committed when there is no job
 * to run, and at least every 30 seconds.
 */
public final class IndexManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexManager.class);

  /** Longest time between commits while jobs keep running (ms). */
  private static final long COMMIT_INTERVAL = 30000;

  private final ContentFetcher fetcher;

  private final IndexListener listener;

  private final List<ContentTranslatorFactory> factories = new CopyOnWriteArrayList<>();

  private volatile ContentTranslator defaultTranslator = null;

  /** Queued jobs, guarded by this. */
  private final TreeSet<IndexJob> queue = new TreeSet<>();

  /** Running jobs, guarded by this. */
  private final List<IndexJob> running = new ArrayList<>();

  /** Indexes with a running job, guarded by this. */
  private final Set<LuceneIndex> busy = new HashSet<>();

  private final Set<LuceneIndex> uncommitted = ConcurrentHashMap.newKeySet();

  private final List<Thread> threads = new ArrayList<>();

  private volatile boolean stopped = false;

  private volatile long lastCommit = System.currentTimeMillis();

  /**
   * Creates the manager and starts its threads.
   *
   * @param fetcher  builds the content of the jobs
   * @param listener told about jobs and batches
   * @param threads  the number of threads running the jobs
   * @param slowLane whether jobs flagged for the slow lane run on a thread of their own
   */
  public IndexManager(ContentFetcher fetcher, IndexListener listener, int threads, boolean slowLane) {
    this.fetcher = fetcher;
    this.listener = listener;
    int count = Math.max(1, threads);
    for (int i = 0; i < count; i++) {
      this.threads.add(newThread("flint-indexing-" + (i + 1), slowLane ? Boolean.FALSE : null));
    }
    if (slowLane) this.threads.add(newThread("flint-indexing-slow", Boolean.TRUE));
    for (Thread t : this.threads) t.start();
  }

  public void registerTranslatorFactory(ContentTranslatorFactory factory) {
    this.factories.add(factory);
  }

  /**
   * @param translator the translator for media types no factory supports
   */
  public void setDefaultTranslator(ContentTranslator translator) {
    this.defaultTranslator = translator;
  }

  public void setThreadPriority(int priority) {
    int p = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
    for (Thread t : this.threads) t.setPriority(p);
  }

  // Queueing
  // ----------------------------------------------------------------------------------------------

  /**
   * Queues the indexing of a content item.
   */
  public void index(String contentID, ContentType type, LuceneIndex index, Requester requester, IndexJob.Priority priority,
      boolean slowLane, Map<String, String> parameters) {
    add(new IndexJob(contentID, type, index, requester, priority, null, parameters, false, slowLane));
  }

  /**
   * Queues the indexing of a content item as part of a batch.
   *
   * @param increaseTotal whether the job is added to the total of the batch
   */
  public void indexBatch(IndexBatch batch, String contentID, ContentType type, LuceneIndex index, Requester requester,
      IndexJob.Priority priority, boolean increaseTotal, Map<String, String> parameters) {
    indexBatch(batch, contentID, type, index, requester, priority, increaseTotal, false, parameters);
  }

  /**
   * Queues the indexing of a content item as part of a batch.
   *
   * @param increaseTotal whether the job is added to the total of the batch
   * @param slowLane      whether the job runs in the slow lane
   */
  public void indexBatch(IndexBatch batch, String contentID, ContentType type, LuceneIndex index, Requester requester,
      IndexJob.Priority priority, boolean increaseTotal, boolean slowLane, Map<String, String> parameters) {
    if (increaseTotal && batch != null) batch.increaseTotal();
    add(new IndexJob(contentID, type, index, requester, priority, batch, parameters, false, slowLane));
  }

  /**
   * Queues a job removing every document of the index.
   */
  public void clear(LuceneIndex index, Requester requester, IndexJob.Priority priority) {
    clear(null, index, requester, priority);
  }

  /**
   * Queues a job removing every document of the index, as part of a batch.
   */
  public void clear(IndexBatch batch, LuceneIndex index, Requester requester, IndexJob.Priority priority) {
    add(new IndexJob("clear", IndexJob.CLEAR, index, requester, priority, batch, null, true, false));
  }

  /**
   * @return the jobs waiting or running
   */
  public synchronized List<IndexJob> getStatus() {
    List<IndexJob> jobs = new ArrayList<>(this.running);
    jobs.addAll(this.queue);
    return jobs;
  }

  /**
   * @return the jobs waiting or running for the index (all of them if the index is null)
   */
  public synchronized List<IndexJob> getStatus(LuceneIndex index) {
    List<IndexJob> jobs = getStatus();
    if (index != null) jobs.removeIf(job -> job.getIndex() != index);
    return jobs;
  }

  /**
   * Stops the threads once their current job is done and commits the indexes.
   */
  public void stop() {
    synchronized (this) {
      this.stopped = true;
      notifyAll();
    }
    for (Thread t : this.threads) {
      try {
        t.join(10000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    commitAll();
  }

  // Translation
  // ----------------------------------------------------------------------------------------------

  /**
   * Writes the iXML of the content (the result of the index templates).
   */
  public void contentToIXML(LuceneIndex index, Content content, Map<String, String> parameters, Writer out) throws IndexException {
    Reader source = translate(content);
    try {
      if (source == null) out.write("<documents/>");
      else transformer(index, content, parameters).transform(new StreamSource(source), new StreamResult(out));
    } catch (IOException | TransformerException ex) {
      throw new IndexException("Failed to transform content " + content.getContentID(), ex);
    }
  }

  /**
   * @return the documents the index templates make of the content (without the index fields)
   */
  public List<FlintDocument> contentToDocuments(LuceneIndex index, Content content, Map<String, String> parameters) throws IndexException {
    List<FlintDocument> documents = new ArrayList<>();
    Reader source = translate(content);
    if (source == null) return documents;
    DOMResult ixml = new DOMResult();
    try {
      transformer(index, content, parameters).transform(new StreamSource(source), ixml);
    } catch (TransformerException ex) {
      throw new IndexException("Failed to transform content " + content.getContentID(), ex);
    }
    try {
      Node root = ixml.getNode();
      Element documentsElement = root instanceof org.w3c.dom.Document ? ((org.w3c.dom.Document) root).getDocumentElement() : (Element) root;
      for (Node d = documentsElement == null ? null : documentsElement.getFirstChild(); d != null; d = d.getNextSibling()) {
        if (!"document".equals(d.getLocalName() != null ? d.getLocalName() : d.getNodeName())) continue;
        FlintDocument doc = new FlintDocument();
        for (Node f = d.getFirstChild(); f != null; f = f.getNextSibling()) {
          if (f instanceof Element && "field".equals(f.getLocalName() != null ? f.getLocalName() : f.getNodeName())) {
            doc.add(LuceneUtils.toField(index.getCatalog(), (Element) f).value(f.getTextContent()));
          }
        }
        documents.add(doc);
      }
    } catch (IllegalArgumentException ex) {
      throw new IndexException("Invalid iXML for content " + content.getContentID(), ex);
    }
    return documents;
  }

  private Reader translate(Content content) throws IndexException {
    String mediaType = content.getMediaType();
    ContentTranslator translator = null;
    for (ContentTranslatorFactory factory : this.factories) {
      translator = factory.createTranslator(mediaType);
      if (translator != null) break;
    }
    if (translator == null) translator = this.defaultTranslator;
    if (translator == null) throw new IndexException("No translator for media type " + mediaType);
    return translator.translate(content);
  }

  private static Transformer transformer(LuceneIndex index, Content content, Map<String, String> parameters) throws IndexException {
    String mediaType = content.getMediaType();
    Templates templates = index.getTemplates(content.getContentType(), mediaType);
    if (templates == null) throw new IndexException("No iXML templates in " + index.getIndexID() + " for media type " + mediaType);
    try {
      Transformer transformer = templates.newTransformer();
      Map<String, String> all = new HashMap<>();
      Map<String, String> own = index.getParameters(content);
      if (own != null) all.putAll(own);
      if (parameters != null) all.putAll(parameters);
      for (Map.Entry<String, String> p : all.entrySet()) {
        if (p.getValue() != null) transformer.setParameter(p.getKey(), p.getValue());
      }
      return transformer;
    } catch (TransformerException ex) {
      throw new IndexException("Failed to load iXML templates of " + index.getIndexID(), ex);
    }
  }

  // Running
  // ----------------------------------------------------------------------------------------------

  private void add(IndexJob job) {
    synchronized (this) {
      this.queue.add(job);
      notifyAll();
    }
  }

  /**
   * @param slow TRUE for slow jobs only, FALSE for other jobs only, null for any job
   */
  private Thread newThread(String name, Boolean slow) {
    Thread t = new Thread(() -> work(slow), name);
    t.setDaemon(true);
    return t;
  }

  private void work(Boolean slow) {
    while (true) {
      IndexJob job;
      synchronized (this) {
        if (this.stopped) return;
        job = next(slow);
        if (job == null) {
          try {
            wait(1000);
          } catch (InterruptedException ex) {
            return;
          }
        }
      }
      if (job != null) {
        try {
          run(job);
        } finally {
          synchronized (this) {
            this.running.remove(job);
            this.busy.remove(job.getIndex());
            notifyAll();
          }
        }
      }
      // commit when there is nothing to do, or at least every 30 seconds
      if (job == null || System.currentTimeMillis() - this.lastCommit > COMMIT_INTERVAL) commitAll();
    }
  }

  /** Takes the first queued job whose index is not busy (holding the lock). */
  private IndexJob next(Boolean slow) {
    for (Iterator<IndexJob> it = this.queue.iterator(); it.hasNext();) {
      IndexJob job = it.next();
      if ((slow == null || slow == job.isSlow()) && !this.busy.contains(job.getIndex())) {
        it.remove();
        this.running.add(job);
        this.busy.add(job.getIndex());
        return job;
      }
    }
    return null;
  }

  private void run(IndexJob job) {
    IndexBatch batch = job.getBatch();
    if (batch != null && batch.jobStarted(this.listener)) tell(() -> this.listener.startBatch(batch));
    tell(() -> this.listener.startJob(job));
    try {
      execute(job);
      job.setSuccessful(true);
    } catch (IndexException | IOException | RuntimeException ex) {
      tell(() -> this.listener.error(job, "Failed to index " + job + ": " + ex.getMessage(), ex));
    } finally {
      tell(() -> this.listener.endJob(job));
      if (batch != null) tell(() -> batch.jobEnded(job.isClearJob()));
    }
  }

  private void execute(IndexJob job) throws IndexException, IOException {
    LuceneIndex index = job.getIndex();
    if (job.isClearJob()) {
      index.getIndexIO().writer().deleteAll();
    } else {
      Content content = this.fetcher.getContent(job);
      if (content == null) throw new IndexException("No content for " + job);
      List<Document> documents = new ArrayList<>();
      if (!content.isDeleted()) {
        List<FlintDocument> flint = contentToDocuments(index, content, job.getParameters());
        java.util.Collection<FlintField> fields = index.getFields(content);
        for (FlintDocument doc : flint) {
          for (FlintField field : fields) doc.removeFields(field.name());
          for (FlintField field : fields) doc.add(field);
          documents.add(doc.toLuceneDocument());
        }
      }
      DeleteRule rule = content.getDeleteRule();
      IndexWriter writer = index.getIndexIO().writer();
      if (rule instanceof LuceneDeleteRule) writer.deleteDocuments(((LuceneDeleteRule) rule).toQuery());
      writer.addDocuments(documents);
    }
    this.uncommitted.add(index);
    index.getIndexIO().refresh();
  }

  private void commitAll() {
    this.lastCommit = System.currentTimeMillis();
    for (Iterator<LuceneIndex> it = this.uncommitted.iterator(); it.hasNext();) {
      LuceneIndex index = it.next();
      it.remove();
      try {
        index.getIndexIO().commit();
      } catch (IOException | RuntimeException ex) {
        LOGGER.error("Failed to commit index {}", index.getIndexID(), ex);
      }
    }
  }

  /** Tells the listener, so that a failing listener does not stop the thread. */
  private static void tell(Runnable event) {
    try {
      event.run();
    } catch (RuntimeException ex) {
      LOGGER.error("Index listener failed", ex);
    }
  }

}
