package com.obvavik.publisher.remote;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the publish engine with the local instance (<code>/setup.xml</code>): creates the OAuth
 * client <code>ps-publisher</code> for the member of the <code>memberid</code> parameter unless it
 * exists, and answers <code>&lt;setup registered="true|false" clientId="ps-publisher"/&gt;</code>.
 */
public final class Setup extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(Setup.class);

  /** The name of the OAuth client of the publish engine */
  private static final String CLIENT_NAME = "ps-publisher";

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    boolean registered = false;
    // The settings again: the setup of the instance may have saved its database after this started
    Settings.init(getServletContext(), true);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member member = DatabaseQuery.getMemberById(db, Long.valueOf(req.getParameter("memberid")));
      if (member != null && OAuthQuery.getClientByName(db, CLIENT_NAME) == null) {
        Client client = Client.create(db);
        client.setName(CLIENT_NAME);
        client.setGrant(GrantType.client_credentials);
        client.setMember(member);
        client.insert(db);
      }
      tr.commit();
      registered = OAuthQuery.getClientByName(db, CLIENT_NAME) != null;
    } catch (DatabaseException | NumberFormatException ex) {
      LOGGER.error("Unable to register the OAuth client {}", CLIENT_NAME, ex);
    }
    res.setContentType("application/xml; charset=UTF-8");
    res.getWriter().print("<setup registered=\"" + registered + "\" clientId=\"" + CLIENT_NAME + "\"/>");
  }

}
