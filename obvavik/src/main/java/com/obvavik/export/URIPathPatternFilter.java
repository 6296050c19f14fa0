package com.obvavik.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates whether a path should be included or excluded.
 *
 * <p>By default, any path is included (after all, if this filter is used there must be
 * a reason to create it!).
 *
 * <p>The order of priority is the following:
 *
 * <pre>
 *   1. Exclusion patterns
 *   2. Inclusion patterns
 * </pre>
 *
 * With inclusion patterns, only the paths that match the patterns will be returned.
 *
 */
public final class URIPathPatternFilter {

  private final List<String> excludePatterns = new ArrayList<>();

  private final List<String> includePatterns = new ArrayList<>();

  private final String rootPath;

  /**
   * Create a new filter using the specified root path
   *
   * Patterns will be added to this path.
   */
  public URIPathPatternFilter(String rootpath) {
    this.rootPath = rootpath;
  }

  public void addExcludePatterns(List<String> patterns) {
    if (patterns == null) return;
    for (String exc : patterns)
      if (exc.length() > 0) {
        this.excludePatterns.add(createRegex(exc));
        if (exc.indexOf('*') == -1)
          this.excludePatterns.add(createRegex(exc + "/**"));
      }
  }

  public void addExcludePatterns(String[] patterns) {
    if (patterns == null) return;
    for (String exc : patterns)
      if (exc.length() > 0) {
        this.excludePatterns.add(createRegex(exc));
        if (exc.indexOf('*') == -1)
          this.excludePatterns.add(createRegex(exc + "/**"));
      }
  }

  /**
   * Stored as given, so the argument must already be a full regular expression; it is not prefixed
   * with the root path.
   */
  public void addExcludePattern(String pattern) {
    if (pattern == null) return;
    this.excludePatterns.add(pattern);
  }

  public boolean isExcluded(String path) {
    // A null path is never excluded, though isIncluded also rejects it.
    if (path == null) return false;
    for (String exc : this.excludePatterns) {
      if (path.matches(exc)) return true;
    }
    return false;
  }

  public boolean isIncluded(String path) {
    if (path == null) return false;
    // By default, everything is included
    if (this.includePatterns.isEmpty()) return true;
    // Check the patterns
    for (String inc : this.includePatterns) {
      if (path.matches(inc)) return true;
    }
    return false;
  }

  public boolean hasPatterns() {
    return !includePatterns.isEmpty() || !excludePatterns.isEmpty();
  }

  public void addIncludePatterns(List<String> patterns) {
    if (patterns == null) return;
    for (String inc : patterns)
      if (inc.length() > 0) {
        this.includePatterns.add(createRegex(inc));
        if (inc.indexOf('*') == -1)
          this.includePatterns.add(createRegex(inc + "/**"));
      }
  }

  public void addIncludePatterns(String[] patterns) {
    if (patterns == null) return;
    for (String inc : patterns)
      if (inc.length() > 0) {
        this.includePatterns.add(createRegex(inc));
        if (inc.indexOf('*') == -1)
          this.includePatterns.add(createRegex(inc + "/**"));
      }
  }

  /**
   * Taken verbatim as a regular expression, like addExcludePattern.
   */
  public void addIncludePattern(String pattern) {
    if (pattern == null) return;
    this.includePatterns.add(pattern);
  }

  private String createRegex(String pattern) {
    return '^' + (this.rootPath + '/' + pattern).replaceAll("[\\.\\(\\)\\[\\]\\^\\$\\+]", "\\\\$0")
        .replaceAll("\\*\\*", "[psdoublestar]")
        .replaceAll("\\*", "([^/]*?)")
        .replaceAll("\\[psdoublestar\\]", "(.*?)") + '$';
  }

}
