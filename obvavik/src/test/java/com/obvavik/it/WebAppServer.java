package com.obvavik.it;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The web application running in Jetty on MariaDB, as the README starts it: the exploded web
 * application (system property <code>ps.webapp</code>, built by the war plugin) copied to a scratch
 * folder, at context path /ps, set up once through the setup page with a new database.
 *
 * <p>One server serves all the integration tests of a run; it stops, and its database and user are
 * dropped, when the JVM ends. The database server is MariaDB on localhost with the user
 * pstest/pstest, who may create databases and users.
 */
public final class WebAppServer {

  /** The administrator created by the setup page */
  public static final String ADMIN = "itadmin";
  public static final String ADMIN_PASSWORD = "It-Admin-Passw0rd-2026!";

  private static final String DBA = "pstest";
  private static final String DBA_PASSWORD = "pstest";

  private static WebAppServer instance;

  /** The emails received by the SMTP server named in the settings of the web application */
  private static final List<MimeMessage> MAILS = new CopyOnWriteArrayList<>();

  private static SMTPServer smtp;

  private final Server server;
  private final int port;
  private final String database;
  private final String user;
  private final Path root;

  private WebAppServer(Server server, int port, String database, String user, Path root) {
    this.server = server;
    this.port = port;
    this.database = database;
    this.user = user;
    this.root = root;
  }

  /**
   * @return the running web application, started and set up on the first call
   */
  public static synchronized WebAppServer get() throws Exception {
    if (instance == null) {
      WebAppServer server = start();
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
      HttpResponse<String> setup = server.post(server.client(), "/api/setup", server.setupForm());
      if (setup.statusCode() >= 400 || !server.isSetUp())
        throw new IllegalStateException("Setup failed: " + setup.statusCode() + " " + setup.body());
      instance = server;
    }
    return instance;
  }

  private static WebAppServer start() throws Exception {
    Path webapp = Paths.get(System.getProperty("ps.webapp", "target/ps"));
    if (!Files.isDirectory(webapp.resolve("WEB-INF")))
      throw new IllegalStateException("No exploded web application at " + webapp.toAbsolutePath());
    String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    Path root = Files.createTempDirectory("ps-it-");
    Path dir = root.resolve("ps");
    copy(webapp, dir);
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    smtp = SMTPServer.port(0).simpleMessageListener(new SimpleMessageListener() {
      @Override
      public boolean accept(String from, String recipient) {
        return true;
      }

      @Override
      public void deliver(String from, String recipient, java.io.InputStream data) throws IOException {
        try {
          MAILS.add(new MimeMessage(Session.getInstance(new Properties()), data));
        } catch (MessagingException ex) {
          throw new IOException(ex);
        }
      }
    }).build();
    smtp.start();
    // The site is on this port, its emails go to the SMTP server above
    Path global = dir.resolve("WEB-INF/config/global.properties");
    String settings = Files.readString(global, StandardCharsets.ISO_8859_1)
        .replaceAll("(?m)^(webSitePort|documentPort)=.*$", "$1=" + port)
        .replaceAll("(?m)^mailPort=.*$", "mailPort=" + freePort())
        + "\nsmtpServerAddress=localhost\nsmtpServerPort=" + smtp.getPortAllocated() + "\n";
    Files.writeString(global, settings, StandardCharsets.ISO_8859_1);

    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(port);
    server.addConnector(connector);
    Configuration.ClassList.setServerDefault(server).addBefore(
        "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
    WebAppContext context = new WebAppContext(dir.toString(), "/ps");
    context.setClassLoader(new WebAppClassLoader(new ContainerClassLoader(), context));
    context.setExtractWAR(false);
    context.setThrowUnavailableOnStartupException(true);
    context.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", ".*/obvavik-[^/]*\\.jar$");
    // The publish engine: a second web application on the same folder, with its own web.xml
    WebAppContext publisher = new WebAppContext(dir.toString(), "/ps-publisher");
    publisher.setDescriptor(System.getProperty("ps.publisher.webxml", "../publisher/src/main/webapp/WEB-INF/web.xml"));
    publisher.setClassLoader(new WebAppClassLoader(new ContainerClassLoader(), publisher));
    publisher.setExtractWAR(false);
    publisher.setThrowUnavailableOnStartupException(true);
    publisher.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", ".*/obvavik-[^/]*\\.jar$");
    server.setHandler(new ContextHandlerCollection(context, publisher));
    server.start();
    return new WebAppServer(server, port, "ps_it_" + id, "psit" + id, root);
  }

  private Map<String, String> setupForm() {
    Map<String, String> form = new LinkedHashMap<>();
    form.put("updateDatabase", "yes");
    form.put("createDatabase", "yes");
    form.put("createTables", "yes");
    form.put("DatabaseType", "MySQL");
    form.put("HostName", "localhost");
    form.put("DatabaseName", this.database);
    form.put("LoginName", this.user);
    form.put("LoginPassword", "It-Db-Passw0rd-" + this.user + "!");
    form.put("DBALoginName", DBA);
    form.put("DBALoginPassword", DBA_PASSWORD);
    form.put("webSiteAddress", "localhost");
    form.put("emailDomain", "localhost");
    form.put("productKey", "dev");
    form.put("projects", "unlimited");
    form.put("topics", "unlimited");
    form.put("members", "unlimited");
    form.put("licenseExpires", "");
    form.put("AdminFirstName", "Ada");
    form.put("AdminSurname", "Admin");
    form.put("AdminUsername", ADMIN);
    form.put("AdminEmail", ADMIN + "@example.org");
    form.put("AdminPassword", ADMIN_PASSWORD);
    form.put("redirect", "no");
    return form;
  }

  private boolean isSetUp() throws IOException {
    String settings = Files.readString(this.root.resolve("ps/WEB-INF/config/database.properties"), StandardCharsets.ISO_8859_1);
    return settings.contains(this.database);
  }

  /**
   * @param sql a query of one number, run in the database of the web application
   * @return the number
   */
  public long query(String sql) throws SQLException {
    try (Connection con = connect(this.database); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
      rs.next();
      return rs.getLong(1);
    }
  }

  /**
   * @param sql a statement changing data, run in the database of the web application
   * @return the number of rows changed
   */
  public int update(String sql) throws SQLException {
    try (Connection con = connect(this.database); Statement stmt = con.createStatement()) {
      return stmt.executeUpdate(sql);
    }
  }

  /**
   * @return a new client with its own cookies (session), following no redirect
   */
  public HttpClient client() {
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  /**
   * @return a new client signed in as the administrator
   */
  public HttpClient admin() throws IOException, InterruptedException {
    HttpClient client = client();
    get(client, "/servlet/com.obvavik.Login");
    HttpResponse<String> login = post(client, "/servlet/com.obvavik.Login",
        Map.of("login-username", ADMIN, "login-password", ADMIN_PASSWORD));
    if (!login.body().contains("success"))
      throw new IllegalStateException("Sign in failed: " + login.statusCode() + " " + login.body());
    return client;
  }

  /**
   * @return the folder of the running web application (its copy of the exploded web application)
   */
  public Path webapp() {
    return this.root.resolve("ps");
  }

  /**
   * @param path the path after the context path /ps, e.g. "/api/self.json"
   */
  public String url(String path) {
    return "http://localhost:" + this.port + "/ps" + path;
  }

  public HttpResponse<String> get(HttpClient client, String path) throws IOException, InterruptedException {
    return client.send(HttpRequest.newBuilder(URI.create(url(path))).GET().build(), HttpResponse.BodyHandlers.ofString());
  }

  public HttpResponse<String> post(HttpClient client, String path, Map<String, String> form) throws IOException, InterruptedException {
    String body = form.entrySet().stream()
        .map(e -> encode(e.getKey()) + '=' + encode(e.getValue()))
        .collect(Collectors.joining("&"));
    HttpRequest request = HttpRequest.newBuilder(URI.create(url(path)))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    return client.send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  /**
   * @param address the address of the recipient
   * @return the last email received for the address (then forgotten), waiting up to 10s for one sent in the background
   */
  public MimeMessage mailTo(String address) throws InterruptedException, MessagingException {
    for (int i = 0; i < 100; i++) {
      for (int j = MAILS.size() - 1; j >= 0; j--) {
        if (address.equalsIgnoreCase(((InternetAddress) MAILS.get(j).getAllRecipients()[0]).getAddress())) return MAILS.remove(j);
      }
      Thread.sleep(100);
    }
    throw new IllegalStateException("No email to " + address);
  }

  private void stop() {
    smtp.stop();
    try {
      this.server.stop();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    try (Connection con = connect(""); Statement stmt = con.createStatement()) {
      stmt.execute("DROP DATABASE IF EXISTS `" + this.database + "`");
      stmt.execute("DROP USER IF EXISTS '" + this.user + "'@'localhost'");
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    try (Stream<Path> files = Files.walk(this.root)) {
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  private static Connection connect(String database) throws SQLException {
    try {
      // registers the driver of this class loader: the web application registered its own
      Class.forName("com.mysql.cj.jdbc.Driver");
    } catch (ClassNotFoundException ex) {
      throw new SQLException(ex);
    }
    return DriverManager.getConnection("jdbc:mysql://localhost/" + database + "?useSSL=false&allowPublicKeyRetrieval=true", DBA, DBA_PASSWORD);
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> files = Files.walk(from)) {
      files.forEach(p -> {
        try {
          Path target = to.resolve(from.relativize(p).toString());
          if (Files.isDirectory(p)) Files.createDirectories(target);
          else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
          throw new UncheckedIOException(ex);
        }
      });
    }
  }

  /**
   * The parent of the web application's class loader: only the container's classes and resources
   * (Jetty, the servlet and websocket APIs) of the test class path, as in a servlet container, so
   * that the web application loads its own libraries once.
   */
  private static final class ContainerClassLoader extends ClassLoader {

    private static final List<String> CONTAINER = List.of("org/eclipse/jetty/", "javax/servlet/", "javax/websocket/");

    private final ClassLoader test = WebAppServer.class.getClassLoader();

    ContainerClassLoader() {
      super(ClassLoader.getPlatformClassLoader());
    }

    private static boolean isContainer(String path) {
      return CONTAINER.stream().anyMatch(path::contains);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      if (isContainer(name.replace('.', '/'))) return this.test.loadClass(name);
      throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name) {
      Enumeration<URL> urls = findResources(name);
      return urls.hasMoreElements() ? urls.nextElement() : null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
      try {
        return Collections.enumeration(Collections.list(this.test.getResources(name)).stream()
            .filter(url -> isContainer(url.toString())).collect(Collectors.toList()));
      } catch (IOException ex) {
        return Collections.emptyEnumeration();
      }
    }
  }

}
