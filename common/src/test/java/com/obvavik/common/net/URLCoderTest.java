/*
 * Checks that URLCoder uses form encoding, with '+' for spaces and UTF-8 percent escapes, that it
 * decodes both '+' and %20, and that URLs.asString leaves out port 443 for https but keeps 8080.
 */
package com.obvavik.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class URLCoderTest {

  @Test
  public void coding() {
    assertEquals("a+b%2Fc%C3%A9%26%3D", URLCoder.encode("a b/cé&="));
    assertEquals("a b/cé&=", URLCoder.decode("a+b%2Fc%C3%A9%26%3D"));
    assertEquals("a b", URLCoder.decode("a%20b"));
    assertEquals("https://example.org/ps", URLs.asString("https", "example.org", 443, "/ps"));
    assertEquals("http://example.org:8080/ps", URLs.asString("http", "example.org", 8080, "/ps"));
  }
}
