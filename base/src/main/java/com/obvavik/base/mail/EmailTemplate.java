package com.obvavik.base.mail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A notification template: the XSLT file (in the <code>Notification</code> folder of the
 * template) turning the XML of a notification into an email.
 */
public final class EmailTemplate {

  private static final Map<String, EmailTemplate> ALL = new LinkedHashMap<>();

  public static final EmailTemplate newMember = new EmailTemplate("new-member", false);
  public static final EmailTemplate resetPassword = new EmailTemplate("reset-password", false);
  public static final EmailTemplate passwordChange = new EmailTemplate("password-change", false);
  public static final EmailTemplate changeEmail = new EmailTemplate("change-email", false);
  public static final EmailTemplate newMembershipMember = new EmailTemplate("new-membership-member", false);
  public static final EmailTemplate membershipConfirm = new EmailTemplate("membership-confirm", false);
  public static final EmailTemplate membershipComplete = new EmailTemplate("membership-complete", false);
  public static final EmailTemplate membershipAccept = new EmailTemplate("membership-accept", false);
  public static final EmailTemplate newURI = new EmailTemplate("new-uri", true);
  public static final EmailTemplate newExternalURI = new EmailTemplate("new-external-uri", true);
  public static final EmailTemplate newComment = new EmailTemplate("new-comment", true);
  public static final EmailTemplate acceptComment = new EmailTemplate("accept-comment", false);
  public static final EmailTemplate preservedComment = new EmailTemplate("preserved-comment", true);
  public static final EmailTemplate rejectComment = new EmailTemplate("reject-comment", false);
  public static final EmailTemplate outOfOffice = new EmailTemplate("out-of-office", false);
  public static final EmailTemplate autoResponder = new EmailTemplate("auto-responder", false);
  public static final EmailTemplate commentDigest = new EmailTemplate("comment-digest", false);
  public static final EmailTemplate errorReport = new EmailTemplate("error-report", false);
  public static final EmailTemplate external = new EmailTemplate("external", true);

  private final String _name;

  private final boolean _fromMember;

  private EmailTemplate(String name, boolean fromMember) {
    this._name = name;
    this._fromMember = fromMember;
    ALL.put(name, this);
  }

  /**
   * @param filename The name of the template file, with or without ".xsl"
   *
   * @return the template or <code>null</code> if there is no such template
   */
  public static @Nullable EmailTemplate forFilename(@Nullable String filename) {
    if (filename == null) return null;
    return ALL.get(filename.endsWith(".xsl") ? filename.substring(0, filename.length() - 4) : filename);
  }

  public String getName() {
    return this._name;
  }

  public String getFilename() {
    return this._name + ".xsl";
  }

  /**
   * @return whether the email is sent from the member who caused it (otherwise from the system)
   */
  public boolean isFromMember() {
    return this._fromMember;
  }

  @Override
  public String toString() {
    return this._name;
  }

}
