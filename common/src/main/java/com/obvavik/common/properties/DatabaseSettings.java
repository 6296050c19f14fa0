package com.obvavik.common.properties;

import com.obvavik.common.security.SafeStorage;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple accessor for database settings.
 *
 * <p>The password is stored in an encrypted form.
 *
 * <p>The key used for encryption is defined by the {@link #DATABASE_KEY} attribute.
 */
public final class DatabaseSettings {

  /**
   * Non instantiable.
   */
  private DatabaseSettings() {
    // do nothing.
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSettings.class);

  /**
   * Used both to encrypt and to decrypt the stored password. Changing it makes any existing
   * EncryptedPassword value undecryptable.
   */
  private static final char[] DATABASE_KEY = "DATABASE_KEY_PLACEHOLDER".toCharArray();

  /**
   * The database password.
   */
  private static char @Nullable [] databasePassword = null;

  /**
   * The password property that must be present in the configuration file.
   */
  public static final String PASSWORD_PROPERTY = "EncryptedPassword";

  /**
   * Returns the specified setting as a string.
   *
   * @param name The name of the property.
   * @return The corresponding settings, or <code>null</code> otherwise.
   */
  public static @Nullable String get(String name) {
    return Settings.get(SettingsFile.DATABASE, name);
  }

  /**
   * Returns the specified setting as a string.
   *
   * @param name    The name of the property.
   * @param def The default value
   * @return The corresponding settings, or the default otherwise.
   */
  public static String getString(String name, String def) {
    return Settings.getString(SettingsFile.DATABASE, name, def);
  }

  /**
   * Returns the password in plain-text format and related to the database.
   *
   * @return The database password.
   */
  public static @Nullable String getPassword() {
    // Returns null until loadPassword or setPassword has stored a value.
    return databasePassword == null ? null : String.valueOf(databasePassword);
  }

  /**
   * Loads the password from the database settings and decrypts it.
   *
   * @see #DATABASE_KEY
   */
  public static void loadPassword() {
    try {
      String encrypted = Settings.get(SettingsFile.DATABASE, PASSWORD_PROPERTY);
      if (encrypted != null) {
        // When the property is absent, the in-memory password is left as it was.
        String password = SafeStorage.decrypt(encrypted, DATABASE_KEY);
        databasePassword = password.toCharArray();
      }
    } catch (Exception ex) {
      // Failures are logged, not thrown, and the previously held password stays in place.
      LOGGER.error("Unable to decrypt database password: {}", ex.getMessage(), ex);
    }
  }

  /**
   * Sets the non encrypted database password.
   *
   * @param password The current password for the database.
   */
  public static void setPassword(String password) {
    // Memory is updated before encryption and storage. If either of those throws, the in-memory
    // password differs from the stored one.
    databasePassword = password.toCharArray();
    // encode password
    String encrypted = SafeStorage.encrypt(password, DATABASE_KEY);
    // store encrypted
    Settings.set(SettingsFile.DATABASE, PASSWORD_PROPERTY, encrypted);
  }

}
