/*
 * Tests that SafeStorage encryption round-trips text with a key, and that the database password is
 * stored encrypted and recovered by loadPassword.
 */
package com.obvavik.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import org.junit.jupiter.api.Test;

public class SafeStorageTest {

  @Test
  public void roundTrip() {
    char[] key = "secret".toCharArray();
    String encrypted = SafeStorage.encrypt("pa$$wörd", key);
    assertNotEquals("pa$$wörd", encrypted);
    // Encrypting the same text twice gives different strings, so two stored values can't be
    // compared to tell whether they match.
    assertNotEquals(encrypted, SafeStorage.encrypt("pa$$wörd", key));
    assertEquals("pa$$wörd", SafeStorage.decrypt(encrypted, key));
    // Decrypting with the wrong key throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> SafeStorage.decrypt(encrypted, "other".toCharArray()));
  }

  @Test
  public void databasePassword() {
    DatabaseSettings.setPassword("db-pass");
    String stored = Settings.get(SettingsFile.DATABASE, DatabaseSettings.PASSWORD_PROPERTY);
    assertNotEquals("db-pass", stored);
    // The password is overwritten and the earlier encrypted setting is put back, which shows
    // loadPassword decrypts what is stored and not what was last set.
    DatabaseSettings.setPassword("other");
    Settings.set(SettingsFile.DATABASE, DatabaseSettings.PASSWORD_PROPERTY, stored);
    DatabaseSettings.loadPassword();
    assertEquals("db-pass", DatabaseSettings.getPassword());
  }
}
