/*
 * Prepares and starts the James mail server inside the Phoenix container, and later stops it.
 * startup installs a policy that grants every permission, rewrites the James configuration with
 * values from the settings and the database, gathers the jars of Phoenix's lib directory into a
 * child-first class loader, and invokes CLIMain.main reflectively on a new thread. The front-end
 * instance created there is kept in the static c_frontend, which shutdown uses to stop the server
 * and then clears, so shutdown does nothing unless startup has run. Because main runs on its own
 * thread, startup returns before the server is up and errors from main are only printed.
 */
package com.obvavik.mail;

import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XML;
import org.slf4j.LoggerFactory;

/** A launcher for James */
public class JamesLauncher {
  /**
   * Loaded by name through the child-first loader, so the class comes from the Phoenix jars rather
   * than from this class's loader.
   */
  private static final String MAIN_CLASS       = "org.apache.avalon.phoenix.frontends.CLIMain";
  private static Object       c_frontend       = null;

  /**
   * Setup appropriate classloaders and schedule Phoenix to start.
   *
   * @throws Exception if bootstrapping the James Server fails
   */
  public static final void startup(String phoenixHome) throws Exception {

    // Installed JVM-wide before anything else, so every code source, including the Phoenix jars,
    // receives AllPermission.
    Policy.setPolicy(new FreeNEasyPolicy());

    // Runs with the path as given, before it is made canonical, and throws if
    // apps/james/config.xml is missing.
    updateConfigFile(phoenixHome);

    phoenixHome = new File(phoenixHome).getCanonicalPath();
    final File ext = new File(phoenixHome, "ext");
    if (!ext.exists() && !ext.mkdir())
      throw new IllegalArgumentException("Failed to start EMail Server as "+phoenixHome+" is an invalid location for James (could not create ext directory).");

    // setup phoenix home
    System.setProperty("phoenix.home", phoenixHome);

    final URL[] urls = getEngineClassPath(phoenixHome);

    final ClassLoader parent = JamesLauncher.class.getClassLoader();
    final URLClassLoader classLoader = new ChildFirstClassLoader(urls, parent);
    // The same loader is passed under both keys, so common and container classes come from one
    // loader.
    final HashMap data = new HashMap();
    data.put("common.classloader", classLoader);
    data.put("container.classloader", classLoader);
    data.put("phoenix.home", new File(phoenixHome));

    final Class clazz = classLoader.loadClass(MAIN_CLASS);
    final Class[] paramTypes = new Class[]{String[].class, Map.class, boolean.class};

    c_frontend = clazz.newInstance();
    final Method method = clazz.getMethod("main", paramTypes);
    // main is called with no arguments, the data map and false; exceptions from it are printed on
    // the new thread and never reach the caller of startup.
    final Thread launcher = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          method.invoke(c_frontend,
            new Object[]{new String[0],  data, false});
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    // set class loader in the launching thread
    launcher.setContextClassLoader(classLoader);

    // The context loader is set before start, so code in the new thread that resolves classes
    // through the context loader sees the Phoenix jars.
    launcher.start();
  }

  /**
   * Reads apps/james/config.xml as UTF-8, substitutes every {ps-name} or {ps-name,default}
   * placeholder, expands the servername entries, and writes the result to
   * apps/james/SAR-INF/config.xml, replacing the previous copy.
   */
  private static void updateConfigFile(String phoenixHome) throws IOException {
    File originalConfigFile = new File(phoenixHome, "apps/james/config.xml");
    if(originalConfigFile.exists() && originalConfigFile.isFile()) {
      File destinationConfigFile = new File(phoenixHome, "apps/james/SAR-INF/config.xml");
      if(!destinationConfigFile.exists())
        destinationConfigFile.createNewFile();
      StringBuilder contents = new StringBuilder();
      InputStream in = new FileInputStream(originalConfigFile);
      try {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while((read = in.read(buffer)) != -1) {
          raw.write(buffer, 0, read);
        }
        contents.append(new String(raw.toByteArray(), StandardCharsets.UTF_8));
      } finally {
        in.close();
      }

      // The lazy group stops at the first closing brace; for "{ps-mailRelay,none}" propName
      // becomes "mailRelay" and the default "none".
      Matcher m = Pattern.compile("\\{ps\\-(.*?)\\}").matcher(contents);
      StringBuffer newContents = new StringBuffer();

      while (m.find()) {
        String propName = m.group(1);
        String defaultValue = "";
        int comma = propName.indexOf(',');
        if (comma != -1) {
          defaultValue = propName.substring(1 + comma);
          propName     = propName.substring(0, comma);
        }
        String value;
        if ("mailPort".equals(propName)) {
          // mailPort falls back to 25 when no default follows the comma.
          value = GlobalSettings.get("mailPort", defaultValue.length() == 0 ? "25" : defaultValue);
        } else if ("mailIp".equals(propName)) {
          value = GlobalSettings.get("mailIp", defaultValue);
        } else if ("mailRelay".equals(propName)) {
          value = GlobalSettings.get("mailRelay", defaultValue);
        } else if ("webSiteAddress".equals(propName)) {
          value = TemplateConstants.get("webSiteAddress", defaultValue);
        } else if ("emailSenderDomain".equals(propName)) {
          // emailSenderDomain ignores the placeholder default: it tries emailSenderDomain, then
          // emailDomain, and uses webSiteAddress when the result is empty or the literal
          // "pshosts".
          value = TemplateConstants.get("emailSenderDomain", TemplateConstants.get("emailDomain"));
          if (value == null || value.length() == 0 || "pshosts".equals(value))
            value = TemplateConstants.get("webSiteAddress");
        } else if ("emailDomain".equals(propName)) {
          value = TemplateConstants.get("emailDomain", defaultValue);
          if (value == null || value.length() == 0)
            value = TemplateConstants.get("webSiteAddress");
        } else {
          // An unknown name stops startup, and the message gives the config file's absolute path.
          throw new java.lang.IllegalArgumentException("Unknown property ps-" +propName+
              " in James config file "+originalConfigFile.getAbsolutePath());
        }

        // appendReplacement reads $ and \ in value as replacement syntax, so a value containing
        // them is not copied literally.
        m.appendReplacement(newContents, value);
      }
      m.appendTail(newContents);

      // Only the first pshosts servername is handled; it is replaced outright by one escaped
      // servername per database host.
      final int pshosts = newContents.indexOf("<servername>pshosts</servername>");
      if (pshosts != -1) {
        StringBuilder hosts = new StringBuilder();
        for (final String host : loadHosts()) {
          hosts.append("<servername>"). append(XML.escape(host)). append("</servername>");
        }
        newContents.replace(pshosts, pshosts+"<servername>pshosts</servername>".length(), hosts.toString());
      }

      final int localhost = newContents.indexOf("<servername>localhost</servername>");
      if (localhost != -1) {
        StringBuilder hosts = new StringBuilder();
        OrganizationManager org_manager = OrganizationManager.instance();
        for (String template : org_manager.getEmailConfigTemplates()) {
          EmailConfig config = org_manager.getEmailConfig(template);
          if (config != null && config.getEmailDomain() != null) {
            hosts.append("<servername>").
                  append(XML.escape(config.getEmailDomain())).append("</servername>");
          }
        }
        // Start and end are equal, so the domain entries are inserted in front of the localhost
        // servername, which stays in place.
        newContents.replace(localhost, localhost, hosts.toString());
      }

      OutputStream out = new FileOutputStream(destinationConfigFile);
      try {
        out.write(newContents.toString().getBytes(StandardCharsets.UTF_8));
      } finally {
        out.close();
      }
    } else {
      throw new IllegalArgumentException("Failed to start EMail Server as "+phoenixHome+" is an invalid location for James (could not find configuration file).");
    }
  }

  /**
   * Returns the names of all hosts in the order the query yields them; if a query fails partway,
   * the names read so far are returned, while failure to open the database becomes an IOException.
   */
  private static Collection<String> loadHosts() throws IOException {
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LoggerFactory.getLogger(JamesLauncher.class).error("Unable to open database", ex);
      throw new IOException("Failed opening database: "+ex.getMessage(), ex);
    }
    Collection<String> hosts = new ArrayList<>();
    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();
      for (Host h : DatabaseQuery.getAllHostsAlpha(db, false, -1, -1)) {
        hosts.add(h.getName());
      }
      tr.commit();
    } catch (DatabaseException ex) {
      tr.abort();
      /* return the hosts loaded so far */
    } finally {
      db.close();
      db = null;
    }
    return hosts;
  }

  /**
   * Shutdown the Phoenix server.
   */
  public static final void shutdown() {
    if (null == c_frontend) return;

    try {
      final Class clazz = c_frontend.getClass();
      final Method method = clazz.getMethod("shutdown");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final PrintStream originalerr = System.err;

      // Horrible hack to capture James bug thrown on shutdown
      final PrintStream  tempPS = new PrintStream(bos);
      // System.err is replaced for the whole JVM, so output from any thread during the call and
      // the two-second wait is captured as well.
      System.setErr(tempPS);
      try {
        method.invoke(c_frontend, new Object[0]);

        // Lifecycle bug is thrown within JamesServer.shutdown after it has told
        // the container to terminate! So we must wait a couple of seconds before
        // we check bos:
        Thread.sleep(2000);
      } finally {
        // Restored in finally so stderr comes back even when invoking shutdown throws.
        System.setErr(originalerr);
      }

      bos.close();
      String err = bos.toString("UTF-8");

      if (err.length() <= 0) return;
      // Only output beginning with this exact thread-manager LifecycleException is dropped;
      // anything else captured is echoed to the restored stderr.
      if (!err.startsWith("org.apache.avalon.phoenix.containerkit.lifecycle.LifecycleException: "+
                "Component named \"thread-manager\" failed to pass through the Destruction "+
                "stage. (Reason: java.lang.IllegalThreadStateException).")) {
        System.err.print(err);
      }
      return;

    } catch (Exception e) {
      e.printStackTrace();
      return;
    } finally {
      // Cleared on every path, even when invoking shutdown fails, so later calls return at once.
      c_frontend = null;
    }
  }

  /**
   * Collects only files ending in .jar directly inside <phoenixHome>/lib, without descending into
   * subdirectories, in the order listFiles returns; a missing directory is an error, an empty one
   * gives an empty array.
   */
  private static URL[] getEngineClassPath( String phoenixHome ) throws Exception {

    final List<URL> urls = new ArrayList<URL>();
    final String engineLibDir = phoenixHome + File.separator + "lib";
    final File dir = new File( engineLibDir ).getCanonicalFile();

    if( !dir.exists() )
      throw new Exception( "Unable to locate engine lib directory at " + engineLibDir );

    final File[] files = dir.listFiles();
    if( files != null ) {
      for( File file : files ) {
        if( file.getName().endsWith( ".jar" ) ) urls.add( file.toURI().toURL() );
      }
    }

    return urls.toArray( new URL[urls.size()] );
  }

  /*
   * Class loader that looks in its own URLs before delegating to the parent.
   */
  private static class ChildFirstClassLoader extends URLClassLoader {
    public ChildFirstClassLoader(URL[] urls, ClassLoader parent) {
      super(urls, parent);
    }

    @Override
    public Class< ? > loadClass(String name) throws ClassNotFoundException {
      return loadClass(name, false);
    }

    @Override
    protected Class< ? > loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Lookup order is classes already loaded by this loader, then its own jars, then the parent,
      // or the system loader when there is no parent; a class present in both places is therefore
      // taken from the Phoenix jars.
      Class< ? > c = findLoadedClass(name);
      if (c == null) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException e) {
          // not found locally, delegate to the parent
        } catch (Exception e) {
          // Errors other than ClassNotFoundException are printed and the search continues with the
          // parent.
          System.out.println("Failed to find class " + name);
        }
      }
      if (c == null) {
        if (getParent() != null) {
          c = getParent().loadClass(name);
        } else {
          c = getSystemClassLoader().loadClass(name);
        }
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  /**
   * Grants AllPermission to every code source; refresh has nothing to reload since the answer is
   * fixed.
   */
  private static class FreeNEasyPolicy extends Policy {
    @Override
    public PermissionCollection getPermissions(CodeSource codeSource) {
      Permissions permissions = new Permissions();
      permissions.add(new AllPermission());
      return permissions;
    }

    @Override
    public void refresh() {
    }
  }

}
