// Test of the stand-in for the outside library org.obvavik.furi.
package org.obvavik.furi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

public class URIPatternTest {

  /** Resolves digits to a number, anything else to nothing. */
  private static final class NumberResolver implements VariableResolver<Long> {
    @Override
    public boolean exists(String value) {
      return value.matches("[0-9]+");
    }
    @Override
    public Long resolve(String value) {
      return Long.valueOf(value);
    }
  }

  private static URIResolveResult resolve(String pattern, String path) {
    VariableBinder binder = new VariableBinder();
    binder.bindType("number", new NumberResolver());
    binder.bindName("name", new VariableResolver<String>() {
      @Override
      public boolean exists(String value) {
        return true;
      }
      @Override
      public String resolve(String value) {
        return value.toUpperCase();
      }
    });
    return new URIResolver(path).resolve(new URIPattern(pattern), binder);
  }

  @Test
  public void patternMatchedAndResolved() {
    URIResolveResult result = resolve("/groups/{number:group}/members/{member}/{name}", "/groups/42/members/j%40x.org/a%20b");
    assertEquals(URIResolveResult.Status.RESOLVED, result.getStatus());
    assertEquals(List.of("group", "member", "name"), List.copyOf(result.names()));
    assertEquals(42L, result.get("group"));
    assertEquals("j@x.org", result.get("member"));
    assertEquals("A B", result.get("name"));

    URIResolveResult unresolved = resolve("/groups/{number:group}/members", "/groups/abc/members");
    assertEquals(URIResolveResult.Status.UNRESOLVED, unresolved.getStatus());
    assertNull(unresolved.get("group"));

    assertEquals(URIResolveResult.Status.ERROR, resolve("/groups/{number:group}/members", "/groups/1/2/members").getStatus());
  }

  @Test
  public void templateExpanded() {
    URIParameters parameters = new URIParameters();
    parameters.set("member", "j@x.org");
    parameters.set("group", "~a b");
    assertEquals("/page/~a%20b/member/j%40x.org/x", new URITemplate("/page/{group}/member/{member}/x{none}").expand(parameters));
    assertEquals("/groups/~a%20b", new URIPattern("/groups/{group:group}").expand(parameters));
  }
}
