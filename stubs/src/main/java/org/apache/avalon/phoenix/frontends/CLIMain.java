/*
 * Stand-in for the mail host (the Phoenix frontend that starts James), written from its caller
 * com.obvavik.mail.JamesLauncher: it is not that product. It reads
 * {phoenix.home}/apps/james/SAR-INF/config.xml, receives mail by SMTP (subethasmtp) on the port
 * of <smtpserver><port>, and runs each received mail through the <processor>s of <spoolmanager>:
 * each <mailet match="Matcher[=condition]" class="Mailet"> in the order listed, the mailet seeing
 * the recipients its matcher returns (the others go on). Mailets and matchers are classes of the
 * <mailetpackage>s and <matcherpackage>s (the served mailet API); the host's own are the matchers
 * All, RecipientIsRegex and SenderIsNull and the mailet ToProcessor. A mail ends when it is
 * ghosted or reaches the end of its processor.
 */
package org.apache.avalon.phoenix.frontends;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mailet.HostAddress;
import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.Mailet;
import org.apache.mailet.MailetConfig;
import org.apache.mailet.MailetContext;
import org.apache.mailet.Matcher;
import org.apache.mailet.MatcherConfig;
import org.apache.mailet.base.GenericMailet;
import org.apache.mailet.base.GenericMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CLIMain implements MailetContext {

  private static final Logger LOGGER = LoggerFactory.getLogger(CLIMain.class);

  /** Processor name to its steps, in the order of the config */
  private final Map<String, List<Step>> processors = new LinkedHashMap<>();

  private final List<String> servernames = new ArrayList<>();

  private final Map<String, Object> attributes = new ConcurrentHashMap<>();

  private MailAddress postmaster;

  private SMTPServer server;

  /**
   * Starts the mail host.
   *
   * @param args     not used
   * @param data     "phoenix.home" (a File) and the class loader to load mailets and matchers
   * @param blocking whether to wait until the host is shut down
   */
  public void main(String[] args, Map<String, Object> data, boolean blocking) throws Exception {
    // The args are never read and blocking is ignored, so this returns as soon as the SMTP server
    // is listening; the Phoenix frontend, given blocking true, waits until the host shuts down.
    File home = (File) data.get("phoenix.home");
    ClassLoader loader = (ClassLoader) data.getOrDefault("container.classloader", CLIMain.class.getClassLoader());
    Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(home, "apps/james/SAR-INF/config.xml")).getDocumentElement();
    Element james = child(config, "James");
    for (Element name : children(child(james, "servernames"), "servername")) this.servernames.add(name.getTextContent().trim());
    this.postmaster = new MailAddress(text(james, "postmaster", "postmaster@localhost"));
    Element spool = child(config, "spoolmanager");
    List<String> mailetPackages = texts(child(spool, "mailetpackages"), "mailetpackage");
    List<String> matcherPackages = texts(child(spool, "matcherpackages"), "matcherpackage");
    for (Element processor : children(spool, "processor")) {
      List<Step> steps = new ArrayList<>();
      for (Element m : children(processor, "mailet")) {
        String match = m.getAttribute("match");
        int eq = match.indexOf('=');
        Matcher matcher = (Matcher) create(loader, eq == -1 ? match : match.substring(0, eq), matcherPackages);
        matcher.init(new Config(eq == -1 ? match : match.substring(0, eq), eq == -1 ? null : match.substring(eq + 1), null, this));
        Mailet mailet = (Mailet) create(loader, m.getAttribute("class"), mailetPackages);
        Map<String, String> params = new LinkedHashMap<>();
        for (Element p : children(m, null)) params.put(p.getTagName(), p.getTextContent().trim());
        mailet.init(new Config(m.getAttribute("class"), null, params, this));
        steps.add(new Step(matcher, mailet));
      }
      this.processors.put(processor.getAttribute("name"), steps);
    }
    Element smtp = child(config, "smtpserver");
    SMTPServer.Builder builder = SMTPServer.port(Integer.parseInt(text(smtp, "port", "25")))
        .hostName(this.servernames.isEmpty() ? "localhost" : this.servernames.get(0))
        .simpleMessageListener(new Receiver());
    String bind = text(smtp, "bind", "");
    if (!bind.isEmpty()) builder.bindAddress(InetAddress.getByName(bind));
    this.server = builder.build();
    this.server.start();
    LOGGER.info("Mail host listening on port {}", this.server.getPortAllocated());
  }

  /**
   * Stops the mail host.
   */
  public void shutdown() {
    if (this.server != null) this.server.stop();
    for (List<Step> steps : this.processors.values()) {
      for (Step step : steps) {
        step.mailet.destroy();
        step.matcher.destroy();
      }
    }
  }

  /**
   * Runs a mail through the processors, starting with its state.
   */
  private void process(HostMail mail) {
    String state = mail.getState();
    List<Step> steps = this.processors.get(state);
    if (steps == null) {
      LOGGER.error("Mail {} dropped: no processor {}", mail.getName(), state);
      return;
    }
    for (Step step : steps) {
      try {
        Collection<MailAddress> matched = step.matcher.match(mail);
        if (matched == null || matched.isEmpty()) continue;
        List<MailAddress> others = new ArrayList<>(mail.getRecipients());
        others.removeAll(matched);
        if (!others.isEmpty()) {
          // the matched recipients go through the mailet apart, the others go on here
          HostMail split = mail.copy(new ArrayList<>(matched));
          mail.setRecipients(others);
          serve(step, split, state);
          continue;
        }
        serve(step, mail, state);
        if (!state.equals(mail.getState())) return;
      } catch (MessagingException | RuntimeException ex) {
        // A mail whose matcher or mailet throws is logged and dropped here with its error message
        // set, where James sets its state to error and sends it on to the error processor.
        LOGGER.error("Mail {} failed in {}", mail.getName(), step.mailet.getClass().getName(), ex);
        mail.setErrorMessage(ex.getMessage());
        return;
      }
    }
  }

  private void serve(Step step, HostMail mail, String state) throws MessagingException {
    step.mailet.service(mail);
    if (Mail.GHOST.equals(mail.getState()) || mail.getRecipients().isEmpty()) mail.setState(Mail.GHOST);
    else if (!state.equals(mail.getState())) process(mail);
  }

  private static Object create(ClassLoader loader, String name, List<String> packages) throws ReflectiveOperationException {
    switch (name) {
      case "All": return new All();
      case "RecipientIsRegex": return new RecipientIsRegex();
      case "SenderIsNull": return new SenderIsNull();
      case "ToProcessor": return new ToProcessor();
      default:
    }
    for (String pkg : packages) {
      try {
        return loader.loadClass(pkg + '.' + name).getDeclaredConstructor().newInstance();
      } catch (ClassNotFoundException ex) {
        // try the next package
      }
    }
    return loader.loadClass(name).getDeclaredConstructor().newInstance();
  }

  // Configuration ---------------------------------------------------------------------------------

  private static List<Element> children(Element parent, String name) {
    List<Element> elements = new ArrayList<>();
    if (parent == null) return elements;
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) elements.add((Element) n);
    }
    return elements;
  }

  private static Element child(Element parent, String name) {
    List<Element> elements = children(parent, name);
    return elements.isEmpty() ? null : elements.get(0);
  }

  private static String text(Element parent, String name, String def) {
    Element e = child(parent, name);
    return e == null ? def : e.getTextContent().trim();
  }

  private static List<String> texts(Element parent, String name) {
    List<String> texts = new ArrayList<>();
    for (Element e : children(parent, name)) texts.add(e.getTextContent().trim());
    return texts;
  }

  // MailetContext ---------------------------------------------------------------------------------

  @Override public int getMajorVersion() { return 2; }
  @Override public int getMinorVersion() { return 5; }
  @Override public String getServerInfo() { return "Mail host stand-in"; }
  @Override public Iterator<String> getAttributeNames() { return this.attributes.keySet().iterator(); }
  @Override public Object getAttribute(String name) { return this.attributes.get(name); }
  @Override public void setAttribute(String name, Object value) { this.attributes.put(name, value); }
  @Override public void removeAttribute(String name) { this.attributes.remove(name); }
  @Override public void log(String message) { LOGGER.info(message); }
  @Override public void log(String message, Throwable t) { LOGGER.error(message, t); }
  @Override public void log(LogLevel level, String message) { log(level, message, null); }

  @Override
  public void log(LogLevel level, String message, Throwable t) {
    if (level == LogLevel.ERROR) LOGGER.error(message, t);
    else if (level == LogLevel.WARN) LOGGER.warn(message, t);
    else LOGGER.info(message, t);
  }

  @Override public MailAddress getPostmaster() { return this.postmaster; }
  @Override public boolean isLocalServer(String name) { return this.servernames.contains(name.toLowerCase()); }
  /**
   * isLocalUser and isLocalEmail always give false here, whereas James answers true for the users
   * and addresses of its own servers.
   */
  @Override public boolean isLocalUser(String name) { return false; }
  @Override public boolean isLocalEmail(MailAddress address) { return false; }
  /**
   * No DNS lookup is made: getMailServers, getSMTPHostAddresses and dnsLookup always give empty
   * results, where James looks up the domain's mail exchangers and addresses.
   */
  @Override public Collection<String> getMailServers(String host) { return Collections.emptyList(); }
  @Override public Iterator<HostAddress> getSMTPHostAddresses(String domain) { return Collections.emptyIterator(); }
  @Override public List<String> dnsLookup(String name, RecordType type) { return Collections.emptyList(); }

  /** A mail sent by a mailet goes through the processors as a received one */
  @Override
  public void sendMail(MimeMessage message) throws MessagingException {
    List<MailAddress> to = new ArrayList<>();
    for (javax.mail.Address a : message.getAllRecipients()) to.add(new MailAddress((InternetAddress) a));
    javax.mail.Address[] from = message.getFrom();
    sendMail(from == null || from.length == 0 ? null : new MailAddress((InternetAddress) from[0]), to, message, Mail.DEFAULT);
  }

  @Override
  public void sendMail(MailAddress sender, Collection<MailAddress> recipients, MimeMessage message) throws MessagingException {
    sendMail(sender, recipients, message, Mail.DEFAULT);
  }

  @Override
  public void sendMail(MailAddress sender, Collection<MailAddress> recipients, MimeMessage message, String state) throws MessagingException {
    HostMail mail = new HostMail(message, new ArrayList<>(recipients), sender);
    mail.setState(state);
    // The mail runs through the processors at once on the calling thread (for received mail, the
    // SMTP session's thread), where James stores it in a spool that the spool manager's threads
    // work through.
    process(mail);
  }

  @Override
  public void sendMail(Mail mail) throws MessagingException {
    sendMail(mail.getSender(), mail.getRecipients(), mail.getMessage(), mail.getState());
  }

  /** A bounce goes back to the sender, through the processors */
  @Override
  public void bounce(Mail mail, String message) throws MessagingException {
    bounce(mail, message, this.postmaster);
  }

  @Override
  public void bounce(Mail mail, String message, MailAddress bouncer) throws MessagingException {
    if (mail.getSender() == null) return;
    MimeMessage reply = (MimeMessage) mail.getMessage().reply(false);
    reply.setText(message);
    reply.setFrom(bouncer.toInternetAddress());
    sendMail(null, Collections.singletonList(mail.getSender()), reply, Mail.DEFAULT);
  }

  // Parts -----------------------------------------------------------------------------------------

  private static final class Step {
    private final Matcher matcher;
    private final Mailet mailet;

    Step(Matcher matcher, Mailet mailet) {
      this.matcher = matcher;
      this.mailet = mailet;
    }
  }

  private static final class Config implements MailetConfig, MatcherConfig {
    private final String name;
    private final String condition;
    private final Map<String, String> params;
    private final MailetContext context;

    Config(String name, String condition, Map<String, String> params, MailetContext context) {
      this.name = name;
      this.condition = condition;
      this.params = params == null ? Collections.emptyMap() : params;
      this.context = context;
    }

    @Override public String getCondition() { return this.condition; }
    @Override public String getMatcherName() { return this.name; }
    @Override public String getMailetName() { return this.name; }
    @Override public MailetContext getMailetContext() { return this.context; }
    @Override public String getInitParameter(String param) { return this.params.get(param); }
    @Override public Iterator<String> getInitParameterNames() { return this.params.keySet().iterator(); }
  }

  /** Receives SMTP: one mail per recipient of a message (subethasmtp delivers each apart) */
  private final class Receiver implements SimpleMessageListener {
    @Override
    public boolean accept(String from, String recipient) {
      return true;
    }

    @Override
    public void deliver(String from, String recipient, InputStream data) throws IOException {
      try {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), data);
        MailAddress sender = from == null || from.isEmpty() ? null : new MailAddress(from);
        sendMail(sender, Collections.singletonList(new MailAddress(recipient)), message, Mail.DEFAULT);
      } catch (MessagingException ex) {
        throw new IOException(ex);
      }
    }
  }

  private static final class HostMail implements Mail {
    private static final long serialVersionUID = 1L;
    private static int counter = 0;

    private transient MimeMessage message;
    private Collection<MailAddress> recipients;
    private final MailAddress sender;
    private String name;
    private String state = Mail.DEFAULT;
    private String errorMessage;
    private Date lastUpdated = new Date();
    private final HashMap<String, Serializable> attributes = new HashMap<>();

    HostMail(MimeMessage message, Collection<MailAddress> recipients, MailAddress sender) {
      this.message = message;
      this.recipients = recipients;
      this.sender = sender;
      synchronized (HostMail.class) {
        this.name = "Mail" + System.currentTimeMillis() + "-" + (counter++);
      }
    }

    HostMail copy(Collection<MailAddress> to) {
      HostMail copy = new HostMail(this.message, to, this.sender);
      copy.state = this.state;
      copy.attributes.putAll(this.attributes);
      return copy;
    }

    @Override public String getName() { return this.name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public MimeMessage getMessage() { return this.message; }
    @Override public void setMessage(MimeMessage message) { this.message = message; }
    @Override public Collection<MailAddress> getRecipients() { return this.recipients; }
    @Override public void setRecipients(Collection<MailAddress> recipients) { this.recipients = recipients; }
    @Override public MailAddress getSender() { return this.sender; }
    @Override public String getState() { return this.state; }
    @Override public void setState(String state) { this.state = state; }
    /**
     * Fixed values: James gives the host name and IP address of the SMTP client that delivered the
     * mail.
     */
    @Override public String getRemoteHost() { return "localhost"; }
    @Override public String getRemoteAddr() { return "127.0.0.1"; }
    @Override public String getErrorMessage() { return this.errorMessage; }
    @Override public void setErrorMessage(String message) { this.errorMessage = message; }
    @Override public Serializable getAttribute(String key) { return this.attributes.get(key); }
    @Override public Iterator<String> getAttributeNames() { return this.attributes.keySet().iterator(); }
    @Override public boolean hasAttributes() { return !this.attributes.isEmpty(); }
    @Override public Serializable removeAttribute(String key) { return this.attributes.remove(key); }
    @Override public void removeAllAttributes() { this.attributes.clear(); }
    @Override public Serializable setAttribute(String key, Serializable value) { return this.attributes.put(key, value); }
    @Override public long getMessageSize() throws MessagingException { return this.message.getSize(); }
    @Override public Date getLastUpdated() { return this.lastUpdated; }
    @Override public void setLastUpdated(Date date) { this.lastUpdated = date; }
  }

  // The host's own matchers and mailet -------------------------------------------------------------

  /** Every recipient */
  public static final class All extends GenericMatcher {
    @Override
    public Collection<MailAddress> match(Mail mail) {
      return mail.getRecipients();
    }
  }

  /** The recipients whose address matches the regular expression of the condition */
  public static final class RecipientIsRegex extends GenericMatcher {
    @Override
    public Collection<MailAddress> match(Mail mail) {
      Collection<MailAddress> matched = new ArrayList<>();
      for (MailAddress a : mail.getRecipients()) {
        if (java.util.regex.Pattern.compile(getCondition()).matcher(a.toString()).find()) matched.add(a);
      }
      return matched;
    }
  }

  /** Every recipient when the mail has no sender (delivery reports) */
  public static final class SenderIsNull extends GenericMatcher {
    @Override
    public Collection<MailAddress> match(Mail mail) {
      return mail.getSender() == null ? mail.getRecipients() : null;
    }
  }

  /** Sends the mail on to the processor named by the parameter "processor" */
  public static final class ToProcessor extends GenericMailet {
    @Override
    public void service(Mail mail) {
      mail.setState(getInitParameter("processor"));
    }
  }

}
