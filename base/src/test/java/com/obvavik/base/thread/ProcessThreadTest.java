package com.obvavik.base.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.logback.XLogConfigurator;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * A process thread reports its stages and progress, is listed, can be cancelled and is logged.
 */
public final class ProcessThreadTest {

  private static final class Counting extends ProcessThread {
    volatile int count = 0;

    Counting() {
      super("jsmith", "Counting", 7L, "acme");
    }

    @Override
    public void process() {
      updateStatus(ProcessStage.Status.INPROGRESS, "Counting");
      while (!wasCancelled()) {
        this.count++;
        updateStatus(ProcessStage.Status.INPROGRESS, "Counted " + this.count, false);
        try {
          Thread.sleep(5);
        } catch (InterruptedException ex) {
          return;
        }
      }
      complete("Stopped at " + this.count);
    }
  }

  private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void progressAndCancel(@TempDir Path dir) throws Exception {
    System.setProperty(XLogConfigurator.LOGS_PROPERTY, dir.toString());
    ProcessManager manager = ProcessManager.getInstance();
    Counting thread = new Counting();
    manager.start(thread);
    String id = thread.getThreadID();
    waitFor(() -> thread.count > 2);

    assertEquals(thread, manager.getThread(id));
    assertEquals(ProcessStage.Status.INPROGRESS, thread.getCurrentStatus().getStatus());
    XMLStringWriter list = new XMLStringWriter(XML.NamespaceAware.No);
    manager.outputThreadsForGroup(7L, list);
    assertTrue(list.toString().contains("id=\"" + id + "\"") && list.toString().contains("Counted "), list.toString());

    manager.cancel(id);
    waitFor(thread::isFinished);
    assertTrue(thread.wasCancelled());
    assertEquals(ProcessStage.Status.COMPLETED, thread.getCurrentStatus().getStatus());
    assertTrue(thread.toXML().contains("cancelled=\"true\""));

    TicketLog log = new TicketLog(manager.getLogger(), id, 7L, null);
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    log.toXML(xml);
    assertTrue(xml.toString().contains("type=\"START\"") && xml.toString().contains("type=\"END\""), xml.toString());

    manager.clearIfFinished(id);
    assertNull(manager.getThread(id));
  }

}
