package com.obvavik.membership;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Role;
import com.obvavik.group.GroupErrorID;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates members from the uploaded configuration file and adds them to the group.
 *
 * <p>Parameters:
 * <ul>
 *  <li>{@code group} the group name</li>
 *  <li>{@code data} the content of the spreadsheet, following the configuration format.</li>
 *  <li>{@code (createpersonal)} if {@code true} creates the personal groups
 *       for all the new external members. Default: {@code false}</li>
 *  <li>{@code (notification)} set to one of {@link Notification} types to set a specific
 *       notification schedule.</li>
 *  <li>{@code (role)} the role of the members. Default: reviewer, or contributor for groups
 *       with the 't' flag.</li>
 *  <li>{@code (listed)} Default: {@code false}</li>
 * </ul>
 */
@Requires(database = true, group = true, parameters = {"data"})
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ImportGroupMembers implements Generator, SingleCheck {

  // Importing members into any group requires the ManageAccountCheck permission.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    Group group = req.getGroup();
    assert group != null;

    // The group named "admin" is refused before any parameter is read or anything is imported.
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    }

    String data = req.getParameter(StandardParameters.data);
    boolean createpersonal = req.getParameter(StandardParameters.createpersonal, false);
    String notification = req.getParameter(StandardParameters.notification);
    String role = req.getParameter(StandardParameters.role);
    boolean listed = req.getParameter(StandardParameters.listed, false);

    assert data != null;

    // This is parsed before the null test so that an unparsable explicit role is caught below.
    // With no role, groups with the 't' flag get CONTRIBUTOR and all others get REVIEWER.
    Role psrole = Role.forAttribute(role);
    if (role == null) {
      if (group.hasFlag('t')) {
        psrole = Role.CONTRIBUTOR;
      } else {
        psrole = Role.REVIEWER;
      }
    } else if (psrole == null || psrole == Role.MODERATOR
        || psrole == Role.MODERATOR_AND_APPROVER) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE,
          "Role not supported: " + role);
      // The transaction is aborted before returning the error so no partial work is kept.
      tr.abort();
      return;
    }

    // With no notification parameter, the schedule comes from the group flags. An explicit value
    // that does not parse is rejected.
    Notification notify = Notification.forType(notification);
    if (notification == null) {
      notify = Notification.forFlags(group.getFlags());
    } else if (notify == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NOTIFICATION_PARAMETER,
          "Notification not supported: " + notification);
      tr.abort();
      return;
    }

    // Members.importMembers fills these three lists, which are written out in this order below.
    List<Members.MemberDetails> created = new ArrayList<>();
    List<Members.MemberDetails> existing = new ArrayList<>();
    List<Members.MemberDetails> failed = new ArrayList<>();

    // decode & import
    try {
      Members.importMembers(db, tr, data, createpersonal, group, psrole, notify, listed, created,
          existing, failed);
    } catch (Exception ex) {
      // Any failure during decoding or import returns the exception message, and none of the lists
      // is written.
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.EXCEPTION_CAUGHT,
          ex.getMessage());
      tr.abort();
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("members-import");

    // Every entry, whatever its outcome, goes into one "imports" collection whose wrapper is
    // JSON-only.
    out.startCollection("imports", OutputPrinter.CollectionOption.JSON_ONLY);
    // Each entry is labelled with its outcome: "created", "existing" or "error".
    for (Members.MemberDetails md : created) {
      md.toUniversal(out, "created");
    }

    for (Members.MemberDetails md : existing) {
      md.toUniversal(out, "existing");
    }

    for (Members.MemberDetails md : failed) {
      md.toUniversal(out, "error");
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
