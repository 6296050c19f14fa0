/*
 * Lists the request parameter names that generators read, and gives each constant the string
 * clients send in the request. The constructor derives that string once from the constant's own
 * name, and getName returns the cached value through the Parameter interface. Hyphens and Java
 * keywords cannot appear in identifiers, so the naming rule in the class comment is how such names
 * are spelled here.
 */
package com.obvavik.base.web;

import com.obvavik.base.generator.Parameter;

/**
 * The names of the request parameters used by generators.
 *
 * <p>The name of a parameter is the name of the constant with underscores replaced by hyphens and
 * without a trailing underscore (used for Java keywords): <code>member_password</code> is
 * "member-password", <code>new_</code> is "new".
 */
public enum StandardParameters implements Parameter {

  /**
   * Trailing underscores mark keywords: new_, default_, for_ and public_ become "new", "default",
   * "for" and "public". Pairs such as forward_depth and forwarddepth are two separate parameters,
   * "forward-depth" and "forwarddepth", and the same holds for include_types and includetypes.
   * Reordering the constants leaves the names unchanged but changes their ordinal values.
   */
  object, action, ids, filters, notify, xlink, groups, url, reply, fragment, title, content,
  contenttype, properties, type, labels, urls, uris, draft, created, authorname, authoremail,
  status, priority, due, assignedto, notify_async, moderated, attachmentgroup, movereplies, group,
  uri, id, emails, returngroups, page, pagesize, contents, attachments, context, paths, types,
  author, createdafter, createdbefore, archived, position, statuses, discussionsize, comments,
  task, project, results, attachedto, tasksize, assignedafter, assignedbefore, dueafter, duebefore,
  priorities, contentrole, text, old, new_, timezone, date, label, clear, before, after, include,
  datetime, time, location, perspective, zones, pack, to, overwrite, extension, default_,
  xref_types, forward_depth, reverse_depth, release, compare, publicationid, metadata_only,
  image_metadata_only, load_images, resolve_images, load_alternates, fail_on_error, path, host,
  scheme, port, with, since, ranges, includes, excludes, subgroup, role, notification, listed,
  guriid, uriid, projectgroups, start_thread, validateonly, projectname, shortname, description,
  addmember, createdocuments, owner, visibility, template, detailstype, relatedurl, hosturl,
  message, access, commenting, moderation, registration, defaultrole, defaultnotify, common,
  editurls, for_, nameprefix, titleprefix, member, allprojects, resultsize, relationship, public_,
  editgroups, editable, sharing, owned, external, hostname, aliasname, new_name, restart_email,
  loadconfigs, use_default, uploadid, xlinkid, max, media, mediatype, xmlspec, mode, validate,
  createxrefs, index, summary, overwrite_properties, workflow_labels, workflow_notify,
  notification_subject, notification_content, notification_labels, folder, deleteoriginal, subject,
  clear_cache, from, recipients, key, token, username, email, member_username, member_password,
  firstname, surname, send_email, auto_activate, welcome_email, personal_group, authenticator,
  current_password, force_email_change, password_email, on_vacation, email_attachments, prefix,
  emaildomain, ignore_group, admin, displayarchived, code, invitation, mfgid, accept, deregister,
  subgroups, member_role, countonly, data, createpersonal, members, usernames, deleted,
  force_register, register, reload, editid, start_editid, end_editid, intermediates, parenturl,
  parentfolder, docid, notification_groups, guri, section, beforefragment, afterfragment,
  fragmentprefix, note_notify, markdown, html, tidy, note, note_title, note_labels, transclude,
  lastmodified, filename, newcontent, oldcontent, newvalue, oldvalue, documenttype, includedraft,
  newproperties, compareid, versionid, publication, original, transformation, preview, diffx,
  documenttoc, rootonly, transclusions, publicationtype, jobid, refresh_publisher, allgroups,
  ticket, single_day, include_info, log_level, target, interval, thread, reset, threadid, groupid,
  descendants, size, descendant_groups, archivedfolders, level, schema, document_extension,
  document_type, events, destination_uri, destination_guri, comment_groups, documentid, resolve,
  shared, urltype, failuresonly, include_descendants, xrefid, targeturi, display, includetypes,
  version, forward, reverse, allfragments, duplicates, followtypes, forwarddepth, reversedepth,
  xrefsize, include_types, permissions, methods, client, tokenid, fields, field, term, max_terms,
  prefix_only, urls_only, predicate, translate, output, astask, xl, synonyms, searchgroups,
  webhook, failed, clear_cache_warning, newclient, server, projects, format, insecuressl, name,
  question, flexiblefacets, facetsize, sortfields;

  /**
   * The name of the parameter in the request.
   */
  private final String _name;

  /**
   * Runs once for each constant when the enum is initialised. name() already works here because
   * the Enum constructor has set it by then.
   */
  StandardParameters() {
    String n = name();
    // Only one trailing underscore is dropped, and this happens before the replacement below, so
    // default_ yields "default" rather than "default-". Inner underscores still become hyphens:
    // notify_async gives "notify-async" and xref_types gives "xref-types".
    if (n.endsWith("_")) n = n.substring(0, n.length() - 1);
    this._name = n.replace('_', '-');
  }

  /**
   * Returns the derived request name, not name(), so callers get the hyphenated, keyword-free form
   * that clients send.
   */
  @Override
  public String getName() {
    return this._name;
  }

}
