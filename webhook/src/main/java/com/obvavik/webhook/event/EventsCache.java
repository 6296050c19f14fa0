/*
 * Stores webhook events in the "webhook-events" cache of the process-wide Ehcache CacheManager
 * until they are processed, keyed by event ID. A set of type filters decides which event types are
 * of interest, with support for "*.*" and trailing ".*" wildcards. Events move from non-queued to
 * queued by replacing the cached instance with a queued clone, and the cleanup thread uses the
 * last processed timestamp to drop events that the job queue no longer refers to.
 */
package com.obvavik.webhook.event;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Handles the cache used to register the webhook events until they're processed.
 *
 */
public class EventsCache implements UniversallyPrintable {

  /** The cache for the events. */
  private final Cache eventsCache;

  /** The filters for the events being listened for, by eventType name */
  private Set<String> eventFilters = ConcurrentHashMap.newKeySet();

  /** The last timestamp seen for an event pulled out of the queue. */
  private Long lastProcessedTimestamp = null;

  /**
   * Looks the cache up by name from the singleton manager; it must already be configured there.
   */
  public EventsCache() {
    this.eventsCache = CacheManager.getInstance().getCache("webhook-events");
  }

  /**
   * A null type never matches.
   */
  public boolean includeEvent(String type) {
    if (type == null) return false;
    // "*.*" matches every non-null type without checking other filters.
    if (eventFilters.contains("*.*")) return true;
    for (String supported : eventFilters) {
      if (supported.equals(type)) return true;
      // Only a trailing wildcard is handled: "uri.*" loses its "*" to become "uri.", so
      // "uri.created" matches and "comment.created" does not.
      if (supported.endsWith(".*") && type.startsWith(supported.replaceFirst("\\*$", ""))) {
        return true;
      }
    }
    return false;
  }

  public void addFilters(Collection<String> filters) {
    // An empty filter list means listen for everything, recorded as "*.*".
    if (filters.isEmpty()) {
      eventFilters.add("*.*");
    } else {
      eventFilters.addAll(filters);
    }
  }

  public void setLastProcessedTimestamp(long datetime) {
    this.lastProcessedTimestamp = datetime;
  }

  public Long getLastProcessedTimestamp() {
    return this.lastProcessedTimestamp;
  }

  public void setFilters(Collection<String> filters) {
    Set<String> newfilters = ConcurrentHashMap.newKeySet();
    newfilters.addAll(filters);
    // The set is replaced whole rather than cleared, so a concurrent includeEvent keeps iterating
    // the old set; an empty collection leaves no filters and includeEvent then returns false for
    // every type.
    eventFilters = newfilters;
  }

  public void add(Event event) {
    // Putting an event whose ID is already cached replaces the earlier entry.
    eventsCache.put(new Element(event.getID(), event));
  }

  public Event get(String id) {
    Element element = eventsCache.get(id);
    return element == null? null : (Event) element.getObjectValue();
  }

  public Collection<Event> getNonQueuedEvents() {
    Collection<Event> events = new ArrayList<>();
    for (Object key : eventsCache.getKeys()) {
      Element cached = eventsCache.get(key);
      // Expired entries are skipped, as well as keys evicted between getKeys and get.
      if (cached != null && !cached.isExpired()) {
        Event event = (Event) cached.getObjectValue();
        if (!event.isQueued()) {
          events.add(event);
        }
      }
    }
    return events;
  }

  public void setEventQueued(String id) {
    Element element = eventsCache.get(id);
    if (element != null) {
      // The cached event is replaced by its queued clone under the same ID; unknown IDs are
      // ignored.
      Event event = ((Event) element.getObjectValue()).cloneQueued();
      eventsCache.put(new Element(event.getID(), event));
    }
  }

  /**
   * Remove all events which dont have an ID in the list passed and were cached before the given time
   */
  public void removeEventsWithoutID(Collection<String> idsToKeep, @Nullable Long createdBefore) {
    for (Object key : eventsCache.getKeys()) {
      Element cached = eventsCache.get(key);
      if (cached != null && !idsToKeep.contains(((Event) cached.getObjectValue()).getID())) {
        // With a null cutoff nothing is removed; otherwise only events that are absent from
        // idsToKeep and were cached before the cutoff (epoch milliseconds) are removed.
        if (createdBefore != null && cached.getCreationTime() < createdBefore) {
          eventsCache.remove(key);
        }
      }
    }
  }

  public void close() {
    this.eventsCache.dispose();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("events");
    // The count comes from an expiry-checked key list, while the listing below walks the plain key
    // list.
    out.field("count", eventsCache.getKeysWithExpiryCheck().size());
    out.startCollection("events", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Object id : eventsCache.getKeys()) {
      Element cached = eventsCache.get(id);
      if (cached != null) ((Event) cached.getObjectValue()).print(out);
    }
    out.endCollection();
    out.endObject();
  }

}
