/*
 * Adapts a scheduled action into a cancellable Task whose getNextTime runs the action and always
 * returns -1.
 */
package app.tasks;

import function.TaskAction;
import source.TaskSource;

public final class ActionTask extends Task {
  public final TaskAction delegate;

  public ActionTask(TaskSource.ScheduledAction delegate, String name) {
    super(name, true);
    this.delegate = delegate;
  }

  @Override
  public long getNextTime() {
    delegate.run();
    return -1L;
  }
}
