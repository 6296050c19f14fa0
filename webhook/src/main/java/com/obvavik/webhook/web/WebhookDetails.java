/*
 * Turns the parameters of a webhook create or update request into a checked set of changes and
 * applies them to a Webhook. loadDetails reads each parameter and fills in creation defaults. It
 * then checks the client, name uniqueness, URL syntax, object, format, status, project and group
 * names, and event patterns. The first check that fails sets an error on the response and returns
 * null. populate copies only the submitted (non-null) fields onto a webhook, and eventsUpdated and
 * statusUpdated tell callers whether those two were sent. checkClient separately confirms that the
 * request's client owns an existing webhook.
 */
package com.obvavik.webhook.web;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.Webhook.Format;
import com.obvavik.db.model.Webhook.ObjectType;
import com.obvavik.db.model.Webhook.Status;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.webhook.event.EventAction;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Details of a new or updated webhook as submitted via parameters.
 */
public class WebhookDetails {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookDetails.class);

  /**
   * In every field, null means the parameter was not sent and populate leaves the webhook's value
   * alone; client is set only once the newclient parameter resolves to an existing OAuth client.
   */
  private @Nullable Client client = null;

  private @Nullable String name = null;

  private @Nullable String url = null;

  private @Nullable Boolean server = null;

  /**
   * Comma-separated project names; an empty string is kept so that populate can clear the
   * webhook's projects.
   */
  private @Nullable String projects = null;

  private @Nullable String groups = null;

  /**
   * Comma-separated entries of the form object.action, checked at the end of loadDetails.
   */
  private @Nullable String events = null;

  /**
   * On creation this is never null, because loadDetails defaults object to minimal and format to
   * xml.
   */
  private @Nullable ObjectType object = null;

  private @Nullable Format format = null;

  /**
   * On creation server and insecuressl are always non-null, since missing values become false.
   */
  private @Nullable Boolean insecuressl = null;

  /**
   * Stays null on creation, because loadDetails discards any submitted status.
   */
  private @Nullable Status status = null;

  public @Nullable Client getClient() {
    return this.client;
  }

  public @Nullable String getURL() {
    return this.url;
  }

  /**
   * Supplement webhook with the details submitted here.
   *
   * @param webhook The webhook to supplement
   */
  public void populate(Webhook webhook) {
    if (this.client != null)
      webhook.setClient(this.client);
    if (this.url != null)
      webhook.setURL(this.url);
    // An empty string clears the stored value with null, while null skips the field; the same
    // pattern applies to groups and projects.
    if (this.events != null && this.events.isEmpty())
      webhook.setEvents(null);
    else if (this.events != null)
      webhook.setEvents(this.events);
    if (this.groups != null && this.groups.isEmpty())
      webhook.setGroups(null);
    else if (this.groups != null)
      webhook.setGroups(this.groups);
    if (this.projects != null && this.projects.isEmpty())
      webhook.setProjects(null);
    else if (this.projects != null)
      webhook.setProjects(this.projects);
    if (this.insecuressl != null)
      webhook.setInsecureSSL(this.insecuressl);
    if (this.name != null)
      webhook.setName(this.name);
    if (this.format != null)
      webhook.setFormat(this.format);
    if (this.object != null)
      webhook.setObject(this.object);
    if (this.server != null)
      webhook.setServer(this.server);
    if (this.status != null)
      webhook.setStatus(this.status);
  }

  /**
   * Check whether client is same to that of webhook.
   *
   * @param req     The request parameters
   * @param res     The response
   * @param webhook The existing webhook
   * @return Whether client matches that of webhook
   * @throws QueryFailedException If query fails
   */
  public static boolean checkClient(GeneratorRequest req, GeneratorResponse res, Webhook webhook) throws QueryFailedException {
    // Looks up the client parameter, not the newclient parameter that loadDetails reads. On false
    // the BAD_REQUEST error is already set, so callers should stop.
    Client client = OAuthQuery.getClient(req.getDatabase(), req.getParameter(StandardParameters.client));
    if (!webhook.getClient().equals(client)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Client does not match webhook client");
      return false;
    }
    return true;
  }

  /**
   * Load details from request parameters and check them.
   *
   * @param req      The request
   * @param res      The response
   * @param existing The existing webhook (null if none)
   * @return The details, or null if checks failed
   */
  public static @Nullable WebhookDetails loadDetails(GeneratorRequest req, GeneratorResponse res, @Nullable Webhook existing) {
    // The checks run in a fixed order and the first failure returns null, so only one error is
    // ever reported.
    Database db = req.getDatabase();
    WebhookDetails details = new WebhookDetails();
    String clientId = req.getParameter(StandardParameters.newclient);
    details.name = req.getParameter(StandardParameters.name);
    details.url = req.getParameter(StandardParameters.url);
    String server = req.getParameter(StandardParameters.server);
    details.projects = req.getParameter(StandardParameters.projects);
    details.groups = req.getParameter(StandardParameters.groups);
    details.events = req.getParameter(StandardParameters.events);
    String object = req.getParameter(StandardParameters.object);
    String format = req.getParameter(StandardParameters.format);
    String insecureSsl = req.getParameter(StandardParameters.insecuressl);
    String status = req.getParameter(StandardParameters.status);

    // Creation compares exactly, so server=TRUE gives false. Updates use Boolean.valueOf, which
    // ignores case, so TRUE gives true and yes gives false.
    if (existing == null) {
      if (object == null) object = "minimal";
      if (format == null) format = "xml";
      details.server = "true".equals(server);
      details.insecuressl = "true".equals(insecureSsl);
      status = null; // status can't be set on creation
    } else {
      // A missing value stays null, so populate keeps the existing setting.
      details.server = server != null ? Boolean.valueOf(server) : null;
      details.insecuressl = insecureSsl != null ? Boolean.valueOf(insecureSsl) : null;
    }

    // Check client exists
    if (clientId != null) {
      try {
        details.client = OAuthQuery.getClient(db, clientId);
        if (details.client == null) {
          res.setError(GeneratorStatus.NOT_FOUND, WebhookErrorID.INVALID_CLIENT);
          return null;
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to find OAuth client {}", clientId, ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to find OAuth client " + clientId + ": " + ex.getMessage());
        return null;
      }
    }

    // Check name
    if (details.name != null && !details.name.isEmpty()) {
      try {
        Webhook w = WebhookQuery.getWebhookByName(db, details.name);
        // Comparing with existing lets an update keep its own name; on creation existing is null,
        // so any match is a conflict.
        if (w != null && !w.equals(existing)) { // we have an existing webhook with this name but not this one we're updating
          res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.NAME_IN_USE);
          return null;
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to find OAuth client {}", clientId, ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to find OAuth client " + clientId + ": " + ex.getMessage());
        return null;
      }
    }

    // check URL
    try {
      // Only the URL syntax is checked by the constructor; nothing is connected to.
      if (details.url != null)
        new URL(details.url); // Just checking that it's valid, but don't actually need the URL instance
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_URL);
      return null;
    }

    // On creation object and format are always validated, because of the defaults set above.
    if (object != null) {
      details.object = ObjectType.fromString(object);
      if (details.object == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_OBJECT);
        return null;
      }
    }

    if (format != null) {
      details.format = Format.fromString(format);
      if (details.format == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_FORMAT);
        return null;
      }
    }

    if (status != null) {
      details.status = Status.fromString(status);
      if (details.status == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_STATUS);
        return null;
      }
    }

    // check projects
    if (details.projects != null && !details.projects.isEmpty()) {
      // Entries are not trimmed, so "a, b" looks up " b", and "a,,b" looks up an empty name; split
      // drops trailing empty entries.
      for (String project : details.projects.split(",")) {
        try {
          Group gp = DatabaseQuery.getGroupByName(db, project);
          // A project entry must name a group that GroupRule treats as a project; the group check
          // below requires the opposite.
          if (gp == null || !GroupRule.isProject(gp)) {
            res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_PROJECT);
            return null;
          }
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to load project {}", project, ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load project " + project + ": " + ex.getMessage());
          return null;
        }
      }
    }

    // check groups
    if (details.groups != null && !details.groups.isEmpty()) {
      for (String group : details.groups.split(",")) {
        try {
          Group gp = DatabaseQuery.getGroupByName(db, group);
          if (gp == null || GroupRule.isProject(gp)) {
            res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_GROUP);
            return null;
          }
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to load group {}", group, ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group " + group + ": " + ex.getMessage());
          return null;
        }
      }
    }

    // check events
    if (details.events != null && !details.events.isEmpty()) {
      for (String event : details.events.split(",")) {
        // An entry must split into exactly two dot-separated parts, so "project" or "a.b.c" fails.
        // With action "*" the object part is not checked at all, so any x.* passes.
        String[] parts = event.split("\\.");
        if (parts.length == 2) {
          if ("*".equals(parts[1]))
            continue; // OK
          EventAction action = EventAction.fromString(parts[1]);
          // A concrete action passes only if it parses and supportsObject accepts the object part.
          if (action != null && action.supportsObject(parts[0]))
            continue; // event action and object combination is supported
          // otherwise fall into error below
        }
        res.setError(GeneratorStatus.BAD_REQUEST, WebhookErrorID.INVALID_EVENT);
        return null;
      }
    }

    // Fields still null here were not submitted and will be ignored by populate.
    return details;
  }

  /**
   * Also true for an empty string, which populate turns into clearing the events.
   */
  public boolean eventsUpdated() {
    return this.events != null;
  }

  /**
   * Always false after creation, because loadDetails discards the status there.
   */
  public boolean statusUpdated() {
    return this.status != null;
  }

}
