/*
 * Runs one-off background tasks on a single, lazily created cached thread pool that is reached
 * through getInstance.
 */
package app.ui2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用级后台任务运行器
 */
public final class TaskRunner {
    // 应用级单例
    public static volatile TaskRunner instance;
    
    // 通用任务线程池
    public final ExecutorService executor;
    
    public TaskRunner() {
        executor = Executors.newCachedThreadPool();
        // 调度线程池被创建但未保留引用
        Executors.newScheduledThreadPool(2);
    }
    
    /**
     * 获取单例实例
     */
    public static TaskRunner getInstance() {
        // Double-checked locking: the volatile field lets other threads see the fully built
        // instance once they skip the lock.
        if (instance == null) {
            synchronized (TaskRunner.class) {
                if (instance == null) {
                    instance = new TaskRunner();
                }
            }
        }
        return instance;
    }
    
    /**
     * 执行一次性后台任务
     */
    public void execute(Runnable task) {
        // Once the pool is shut down, submitted tasks are dropped silently rather than rejected.
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(task);
        }
    }
}
