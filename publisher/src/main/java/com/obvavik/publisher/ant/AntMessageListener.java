/*
 * Forwards Ant build events to a publish thread as AntLogMessage objects, dropping those less
 * important than a minimum priority. Only target start and end events and logged messages are
 * forwarded; build and task start and end events push nothing.
 */
package com.obvavik.publisher.ant;

import com.obvavik.publisher.core.PublishThread;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

public final class AntMessageListener implements BuildListener {

  private final PublishThread messageReceiver;

  /**
   * Ant priorities grow as importance falls, from MSG_ERR at 0 to MSG_DEBUG at 4, so events with a
   * larger value than this are discarded.
   */
  private final int messagePriority;

  public AntMessageListener(PublishThread msgRec) {
    this(msgRec, Project.MSG_INFO);
  }

  public AntMessageListener(PublishThread msgRec, int minPriority) {
    this.messageReceiver = msgRec;
    this.messagePriority = minPriority;
  }

  @Override
  public void buildFinished(BuildEvent event) {}

  @Override
  public void buildStarted(BuildEvent event) {}

  @Override
  public void targetFinished(BuildEvent event) {
    if (AntLogMessage.MessageType.TARGETEND.getPriority() > this.messagePriority) return;
    this.messageReceiver.pushAntLogMessage(new AntLogMessage(AntLogMessage.MessageType.TARGETEND, event.getMessage(), null,
        event.getTarget() == null? null : event.getTarget().getName(), event.getTask() == null? null : event.getTask().getTaskName()));
  }

  @Override
  public void targetStarted(BuildEvent event) {
    if (AntLogMessage.MessageType.TARGETSTART.getPriority() > this.messagePriority) return;
    this.messageReceiver.pushAntLogMessage(new AntLogMessage(AntLogMessage.MessageType.TARGETSTART, event.getMessage(), null,
        event.getTarget() == null? null : event.getTarget().getName(), event.getTask() == null? null : event.getTask().getTaskName()));
  }

  @Override
  public void taskFinished(BuildEvent event) {}

  @Override
  public void taskStarted(BuildEvent event) {}

  @Override
  public void messageLogged(BuildEvent event) {
    if (event.getPriority() > this.messagePriority) return;

    // Ignore empty messages
    if (event.getMessage() == null || event.getMessage().trim().isEmpty()) return;

    // Ignore noise
    if (event.getTask() != null && event.getMessage() != null && "input".equals(event.getTask().getTaskName()) &&
        event.getMessage().startsWith("skipping input as property ")) return;

    AntLogMessage msg = new AntLogMessage(event);

    // The priority is checked again against the type AntLogMessage derives, which can differ from
    // the event's. With a MSG_WARN threshold, a warning holding a progress element becomes
    // INPROGRESS at MSG_INFO and is dropped here.
    if (msg.getType().getPriority() > this.messagePriority) return;

    this.messageReceiver.pushAntLogMessage(msg);
  }

}
