/*
 * Adapts a servlet request to the generator request interface. Headers are read straight from the
 * wrapped request, while the content is always null and the data is always zero bytes. Output is
 * XML. The authenticated member is looked up lazily in the database and kept once found.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Wraps an {@code HttpServletRequest} for use by the {@code GeneratorRequest} interface.
 *
 */
public final class BerliozGeneratorRequest extends GeneratorRequestBase implements GeneratorRequest {

  /**
   * The client request.
   */
  private final HttpServletRequest httpRequest;

  /**
   * The authenticated member
   */
  private @Nullable Member authenticatedMember = null;

  public BerliozGeneratorRequest(HttpServletRequest httpRequest) {
    this.httpRequest = httpRequest;
  }

  @Override
  public HttpServletRequest getHttpServletRequest() {
    return this.httpRequest;
  }

  @Override
  public @Nullable String getContent() {
    return null;
  }

  @Override
  public @Nullable Member getAuthenticatedMember() {
    // Looks up only while nothing is cached and a database is set, so a missing id or a failed
    // lookup leaves the field null and the next call tries again.
    if (this.authenticatedMember == null && this.db != null) {
      Long memberId = SecurityUtils.getAuthenticatedMemberId(this.httpRequest);
      if (memberId != null) {
        try {
          this.authenticatedMember = DatabaseQuery.getMemberById(this.db, memberId);
        } catch (QueryFailedException ex) {
          // A query failure is only logged, and the caller then gets null instead of an exception.
          LoggerFactory.getLogger(BerliozGeneratorRequest.class).warn("Unable to retrieve authenticated member id", ex);
        }
      }
    }
    return this.authenticatedMember;
  }

  @Override
  public @Nullable String getHeader(String name) {
    return this.httpRequest.getHeader(name);
  }

  @Override
  public byte[] getData() {
    return new byte[] {};
  }

  @Override
  public OutputType getOutputType() {
    return OutputType.XML;
  }

}
