package com.obvavik.lifecycle;

import com.obvavik.Initialise;
import com.obvavik.mail.IncomingMailServer;

/**
 * Starts and stops the incoming mail server (the embedded SMTP server).
 */
public final class MailModule {

  private MailModule() {
  }

  /**
   * Starts the incoming mail server with the current global settings; when the settings disable
   * it, the server explains why through its disabled message.
   */
  public static void initMail() {
    IncomingMailServer.getInstance().start();
  }

  /**
   * Stops the incoming mail server, and the mail host started with the application, so that one
   * server at a time listens on the mail port; messages are refused until it is started again.
   */
  public static void stopMail() {
    Initialise.stopMail();
    IncomingMailServer.getInstance().stop();
  }

}
