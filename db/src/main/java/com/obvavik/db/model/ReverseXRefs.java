package com.obvavik.db.model;

import com.obvavik.common.properties.GlobalSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An object to keep track of some of the reverse xrefs, grouped by fragment.
 *
 * <p>Only a certain number are kept, so the user is warned that it may not be exhaustive.
 */
public final class ReverseXRefs {

  public static final int MAX_REVERSE_XREFS = 1000;

  private final Map<String, Collection<Long>> xrefs = new HashMap<>();

  private final int max;

  private int size = 0;

  private final boolean reachedMax;

  public ReverseXRefs(int size) {
    // The limit comes from the setting maxReverseXRefs and falls back to 1000 when it is not set.
    this.max = GlobalSettings.getInt("maxReverseXRefs", MAX_REVERSE_XREFS);
    // Set from the total count passed in, not from what gets added; a count of 1500 with a limit
    // of 1000 reports true.
    this.reachedMax = size > this.max;
  }

  public void addReverseXRef(String frag, Long xlinkId) {
    // Once the limit is reached, further xrefs are dropped without notice.
    if (this.size >= this.max) return;
    Collection<Long> ids = this.xrefs.computeIfAbsent(frag, k -> new ArrayList<>());
    // A repeat of the same xlink in the same fragment is not added and does not count toward the
    // limit.
    if (!ids.contains((xlinkId))) {
      ids.add(xlinkId);
      this.size++;
    }
  }

  public @Nullable Collection<Long> getReverseXRefs(String frag) {
    return this.xrefs.get(frag);
  }

  public boolean isLimitReached() {
    return this.reachedMax;
  }

}
