package com.obvavik.publish;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.util.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublisherUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublisherUtils.class);

  private static final String PUBLISHER_OAUTH_CLIENT_NAME = "ps-publisher";

  /**
   * Return a String with the URL or the OAuth publisher.
   *
   * @return Publisher URL.
   */
  public static String getPublisherURL() {
    String publishEngineURL = GlobalSettings.get("publishEngineUrl");
    if (publishEngineURL == null) {
      publishEngineURL = "http://" + TemplateConstants.get("webSiteAddress") + ":"
          + GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort"))
          + "/ps-publisher/PublishEngine";
    }
    return publishEngineURL;
  }

  /**
   * Query the OAuth table for a secret and key for ps-publisher client.
   *
   * @param db Current DB connection
   * @return true true if client setup was properly done
   */
  public static boolean isSetup(Database db) {
    Client client = null;
    try {
      // A failed query is logged and treated as not set up.
      client = OAuthQuery.getClientByName(db, PUBLISHER_OAUTH_CLIENT_NAME);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to check for Publisher OAuth client", ex);
    }
    return client != null;
  }

  /**
   * Registers the OAuth client for the Publish engine.
   *
   * @param memberid The user id
   * @param jsessionid The user session id
   * @param db DB connection
   *
   * @return Whether the setup was correctly done.
   */
  public static boolean setup(Long memberid, String jsessionid, Database db) {
    // The registration request is sent only when no client named ps-publisher exists yet.
    if (isSetup(db))
      return true;

    // Setup a URL connection to PublishEngine servlet
    String publisherURL = PublisherUtils.getPublisherURL();
    // setup.xml sits beside PublishEngine, so ".../ps-publisher/PublishEngine" becomes
    // ".../ps-publisher/setup.xml". Any other URL gets "/setup.xml" appended.
    if (publisherURL.endsWith("/PublishEngine")) {
      publisherURL = publisherURL.replaceFirst("/PublishEngine$", "/setup.xml");
    } else {
      publisherURL += "/setup.xml";
    }
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(publisherURL).openConnection();
      con.setDoOutput(true);
      con.setInstanceFollowRedirects(false);
      con.setRequestMethod("POST");
      con.setDoInput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      con.connect();
    } catch (IOException ex) {
      LOGGER.error("Failed to connect to Publisher server {}", publisherURL, ex);
      return false;
    }

    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8))) {
      // A write failure is only logged, and the response is still read below.
      writer.write("memberid=" + memberid + "&jsessionid=" + jsessionid);

    } catch (IOException ex) {
      LOGGER.error("Failed to write to Publisher server {}", publisherURL, ex);
    }

    // Get the response - Expecting to parse for `<setup registered="true" clientId="ps-publisher">`
    String response = null;
    try {
      int code = con.getResponseCode();
      // A body returned with an error code is also read and matched.
      InputStream input = code == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
      if (input != null)
        response = Streams.asString(input, StandardCharsets.UTF_8.name());
    } catch (IOException ex) {
      LOGGER.error("Failed to write to Publisher server {}", publisherURL, ex);
    }

    // no response could be read
    if (response == null)
      return false;

    // Only registered="true" directly after "<setup " counts. A false value, a missing attribute
    // or no readable response all return false.
    Matcher m = Pattern.compile("<setup registered=\"(true|false)\"").matcher(response);
    return m.find() && "true".equals(m.group(1));
  }
}
