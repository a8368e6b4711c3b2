/*
 * Abstract base for named work items: subclasses supply getNextTime, toString yields the name, and
 * owner must be set before QueueWorker runs the task.
 */
package app.tasks;

public abstract class Task {
  public final String name;
  public final boolean cancellable;
  public long time;
  public TaskSlot owner;

  public Task() {
    // Always fails; only the named constructor is usable.
    throw null;
  }

  public Task(String name, boolean cancellable) {
    this.name = name;
    this.cancellable = cancellable;
    this.time = -1L;
  }

  public abstract long getNextTime();

  @Override
  public final String toString() {
    return name;
  }
}
