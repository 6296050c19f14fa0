package com.obvavik.common.io;

import com.obvavik.common.util.FastKey;

import java.util.Objects;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A class representing a template object that is defined by its name.
 */
public final class Template implements FastKey, Comparable<Template> {

  /**
   * A letter or underscore followed by up to 100 word characters or symbols [!$=`{}~^-]
   */
  private static final Pattern VALID_NAME = Pattern.compile("^[a-zA-Z_][\\w!$=`{}~^-]{0,100}$");

  /**
   * The default name of a template
   */
  public static final String DEFAULT_TEMPLATE = "default";

  /**
   * A template instance for the default template
   */
  public static final Template DEFAULT = new Template(DEFAULT_TEMPLATE);


  /**
   * The name of a template
   */
  private final String name;


  /**
   * Creates a new instance of a template
   *
   * @param name The name of the template.
   *
   * @throws NullPointerException if the specified name is <code>null</code>
   */
  public Template(String name) {
    // Null is rejected before validation so that a null name gives a NullPointerException rather
    // than an IllegalArgumentException; an empty name fails the pattern, which needs at least one
    // character.
    this.name = Objects.requireNonNull(name, "Template must be specified");
    if (!isValidName(name)) throw new IllegalArgumentException("Invalid template name");
  }

  /**
   * @return The name of this template
   */
  public String name() {
    return this.name;
  }

  /**
   * @return Whether this template is the default template
   */
  public boolean isDefault() {
    // Because a valid name can never be empty, this is true only for the name "default".
    return isDefault(this.name);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) return true;
    if (!(o instanceof Template)) return false;

    Template other = (Template)o;
    // Equality is case-sensitive and by name only, consistent with hashCode and compareTo, so
    // instances can be used as map keys and in sorted sets.
    return this.name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return this.name.hashCode();
  }

  @Override
  public int compareTo(Template o) {
    // This is the natural String order, which compares UTF-16 code units, so "Zeta" sorts before
    // "alpha".
    return this.name.compareTo(o.name);
  }

  @Override
  public String toString() {
    return this.name;
  }

  /**
   * Validates the template's name</p>
   *
   * Name should not be <code>null</code> or empty, must start with a letter or underscore and
   * should only contain alpha numeric values, underscores or the following symbols [!$=`{}~^-].
   * It also cannot be more than 101 characters long.
   *
   * @param name The template name.
   *
   * @return <code>true</code> if this template name is valid
   */
  public static boolean isValidName(@Nullable String name) {
    // The pattern allows 1 leading character plus up to 100 more, giving names of 1 to 101
    // characters; a name of 102 characters is rejected.
    return name != null && VALID_NAME.matcher(name).matches();
  }

  /**
   * Whether or not the specified template name represents the default one or not.
   *
   * @param name The template name.
   *
   * @return <code>true</code> if the name is <code>null</code>, empty or equal to default.
   */
  public static boolean isDefault(@Nullable String name) {
    // Null and empty count as the default here, unlike isValidName, so callers can pass an unset
    // template name.
    return name == null || name.isEmpty() || DEFAULT_TEMPLATE.equals(name);
  }

  /**
   * Compares two templates for equality.
   *
   * @param t1 The first template
   * @param t2 The second template
   *
   * @return Whether or not these templates are equal.
   */
  public static boolean equals(@Nullable Template t1, @Nullable Template t2) {
    // Two nulls are not equal here, which differs from Objects.equals.
    if (t1 == null || t2 == null) return false;
    return t1.equals(t2);
  }
}
