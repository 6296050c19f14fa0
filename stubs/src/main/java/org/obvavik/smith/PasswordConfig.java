// Stand-in for the outside library org.obvavik.smith (class PasswordConfig), written from its callers.
package org.obvavik.smith;

import java.util.Map;
import java.util.TreeMap;

/**
 * The strength levels of passwords by score (0 to 100): VERY_WEAK, WEAK, MEDIUM, STRONG, VERY_STRONG.
 */
public class PasswordConfig {

  /** The lowest score of each level. */
  private final TreeMap<Integer, String> levels = new TreeMap<>(Map.of(
      0, "VERY_WEAK", 20, "WEAK", 40, "MEDIUM", 60, "STRONG", 80, "VERY_STRONG"));

  public PasswordConfig() {
  }

  /**
   * @return the name of the level a score reaches.
   */
  public String getLevel(int score) {
    Map.Entry<Integer, String> level = this.levels.floorEntry(score);
    return level != null ? level.getValue() : this.levels.firstEntry().getValue();
  }

}
