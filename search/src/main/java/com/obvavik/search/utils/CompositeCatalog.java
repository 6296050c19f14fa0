/*
 * Merges field metadata from a main catalog and the catalog registered as "urls", with the URLs
 * catalog taking precedence. For numeric type, doc-values type, resolution and date format, the
 * URLs catalog is asked first and the main catalog answers when that returns null. Tokenization is
 * true if either catalog reports it, and prefix lookups merge both field lists. The URLs catalog
 * is looked up once, in the constructor.
 */
package com.obvavik.search.utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;

import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.FlintField;

/**
 * A composite catalog for merging the fields defined in the core catalog and
 * the custom catalog for defining fields in URIs.
 */
public class CompositeCatalog extends Catalog {

  /**
   * The main site catalog
   */
  private final Catalog mainCatalog;

  /**
   * The catalog used for indexing URIs.
   */
  private final Catalog urlsCatalog;

  /**
   * Creates a new composite
   * @param main the main site catalog
   */
  public CompositeCatalog(Catalog main) {
    super("composite catalog for " + main.name());
    this.mainCatalog = main;
    // May be null when no "urls" catalog is registered; every lookup below checks for that before
    // using it.
    this.urlsCatalog = Catalogs.getCatalog("urls");
  }

  @Override
  public FlintField.NumericType getNumericType(String fieldname) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return null;
    // With no URLs catalog, num stays null, so the main catalog's answer is returned.
    FlintField.NumericType num = this.urlsCatalog == null ? null : this.urlsCatalog.getNumericType(fieldname);
    return num == null ? this.mainCatalog.getNumericType(fieldname) : num;
  }

  @Override
  public boolean isTokenized(String fieldname) {
    // A field counts as tokenized if either catalog tokenizes it; a missing catalog contributes
    // false.
    return (this.urlsCatalog != null && this.urlsCatalog.isTokenized(fieldname)) ||
           (this.mainCatalog != null && this.mainCatalog.isTokenized(fieldname));
  }

  @Override
  public FlintField.DocValuesType getDocValuesType(String fieldname) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return null;
    FlintField.DocValuesType vt = this.urlsCatalog == null ? null : this.urlsCatalog.getDocValuesType(fieldname);
    return vt == null ? this.mainCatalog.getDocValuesType(fieldname) : vt;
  }

  @Override
  public Collection<String> getFieldsByPrefix(String prefix) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return Collections.emptyList();
    Collection<String> fields = this.urlsCatalog == null ? null : this.urlsCatalog.getFieldsByPrefix(prefix);
    Collection<String> fields2 = this.mainCatalog.getFieldsByPrefix(prefix);
    // Main-catalog fields not already present are appended to the collection returned by the URLs
    // catalog, keeping URLs fields first: [a, b] plus [b, c] gives [a, b, c].
    if (fields != null) {
      if (fields2 != null) {
        for (String field : fields2) {
          if (!fields.contains(field)) {
            fields.add(field);
          }
        }
      }
      return fields;
    } else
      return fields2 == null? Collections.emptyList() : fields2;
  }

  @Override
  public FlintField.Resolution getResolution(String fieldname) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return null;
    FlintField.Resolution resolution = this.urlsCatalog == null ? null : this.urlsCatalog.getResolution(fieldname);
    return resolution == null ? this.mainCatalog.getResolution(fieldname) : resolution;
  }

  @Override
  public SimpleDateFormat getDateFormat(String fieldname) {
    if (this.urlsCatalog == null && this.mainCatalog == null) return null;
    SimpleDateFormat format = this.urlsCatalog == null ? null : this.urlsCatalog.getDateFormat(fieldname);
    return format == null ? this.mainCatalog.getDateFormat(fieldname) : format;
  }

}
