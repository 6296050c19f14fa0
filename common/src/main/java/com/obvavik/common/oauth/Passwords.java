package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Hex;
import com.obvavik.common.util.Strings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A password hasher based on PBKDF2.
 *
 */
public final class Passwords {

  private Passwords() {
    // cannot be instantiated.
  }

  /**
   * Number of iterations used during a hash.
   */
  private static final int ITERATIONS = 1024;

  /**
   * Length of the hash output (160 bit).
   */
  private static final int HASH_LENGTH_BYTES = 20;

  /**
   * Length of the salt (96 bit).
   */
  private static final int SALT_LENGTH_BYTES = 12;

  /**
   * The length of stored hash and salt combined.
   */
  private static final int HASH_SALT_STORAGE_LENGTH = (HASH_LENGTH_BYTES + SALT_LENGTH_BYTES) * 2;

  /**
   * The random generator.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Checks if a hash and salt pair matched the specified
   * password.
   *
   * @param password The password as plain text
   * @param hashAndSalt The concatenated hash and salt
   *
   * @return <code>true</code> if the resulting hash matches;
   *         <code>false</code> otherwise.
   */
  public static boolean match(char[] password, String hashAndSalt) {
    // A malformed stored value is swapped for random hex of the valid length. The full PBKDF2 work
    // is still done, and the check fails unless the random value happens to match.
    String hs = sanitize(hashAndSalt);
    // The stored layout is 40 hex characters of hash followed by 24 of salt, 64 in total, so the
    // salt is always the last 24 characters.
    int separator = hs.length() - SALT_LENGTH_BYTES * 2;
    String hash = hs.substring(0, separator);
    String salt = hs.substring(separator);

    // get the hash
    byte[] saltBytes = Hex.decode(salt);
    byte[] hashBytes = hash(password, saltBytes);
    String check = Hex.encode(hashBytes);
    // MessageDigest.isEqual compares without stopping at the first difference. Lowercasing both
    // sides lets a stored value written in uppercase hex still match.
    return MessageDigest.isEqual(hash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII),
        check.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Creates a password hash.
   *
   * <p>An exception is thrown if the password is empty.
   *
   * @param password The password
   *
   * @return The password hashed and salted with a random generated salt
   *
   * @throws IllegalArgumentException If the password is empty
   */
  public static String hash(char[] password) {
    if (password.length == 0) throw new IllegalArgumentException("Unable to hash empty passwords");
    byte[] salt = new byte[SALT_LENGTH_BYTES];
    RANDOM.nextBytes(salt);
    byte[] hash = hash(password, salt);
    // Hash first, salt last: match() depends on this order when it splits the stored string.
    return Hex.encode(hash) + Hex.encode(salt);
  }

  /**
   * The length must be exactly (20 + 12) * 2 = 64 hex characters.
   */
  static boolean isValidHashAndSalt(@Nullable String hashAndSalt) {
    return hashAndSalt != null
        && hashAndSalt.length() == HASH_SALT_STORAGE_LENGTH
        && Strings.isHex(hashAndSalt);
  }

  /**
   * Generates a random string of the specified length.
   *
   * @param length The length of the byte string
   * @param format The binary format for the encoding
   *
   * @return the random bytes encoded in the specified format as a string
   */
  public static String randomBytes(int length, BinaryFormat format) {
    // fill in random bytes
    byte[] data = new byte[length];
    RANDOM.nextBytes(data);

    // encode in the specified format
    return format.encode(data);
  }

  /**
   * Generates a random password of the specified length,
   * with characters chosen from the range specified.
   *
   * @param length The length of the password
   * @param range  The list of characters
   *
   * @return The password
   */
  public static String random(int length, char[] range) {
    // checks
    checkRange(range);

    // fill in password
    StringBuilder password = new StringBuilder(length);

    // generate random bytes
    byte[] data = new byte[length];
    // One random byte is drawn for each output character.
    RANDOM.nextBytes(data);

    // convert in a char from the range
    for (byte value : data)
      password.append(toChar(value, range));

    return password.toString();
  }

  /**
   * Generates a hash with PBKDF2WithHmacSHA1.
   *
   * @param password The password
   * @param salt     The salt
   *
   * @return The password hash
   */
  private static byte[] hash(char[] password, byte[] salt) {
    try {
      // define key
      PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, HASH_LENGTH_BYTES * 8);

      // generate hash
      SecretKeyFactory key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      byte[] hash = key.generateSecret(spec).getEncoded();
      // getEncoded() may return null. Turning that into an exception means callers only ever
      // receive a hash or a RuntimeException.
      if (hash == null)
        throw new GeneralSecurityException("Key does not support encoding");
      return hash;

    } catch (GeneralSecurityException ex) {
      // Checked security exceptions are wrapped, so hash() and match() throw only unchecked
      // exceptions.
      throw new RuntimeException("Unable to hash password", ex);
    }
  }

  /**
   * Sanitise the hash and salt combination. If the combination is valid, it is
   * returned unchanged. Otherwise, a random hex string of the same length is
   * returned.
   *
   * @param hashAndSalt The hash and salt
   *
   * @return A valid hash and salt
   */
  private static String sanitize(String hashAndSalt) {
    if (isValidHashAndSalt(hashAndSalt)) return hashAndSalt;

    // use random bytes so that the check is still performed
    return randomBytes(32, BinaryFormat.HEX);
  }

  /**
   * Checks the specified character range.
   *
   * @param range The character range
   */
  private static void checkRange(char @Nullable [] range) {
    // The null check is explicit even though the package defaults to non-null.
    if (range == null) {
      throw new NullPointerException("Character range is null");
    } else if (range.length < 2) {
      throw new IllegalArgumentException("Character range is less than 2 characters");
    }
  }

  /**
   * Converts a byte to a character in the specified range.
   *
   * @param b     The byte
   * @param range The character range also indicates the number of possible values
   *
   * @return The character that corresponds to the byte in the range
   */
  private static char toChar(byte b, char[] range) {
    // Masking gives 0..127 before the modulo. With a 10-character range, byte -1 becomes 127, and
    // 127 % 10 = 7.
    return range[(b & 0x7F) % range.length];
  }

}
