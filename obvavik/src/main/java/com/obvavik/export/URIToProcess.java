/*
 * Holds the walk state for one URI during export. This covers once-only flags for details, folders
 * and each xref direction, the ids queued in each direction, the parent chain used for cycle
 * checks, and the release and compare choices. URIExportProcessor creates one per decoded path,
 * sets each flag as that step finishes, and reads the queued ids to recurse.
 */
package com.obvavik.export;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to monitor how much we processed from the uri database object.
 *
 */
public final class URIToProcess {

  private final Long uriid;
  private boolean loaded = false;
  private boolean foldersLoaded = false;
  private boolean forwardLoaded = false;
  private boolean reverseLoaded = false;
  private boolean imagesResolved = false;

  /**
   * Maps each forward target to whether visiting it adds a depth level. The first value recorded
   * for an id wins.
   */
  private Map<Long, Boolean> forwardURIsToLoad = new HashMap<>();
  /**
   * Reverse sources in insertion order, without duplicates. reverseXrefs keeps every matching
   * xlink id, duplicates included.
   */
  private List<Long> reverseURIsToLoad = new ArrayList<>();
  private List<Long> reverseXrefs = new ArrayList<>();
  /**
   * Ids of the URIs above this one on the path that last reached it, root first.
   */
  private List<Long> parentURIs = new ArrayList<>();

  private Long releaseID = null;
  private Date releaseDate = null;
  private boolean loadOriginalRelease = false;

  private Long compareID = null;
  private boolean compareOriginalRelease = false;

  private boolean fromExport = true;

  public URIToProcess(Long uid) {
    this.uriid = uid;
  }

  public Long getURIID() {
    return this.uriid;
  }

  public void foldersLoaded() {
    this.foldersLoaded = true;
  }

  public void setFromExport(boolean fromexport) {
    this.fromExport = fromexport;
  }

  public boolean isFromExport() {
    return this.fromExport;
  }

  public void forwardXRefsLoaded() {
    this.forwardLoaded = true;
  }

  public boolean areFoldersLoaded() {
    return this.foldersLoaded;
  }

  public void reverseXRefsLoaded() {
    this.reverseLoaded = true;
  }

  public boolean areForwardXRefsResolved() {
    return this.forwardLoaded;
  }

  public boolean areReverseXRefsResolved() {
    return this.reverseLoaded;
  }

  public void setLoaded() {
    this.loaded = true;
  }

  public boolean isLoaded() {
    return this.loaded;
  }

  public void imagesResolved() {
    this.imagesResolved = true;
  }

  public boolean areImagesResolved() {
    return this.imagesResolved;
  }

  public void addReverseXRef(Long xlinkid) {
    this.reverseXrefs.add(xlinkid);
  }

  public void setCompareID(Long id) {
    this.compareID = id;
  }

  public void setRelease(XLink rls) {
    this.releaseID = rls.getId();
    this.releaseDate = rls.getDate();
  }

  public void loadOriginalRelease() {
    this.loadOriginalRelease = true;
  }

  public void compareWithOriginalRelease() {
    this.compareOriginalRelease = true;
  }

  public boolean hasCompare() {
    return this.compareID != null || this.compareOriginalRelease;
  }

  public Long getCompareID() {
    // The original release is reported as 0 and takes precedence over any stored id.
    return this.compareOriginalRelease ? Long.valueOf(0) : this.compareID;
  }

  public boolean hasRelease() {
    return this.releaseID != null || this.loadOriginalRelease;
  }

  public Long getReleaseID() {
    // Returns 0 when no release id is set, the same value used for the original release.
    return this.releaseID == null ? Long.valueOf(0) : this.releaseID;
  }

  public Date getReleaseDate() {
    return this.releaseDate;
  }

  public void addForwardURI(URI furi, boolean increaseDepth) {
    if (!this.forwardURIsToLoad.containsKey(furi.getId()))
      this.forwardURIsToLoad.put(furi.getId(), increaseDepth);
  }

  public void addReverseURI(URI ruri) {
    if (!this.reverseURIsToLoad.contains(ruri.getId())) this.reverseURIsToLoad.add(ruri.getId());
  }

  public Collection<Long> getForwardURIsToLoad() {
    return this.forwardURIsToLoad.keySet();
  }

  /**
   * Only valid for ids queued through addForwardURI, since unboxing a missing entry throws.
   */
  public boolean forwardURIIncreaseDepth(Long uriid) {
    return this.forwardURIsToLoad.get(uriid);
  }

  public List<Long> getReverseURIsToLoad() {
    return this.reverseURIsToLoad;
  }

  public List<Long> getReverseXRefs() {
    return this.reverseXrefs;
  }

  /**
   * Replaces the chain rather than appending to it: the new chain is dad's chain plus dad, so a
   * URI reached again by another path takes the newer chain. A null dad keeps the current chain.
   */
  public void setParent(URIToProcess dad) {
    if (dad == null) return;
    this.parentURIs = new ArrayList<>();
    if (dad.parentURIs != null) this.parentURIs.addAll(dad.parentURIs);
    this.parentURIs.add(dad.uriid);
  }

  public boolean isURIAParent(Long uriid) {
    return this.parentURIs != null && this.parentURIs.contains(uriid);
  }



}
