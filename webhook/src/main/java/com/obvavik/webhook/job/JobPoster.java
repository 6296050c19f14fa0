package com.obvavik.webhook.job;

import com.obvavik.base.serial.OutputPrinter.CollectionOption;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.util.Base64;
import com.obvavik.common.util.MD5;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.Webhook.Format;
import com.obvavik.db.model.Webhook.Status;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post a job to the webhook URL.
 */
public class JobPoster {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(JobPoster.class);
  
  /**
   * The header that tells us if ping was successful.
   */
  private static final String PING_HEADER = "X-PS-Secret";

  /**
   * The header that tells us the signature for the HMAC signature.
   */
  private static final String SIGNATURE_HEADER = "X-PS-Signature";

  /**
   * Signature algorithm (HmacSHA256)
   */
  private static final String SIGNATURE_ALGORITHM = "HmacSHA256";

  /**
   * Source of randomness for the ping secret.
   */
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  /**
   * A singleton SSL socket factory, set when needed.
   */
  private static SSLSocketFactory insecureSslSocketFactory = null;

  /**
   * A singleton SSL hostname verifier, set when needed.
   */
  private static HostnameVerifier insecureSslHostnameVerifier = null;

  /**
   * The last error message.
   */
  private String errorMessage = null;

  /**
   * @return The last error message, or <code>null</code> if no error was reported.
   */
  public String getErrorMessage() {
    return this.errorMessage;
  }

  /**
   * Try to post the events to the webhook and update the webhook status depending on the response.
   * 
   * @param webhook The webhook to post to
   * @param events The events to send to the webhook
   * 
   * @return <code>true</code> if the job was successfully posted
   */
  public boolean post(Webhook webhook, Collection<Event> events) {
    this.errorMessage = null;
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(webhook.getURL()).openConnection();
      con.setDoOutput(true);
      con.setInstanceFollowRedirects(false); // redirects are not followed
      if (webhook.getInsecureSSL() == Boolean.TRUE && con instanceof HttpsURLConnection) {
        ((HttpsURLConnection) con).setSSLSocketFactory(insecureSSLSocketFactory());
        ((HttpsURLConnection) con).setHostnameVerifier(insecureSSLHostnameVerifier());
      }
      con.setRequestMethod("POST");
      con.setDoInput(true);
      con.setRequestProperty("Content-Type", "application/"+webhook.getFormat().name()+"; charset=UTF-8");
      String pingSecret = null;
      for (Event event : events) {
        if (event.isPing()) {
          // generate random secret
          pingSecret = MD5.hash("allez les verts!"+SECURE_RANDOM.nextLong()).substring(5, 15);
          con.setRequestProperty(PING_HEADER, pingSecret);
          break;
        }
      }
      String secret = webhook.getClient().getWebhookSecret();
      if (secret != null && !secret.isEmpty()) {
        // have to generate the output 
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeEvents(webhook, events, output);
        byte[] signature = generateSignature(secret, output.toByteArray());
        if (signature != null)
          con.setRequestProperty(SIGNATURE_HEADER, new String(Base64.encode(signature)));
        con.connect();
        con.getOutputStream().write(output.toByteArray());
      } else {
        // write directly to the output stream
        con.connect();
        writeEvents(webhook, events, con.getOutputStream());
      }
      return handlePostResponse(webhook, con, pingSecret);
    } catch (IOException ex) {
      LOGGER.warn("Error \"{}\" when posting job to webhook {} on URL {}", ex.getMessage(), webhook.getId(), webhook.getURL());
      this.errorMessage = "Failed to post to webhook ("+(ex.getMessage() == null ? "unknown error" : ex.getMessage())+")"; 
      return false;
    } finally {
      if (con != null) con.disconnect();
    }
  }

  private boolean handlePostResponse(Webhook webhook, HttpURLConnection con, String pingSecret) throws IOException {
    int code = con.getResponseCode();
    if (code >= 200 && code < 300) {
      if (pingSecret != null) {
        String pingResponse = con.getHeaderField(PING_HEADER);
        if (pingSecret.equals(pingResponse)) {
          webhook.setStatus(Status.active);
          WebhookManager.getInstance().addEventFilters(webhook);
        } else {
          this.errorMessage = pingResponse == null ? "Missing ping header" : "Invalid ping header";
          LOGGER.warn("Got wrong response from ping to webhook {} on URL {}: header was {} instead of {}", webhook.getId(), webhook.getURL(), pingResponse, pingSecret);
        }
      }
      if (webhook.getStatus().equals(Status.warning)) {
        // back from warning: set active and reset event filters
        webhook.setStatus(Status.active);
        WebhookManager.getInstance().addEventFilters(webhook);
      }
      return true;
    } else if ((code >= 300 && code < 400) || code == 410) {
      // 3xx redirection
      this.errorMessage = "Failed to post to webhook (HTTP code is "+code+")"; 
      // 410 gone
      webhook.setStatus(Status.unreachable);
      LOGGER.warn("Error {} when posting job to webhook {} on URL {}", code, webhook.getId(), webhook.getURL());
      return true; // consider as success
    }
    LOGGER.warn("Error {} when posting job to webhook {} on URL {}", code, webhook.getId(), webhook.getURL());
    this.errorMessage = "Failed to post to webhook (HTTP code is "+code+")";
    // the webhook status is left unchanged
    return false;
  }

  /**
   * Create an insecure SSL socket factory that does not check the certificate.
   * 
   * @return The insecure SSL socket factory
   */
  private static SSLSocketFactory insecureSSLSocketFactory() {
    if (insecureSslSocketFactory == null) {
      try {
        TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                  public X509Certificate[] getAcceptedIssuers() {
                      return new X509Certificate[0];
                  }
                  public void checkClientTrusted(X509Certificate[] certs, String authType) { /* do nothing */ }
                  public void checkServerTrusted(X509Certificate[] certs, String authType) { /* do nothing */ }
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        insecureSslSocketFactory = sslContext.getSocketFactory();
      } catch (KeyManagementException | NoSuchAlgorithmException ex) {
        LOGGER.error("Faile to create insecure SSL socket factory", ex);
      }
    }
    return insecureSslSocketFactory;
  }

  /**
   * Create ab insecure SSL hostname verifier.
   * 
   * @return The insecure hostname verifier
   */
  private static HostnameVerifier insecureSSLHostnameVerifier() {
    if (insecureSslHostnameVerifier == null) {
      insecureSslHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
          return true;
        }
      };
    }
    return insecureSslHostnameVerifier;
  }

  /**
   * Write the events included in the job.
   * 
   * @param webhook The webhook
   * @param events The events to write
   * @param output The output stream of the connection (automatically closed)
   */
  private void writeEvents(Webhook webhook, Collection<Event> events, OutputStream output) {
    try (UniversalPrinter out = asUniversalPrinter(output, webhook.getFormat())) {
      out.startObject("webevents");
      out.startObject("webhook");
      out.field("id", webhook.getId().longValue());
      if (webhook.getName() != null)
        out.field("name", webhook.getName());
      out.endObject();
      out.startCollection("webevents", CollectionOption.JSON_ONLY);
      for (Event event : events) {
        event.print(out, webhook);
      }
      out.endCollection();
      out.endObject();
      out.flush();
    }
  }

  /**
   * @param output The output stream
   * @param format The format of output (XML or JSON)
   * @return An output printer to write XML or JSON
   */
  private static UniversalPrinter asUniversalPrinter(OutputStream output, Format format) {
    OutputType type = format == Format.xml ? OutputType.XML : OutputType.JSON;
    return UniversalPrinter.newWriter(new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8)),
        type);
  }

  private byte[] generateSignature(String secret, byte[] content) {
    SecretKeySpec key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES");
    byte[] signed = null;
    try {
      Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
      mac.init(key);
      signed = mac.doFinal(content);
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Invalid algorithm {}", SIGNATURE_ALGORITHM, ex);
    } catch (InvalidKeyException ex) {
      LOGGER.error("Invalid secret", ex);
    }
    return signed;
  }

}
