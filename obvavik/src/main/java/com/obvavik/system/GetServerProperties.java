/*
 * Returns the server's settings as JSON or XML, allowed only under a DevelopCheck permission. When
 * the reload parameter is "true", it snapshots the mail-related settings, re-reads all settings
 * from the servlet context, refreshes the webhook, lockout and group caches, and restarts mail
 * only if a snapshot value changed or the mail server reports modified files. It then writes one
 * "properties" object for each of six settings files through addProperties, which uses hideValue
 * to mask sensitive values.
 */
package com.obvavik.system;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.lifecycle.MailModule;
import com.obvavik.mail.IncomingMailHandler;
import com.obvavik.mail.IncomingMailServer;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This service is used to display all the properties settings from the server.
 */
@Output(types = {OutputType.JSON, OutputType.XML})
public final class GetServerProperties implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // A new DevelopCheck is created for each request.
    return new DevelopCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Only the exact string "true" triggers a reload; a missing or other value goes straight to
    // output.
    if ("true".equals(req.getParameter(StandardParameters.reload))) {
      // mail settings that might change and need mail module to be reloaded if they do
      int port = GlobalSettings.getInt("mailPort", 25);
      String domain = GlobalSettings.getString("emailDomain", "");
      String mailIp = GlobalSettings.getString("mailIp", "");
      String webSiteAddress = GlobalSettings.getString("webSiteAddress", "");
      String tlsKey = GlobalSettings.getString("mailTlsKey", "");
      String tlsCertificate = GlobalSettings.getString("mailTlsCertificate", "");
      boolean tlsRequired = GlobalSettings.getBoolean("mailTlsRequired", false);
      // The maximum message size comes from IncomingMailHandler rather than GlobalSettings, but it
      // is compared after the reload in the same way as the other values.
      long maxMessageSize = IncomingMailHandler.getMaxMessageSize();
      String maxConnectionsPerSource = GlobalSettings.getString("mailMaxConnectionsPerSource",
          "");

      // The snapshot above must be taken before this call; otherwise both sides of each comparison
      // would read the new values and mail would never restart.
      Settings.init(req.getHttpServletRequest().getServletContext(), false);

      // only reload what needs updating
      WebhookManager.updateSettings();
      AccountLockout.retrieveSettings();
      GroupProperties.clearCache();
      // email settings only
      boolean restartMail = port != GlobalSettings.getInt("mailPort", 25)
          || !domain.equals(GlobalSettings.getString("emailDomain", ""))
          || !mailIp.equals(GlobalSettings.getString("mailIp", ""))
          || !webSiteAddress.equals(GlobalSettings.getString("webSiteAddress", ""))
          || !tlsKey.equals(GlobalSettings.getString("mailTlsKey", ""))
          || !tlsCertificate.equals(GlobalSettings.getString("mailTlsCertificate", ""))
          || tlsRequired != GlobalSettings.getBoolean("mailTlsRequired", false)
          || maxMessageSize != IncomingMailHandler.getMaxMessageSize()
          || !maxConnectionsPerSource
              .equals(GlobalSettings.getString("mailMaxConnectionsPerSource", ""))
          || IncomingMailServer.getInstance().filesModified();

      // Any single difference is enough, for example mailPort changing from 25 to 2525, or a mail
      // file change reported by filesModified.
      if (restartMail) {
        MailModule.stopMail();
        MailModule.initMail();
      }
    }
    // Output is written whether or not a reload happened, in a fixed order of six files.
    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("server-properties");
    addProperties(out, SettingsFile.GLOBAL, "global");
    addProperties(out, SettingsFile.DATABASE, "database");
    addProperties(out, SettingsFile.JDO, "jdo");
    addProperties(out, SettingsFile.MIME, "mime");
    addProperties(out, SettingsFile.GROUP, "group");
    addProperties(out, SettingsFile.PROJECT_DEFAULT, "project");
    out.endCollection();
    out.flush();
  }

  /**
   * Builds the collection of property elements/objects.
   *
   * @param out the response object writer.
   * @param file the settings file.
   * @param type the type of property/properties.
   */
  private void addProperties(UniversalPrinter out, SettingsFile file, String type) {
    // Every file produces an object with its type, but an undefined file gets no inner properties
    // collection.
    out.startObject("properties");
    out.field("type", type);
    if (Settings.isDefined(file)) {
      Set<String> keys = Settings.keySet(file);
      if (SettingsFile.GLOBAL == file) {
        // also add setting from global default that may not be explicitly in the global settings file
        keys = new HashSet<>(keys);
        keys.addAll(Settings.keySet(SettingsFile.GLOBAL_DEFAULT));
      }
      out.startCollection("properties", OutputPrinter.CollectionOption.JSON_ONLY);
      for (String key : keys) {
        // With an empty default, a missing value appears as empty and is never masked, because
        // hideValue skips empty values.
        String value = Settings.getString(file, key, "");
        out.startObject("property");
        out.field("name", key);
        boolean hide = hideValue(key, value);
        out.field("value", hide ? "[password hidden]" : value);
        out.endObject();
      }
      out.endCollection();
    }
    out.endObject();
  }

  // Keys are matched without regard to case: "smtpPassword" with a value of "x" is hidden,
  // "apiSecret" with "" is shown empty, and "passwordAlgorithm" is always shown.
  private static boolean hideValue(String key, String value) {
    // hide non-empty values of password and secret settings
    if (!value.isEmpty() && !"passwordAlgorithm".equals(key)) {
      String lcKey = key.toLowerCase();
      return lcKey.contains("password") || lcKey.contains("secret");
    }
    return false;
  }

}
