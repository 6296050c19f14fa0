/*
 * Holds the error codes that member generators pass to res.setError, for example MEMBER_NOT_FOUND,
 * TOKEN_INVALID and INCORRECT_PASSWORD. Each constant pairs a numeric ID with a fixed message, and
 * callers read them through the ErrorID methods id() and message(). Codes in the 0x1000 range
 * cover rejected requests and failed validation. Codes in the 0x6000 range cover e-mail that could
 * not be sent and member details that could not be configured.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.util.PublicAPI;

/**
 * <p>List of errors relating to member processing.
 *
 */
@PublicAPI
public enum MemberErrorID implements ErrorID {

  /**
   * The 0x10xx IDs are not strictly in order. TOKEN_INVALID is 0x102f but appears before 0x102b,
   * and no constant uses 0x101E or 0x101F. Search the whole list before giving a new code a
   * number.
   */
  ILLEGAL_USERNAME(0x1001, "Username allows letters, numbers, '.', '_', '-', with at least 1 non-number."),
  INVALID_EMAIL(0x1002, "Invalid email address."),
  NOT_IN_PERSONAL_GROUP(0x1003, "Cannot add new members to personal groups."),
  USER_EXISTS(0x1004, "Username/email already in use."),
  NO_MORE_MEMBERS(0x1005, "No more members allowed."),
  NOT_A_MEMBER(0x1006, "User is not a member of group."),
  NAME_TOO_LONG(0x1007, "First name / surname is too long."),
  USERNAME_OR_EMAIL_REQUIRED(0x1008, "At least one of email/username must be specified."),
  USERNAME_TOO_LONG(0x1009, "Username is too long."),
  EMAIL_TOO_LONG(0x100A, "Email is too long."),
  PASSWORD_TOO_LONG(0x100B, "Password is too long."),
  PASSWORD_REQUIRED(0x100C, "Password must be specified."),
  ILLEGAL_ROLE(0x100D, "Specified role is not valid."),
  NO_MATCHING_MEMBER(0x100E, "No matching member."),
  MEMBER_HAS_NO_EMAIL(0x100F, "Member has no email."),
  MEMBER_ALREADY_ACTIVE(0x1010, "Member is already activated."),
  INVALID_ACTIVATION_KEY(0x1011, "The supplied activation key is invalid."),
  INVALID_MEMBERSHIP_ID(0x1012, "The supplied membership ID is invalid."),
  MEMBER_ALREADY_ACCEPTED(0x1013, "Member has already accepted the invitation."),
  CONTRADICTORY_DEREGISTRATION(0x1014, "Member cannot deregister and register or change role at the same time."),
  PASSWORD_TOO_WEAK(0x1015, "Password is not strong enough"),
  INVALID_CREDENTIALS(0x1016, "Password cannot be equal to username."),
  INCORRECT_PASSWORD(0x1017, "Incorrect password."),
  API_ACCOUNT(0x1018, "Cannot reset password for an API account."),
  RESET_PASSWORD_LOCKED(0x1019, "Account is locked due to incorrect security key or date."),
  USERNAME_EMAIL_DO_NOT_MATCH(0x101A, "The username and email are not from the same member."),
  FIRSTNAME_SURNAME_REQUIRED(0x101B, "The first name and surname are required."),
  EMAIL_REQUIRED(0x101C, "Email is required."),
  FAILED_RECAPTCHA(0x101D, "Failed the reCaptcha challenge."),
  SIGNIFICANT_DATE_MISSING(0x1020, "Significant date must be specified."),
  SIGNIFICANT_DATE_INVALID(0x1021, "Invalid significant date."),
  MEMBER_NOT_IN_GROUP(0x1022, "The member does not belong to the group."),
  GROUP_NOT_ALLOWED(0x1023, "The group is not allowed."),
  RESET_PASSWORD_KEY_INVALID(0x1024, "Invalid Reset Password Key."),
  MEMBER_ALREADY_IN_GROUP(0x1025, "The member already belongs to the group."),
  NO_INVITATION(0x1026, "The member has not been invited to the group."),
  INVALID_MEMBER_ID(0x1027, "The supplied member ID is invalid."),
  MEMBER_REQUIRED(0x1028, "A member is required."),
  NOT_LOGGED_IN(0x1029, "A member is not logged in."),
  MEMBER_NOT_FOUND(0x102a, "Member not found."),
  /**
   * EditMember and GetMember both return this code when the token is missing, expired or has the
   * wrong purpose, so those two never report TOKEN_EXPIRED.
   */
  TOKEN_INVALID(0x102f, "Token is invalid or has expired."), 
  TOKEN_EXPIRED(0x102b, "Token has expired."), 
  AT_LEAST_1_ADMINSITRATOR(0x102c, "There must be at least one administrator left."),
  AUTHENTICATOR_NOT_FOUND(0x102d, "Authenticator not found."),
  AUTHENTICATOR_NAME_INVALID(0x102e, "Invalid authenticator name."),
  
  /**
   * This block is for failures outside the request's own data. EditMember uses the two
   * confirmation codes when Emails throws an EmailException.
   */
  UNABLE_TO_SEND_ACTIVATION(0x6001, "Unable to send the activation email."),
  UNABLE_TO_SEND_EMAIL_CONFIRM(0x6002, "Unable to send the email address change confirmation."),
  UNABLE_TO_SEND_PASSWORD_CONFIRM(0x6003, "Unable to send the password change confirmation."),
  UNABLE_TO_CONFIGURE_MEMBER_DETAILS(0x6004, "Unable to configure the member details."),
  NO_MODERATOR_EMAIL(0x6005, "Group has no moderator with an email address.");

  /**
   * Both fields are final and set once per constant by the constructor, so id() and message()
   * always return what the declaration gave.
   */
  private final int _id;
  private final String _message;

  /**
   * Constructor with parameters. Only available within an enum class
   *
   * @param id      The error ID
   * @param message The associated message
   */
  private MemberErrorID(int id, String message) {
    // Enum constructors run while the class initialises, so a negative ID here would fail the
    // first use of MemberErrorID. Every ID declared above is positive, so the check passes.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    // Returns the message text exactly as declared, the same for every request.
    return this._message;
  }

}
