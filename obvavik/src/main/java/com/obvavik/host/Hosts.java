package com.obvavik.host;

import com.obvavik.Initialise;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Rules;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

/**
 * Shared validation and follow-up steps for host generators; package-private with static methods
 * only.
 */
final class Hosts {

  /**
   * Validate host name and return error if needed.
   * @param name   the host name to check
   * @param res    the response in case of failure
   * @return whether the host name is valid
   */
  static boolean checkHostName(String name, GeneratorResponse res) {
    // Make sure the name is valid
    if (!Rules.isValidHost(name)) {
      // The validity rule is checked first, so an invalid name that is also too long reports
      // NAME_INVALID.
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_INVALID, "Name "+ name + " is invalid.");
      return false;
    }
    // Exactly 100 characters still passes, although the message says "less than 100".
    if (name.length() > 100) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_TOO_LONG, "Name must be less than 100 characters.");
      return false;
    }
    return true;
  }

  /**
   * Host settings modified so reinitialise email.
   *
   * @param req the request
   * @param tr  the current transaction, committed and restarted around the mail restart
   * @throws CommitTransactionException if the transaction could not be committed
   * @throws StartTransactionException if the transaction could not be restarted
   */
  static void hostModified(GeneratorRequest req, Transaction tr) throws CommitTransactionException, StartTransactionException {
    // Restart mail for the "pshosts" email domain unless the client disabled it
    if ("pshosts".equals(TemplateConstants.get("emailDomain")) && !"false".equals(req.getParameter(StandardParameters.restart_email))) {
      // Committing first makes the host changes visible to the mail restart; tr.begin() then gives
      // the caller an open transaction again.
      tr.commit();
      // Mail is stopped before being initialised again, so the new host settings are read on
      // start.
      Initialise.stopMail();
      Initialise.initMail(Settings.getServletContext());
      tr.begin();
    }
  }

}
