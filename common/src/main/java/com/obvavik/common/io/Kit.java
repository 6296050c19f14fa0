package com.obvavik.common.io;

import com.obvavik.common.util.FastKey;

import java.util.Objects;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A class representing a kit (template) object that is defined by its owner and perspective.
 *
 * <p>The folder of a kit is named after its owner for the standard perspective, and
 * "{owner}.{perspective}" for any other perspective.
 */
public final class Kit implements FastKey, Comparable<Kit> {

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
  public static final Kit DEFAULT = new Kit(DEFAULT_TEMPLATE);

  /**
   * The name of the standard perspective
   */
  public static final String STANDARD = "standard";


  /**
   * The name of a template
   */
  private final String name;

  /**
   * The perspective of the kit
   */
  private final String perspective;


  /**
   * Creates a new instance of a template
   *
   * @param name The name of the template.
   *
   * @throws NullPointerException if the specified name is <code>null</code>
   */
  public Kit(String name) {
    this(name, STANDARD);
  }

  /**
   * Creates a new instance of a kit for the specified perspective
   *
   * @param name        The name of the owner.
   * @param perspective The perspective.
   *
   * @throws NullPointerException if the specified name or perspective is <code>null</code>
   */
  public Kit(String name, String perspective) {
    // Null is rejected before validation so that a null name gives a NullPointerException rather
    // than an IllegalArgumentException; an empty name fails the pattern, which needs at least one
    // character.
    this.name = Objects.requireNonNull(name, "Kit must be specified");
    this.perspective = Objects.requireNonNull(perspective, "Perspective must be specified");
    if (!isValidName(name) || !isValidName(perspective)) throw new IllegalArgumentException("Invalid template name");
  }

  /**
   * @return The name of the owner of this kit
   */
  public String owner() {
    return this.name;
  }

  /**
   * @return The perspective of this kit
   */
  public String perspective() {
    return this.perspective;
  }

  /**
   * @return Whether this kit is for the standard perspective
   */
  public boolean isStandard() {
    return STANDARD.equals(this.perspective);
  }

  /**
   * @return The identifier of this kit which is also the name of its folders
   */
  public String id() {
    return isStandard() ? this.name : this.name + "." + this.perspective;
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
    if (!(o instanceof Kit)) return false;

    Kit other = (Kit)o;
    // Equality is case-sensitive and by owner and perspective, consistent with hashCode and compareTo, so
    // instances can be used as map keys and in sorted sets.
    return this.name.equals(other.name) && this.perspective.equals(other.perspective);
  }

  @Override
  public int hashCode() {
    return id().hashCode();
  }

  @Override
  public int compareTo(Kit o) {
    // This is the natural String order, which compares UTF-16 code units, so "Zeta" sorts before
    // "alpha".
    return id().compareTo(o.id());
  }

  @Override
  public String toString() {
    return id();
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
  public static boolean equals(@Nullable Kit t1, @Nullable Kit t2) {
    // Two nulls are not equal here, which differs from Objects.equals.
    if (t1 == null || t2 == null) return false;
    return t1.equals(t2);
  }
}
