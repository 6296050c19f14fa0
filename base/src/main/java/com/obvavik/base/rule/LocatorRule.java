package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for locators: the fragments of URIs that XLinks point to.
 */
public final class LocatorRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocatorRule.class);

  /** Fragment ids: letters, digits, '_', '-' and '.', up to 250 characters. */
  private static final Pattern FRAGMENT_ID = Pattern.compile("[a-zA-Z0-9_\\-.]{1,250}");

  private LocatorRule() {
  }

  public static boolean isValidFragmentID(@Nullable String fragment) {
    return fragment != null && FRAGMENT_ID.matcher(fragment).matches();
  }

  /**
   * @return the locator of the URI for the fragment, created if there is none yet (null only if it
   *         cannot be created)
   */
  public static @Nullable Locator getLocatorByURIFragment(Database db, URI uri, String fragment) {
    try {
      return getOrCreateLocator(db, uri, fragment, null);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create the locator of fragment {} of URI {}", fragment, uri.getId(), ex);
      return null;
    }
  }

  private static @Nullable Locator findLocator(Database db, URI uri, String fragment) {
    Iterator<Locator> locators = uri.getLocators(Predicates.predicateLocatorFragment(db, fragment));
    return locators != null && locators.hasNext() ? locators.next() : null;
  }

  /**
   * @return the locator of the URI for the fragment, created if needed
   */
  static Locator getOrCreateLocator(Database db, URI uri, String fragment, @Nullable String behavior)
      throws DatabaseException {
    Locator loc = findLocator(db, uri, fragment);
    if (loc != null) return loc;
    loc = Locator.create(db);
    loc.setFragment(fragment);
    if (behavior != null) loc.setBehavior(behavior);
    loc.setAccepted(Boolean.TRUE);
    loc = loc.insert(db);
    loc.setURI(uri);
    uri.addLocators(loc);
    return loc;
  }

  public static @Nullable Locator getLocatorByXLink(Database db, XLink xlink) {
    return getLocatorByXLink(xlink);
  }

  /**
   * @return the locator the XLink points to (its first), null if none
   */
  public static @Nullable Locator getLocatorByXLink(@Nullable XLink xlink) {
    if (xlink == null) return null;
    for (LocatorForXLink lfx : xlink.getLocatorsForXLinkCol()) {
      if (lfx.getLocator() != null) return lfx.getLocator();
    }
    return null;
  }

  /**
   * Points the XLink to an existing locator.
   */
  public static void addXLinkToLocator(Database db, XLink xlink, Locator locator) {
    link(xlink, locator, null, null, null);
  }

  public static void addXLinkToLocator(Database db, XLink xlink, URI uri, String fragment, @Nullable String behavior,
      @Nullable String role, @Nullable String title) {
    addXLinkToLocator(db, xlink, uri, fragment, behavior, role, title, null);
  }

  /**
   * Points the XLink to the fragment of the URI.
   *
   * @param behavior the behavior of a new locator (e.g. "page-link")
   * @param role     the role of the link (e.g. "file-attachment")
   * @param title    the title of the link
   * @param label    the label of the link
   */
  public static void addXLinkToLocator(Database db, XLink xlink, URI uri, @Nullable String fragment,
      @Nullable String behavior, @Nullable String role, @Nullable String title, @Nullable String label) {
    try {
      Locator loc = getOrCreateLocator(db, uri, fragment != null ? fragment : "default", behavior);
      link(xlink, loc, role, title, label);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to link XLink {} to URI {}", xlink.getId(), uri.getId(), ex);
    }
  }

  private static void link(XLink xlink, Locator loc, @Nullable String role, @Nullable String title, @Nullable String label) {
    LocatorForXLink lfx = new LocatorForXLink();
    lfx.setRole(role);
    lfx.setTitle(title);
    lfx.setLabel(label);
    loc.addXLinksForLocator(lfx);
    xlink.addLocatorsForXLink(lfx);
  }

  /**
   * Deletes the locator of the URI with its links; XLinks left without locator are deleted.
   */
  public static void deleteLocator(Database db, URI uri, Locator locator) {
    try {
      for (LocatorForXLink lfx : new ArrayList<>(locator.getXLinksForLocatorCol())) {
        XLink xl = lfx.getXLink();
        locator.removeXLinksForLocator(lfx);
        if (xl != null) {
          xl.removeLocatorsForXLink(lfx);
          lfx.delete(db);
          if (xl.getLocatorsForXLinkCol().isEmpty()) XLinkRule.deleteXLink(db, xl);
        } else {
          lfx.delete(db);
        }
      }
      uri.removeLocators(locator);
      locator.delete(db);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to delete locator {}", locator.getId(), ex);
    }
  }

}
