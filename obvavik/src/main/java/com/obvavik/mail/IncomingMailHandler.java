/*
 * Receives SMTP messages through the SubEtha SMTP MessageHandler callbacks and hands each one to
 * mailets. from and recipient collect the envelope sender and recipients. data spools the body,
 * parses it as a MIME message and runs one mailet per recipient, and done clears the recipient
 * list for the next message. A static shutdown flag, shared by every handler, makes from and data
 * refuse with 421 while it is set; it starts set, so setShutdown(false) must be called before any
 * message is accepted. MAILET_CONFIG is one proxy that serves as both config and context for every
 * mailet, and ReceivedMail adapts the parsed message to the mailet Mail interface.
 */
package com.obvavik.mail;

import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.MailetConfig;
import org.apache.mailet.MailetContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.TooMuchDataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles one message received by the {@link IncomingMailServer}: the message is spooled, then
 * each recipient mailbox is processed by the same mailets as in the James stack, chosen by the
 * suffix of the mailbox (--announce, --announce--preserve, --preserve, --silent). Auto-submitted
 * messages are accepted and dropped.
 */
public final class IncomingMailHandler implements MessageHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingMailHandler.class);

  /**
   * Default maximum message size: 25 MB.
   */
  private static final long DEFAULT_MAX_MESSAGE_SIZE = 25L * 1024 * 1024;

  /**
   * Set while the server is stopped, so that messages are refused.
   */
  private static volatile boolean shutdown = true;

  /**
   * Envelope sender given to from; it stays null until from is called, and data reads it for
   * logging and as the sender of each ReceivedMail.
   */
  private String from = null;

  /**
   * Recipients accumulate across recipient calls for the current message; data iterates this list
   * and done empties it.
   */
  private final List<MailAddress> recipients = new ArrayList<>();

  /**
   * @return the maximum size of a message in bytes (global property "mailMaxMessageSize").
   */
  public static long getMaxMessageSize() {
    return GlobalSettings.getLong("mailMaxMessageSize", DEFAULT_MAX_MESSAGE_SIZE);
  }

  /**
   * @param flag Whether messages must be refused.
   */
  public static void setShutdown(boolean flag) {
    // The field is volatile, so a flag set by the thread that starts or stops the server is seen
    // by the threads handling SMTP sessions.
    shutdown = flag;
  }

  @Override
  public void from(String address) throws RejectException {
    // 421 is the SMTP code for a temporary refusal, so the sending server retries later instead of
    // bouncing the message.
    if (shutdown) throw new RejectException(421, "Please try again later, ObvaVik is currently shutting down.");
    this.from = address;
  }

  @Override
  public void recipient(String recipient) throws RejectException {
    try {
      // Each address is parsed as it arrives, so a malformed one is refused with 553 at recipient
      // time and never reaches data.
      this.recipients.add(new MailAddress(recipient));
    } catch (AddressException ex) {
      throw new RejectException(553, "Invalid recipient address " + recipient);
    }
  }

  @Override
  public String data(InputStream data) throws RejectException, TooMuchDataException, IOException {
    // Checked again because shutdown may have been set after the sender was accepted.
    if (shutdown) throw new RejectException(421, "Please try again later, ObvaVik is currently shutting down.");
    // The try-with-resources closes the stream and the spool whether the mailets succeed or throw,
    // and the message is parsed from the spool rather than straight from the SMTP stream.
    try (IncomingMessageSpool spool = IncomingMessageSpool.receive(data, getMaxMessageSize(), IncomingMessageSpool.DEFAULT_THRESHOLD);
         InputStream in = spool.newInputStream()) {
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
      // The auto-submitted test runs once against all recipients; a non-null match drops the
      // message, and returning null without an exception still tells the client it was accepted.
      if (new IsAutoSubmitted().match(new ReceivedMail(message, this.recipients, this.from)) != null) {
        LOGGER.info("Ignoring auto-submitted message from {}", this.from);
        return null;
      }
      for (MailAddress recipient : this.recipients) {
        // Each recipient gets a new mailet, initialised with the shared config, and a ReceivedMail
        // naming only that recipient, so mailets see one mailbox at a time while sharing the same
        // parsed MimeMessage.
        IncomingMailet mailet = mailetFor(recipient.getLocalPart());
        mailet.init(MAILET_CONFIG);
        mailet.service(new ReceivedMail(message, Collections.singletonList(recipient), this.from));
      }
    } catch (MessagingException ex) {
      LOGGER.warn("Message from {} refused: {}", this.from, ex.getMessage());
      // Any MessagingException from parsing or from a mailet is answered with 554, the SMTP
      // permanent failure code.
      throw new RejectException(554, ex.getMessage());
    }
    return null;
  }

  @Override
  public void done() {
    // Empties the recipient list so the next message on the same handler starts with no
    // recipients.
    this.recipients.clear();
  }

  /**
   * @return the mailet for the mailbox, after the suffix of its name.
   */
  private static IncomingMailet mailetFor(String localPart) {
    // A quoted local part such as "list--silent" loses its surrounding quotes first, so the suffix
    // tests see the bare name.
    String user = localPart.replaceAll("(^\")|(\"$)", "");
    // The combined suffix is tested first because x--announce--preserve also ends with --preserve
    // and would otherwise get PreserveMailet; a name with no known suffix gets the plain
    // IncomingMailet.
    if (user.endsWith("--announce--preserve")) return new AnnouncePreserveMailet();
    if (user.endsWith("--announce")) return new AnnounceMailet();
    if (user.endsWith("--preserve")) return new PreserveMailet();
    if (user.endsWith("--silent")) return new SilentMailet();
    return new IncomingMailet();
  }

  /**
   * The mailet configuration: no parameter, and a context whose log goes to this class's logger.
   */
  private static final MailetConfig MAILET_CONFIG = (MailetConfig) Proxy.newProxyInstance(
      IncomingMailHandler.class.getClassLoader(), new Class<?>[] { MailetConfig.class, MailetContext.class },
      (proxy, method, args) -> {
        // Dispatch is on the method name alone, and the handler returns null for every method not
        // listed, including getInitParameter; getMailetContext returns the proxy itself, which is
        // why it implements both interfaces.
        switch (method.getName()) {
          case "getMailetContext": return proxy;
          case "getMailetName": return "IncomingMailHandler";
          case "getInitParameterNames": return Collections.emptyIterator();
          case "log":
            // A log call whose second argument is a Throwable goes to the error level with its
            // stack trace; any other log call writes its first argument at info.
            if (args.length > 1 && args[1] instanceof Throwable) LOGGER.error((String) args[0], (Throwable) args[1]);
            else LOGGER.info(String.valueOf(args[0]));
            return null;
          default: return null;
        }
      });

  /**
   * A received message for one or more recipients, in the form the mailets read.
   */
  private static final class ReceivedMail implements Mail {

    private static final long serialVersionUID = 1L;

    /**
     * Transient because MimeMessage is not Serializable, while Mail is.
     */
    private transient MimeMessage message;

    private Collection<MailAddress> recipients;

    private final String sender;

    private String name = "incoming";

    private String state = Mail.DEFAULT;

    private String errorMessage = null;

    private Date lastUpdated = new Date();

    private final HashMap<String, Serializable> attributes = new HashMap<>();

    ReceivedMail(MimeMessage message, Collection<MailAddress> recipients, String sender) {
      this.message = message;
      this.recipients = recipients;
      this.sender = sender;
    }

    @Override public String getName() { return this.name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public MimeMessage getMessage() { return this.message; }
    @Override public void setMessage(MimeMessage message) { this.message = message; }
    @Override public Collection<MailAddress> getRecipients() { return this.recipients; }
    @Override public void setRecipients(Collection<MailAddress> recipients) { this.recipients = recipients; }
    @Override public String getState() { return this.state; }
    @Override public void setState(String state) { this.state = state; }
    /**
     * No remote host or address is recorded for these messages.
     */
    @Override public String getRemoteHost() { return null; }
    @Override public String getRemoteAddr() { return null; }
    @Override public String getErrorMessage() { return this.errorMessage; }
    @Override public void setErrorMessage(String message) { this.errorMessage = message; }
    @Override public Serializable getAttribute(String key) { return this.attributes.get(key); }
    @Override public Iterator<String> getAttributeNames() { return this.attributes.keySet().iterator(); }
    @Override public boolean hasAttributes() { return !this.attributes.isEmpty(); }
    @Override public Serializable removeAttribute(String key) { return this.attributes.remove(key); }
    @Override public void removeAllAttributes() { this.attributes.clear(); }
    @Override public Serializable setAttribute(String key, Serializable value) { return this.attributes.put(key, value); }
    /**
     * Delegates to MimeMessage.getSize, which returns -1 when the size cannot be determined.
     */
    @Override public long getMessageSize() throws MessagingException { return this.message.getSize(); }
    @Override public Date getLastUpdated() { return this.lastUpdated; }
    @Override public void setLastUpdated(Date date) { this.lastUpdated = date; }

    @Override
    public MailAddress getSender() {
      try {
        // An empty or null envelope sender, as SMTP uses for bounces, maps to null, as does a
        // sender that MailAddress cannot parse.
        return this.sender == null || this.sender.isEmpty() ? null : new MailAddress(this.sender);
      } catch (AddressException ex) {
        return null;
      }
    }
  }

}
