/*
 * Turns data change notifications into webhook events and runs the background threads that deliver
 * them. A single shared instance owns a fixed pool of six threads, a jobs queue and an events
 * cache. Either start method loads the retry and request settings, registers the instance as a
 * changes listener and submits four workers (events, cleanup, jobs and failed jobs), which all
 * share the same queue and cache. Each change callback builds an event only when the cache's
 * filters accept its type, attaches the related groups as context and adds it to the cache. Pings
 * skip the cache and are posted directly inside their own database transaction, and stop signals
 * the workers, shuts down the pool and then closes the cache and queue.
 */
package com.obvavik.webhook.manager;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.Webhook.Status;
import com.obvavik.db.model.XLink;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.Event.Object;
import com.obvavik.webhook.event.EventAction;
import com.obvavik.webhook.event.EventBuilder;
import com.obvavik.webhook.event.EventsCache;
import com.obvavik.webhook.event.EventsCleanupThread;
import com.obvavik.webhook.event.EventsThread;
import com.obvavik.webhook.job.FailedJobsThread;
import com.obvavik.webhook.job.Job;
import com.obvavik.webhook.job.JobPoster;
import com.obvavik.webhook.job.JobsQueue;
import com.obvavik.webhook.job.JobsThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the latest updates to trigger the webhooks notifications.
 *
 * <p>This class is responsible for updating the webhooks
 * notification queue in memory.
 *
 */
public class WebhookManager implements UniversallyPrintable, ChangesListener {

  /**
   * Logger for when this fails
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookManager.class);

  /**
   * The global instance for this manager
   */
  private static @Nullable WebhookManager instance = null;

  /**
   * Pool of six threads: startThreads takes four slots for the workers, and startSendPing submits
   * ping tasks to the same pool.
   */
  private final ExecutorService threads;

  /**
   * The queue of jobs.
   */
  private final JobsQueue jobs;

  /**
   * The list of events.
   */
  private final EventsCache events;


  // Private constructor
  // -------------------------------------------------------------------------

  private WebhookManager() {
    // The factory names each thread "ps-webhook-" followed by the lower-cased simple class name of
    // the runnable it is given, and sets priority 2 (below the normal 5) when that runnable is an
    // EventsCleanupThread.
    this.threads = Executors.newFixedThreadPool(6, r -> {
      Thread t = new Thread(r, "ps-webhook-" + r.getClass().getSimpleName().toLowerCase());
      if (r instanceof EventsCleanupThread)
        t.setPriority(2);
      return t;
    });
    // The same queue and cache objects are passed to every worker in startThreads, so they are the
    // state shared between the change callbacks and the threads.
    this.jobs = new JobsQueue();
    this.events = new EventsCache();
  }

  /**
   * Creates the instance on the first call and returns that same object afterwards. The field is
   * read once into a local so that the value returned is the one that was checked.
   */
  public static WebhookManager getInstance() {
    WebhookManager manager = instance;
    if (manager == null)
      manager = instance = new WebhookManager();
    return manager;
  }

  /**
   * Copies three global settings into static fields of the worker classes, with defaults of 12
   * retries, a 5 second request interval and 1400 bytes per request. Both start methods call this
   * before submitting the workers.
   */
  public static void updateSettings() {
    FailedJobsThread.MAX_RETRIES = GlobalSettings.getInt("webhookRetries", 12);
    EventsThread.REQUEST_INTERVAL_SECONDS = GlobalSettings.getInt("webhookRequestInterval", 5);
    EventsThread.REQUEST_SIZE_BYTES = GlobalSettings.getInt("webhookRequestSize", 1400);
  }

  /**
   * Adds this webhook's event types to the cache filters without removing any existing ones. Only
   * reloadEventFilters drops types that no remaining webhook wants.
   */
  public void addEventFilters(Webhook webhook) {
    this.events.addFilters(webhook.getEventsCol());
  }

  /**
   * Builds the filter set from webhooks whose status is active, error or warning; webhooks with
   * any other status add nothing. A webhook with an empty event list adds the wildcard "*.*". For
   * example, one webhook listening to [member.created] and another with no list give
   * {member.created, *.*}. The set also merges types listed by several webhooks.
   */
  private Set<String> getEventFilters(Database db) throws QueryFailedException {
    Set<String> filters = new HashSet<>();
    Collection<String> statuses = new ArrayList<>();
    statuses.add(Status.active.name());
    statuses.add(Status.error.name());
    statuses.add(Status.warning.name());
    List<Webhook> webhooks = WebhookQuery.listWebhooksByStatus(db, statuses);
    for (Webhook webhook : webhooks) {
      Collection<String> events = webhook.getEventsCol();
      if (events.isEmpty()) {
        // If events is empty, accept everything
        filters.add("*.*");
        continue;
      }
      filters.addAll(events);
    }
    return filters;
  }

  /**
   * Replaces the cache filters with a fresh set read from the database, unlike addEventFilters,
   * which only adds.
   */
  public void reloadEventFilters(Database db) throws QueryFailedException {
    this.events.setFilters(getEventFilters(db));
  }

  /**
   * Starts without reading filters from the database, so the cache keeps whatever filters it
   * already holds.
   */
  public void start() {
    updateSettings();
    startThreads();
  }

  /**
   * Filters are loaded before anything starts. If the query throws, the exception propagates, the
   * listener is not registered and no worker is submitted.
   */
  public void start(Database db) throws QueryFailedException {
    updateSettings();
    this.events.setFilters(getEventFilters(db));
    startThreads();
  }

  /**
   * The listener is registered before the workers are submitted, so change callbacks can add
   * events to the cache as soon as this runs.
   */
  private void startThreads() {
    ChangesManager.registerListener(this);
    this.threads.execute(new EventsThread(this.events, this.jobs));
    this.threads.execute(new EventsCleanupThread(this.events, this.jobs));
    this.threads.execute(new JobsThread(this.jobs, this.events));
    this.threads.execute(new FailedJobsThread(this.jobs, this.events));
  }

  /**
   * Pending counts are logged first, while the cache and queue are still open. Then each worker
   * class is told to stop, the pool is interrupted with shutdownNow, and up to 5 seconds are
   * allowed for the threads to end. The cache and queue are closed after that wait, whether or not
   * every thread finished.
   */
  public void stop() {
    LOGGER.info("There was {} unprocessed webhook events at shutdown.", this.events.getNonQueuedEvents().size());
    LOGGER.info("There was {} unprocessed webhook jobs at shutdown.", this.jobs.getJobsCount());
    LOGGER.info("There was {} unprocessed failed webhook jobs at shutdown.", this.jobs.getFailJobsCount());

    EventsThread.stop();
    EventsCleanupThread.stop();
    JobsThread.stop();
    FailedJobsThread.stop();
    this.threads.shutdownNow();
    try {
      this.threads.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      // If the wait is interrupted, a warning is logged and shutdown carries on to close the cache
      // and queue.
      LoggerFactory.getLogger(WebhookManager.class).warn("Webhook manager interrupted when waiting for threads to terminate");
    }
    this.events.close();
    this.jobs.close();
  }

  /**
   * Writes the cache state and then the queue state, both inside one "current-state" object.
   */
  @Override
  public void print(OutputPrinter out) {
    out.startObject("current-state");
    this.events.print(out);
    this.jobs.print(out);
    out.endObject();
  }

  public Event getEvent(String id) {
    return this.events.get(id);
  }

  /**
   * Looks the id up among the queue's regular jobs; getFailedJob below uses the queue's separate
   * failed-jobs lookup.
   */
  public Job getJob(Long id) {
    return this.jobs.get(id);
  }

  public Job getFailedJob(Long id) {
    return this.jobs.getFailed(id);
  }

  // Membership, member and group changes

  public void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    // The builder is created first only to get the event type. When the filters reject that type,
    // the method returns before any payload is built. This pattern repeats in every callback
    // below. Here the membership's own group becomes the context group.
    EventBuilder builder = new EventBuilder(Object.membership, EventAction.created);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .membership(membership)
        .contextGroup(membership.getGroup())
        .build());
  }

  public void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    EventBuilder builder = new EventBuilder(Object.membership, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .membership(membership)
        .contextGroup(membership.getGroup())
        .build());
  }

  /**
   * The membership row is already gone, so only its id goes into the payload, and the caller
   * supplies the context group.
   */
  public void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipid, Group group) {
    EventBuilder builder = new EventBuilder(Object.membership, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .membership(membershipid)
        .contextGroup(group)
        .build());
  }

  public void createMember(Database db, @Nullable ChangesBatch batch, Member member) {
    EventBuilder builder = new EventBuilder(Object.member, EventAction.created);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .member(member)
        .build());
  }

  public void modifyMember(Database db, @Nullable ChangesBatch batch, Member member) {
    EventBuilder builder = new EventBuilder(Object.member, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .member(member)
        .build());
  }

  /**
   * A deleted member is described by the id, username and email passed in, not by a loaded Member.
   */
  public void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberid, String username, String email) {
    EventBuilder builder = new EventBuilder(Object.member, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .member(memberid, username, email)
        .build());
  }

  public void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name) {
    EventBuilder builder = new EventBuilder(Object.group, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .group(groupid, name)
        .build());
  }

  /**
   * The context group is the parent project, found by the name GroupRule derives from the group's
   * name. If that lookup throws, the error is logged and the event is still added, just without a
   * context group.
   */
  public void createGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    EventBuilder builder = new EventBuilder(Object.group, EventAction.created);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    builder.group(group);

    // Add the parent project
    String dadProject = GroupRule.getParentProjectName(group.getName());
    try {
      builder.contextGroup(DatabaseQuery.getGroupByName(db, dadProject));
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load context project {}", dadProject, ex);
    }
    this.events.add(builder.build());
  }

  /**
   * Reported as a group modified event. The context group is built from the group's id and the
   * name argument rather than from the Group object.
   */
  public void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    EventBuilder builder = new EventBuilder(Object.group, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .group(group)
        .contextGroup(group.getId(), name)
        .build());
  }

  public void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    EventBuilder builder = new EventBuilder(Object.group, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .group(group)
        .contextGroup(group)
        .build());
  }

  /**
   * The properties payload is built with the database handle, and the group itself is the context.
   */
  public void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group) {
    EventBuilder builder = new EventBuilder(Object.groupproperties, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .groupProperties(group, db)
        .contextGroup(group)
        .build());
  }

  /**
   * Same shape as renameGroup but with the archived action. The context uses the id and the name
   * argument.
   */
  public void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    EventBuilder builder = new EventBuilder(Object.group, EventAction.archived);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .group(group)
        .contextGroup(group.getId(), name)
        .build());
  }

  /**
   * Same as createGroup, except that the parent lookup is skipped when no parent project name is
   * derived. A failed lookup is logged and the event is still added without context.
   */
  public void createProject(Database db, @Nullable ChangesBatch batch, Group project) {
    EventBuilder builder = new EventBuilder(Object.project, EventAction.created);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    builder.project(project);

    // Add the parent project
    String dadProject = GroupRule.getParentProjectName(project.getName());
    if (dadProject != null) {
      try {
        builder.contextGroup(DatabaseQuery.getGroupByName(db, dadProject));
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load context project {}", dadProject, ex);
      }
    }

    this.events.add(builder.build());
  }

  public void modifyProject(Database db, @Nullable ChangesBatch batch, Group project) {
    EventBuilder builder = new EventBuilder(Object.project, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .project(project)
        .contextGroup(project)
        .build());
  }

  public void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    EventBuilder builder = new EventBuilder(Object.project, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .project(project)
        .contextGroup(project.getId(), name)
        .build());
  }

  public void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    EventBuilder builder = new EventBuilder(Object.project, EventAction.archived);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .project(project)
        .contextGroup(project.getId(), name)
        .build());
  }

  /**
   * Only the id and name of the deleted project go into the payload, and no context group is
   * attached.
   */
  public void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name) {
    EventBuilder builder = new EventBuilder(Object.project, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .project(projectid, name)
        .build());
  }

  /**
   * A new version is reported as a uri modified event for the URI, with the given groups as
   * context.
   */
  public void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.uri, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .uri(uri)
        .contextGroups(groups)
        .build());
  }

  /**
   * Archiving a version produces the same uri modified event as createVersion.
   */
  public void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.uri, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .uri(uri)
        .contextGroups(groups)
        .build());
  }

  /**
   * Creating a workflow is reported with the updated action, not created, and the payload is built
   * with the database handle.
   */
  public void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.workflow, EventAction.updated);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .workflow(workflow, db)
        .contextGroups(groups)
        .build());
  }

  /**
   * Deletion also uses the updated action, carrying only the root xlink id.
   */
  public void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.workflow, EventAction.updated);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .workflow(rootxlinkid)
        .contextGroups(groups)
        .build());
  }

  /**
   * Task payload is built from the xlink, its groups and the database handle. The comment
   * callbacks below also call this overload.
   */
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, XLink task, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.task, EventAction.updated);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .task(task, groups, db)
        .contextGroups(groups)
        .build());
  }

  /**
   * Overload for when only the root xlink id is known. It produces the same task updated type with
   * an id-only payload.
   */
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.task, EventAction.updated);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .task(rootxlinkid)
        .contextGroups(groups)
        .build());
  }

  /**
   * A comment with a status is treated as a task, so a task updated event is queued first under
   * its own filter check. The comment created check is independent, so one call may add two
   * events, only the task event, only the comment event or none.
   */
  public void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }
    EventBuilder builder = new EventBuilder(Object.comment, EventAction.created);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .comment(comment, db)
        .contextGroups(groups)
        .build());
  }

  /**
   * Same two-step logic as createComment, with a modified comment event.
   */
  public void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }
    EventBuilder builder = new EventBuilder(Object.comment, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .comment(comment, db)
        .contextGroups(groups)
        .build());
  }

  /**
   * Same two-step logic, with an archived comment event.
   */
  public void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }
    EventBuilder builder = new EventBuilder(Object.comment, EventAction.archived);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .comment(comment, db)
        .contextGroups(groups)
        .build());
  }

  /**
   * Same two-step logic, with an unarchived comment event.
   */
  public void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }
    EventBuilder builder = new EventBuilder(Object.comment, EventAction.unarchived);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .comment(comment, db)
        .contextGroups(groups)
        .build());
  }

  /**
   * No task event is attempted here, since only the comment id is available.
   */
  public void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.comment, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .comment(commentid)
        .contextGroups(groups)
        .build());
  }

  // URI/document changes

  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.uri, EventAction.created);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    // Returns without an event when there is exactly one group and the URI path equals site prefix
    // + "/" + group name with hyphens turned into slashes. For example, prefix "/ps" and group
    // "acme-docs" give "/ps/acme/docs".
    if (groups != null && groups.size() == 1 && uri.getPath().equals(GlobalSettings.getSitePrefix()+"/"+groups.iterator().next().getName().replace('-', '/'))) {
      // Creating the group root folder should not trigger an event
      return;
    }
    this.events.add(builder
        .uri(uri)
        .contextGroups(groups)
        .build());
  }

  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.uri, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .uri(uri)
        .contextGroups(groups)
        .build());
  }

  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.uri, EventAction.archived);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .uri(uri)
        .contextGroups(groups)
        .build());
  }

  /**
   * Builds the deleted payload from id, docid and path, as deleteURL and deleteFolder do
   * identically below.
   */
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.uri, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .uri(uriid, docid, path)
        .contextGroups(groups)
        .build());
  }

  public void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.uri, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .uri(uriid, docid, path)
        .contextGroups(groups)
        .build());
  }

  public void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.uri, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .uri(uriid, docid, path)
        .contextGroups(groups)
        .build());
  }

  // Publication changes

  public void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added) {
    EventBuilder builder = new EventBuilder(Object.publication, EventAction.created);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    // An event is added only when the publication's default group is found. A null group, or a
    // query failure (which is logged), adds nothing.
    try {
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (group != null) {
        builder.publication(pub, added, null, null, null);
        // Check if root document still exists
        if (added.isEmpty()) {
          URI uri = DatabaseQuery.getURIById(db, pub.getRootURIId());
          if (uri != null) {
            builder = new EventBuilder(Object.publication, EventAction.created).publication(pub, Collections.singleton(uri), null, null, null);
          }
        }
        this.events.add(builder.contextGroup(group).build());
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load default group or root URI for publication {}", pub.getId(), ex);
    }
  }

  /**
   * Needs the default group just like createPublication, and passes all four change collections to
   * the payload.
   */
  public void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added, Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids) {
    EventBuilder builder = new EventBuilder(Object.publication, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    try {
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (group != null) {
        this.events.add(builder
            .publication(pub, added, modified, removed, deletedUriids)
            .contextGroup(group)
            .build());
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load default group for publication {}", pub.getId(), ex);
    }
  }

  /**
   * Only the removed URIs go into the payload; the other collections are passed as null.
   */
  public void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed) {
    EventBuilder builder = new EventBuilder(Object.publication, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    try {
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (group != null) {
        this.events.add(builder
            .publication(pub, null, null, removed, null)
            .contextGroup(group)
            .build());
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load default group for publication {}", pub.getId(), ex);
    }
  }

  // Group folders

  public void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
    // The group folder payload is built with the database handle, and the given groups are the
    // context.
    EventBuilder builder = new EventBuilder(Object.groupfolder, EventAction.created);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .groupfolder(groupfolder, db)
        .contextGroups(groups)
        .build());
  }

  public void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.groupfolder, EventAction.modified);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .groupfolder(groupfolder, db)
        .contextGroups(groups)
        .build());
  }

  /**
   * For a deleted folder, only its id and path are available for the payload.
   */
  public void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Object.groupfolder, EventAction.deleted);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .groupfolder(guriid, path)
        .contextGroups(groups)
        .build());
  }

  // Server changes

  public void serverStart(Database db) {
    // Server start event with no payload beyond the server itself and no context group.
    EventBuilder builder = new EventBuilder(Object.server, EventAction.started);
    if (!this.events.includeEvent(builder.getEventType()))
      return;
    this.events.add(builder
        .server()
        .build());
  }

  // Webhook changes

  public void startSendPing(long webhookid) {
    // Runs sendPing on a pool thread. The poster it returns is dropped, and errors show only in
    // the log.
    this.threads.execute(() -> sendPing(webhookid));
  }

  /**
   * Opens its own database and transaction, loads the webhook and posts a single ping event
   * straight through a new JobPoster. This bypasses the events cache and its filters. Returns null
   * if the database cannot be opened, the query throws or no webhook has this id. A failed commit
   * is only logged, and the poster is still returned.
   */
  public @Nullable JobPoster sendPing(long webhookid) {
    Database db = null;
    Transaction tr = null;
    try {
      db = Database.open();
      tr = new Transaction(db);
      tr.begin();
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      // The outer finally is not yet in effect, so if the open succeeded but the transaction could
      // not be created or begun, the database is closed here.
      if (db != null)
        db.close();
      return null;
    }
    try {
      Webhook webhook;
      try {
        webhook = WebhookQuery.getWebhook(db, webhookid);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load webhook with ID {}", webhookid, ex);
        // The transaction is aborted before returning null, and the finally block then closes the
        // database.
        tr.abort();
        return null;
      }
      if (webhook == null) {
        LOGGER.error("Failed to load webhook with ID {}", webhookid);
        tr.abort();
        return null;
      }

      JobPoster poster = new JobPoster();
      poster.post(webhook, Collections.singleton(new EventBuilder(Object.webhook, EventAction.ping).webhook(webhook).build()));
      try {
        // Commit follows the post, so the transaction covers whatever the poster did with this
        // database session.
        tr.commit();
      } catch (CommitTransactionException ex) {
        LOGGER.error("Failed to commit transaction", ex);
      }
      return poster;
    } finally {
      if (db != null)
        db.close();
    }
  }
}
