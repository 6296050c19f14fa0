// Stand-in for the outside library org.obvavik.smith (class PasswordMeter), written from its callers.
package org.obvavik.smith;

/**
 * Scores the strength of a password from 0 to 100: length and a mix of lower case, upper case, digits and
 * symbols raise it; a single kind of character, repeated characters and runs such as "abc" or "321" lower it.
 */
public class PasswordMeter {

  private final PasswordConfig config;

  public PasswordMeter(PasswordConfig config) {
    this.config = config;
  }

  /**
   * @return the score of the password, 0 to 100.
   */
  public int score(String password) {
    int length = password.length();
    if (length == 0) return 0;
    int lower = 0, upper = 0, digits = 0, symbols = 0, repeats = 0, runs = 0;
    for (int i = 0; i < length; i++) {
      char c = password.charAt(i);
      if (Character.isLowerCase(c)) lower++;
      else if (Character.isUpperCase(c)) upper++;
      else if (Character.isDigit(c)) digits++;
      else symbols++;
      if (i > 0 && c == password.charAt(i - 1)) repeats++;
      if (i > 1 && Character.isLetterOrDigit(c)) {
        int step = c - password.charAt(i - 1);
        if ((step == 1 || step == -1) && password.charAt(i - 1) - password.charAt(i - 2) == step) runs++;
      }
    }
    int kinds = (lower > 0 ? 1 : 0) + (upper > 0 ? 1 : 0) + (digits > 0 ? 1 : 0) + (symbols > 0 ? 1 : 0);
    int score = length * 4 + (kinds - 1) * 10 + Math.min(digits, 3) * 2 + Math.min(symbols, 3) * 4;
    if (kinds == 1) score -= length * 2;
    score -= repeats * 3 + runs * 3;
    return Math.max(0, Math.min(100, score));
  }

}
