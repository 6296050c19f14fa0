package com.obvavik.filter;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.berlioz.security.ContentSecurityPolicy;
import org.obvavik.berlioz.security.Directive;
import org.obvavik.berlioz.security.NonceFactory;

/**
 * Adds security headers to all requests.
 */
public final class SecurityHeadersFilter implements Filter {

  private final NonceFactory nonceFactory = new NonceFactory();

  /**
   * Default Content Security Policy in production
   */
  private static final ContentSecurityPolicy DEFAULT_CSP = buildDefaultCSP();

  /**
   * Allow testing on localhost:9000 (in development mode; websocket connections allowed)
   */
  private static final ContentSecurityPolicy DEFAULT_DEV_CSP = DEFAULT_CSP.builder().set(Directive.CONNECT_SRC, "'self' wss://localhost:9000").build();

  @Override public void init(FilterConfig filterConfig) {
  }

  @Override public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    var req = (HttpServletRequest) request;
    var res = (HttpServletResponse) response;
    // add CSP and other security headers
    SecurityLog.setup(req);
    // Headers are set before the chain runs, because once the response is committed later headers
    // would be ignored.
    setHeaders(req, res);
    chain.doFilter(req, res);
  }

  private void setHeaders(HttpServletRequest req, HttpServletResponse res) {
    // Any mode other than "enforce" or "report", including the default "off", sends no CSP, though
    // the other headers below are still set.
    String cspMode = GlobalSettings.getString("cspMode", "off");
    if (("enforce".equals(cspMode) || "report".equals(cspMode))) {
      // Set CSP headers
      String cspReportUri = GlobalSettings.getString("cspReportUri", "");
      String cspReportTo = GlobalSettings.getString("cspReportTo", "default");
      // generate nonce and set it to be used by berlioz
      String nonce = this.nonceFactory.generate();
      // The same nonce goes into the request for rendering and into script-src, so each response
      // gets a fresh value that both sides share.
      req.setAttribute("berlioz-nonce", nonce);

      // use the CSP from berlioz and add the nonce
      ContentSecurityPolicy csp = getDefaultContentSecurityPolicy(req).withNonce(Directive.SCRIPT_SRC, nonce);

      // now use the proper header
      String header = "enforce".equals(cspMode)
          ? "Content-Security-Policy" : "Content-Security-Policy-Report-Only";

      // Reporting is added only when both settings pass validation, because their values are
      // concatenated straight into header text and JSON.
      if (isValidReportURI(cspReportUri) && isValidReportTo(cspReportTo)) {
        csp = csp.withValue(Directive.REPORT_URI, cspReportUri)
                 .withValue(Directive.REPORT_TO, cspReportTo);
        // for more recent browsers.
        // both can be set
        res.setHeader("Report-To", "{\"group\":\"" + cspReportTo
                                  + "\",\"max_age\":10886400,\"endpoints\":[{\"url\":\"" + cspReportUri + "\"}]}");
        res.setHeader("Reporting-Endpoints", cspReportTo + "=\"" + cspReportUri + "\"");
      }

      res.setHeader(header, csp.toString());
    }

    // Other SecurityHeaders
    res.setHeader("Permissions-Policy", "microphone=(),camera=(self),fullscreen=(self),payment=()");
    res.setHeader("Referrer-Policy", "strict-origin-when-cross-origin");
    res.setHeader("X-Frame-Options", "SAMEORIGIN");
    // Disable the legacy XSS filter
    res.setHeader("X-XSS-Protection", "0");
    res.setHeader("X-Content-Type-Options", "nosniff");
  }

  private static ContentSecurityPolicy getDefaultContentSecurityPolicy(HttpServletRequest req) {
    // Test if it's development (i.e. on port 9000)
    boolean isDev = req.getServerPort() == 9000;
    return isDev ? DEFAULT_DEV_CSP : DEFAULT_CSP;
  }

  /**
   * A valid report-uri must use https and be a syntactically valid URI.
   */
  private static boolean isValidReportURI(String reportUri) {
    // The scheme check must come first, because the URI parser accepts any scheme, as well as
    // relative references.
    if (!reportUri.startsWith("https://")) return false;
    try {
      new URI(reportUri);
      return true;
    } catch (URISyntaxException ex) {
      return false;
    }
  }

  private static boolean isValidReportTo(String reportTo) {
    // Only HTTP token characters are allowed, so the group name cannot break out of the JSON or
    // header quoting it is placed in.
    return reportTo.matches("^[A-Za-z0-9!#$%&'*.^_`|~-]+$");
  }

  /**
   * Builds the default CSP
   * @return the default CSP
   */
  private static ContentSecurityPolicy buildDefaultCSP() {
    var policy = new ContentSecurityPolicy.Builder();

    // Default fallback if the other ByFetchDirective is not defined
    policy.set(Directive.DEFAULT_SRC, "'self'");
    // prevents inclusion of this page in iframe on other pages
    policy.set(Directive.FRAME_ANCESTORS, "'self'");
    // prevents the use of <object> elements
    policy.set(Directive.OBJECT_SRC, "'none'");
    // can only set <base> to the same site
    //   this overrides the DEFAULT_SRC for base_uri
    policy.set(Directive.BASE_URI, "'self'");
    // specifies valid sources for nested frames
    // Allow loading frames for youtube/vimeo/spotify/soundcloud
    policy.set(Directive.FRAME_SRC, "'self' https://www.youtube.com https://player.vimeo.com https://open.spotify.com https://w.soundcloud.com");

    // specifies valid sources of JavaScript
    // no nonce needed because we add it dynamically
    policy.set(Directive.SCRIPT_SRC, "'self' 'unsafe-eval' 'strict-dynamic'");
    // specifies valid sources for loading stylesheets
    // inline CSS is allowed
    policy.set(Directive.STYLE_SRC, "'self' 'unsafe-inline'");
    // specifies valid sources of images and favicons
    policy.set(Directive.IMG_SRC, "'self' data: *");

    return policy.build();
  }

}
