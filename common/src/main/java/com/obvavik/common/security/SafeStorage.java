package com.obvavik.common.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values to store them in configuration files, and decrypts them, with a secret key.
 *
 * <p>An AES-256 key is derived from the secret key with PBKDF2 and a random salt; the value is
 * encrypted with AES/GCM and a random IV. The result is the Base64 encoding of salt, IV and
 * cipher text, so encrypting the same value twice gives different results.
 */
public final class SafeStorage {

  private static final int SALT_LENGTH = 16;

  private static final int IV_LENGTH = 12;

  private static final int TAG_BITS = 128;

  private static final int ITERATIONS = 10000;

  private static final SecureRandom RANDOM = new SecureRandom();

  private SafeStorage() {
  }

  /**
   * @param value The value to encrypt
   * @param key   The secret key
   *
   * @return the encrypted value as Base64
   *
   * @throws IllegalStateException If the platform does not support the algorithms
   */
  public static String encrypt(String value, char[] key) {
    byte[] salt = new byte[SALT_LENGTH];
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(salt);
    RANDOM.nextBytes(iv);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, toKey(key, salt), new GCMParameterSpec(TAG_BITS, iv));
      byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      ByteBuffer out = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length);
      out.put(salt).put(iv).put(encrypted);
      return Base64.getEncoder().encodeToString(out.array());
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to encrypt value", ex);
    }
  }

  /**
   * @param encrypted The value encrypted with {@link #encrypt(String, char[])}
   * @param key       The secret key used to encrypt it
   *
   * @return the decrypted value
   *
   * @throws IllegalArgumentException If the value is not valid or was encrypted with another key
   */
  public static String decrypt(String encrypted, char[] key) {
    byte[] data = Base64.getDecoder().decode(encrypted);
    if (data.length < SALT_LENGTH + IV_LENGTH) throw new IllegalArgumentException("Invalid encrypted value");
    ByteBuffer in = ByteBuffer.wrap(data);
    byte[] salt = new byte[SALT_LENGTH];
    byte[] iv = new byte[IV_LENGTH];
    byte[] cipherText = new byte[data.length - SALT_LENGTH - IV_LENGTH];
    in.get(salt).get(iv).get(cipherText);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, toKey(key, salt), new GCMParameterSpec(TAG_BITS, iv));
      return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException ex) {
      throw new IllegalArgumentException("Unable to decrypt value", ex);
    }
  }

  private static SecretKeySpec toKey(char[] key, byte[] salt) throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(key, salt, ITERATIONS, 256);
    try {
      byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      return new SecretKeySpec(k, "AES");
    } finally {
      spec.clearPassword();
    }
  }
}
