/*
 * Drains tasks from a shared TaskQueue on one worker thread until the queue yields null, running
 * each through TaskQueue.runTask. When FINE logging is on, it logs the start and then the finish
 * or failure of each run, with the elapsed time taken from the backend clock.
 */
package app.tasks;

import app.security.util.SecurityUtils;
import util.Checks;

import java.util.logging.Level;

public final class QueueWorker implements Runnable {
  public final TaskQueue queue;

  public QueueWorker(TaskQueue queue) {
    this.queue = queue;
  }

  @Override
  public void run() {
    for (; ; ) {
      Task task;
      // The queue lock is held only around the fetch; the task itself runs after the lock is
      // released.
      synchronized (queue) {
        task = queue.nextTask();
      }
      if (task == null) break;
      // This local is the task's owning slot, not the worker's queue field; both are used below,
      // so the field must stay written as this.queue.
      final TaskSlot queue = task.owner;
      Checks.checkNotNull(queue);
      final boolean loggingEnabled = TaskQueue.logger.isLoggable(Level.FINE);
      long startNs = -1L;
      if (loggingEnabled) {
        startNs = queue.taskQueue.backend.currentTime();
        SecurityUtils.logMessage(task, queue, "starting");
      }
      try {
        TaskQueue.runTask(this.queue, task);
      } catch (Throwable e) {
        // Hand the worker back to the executor before propagating the failure.
        try {
          this.queue.backend.execute(this);
          throw e;
        } finally {
          if (loggingEnabled) {
            SecurityUtils.logMessage(
                task,
                queue,
                "failed a run in "
                    + SecurityUtils.formatDuration(queue.taskQueue.backend.currentTime() - startNs));
          }
        }
      }
      if (loggingEnabled) {
        SecurityUtils.logMessage(
            task,
            queue,
            "finished run in "
                + SecurityUtils.formatDuration(queue.taskQueue.backend.currentTime() - startNs));
      }
    }
  }
}
