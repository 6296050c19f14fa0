package com.obvavik.base.organization;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The email settings of a project (or of the organization): DKIM signing, the domain of the
 * members' emails and the notification template XML.
 */
public final class EmailConfig {

  private final @Nullable String emailDomain;
  private final @Nullable String dkimDomain;
  private final @Nullable String dkimSelector;
  private final @Nullable Boolean dkimDisabled;
  private final String notificationXML;

  EmailConfig(@Nullable String emailDomain, @Nullable String dkimDomain, @Nullable String dkimSelector,
      @Nullable Boolean dkimDisabled, String notificationXML) {
    this.emailDomain = emailDomain;
    this.dkimDomain = dkimDomain;
    this.dkimSelector = dkimSelector;
    this.dkimDisabled = dkimDisabled;
    this.notificationXML = notificationXML;
  }

  public @Nullable String getEmailDomain() {
    return this.emailDomain;
  }

  public @Nullable String getDKIMDomain() {
    return this.dkimDomain;
  }

  public @Nullable String getDKIMSelector() {
    return this.dkimSelector;
  }

  public @Nullable Boolean getDKIMDisabled() {
    return this.dkimDisabled;
  }

  /**
   * @return the notification XML; empty for none.
   */
  public String getNotificationXML() {
    return this.notificationXML;
  }

}
