package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.db.oauth.Client;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AccessTokenManagerTest {

  @AfterEach
  void clear() {
    AccessTokenManager.singleton().destroy();
    CodeManager.singleton().destroy();
  }

  @Test
  void expiredTokenIsRefused() {
    Client client = Client.create(null);
    client.setIdentifier("0123456789abcdef");
    client.setAccessTokenMaxAge(1, TimeUnit.HOURS);
    AccessTokenManager tokens = AccessTokenManager.singleton();
    AccessToken valid = tokens.issue(client, 7L, "openid");
    assertNotEquals(valid.token(), tokens.issue(client, 7L, "openid").token());
    assertEquals(7L, tokens.get(valid.token()).getMemberId());
    client.setAccessTokenMaxAge(0, TimeUnit.SECONDS);
    AccessToken expired = tokens.issue(client, 7L, "openid");
    assertNull(tokens.get(expired.token()));
    assertNull(tokens.get("not-a-token"));
  }

  @Test
  void codeIsUsedOnceByItsClient() {
    CodeManager codes = CodeManager.singleton();
    String code = codes.issue("client-a", "https://a.example/cb", 7L, Collections.emptySet());
    assertNull(codes.consumeIfMatch(code, "client-b", "https://a.example/cb"));
    String again = codes.issue("client-a", "https://a.example/cb", 7L, Collections.emptySet());
    assertEquals(7L, codes.consumeIfMatch(again, "client-a", "https://a.example/cb").getMemberId());
    assertNull(codes.consumeIfMatch(again, "client-a", "https://a.example/cb"));
  }

}
