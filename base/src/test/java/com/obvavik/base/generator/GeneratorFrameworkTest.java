package com.obvavik.base.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The rules of the service framework: parameters, requirements, statuses and errors.
 */
public final class GeneratorFrameworkTest {

  @Test
  public void parametersAndDefaults() {
    TestRequest req = new TestRequest();
    Map<String, String> p = new HashMap<>();
    p.put("page", "3");
    p.put("pagesize", "x");
    p.put("title", "");
    p.put("notify", "true");
    p.put("archived", "no");
    p.put("member-password", "secret");
    req.putParameters(p);
    assertEquals(3L, req.getParameter(StandardParameters.page, 1L));
    assertEquals(20L, req.getParameter(StandardParameters.pagesize, 20L), "not a number");
    assertEquals(7L, req.getParameter("missing", 7L));
    assertEquals("none", req.getParameter(StandardParameters.title, "none"), "empty counts as missing");
    assertNull(req.getNonEmptyParameter(StandardParameters.title));
    assertTrue(req.getParameter(StandardParameters.notify, false));
    assertFalse(req.getParameter(StandardParameters.archived, false), "only 'true' is true");
    assertTrue(req.getParameter(StandardParameters.archived, true), "only 'false' is false");
    assertEquals("secret", req.getParameter(StandardParameters.member_password));
    assertEquals("new", StandardParameters.new_.getName());
    assertEquals("notify-async", StandardParameters.notify_async.getName());
  }

  @Requires(group = true, member = true, parameters = {"title"})
  private static final class NeedsGroupMemberTitle implements Generator {
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) {
    }
  }

  @Test
  public void requiresChecks() {
    Generator g = new NeedsGroupMemberTitle();
    TestRequest req = new TestRequest();
    ErrorID error = RequireErrorID.check(g, req);
    assertEquals(FrameworkErrorID.GROUP_NOT_FOUND, error);
    assertTrue(RequireErrorID.isNotFoundError(error.id()), "404");
    req.setGroup(new Group());
    assertEquals(FrameworkErrorID.MEMBER_NOT_FOUND, RequireErrorID.check(g, req));
    req.setMember(new Member());
    error = RequireErrorID.check(g, req);
    assertEquals(RequireErrorID.PARAMETER_MISSING, error);
    assertFalse(RequireErrorID.isNotFoundError(error.id()), "400");
    Map<String, String> p = new HashMap<>();
    p.put("title", "A title");
    req.putParameters(p);
    assertNull(RequireErrorID.check(g, req));
    assertNull(RequireErrorID.check(new Generator() {
      @Override
      public void process(GeneratorRequest r, GeneratorResponse s) {
      }
    }, new TestRequest()), "no @Requires");
  }

  @Test
  public void statusesAndErrors() {
    assertEquals(200, GeneratorStatus.OK.toHttpCode());
    assertEquals(201, GeneratorStatus.CREATED.toHttpCode());
    assertEquals(202, GeneratorStatus.ACCEPTED.toHttpCode());
    assertEquals(304, GeneratorStatus.NOT_MODIFIED.toHttpCode());
    assertEquals(400, GeneratorStatus.BAD_REQUEST.toHttpCode());
    assertEquals(403, GeneratorStatus.FORBIDDEN.toHttpCode());
    assertEquals(404, GeneratorStatus.NOT_FOUND.toHttpCode());
    assertEquals(500, GeneratorStatus.SERVER_ERROR.toHttpCode());
    TestResponse res = new TestResponse();
    assertEquals(GeneratorStatus.OK, res.getStatus());
    assertNull(res.getErrorID());
    res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND);
    assertEquals(URIErrorID.FRAGMENT_NOT_FOUND.message(), res.getMessage());
    res.setError(GeneratorStatus.BAD_REQUEST, "Bad page");
    assertEquals(GeneratorStatus.BAD_REQUEST, res.getStatus());
    assertEquals(FrameworkErrorID.INVALID_PARAMETER, res.getErrorID());
    assertEquals("Bad page", res.getMessage());
    assertEquals("0x1101", GeneratorErrors.format(0x1101));
    assertEquals("0x0009", GeneratorErrors.format(FrameworkErrorID.SERVICE_NOT_FOUND.id()));
  }

  private static final class TestRequest extends GeneratorRequestBase {
    @Override
    public HttpServletRequest getHttpServletRequest() {
      return null;
    }

    @Override
    public String getContent() {
      return null;
    }

    @Override
    public Member getAuthenticatedMember() {
      return null;
    }

    @Override
    public String getHeader(String name) {
      return null;
    }

    @Override
    public byte[] getData() {
      return new byte[0];
    }

    @Override
    public OutputType getOutputType() {
      return OutputType.XML;
    }
  }

  private static final class TestResponse extends GeneratorResponseBase {
    @Override
    public PrintWriter getPrinter() {
      throw new UnsupportedOperationException();
    }

    @Override
    public XMLWriter getXMLWriter() {
      throw new UnsupportedOperationException();
    }

    @Override
    public UniversalPrinter getUniversalWriter() {
      throw new UnsupportedOperationException();
    }
  }

}
