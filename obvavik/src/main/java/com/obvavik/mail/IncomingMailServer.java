package com.obvavik.mail;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.smtp.server.SessionHandler;

/**
 * The incoming mail server of ObvaVik.
 *
 * <p>This is a singleton.
 */
public final class IncomingMailServer implements MessageHandlerFactory {

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingMailServer.class);

  /**
   * Holds the singleton instance
   */
  private static final IncomingMailServer INSTANCE = new IncomingMailServer();

  /**
   * Password protecting the private key in the in-memory key store.
   */
  private static final String INTERNAL_KEY_PASSWORD = "<internal-key-password>";

  /**
   * Local implementation of Subetha SMTPServer
   */
  private SMTPServer server = null;

  /**
   * If the mail server is disabled, this message explains why.
   */
  private @Nullable String disabledMessage = null;

  /**
   * Used to see if either the key or the cert are modified.
   */
  private long keyModified = 0L;

  /**
   * Used to see if either the key or the cert are modified.
   */
  private long certModified = 0L;

  /**
   * Construct them mail server.
   */
  private IncomingMailServer() {
    // do nothing
  }

  /**
   * @return the singleton instance.
   */
  public static IncomingMailServer getInstance() {
    return INSTANCE;
  }

  /**
   * If the server is disabled, this returns an explanation as to why it was disabled.
   *
   * @return the disabled message, or <code>null</code> if the server is running
   */
  public @Nullable String getDisabledMessage() {
    return this.disabledMessage;
  }

  /**
   * Start the mail server.
   */
  public void start() {
    // Cleared first so that a message from an earlier failed start does not remain once the server
    // starts.
    this.disabledMessage = null;
    // Only the exact value "false" disables the server; an unset or any other value leaves it
    // enabled.
    boolean enabled = !"false".equals(GlobalSettings.getString("mailServer", "true"));
    if (!enabled) {
      this.disabledMessage =
        "Incoming emails are disabled: the mailServer global property is set to false";
      LOGGER.info(this.disabledMessage);
      return;
    }

    // Find out if we have a mail port explicitly configured
    int port = GlobalSettings.getInt("mailPort", 25);
    // Ask for the domain from the globals
    String domain = GlobalSettings.get("emailDomain");
    // Optionally we know what IP bind to
    String mailIp = GlobalSettings.get("mailIp");
    // See if TLS is available
    String key = GlobalSettings.get("mailTlsKey");
    String certificate = GlobalSettings.get("mailTlsCertificate");
    // Only the exact value "true" requires TLS, and it only takes effect when both the key and the
    // certificate are set.
    boolean requireTLS = "true".equals(GlobalSettings.get("mailTlsRequired"));
    // And max message size
    int maxMessageSize = (int)Math.min(IncomingMailHandler.getMaxMessageSize(), Integer.MAX_VALUE);
    int maxConnectionsPerSource = getMaxConnectionsPerSource();
    // Are we ready to start
    if (Strings.isEmpty(domain)) {
      // Without an email domain the server is not started at all.
      this.disabledMessage =
        "Incoming emails are disabled: the emailDomain global property is not set";
      LOGGER.info(this.disabledMessage);
      return;
    }

    // Resolve the mail hostname to the website domain name if it is pshosts
    String mailHostname = "pshosts".equals(domain) ? GlobalSettings.getWebsiteAddress() : domain;

    // Configure mail server from local settings and try starting server
    InetAddress address = null;
    // Without a mailIp the builder keeps its default bind address.
    if (!Strings.isEmpty(mailIp)) {
      try {
        // Accepts a host name as well as a literal IP address; a name that cannot be resolved
        // disables the server.
        address = InetAddress.getByName(mailIp);
      } catch (UnknownHostException ex) {
        this.disabledMessage = "Incoming emails are disabled: invalid mailIp global property: " + mailIp;
        LOGGER.error(this.disabledMessage, ex);
        return;
      }
    }
    try {
      // Idle connections time out after one minute, and no single source may hold more than
      // getMaxConnectionsPerSource() of the 20 overall connections.
      SMTPServer.Builder builder =
          SMTPServer.port(port)
              .connectionTimeout(1, TimeUnit.MINUTES)
              .backlog(100)
              .maxMessageSize(maxMessageSize)
              .maxConnections(IncomingMailServer.MAX_CONNECTIONS)
              .sessionHandler(SessionHandler.limitConcurrentSessionsBySource(maxConnectionsPerSource))
              .maxRecipients(IncomingMailServer.MAX_CONNECTIONS)
              .messageHandlerFactory(this)
              .softwareName("ObvaVik")
              .serverThreadName("Incoming mail server")
              .hostName(mailHostname);
      if (address != null) {
        builder.bindAddress(address);
      }

      // Only if we got both files and they are not empty then we allow them to be used
      if (!Strings.isEmpty(key) && !Strings.isEmpty(certificate)) {
        // Loading the TLS files also records their modification times, which filesModified()
        // compares against.
        builder.startTlsSocketFactory(this.loadSSLContext());
        builder.enableTLS(true);
        builder.requireTLS(requireTLS);
      }
      // A failure while building, including an unreadable key or certificate, leaves the server
      // null and sets the disabled message.
      this.server = builder.build();

    } catch (IOException ex) {
      this.disabledMessage = "Incoming emails are disabled: " + ex.getMessage();
      LOGGER.error(this.disabledMessage, ex);
      return;
    }

    // The handler checks this flag to see if it's ok to start processing
    IncomingMailHandler.setShutdown(false);

    // Started only after the handler's shutdown flag is cleared, so the first message is not
    // refused.
    this.server.start();

    LOGGER.info("Incoming mail server started successfully");
  }

  private static final int MAX_CONNECTIONS = 20;
  static final int DEFAULT_MAX_CONNECTIONS_PER_SOURCE = 10;

  /**
   * The per-source limit is always between 1 and MAX_CONNECTIONS. For example, unset gives 10, 0
   * or -3 gives 10, 5 gives 5 and 50 gives 20.
   */
  static int getMaxConnectionsPerSource() {
    int max = GlobalSettings.getInt("mailMaxConnectionsPerSource", DEFAULT_MAX_CONNECTIONS_PER_SOURCE);
    if (max <= 0) {
      return DEFAULT_MAX_CONNECTIONS_PER_SOURCE;
    }
    return Math.min(max, MAX_CONNECTIONS);
  }

  /**
   * Loads the key store and sets up the SSL Context
   */
  private SSLContext loadSSLContext() throws IOException {
    // The same in-memory store serves as both the key store and the trust store.
    KeyStore ks = this.loadKeyStore();
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(ks);

      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      // This must be the same password used when the key entry is stored in loadKeyStore().
      kmf.init(ks, INTERNAL_KEY_PASSWORD.toCharArray());

      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

      return sslContext;
    } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException ex) {
      throw new IOException("Unable to create key manager: " + ex.getMessage(), ex);
    }
  }

  /**
   * Loads the keystore into memory
   */
  private KeyStore loadKeyStore() throws IOException {
    PrivateKey key = this.loadPrivateKey();

    List<Certificate> certs = this.loadCertificates();

    try {
      KeyStore keyStore = KeyStore.getInstance("JKS");
      // Loading from null initialises an empty store without reading any file.
      keyStore.load(null, null);
      for (int i = 0; i < certs.size(); i++) {
        // Every certificate is also stored as a trusted entry under the aliases cert_0, cert_1 and
        // so on.
        keyStore.setCertificateEntry("cert_" + i, certs.get(i));
      }

      // The chain keeps the order of the PEM file, so the certificate that matches the private key
      // must come first.
      keyStore.setKeyEntry("client-key", key, INTERNAL_KEY_PASSWORD.toCharArray(), certs.toArray(new Certificate[certs.size()]));
      return keyStore;
    } catch (GeneralSecurityException ex) {
      throw new IOException("Cannot build keystore: " + ex.getMessage(), ex);
    }

  }

  /**
   * Have the files been modified since the last time we started the server.
   *
   * @return TRUE if the key or cert file have been modified.
   */
  public boolean filesModified() {
    // A missing file reports 0. The result is true as soon as either time differs from the one
    // recorded at the last load.
    File kfile = new File(GlobalSettings.getString("mailTlsKey", ""));
    long kmod = kfile.lastModified();
    File cfile = new File(GlobalSettings.getString("mailTlsCertificate", ""));
    long cmod = cfile.lastModified();
    return this.keyModified != kmod || this.certModified != cmod;
  }

  /**
   * Load the private key from the key file
   */
  private PrivateKey loadPrivateKey() throws IOException {
    File file = new File(GlobalSettings.getString("mailTlsKey", ""));
    // Recorded before the file is read, so the time is updated even when the parsing below fails.
    this.keyModified = file.lastModified();

    // Create a converter for the key
    try (InputStream is = new FileInputStream(file)) {

      PEMParser pr = new PEMParser(new InputStreamReader(is));

      JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

      // Only the first PEM object in the file is used.
      Object o = pr.readObject();

      // Parse it
      if (o instanceof PrivateKeyInfo privateKeyInfo) {
        // This branch handles an unencrypted PKCS#8 key.
        return converter.getPrivateKey(privateKeyInfo);
      } else if (o instanceof PEMKeyPair pemKeyPair) {
        // This branch handles a traditional OpenSSL key pair, from which only the private half is
        // kept. Any other object, such as an encrypted key, is rejected.
        return converter.getKeyPair(pemKeyPair).getPrivate();
      } else {
        throw new IOException("Private key format not supported: "+(o == null ? "null" : o.getClass().getName()));
      }

    }

  }

  /**
   * Loads the certificates from file and returns them as a list of certs
   */
  private List<Certificate> loadCertificates() throws IOException {
    File file = new File(GlobalSettings.getString("mailTlsCertificate", ""));
    this.certModified = file.lastModified();
    try (InputStream is = new FileInputStream(file)) {
      List<Certificate> certs = new ArrayList<>();
      PEMParser pr = new PEMParser(new InputStreamReader(is));
      JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
      // Parse it
      for (Object o = pr.readObject(); o != null; o = pr.readObject()) {
        // Any object in the file that is not a certificate rejects the whole file. An empty file
        // yields an empty list.
        if (!(o instanceof X509CertificateHolder x509CertificateHolder)) {
          throw new IOException("Certificates must be in X509 format");
        }
        certs.add(converter.getCertificate(x509CertificateHolder));
      }
      return certs;
    } catch (CertificateException ex) {
      throw new IOException("Unable to load private key:"+ex.getMessage(), ex);
    }
  }

  /**
   * Stop the services of the mail server.
   */
  public void stop() {
    // The handler checks this flag each time to see if it should respond to the incoming text
    IncomingMailHandler.setShutdown(true);

    // If the server was never built, calling stop() only sets the shutdown flag.
    if (this.server != null) {
      this.server.stop();
      LOGGER.info("Incoming mail server stopped");
    }
  }

  @Override
  public MessageHandler create(MessageContext ctxt) {
    // A new handler is created for each message context, so handlers share no state through this
    // factory.
    return new IncomingMailHandler();
  }

}
