package com.obvavik;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Email notification thread for daily and weekly
 * notification of XLinks.
 */
public class NotificationThread implements Runnable
{
  private static final Logger LOGGER = LoggerFactory.getLogger(NotificationThread.class);
  
  /**
   * The time of day to notify.
   * {hour, minute}
   */
  public static int[] notifyDailyTime = {23, 59};

  /**
   * The next notification date.
   */
  public static Calendar nextNotify = null;

  /**
   * Runs until interrupted. Once a minute it checks whether the daily time has passed, and if so
   * it emails the daily digests and, on the configured weekday, the weekly digests.
   */
  @Override
  public void run()
  {
    // get the notify daily time from the properties
    String[] ndt = RuleUtils.delimitedToArray(GlobalSettings.get("notifyDailyTime", "23:59"), ":");
    // The setting must have the form "HH:MM" in numbers. A malformed value throws before the loop
    // starts, and the thread ends.
    notifyDailyTime[0] = new Integer(ndt[0]);
    notifyDailyTime[1] = new Integer(ndt[1]);

    Calendar current = new GregorianCalendar();
    nextNotify = new GregorianCalendar(current.get(Calendar.YEAR),
                                       current.get(Calendar.MONTH),
                                       current.get(Calendar.DAY_OF_MONTH),
                                       notifyDailyTime[0],
                                       notifyDailyTime[1]);

    // if the notify time has already passed today, increment next by a day
    if (current.after(nextNotify)) nextNotify.add(Calendar.DAY_OF_MONTH, 1);

    LOGGER.info("Notification Thread Started");
    
    // check every minute until interrupted
    while (true)
    {
      // if the next notification is in the past, we need to notify
      if (current.after(nextNotify))
      {
        // note the last day's comments = nextNotify -1 day
        Calendar lastNotify = (Calendar)nextNotify.clone();
        // The daily window is the 24 hours before the notification time that has just passed.
        lastNotify.add(Calendar.DAY_OF_MONTH, -1);

        // set the nextNotify = nextNotify + 1 day
        nextNotify.add(Calendar.DAY_OF_MONTH, 1);

        // note the last week's comments = nextNotify -8 days
        Calendar lastWeeklyNotify = (Calendar) nextNotify.clone();
        // nextNotify has already been moved forward one day, so going back 8 days gives the 7
        // days before the notification time that just passed.
        lastWeeklyNotify.add(Calendar.DAY_OF_MONTH, -8);

        // get all of the groups
        Iterator<String> grpni = null;

        // prepare a Database object.
        Database db = null;

        try
        {
          db = Database.open();
        }
        catch (OpenDatabaseException ex)
        {
          LOGGER.error("Unable to open database", ex);
          db = null;
          // A failed open skips this round of notifications; the thread keeps running.
          continue;
        }

        // prepare a Transaction object
        Transaction tr = new Transaction(db);

        try
        {
          tr.begin();

          // get all of the group names
          Collection<Group> grpc = DatabaseQuery.getAllNonArchivedGroupsCol(db);
          Collection<String> grpnc = new ArrayList<String>();

          // remove admin and public from the list to check
          for (Group grp : grpc)
          {
            if (!"admin".equals(grp.getName()) && !"public".equals(grp.getName()))
            {
              grpnc.add(grp.getName());
            }
          }

          // If the query fails, grpni stays null and no emails are sent this round. The round is
          // still consumed, because nextNotify has already been advanced.
          grpni = grpnc.iterator();

          // commit the transaction
          tr.commit();
        }
        catch (StartTransactionException ex)
        {
          LOGGER.error("Unable to start transaction", ex);
        }
        catch (DatabaseException ex)
        {
          LOGGER.error("Database error", ex);
          tr.abort();
        }
        finally
        {
          db.close();
          db = null;
        }

        // stopped flag for interupting the update
        boolean stopped = false;

        // iterate over the group names
        while (grpni != null && grpni.hasNext() && !stopped)
        {
          // get the group name
          String grp_name = grpni.next();

          // prepare a Database object.
          try
          {
            db = Database.open();
          }
          catch (OpenDatabaseException ex)
          {
            LOGGER.error("Unable to open database", ex);
            db = null;
            // Skips only this group; the remaining groups still get their digest.
            continue;
          }

          try
          {
            // prepare a Transaction object
            tr = new Transaction(db);

            // perform the action
            tr.begin();

            // get the group with the group name
            Group grp = DatabaseQuery.getGroupByName(db, grp_name);

            // if group is not null then continue
            if (grp != null)
            {
              // get the Daily notification list for the group
              Collection<Member> mems =
                DatabaseQuery.getMembersByGroupIdNotification(db, grp.getId(), "Daily");
              // if mem not null or empty then continue
              if (mems != null && !mems.isEmpty())
              {
                // get the XLinks after last notify date.
                Collection<XLink> xls =
                  DatabaseQuery.getCommentsByGroupIdDateAfter(db, grp.getId(),
                                                              lastNotify.getTime());

                if (xls != null && !xls.isEmpty())
                {
                  // send the email notification
                  Emails.sendCommentDigest(db, grp, "daily", xls, mems);
                }
              }

              // if weekly notification day is today, do a weekly notifiaction
              if (isWeeklyNotificationDay(current))
              {
                // get members with a weekly notification
                mems = DatabaseQuery.getMembersByGroupIdNotification(db, grp.getId(), "Weekly");
                // if mem not null or empty then continue
                if (mems != null && !mems.isEmpty())
                {
                  // get the XLinks after last weekly notify date.
                  Collection<XLink> xls =
                  DatabaseQuery.getCommentsByGroupIdDateAfter(db, grp.getId(),
                                                              lastWeeklyNotify.getTime());

                  if (xls != null && !xls.isEmpty())
                  {
                    // send the email notification
                    Emails.sendCommentDigest(db, grp, "weekly", xls, mems);
                  }
                }
              }
            }

            // Each group runs in its own transaction, so a failure for one group does not stop the
            // others.
            tr.commit();
          }
          catch (StartTransactionException ex)
          {
            LOGGER.error("Unable to start transaction", ex);
          }
          catch (EmailException ex)
          {
            tr.abort();
            LOGGER.error("Unable to send email", ex);
          }
          catch (Exception ex)
          {
            tr.abort();
            LOGGER.error("Unexpected error", ex);
          }
          finally
          {
            db.close();
            db = null;
          }

          // check for interupt
          if (Thread.interrupted())
          {
            // Thread.interrupted clears the flag; stopped carries it out of both loops.
            stopped = true;
          }
        }

        // break if stopped
        if (stopped) break;
      }

      // do nothing for a minute
      try
      {
        Thread.sleep(60000);
      }
      catch (InterruptedException ex)
      {
        break;
      }

      // update the current
      current = new GregorianCalendar();
    }

    LOGGER.info("Notification Thread Stopped");
  }


  /**
   * Check if todays day of the week is equal to the notifyWeeklyDay
   * property.
   */
  private static boolean isWeeklyNotificationDay(Calendar current)
  {
    // get the day of the week from the notifyWeeklyDay property
    String day_name = GlobalSettings.get("notifyWeeklyDay", "sunday");

    // Uses the server's default time zone. DayOfWeek names are in upper-case English, so the
    // setting is compared ignoring case, for example "Sunday" against SUNDAY.
    LocalDateTime ldt = LocalDateTime.ofInstant(current.toInstant(), ZoneId.systemDefault());
    DayOfWeek day = DayOfWeek.from(ldt);

    return day_name.equalsIgnoreCase(day.toString());
  }

}
