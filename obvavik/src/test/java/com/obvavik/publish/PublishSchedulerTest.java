/*
 * Checks that reloading the publish schedule while looping over the scheduler's events neither
 * breaks the loop nor changes the count. A schedule with two events is written into a temporary
 * directory and loaded into the shared scheduler instance. The file is then reloaded on every step
 * of the loop.
 */
package com.obvavik.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishSchedulerTest {

  @Test
  void reloadWhileIteratingTheEvents(@TempDir Path webInf) throws IOException {
    Path schedule = webInf.resolve("template/docs/Publish/schedule-config.xml");
    Files.createDirectories(schedule.getParent());
    // Both events use this one template, with an html target and a fixed start, and differ only in
    // description.
    String event = "<event><description>%s</description><target name=\"html\"/><start datetime=\"2030-01-01T00:00:00\"/></event>";
    Files.write(schedule, ("<schedule>" + String.format(event, "Nightly") + String.format(event, "Weekly") + "</schedule>")
        .getBytes(StandardCharsets.UTF_8));
    File dir = webInf.toFile();
    PublishScheduler.reloadAllEvents(dir);
    int seen = 0;
    // an admin reloads the schedule while the scheduler thread goes through the events
    for (PublishEvent loaded : PublishScheduler.getInstance().getEvents()) {
      PublishScheduler.reloadAllEvents(dir);
      seen++;
    }
    // The loop sees exactly two events even though the schedule was reloaded twice during it, and
    // a fresh read after that still holds two.
    assertEquals(2, seen);
    assertEquals(2, PublishScheduler.getInstance().getEvents().size());
  }
}
