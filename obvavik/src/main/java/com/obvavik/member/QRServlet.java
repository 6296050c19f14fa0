/*
 * Serves a QR code for enrolling one of the signed-in member's TOTP authenticators that still
 * awaits verification. doGet checks the authenticator parameter, opens the database and a
 * transaction, and runs the internal authenticated permission check. It then loads the member and
 * the unverified authenticator and builds the OTP auth URL from the website address and the
 * member's account label. That URL is written as plain text when the URI ends in ".txt"; otherwise
 * writeQRImage encodes it into a PNG. Bad input gives 400 and any exception gives 500.
 */
package com.obvavik.member;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obvavik.base.generator.Output;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Output(types = {OutputType.PNG, OutputType.TEXT})
@PublicAPI(PublicAPI.Support.EXPERIMENTAL)
public class QRServlet extends HttpServlet {

  private static final long serialVersionUID = -6743554136164631004L;


  private final static Logger LOGGER = LoggerFactory.getLogger(QRServlet.class);

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    // Ensure there is a authenticator parameter
    String authId = wr.getParameter("authenticator", "");
    // An empty default means a missing parameter and an empty one are handled alike, both rejected
    // before any database work.
    if (authId.isEmpty()) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unspecified authenticator");
      return;
    }

    Database db = wr.getDatabase();
    if (db == null) return;
    // Try-with-resources closes the database on every exit, including the early returns inside.
    try (Database database = db) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        // Check permissions
        Permissions perm = new Permissions();
        // perm is filled in by the check, and its member id is read right after; on failure doGet
        // writes nothing more itself.
        if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
          return;
        }

        Long memberId = perm.getMemberId();
        if (memberId == null) {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or unknown member");
          return;
        }

        Member member = DatabaseQuery.getMemberById(db, memberId);
        if (member == null) {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or unknown member");
          return;
        }

        // Seek unverified authenticator
        Authenticator authenticator = Authenticators.getUnverifiedAuthenticator(db, memberId, authId);
        if (authenticator == null) {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "No authenticator requiring verification found");
          return;
        }

        // QR codes only for TOTP
        if ("totp".equals(authenticator.getType())) {
          // Get some information
          String issuer = GlobalSettings.getWebsiteAddress();
          String account = member.getEmail();
          // A member whose email reads exactly "No Email" is labelled by username in the
          // authenticator app instead.
          if ("No Email".equals(account))
            account = member.getUsername();

          // Generate the AuthOTP URL to display in QR code
          String otpUrl = TOTP.getAuthenticatorOTPAuthURL(authenticator, account, issuer);
          // The URI suffix picks the output form declared in @Output: a path ending ".txt" gets
          // the raw URL as text, and any other path gets the PNG.
          if (req.getRequestURI().endsWith(".txt")) {
            res.setContentType("text/plain");
            res.getWriter().write(otpUrl);
            res.flushBuffer();
            return;
          }

          writeQRImage(res, otpUrl, wr);
        } else {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Specified authenticator type does not support QR codes");
        }

      } catch (Exception ex) {
        // Any exception from the steps above, including an IOException while writing, aborts the
        // transaction and is reported as 500.
        tr.abort();
        LOGGER.error("Unable to generate the QR code for authenticator: {}", ex.getMessage(), ex);
        wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to generate the QR code for authenticator");
      }
    }
  }

  // Encodes the URL into a 200 by 200 QR bit matrix and streams it as PNG. A WriterException is
  // answered here with 500, while an IOException goes up to doGet's catch.
  private void writeQRImage(HttpServletResponse res, String otpUrl, WebRequest wr) throws IOException {
    try {
      QRCodeWriter qrCodeWriter = new QRCodeWriter ();
      BitMatrix bitMatrix = qrCodeWriter.encode(otpUrl, BarcodeFormat.QR_CODE, 200, 200);

      // The content type is set before the stream is written so that it goes out with the headers.
      res.setContentType("image/png");
      MatrixToImageWriter.writeToStream(bitMatrix, "PNG", res.getOutputStream());
      res.flushBuffer();
    } catch (WriterException e) {
      LOGGER.error("Could not generate QR Code", e);
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not generate QR Code");
    }
  }

}
