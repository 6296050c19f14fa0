package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A POJO to store discussion details to be fetched by web application. It is not tied to database.
 *
 */
public final class Discussion {

  private static final Logger LOGGER = LoggerFactory.getLogger(Discussion.class);

  /**
   * ID of the thread - matches ID of first comment in the thread.
   */
  private final Long threadID;

  /**
   * Include moderation comments. Default is false.
   */
  private boolean forModeration = false;

  /**
   * Number of replies in the thread.
   */
  private @Nullable Integer replyCount = null;

  /**
   * ID of the last comment in the thread.
   */
  private Long lastCommentID = null;

  /**
   * Date of last comment in the thread.
   */
  private Date lastCommentDate = null;

  /**
   * Groups of the thread that are available to read by current user.
   */
  private final Collection<String> groupNames;

  /**
   * The root comment.
   */
  private @Nullable XLink rootXLink = null;

  /**
   * The first reply.
   */
  private @Nullable XLink firstReply = null;

  /**
   * The last reply.
   */
  private XLink lastReply = null;

  /**
   * The draft.
   */
  private XLink draftReply = null;

  /**
   * List of replies.
   */
  private List<XLink> replies = null;

  /**
   * Title of the thread.
   */
  private String title = null;

  /**
   * URI associated with the thread.
   */
  private @Nullable URI uri = null;

  /**
   * Locator associated with the thread.
   */
  private @Nullable Locator locator = null;

  /**
   * Whether archived comments are loaded.
   */
  private boolean archiveLoaded = false;

  /**
   * Whether all comments are loaded.
   */
  private boolean allLoaded = false;

  /**
   * Root comment is loaded.
   */
  private boolean rootLoaded = false;

  /**
   * If this discussion is used to show one of discussions associated with the page.
   */
  private boolean attached = false;

  public Discussion(final XLink root, final Collection<String> groupNames) {
    this.rootXLink = Objects.requireNonNull(root, "Root XLink can not be null");
    this.threadID = Objects.requireNonNull(root.getId(), "Root XLink must have an ID");
    this.groupNames = groupNames;
  }

  public Discussion(final Long threadId, final Collection<String> groupNames) {
    this.threadID = Objects.requireNonNull(threadId, "Thread ID can not be null");
    this.groupNames = groupNames;
  }

  public Discussion(final Long threadId, final @Nullable Integer replyCount, final Long lastCommentId, final Date lastCommentDate,
      final Collection<String> groupNames) {
    this.threadID = Objects.requireNonNull(threadId, "Thread ID cannot be null");
    this.replyCount = replyCount;
    this.lastCommentID = Objects.requireNonNull(lastCommentId, "lastCommentId cannot be null");
    this.lastCommentDate = Objects.requireNonNull(lastCommentDate, "lastCommentDate can not be null");
    this.groupNames = groupNames;
  }

  public void setForModeration(final boolean forModeration) {
    this.forModeration = forModeration;
  }

  public Long getThreadID() {
    return this.threadID;
  }

  public @Nullable Integer getReplyCount() {
    return this.replyCount;
  }

  public Long getLastCommentID() {
    return this.lastCommentID;
  }

  public Date getLastCommentDate() {
    return this.lastCommentDate;
  }

  public String getTitle() {
    return this.title;
  }

  public @Nullable XLink getRootComment() {
    return this.rootLoaded ? this.rootXLink : null;
  }

  public XLink getLastReply() {
    return this.lastReply;
  }

  public XLink getDraftReply() {
    return this.draftReply;
  }

  /**
   * Returns the full list only after loadAllComments or loadArchiveComments; otherwise only the
   * first reply when the root is not visible, else null.
   */
  public List<XLink> getReplies() {
    if (this.allLoaded || this.archiveLoaded)
      return this.replies;
    else if (!this.rootLoaded && this.firstReply != null)
      return Collections.singletonList(this.firstReply);
    else
      return null;
  }

  public @Nullable URI getUri() {
    return this.uri;
  }

  public Locator getLocator() {
    return this.locator;
  }

  public void loadFirstComment(final Database db) {
    loadRootComment(db);
    if (!this.rootLoaded) {
      // The first reply is only needed when the root cannot be shown, and it is loaded at most
      // once.
      if (this.firstReply != null || this.rootXLink == null)
        return;
      try {
        this.firstReply = DatabaseQuery.getFirstReplyByGroupsArchivedAccepted(db, this.rootXLink, this.groupNames, false, !this.forModeration);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load first reply", ex);
      }
    }
  }

  public void loadRootComment(final Database db) {
    if (this.rootLoaded)
      return;
    if (this.rootXLink == null) {
      try {
        this.rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load root xlink ({}): ", this.threadID, ex);
      }
    }
    // The root becomes visible only when it is a comment, is accepted (or moderation is on), and
    // is not archived unless the archive view is loaded.
    if (this.rootXLink != null && (this.rootXLink.getAccepted() || this.forModeration)
        && XLinks.isComment(this.rootXLink)
        && (this.archiveLoaded || !XLinks.isArchived(this.rootXLink))) {
      this.rootLoaded = true;
    }
    if (this.title == null && this.rootLoaded) {
      setTitle(this.rootXLink);
    }
  }

  public void loadLastComment(final Database db, final boolean countReplies) {
    if (this.lastReply != null)
      return;
    else if (this.lastCommentID != null) {
      // When the last comment is the root itself, no reply is fetched.
      if (this.threadID.equals(this.lastCommentID)) {
        loadRootComment(db);
      } else {
        try {
          this.lastReply = DatabaseQuery.getXLinkById(db, this.lastCommentID);
          setTitle(this.lastReply);
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load last reply ({}): {}", this.lastCommentID, ex.getMessage());
        }
      }
    } else {
      XLink reply = null;
      try {
        // search in replies to thread id
        reply = DatabaseQuery.getLastReplyByGroupsArchivedAccepted(db, this.threadID, this.groupNames, false, !this.forModeration);
      } catch (final QueryFailedException ex) {
        LOGGER.error("Failed to load last reply", ex);
      }
      // A reply whose ID is below the thread ID is treated as older than the root, so the root
      // counts as the last comment; with no reply the root is loaded when it can be found.
      if (reply == null || this.threadID > reply.getId()){
        loadRootComment(db);
        if (this.rootXLink != null) {
          this.lastCommentID = this.rootXLink.getId();
          this.lastCommentDate = this.rootXLink.getDate();
        }
      } else {
        this.lastReply = reply;
        this.lastCommentID = reply.getId();
        this.lastCommentDate = reply.getDate();
        setTitle(this.lastReply);
      }
    }
    if (countReplies) {
      loadReplyCount(db);
    }
  }

  public void loadReplyCount(final Database db) {
    if (this.replyCount != null)
      return;
    // try to load root comment first
    if (this.rootXLink == null) {
      try {
        this.rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      } catch (final QueryFailedException ex) {
        LOGGER.error("Failed to load root xlink ({}): ", this.threadID, ex);
        return;
      }
    }
    if (this.threadID.equals(this.lastCommentID)) {
      // if lastCommentID == threadID, it means root comment
      this.replyCount = 0;
    } else {
      try {
        this.replyCount = DatabaseQuery.getReplyCount(db, this.threadID, this.groupNames);
      } catch (final QueryFailedException ex) {
        LOGGER.error("Failed to load reply count ({}): {}", this.threadID, ex.getMessage());
        return;
      }
    }
    // do not count archived root comment
    if (XLinks.isArchived(this.rootXLink) && this.replyCount > 0) {
      // The reply count includes the root when it is archived, so it is taken off here; a count
      // of zero is left as is.
      this.replyCount--;
    }
  }

  public void loadAllComments(final Database db, final int size) {
    if (this.allLoaded)
      return;
    // A list loaded for the archive view holds archived replies, so it is dropped to force a
    // reload without them.
    if (this.archiveLoaded)
      this.replies = null;
    this.allLoaded = true;
    this.archiveLoaded = false;
    loadRootComment(db);
    if (this.replies == null) {
      this.replies = new ArrayList<>();
      try {
        // replies to threadID (root comment)
        this.replies.addAll(
            DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, this.rootXLink, this.groupNames,
                false, !this.forModeration, 1, size - 1));
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies", ex);
      }
    }
    // Fewer replies than requested means the whole thread fit in one page, so the last comment can
    // be taken from the loaded list and needs no extra query.
    if (this.replies.size() < size - 1) {
      setLastCommentFields();
    }
    loadLastComment(db, true);
  }

  public void loadArchiveComments(final Database db, final int size) {
    if (this.archiveLoaded)
      return;
    this.allLoaded = false;
    this.archiveLoaded = true;
    loadRootComment(db);
    this.replies = new ArrayList<>();
    // With size 1 or less the page holds only the root, so no replies are queried.
    if (size > 1) {
      try {
        // replies to threadID (root comment)
        this.replies.addAll(DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, this.rootXLink,
            this.groupNames, true, !this.forModeration, 1, size - 1));
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies", ex);
      }
    }
    if (this.replies.size() < size - 1) {
      setLastCommentFields();
    }
    loadLastComment(db, true);
  }

  private void setLastCommentFields() {
    // Walks backwards to the newest reply that is not archived; if every reply is archived, the
    // oldest one is used.
    ListIterator<XLink> repi = this.replies.listIterator(this.replies.size());
    XLink reply = null;
    while (repi.hasPrevious()) {
      reply = repi.previous();
      if (!XLinks.isArchived(reply)) {
        break;
      }
    }
    if (reply == null || this.threadID > reply.getId()) {
      this.lastCommentID = this.rootXLink.getId();
      this.lastCommentDate = this.rootXLink.getDate();
    } else {
      this.lastCommentID = reply.getId();
      this.lastCommentDate = reply.getDate();
      setTitle(reply);
    }
  }

  public void loadDraftComment(final Database db, final @Nullable Member member) {
    if (member == null)
      return;
    if (this.rootXLink == null) {
      try {
        this.rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load root xlink ({}): ", this.threadID, ex);
      }
    }
    // An author-only root is shown to its own author; any other member sees their first draft
    // reply instead.
    if (this.rootXLink != null && this.rootXLink.getAuthorOnly() && member.equals(this.rootXLink.getMember())) {
      this.rootLoaded = true;
    } else {
      try {
        final List<XLink> drafts = DatabaseQuery.getCommentDraftsByMemberReplyTo(db, member.getId(), this.threadID);
        if (!drafts.isEmpty()) {
          // what to do if member is a Manager?
          this.draftReply = drafts.get(0);
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load draft xlink ({}): ", this.threadID, ex);
      }
    }
  }

  public void loadLocator(final Database db) {
    if (this.locator != null)
      return;
    try {
      if (this.rootXLink == null) {
        this.rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      }
      for (final Iterator<LocatorForXLink> lfxi = this.rootXLink.getLocatorsForXLinkCol().iterator(); lfxi.hasNext();) {
        final LocatorForXLink lfx = lfxi.next();
        // Only locators with no role count; when several match, the last one wins.
        if (lfx.getRole() != null)
          continue;
        this.locator = lfx.getLocator();
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load locator for thread ({}): {}", this.threadID, ex.getMessage());
    }
  }

  public void loadUri(final Database db) {
    loadUri(db, null);
  }

  public void loadUri(final Database db, final @Nullable Group group) {
    if (this.uri != null)
      return;
    try {
      if (this.rootXLink == null) {
        this.rootXLink = DatabaseQuery.getXLinkById(db, this.threadID);
      }
      if (this.locator == null) {
        loadLocator(db);
      }
      if (this.locator != null) {
        this.uri = this.locator.getURI();
      }
      // The last reply is applied last, so its title overrides the root title; workflow links use
      // the document title once the URI is known.
      setTitle(this.rootXLink);
      setTitle(this.lastReply);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load uri for thread ({}): {}", this.threadID, ex.getMessage());
    }
  }
  
  private void setTitle(final @Nullable XLink xlink) {
    if (xlink == null)
      return;
    
    if (XLinks.isWorkflow(xlink) && this.uri != null) {
      // at this point, a new workflow (thread, message)
      // we still do not know whether a new comment or a reply
      // opt for the document title
      this.title = this.uri.getDisplayTitle();

    } else {
      this.title = xlink.getContentTitle();
    }
  }

  @Override
  public String toString() {
    return "Discussion " + this.threadID;
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof Discussion && this.threadID.equals(((Discussion)obj).threadID);
  }

  @Override
  public int hashCode() {
    // Consistent with equals, since both depend only on the thread ID.
    return this.threadID.intValue();
  }

  public boolean isAttached() {
    return this.attached;
  }

  public void setAttached(boolean attached) {
    this.attached = attached;
  }

}
