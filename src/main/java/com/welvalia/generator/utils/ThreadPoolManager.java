/*
 * Provides one process-wide pair of executors: an unbounded cached pool for one-off background
 * work and a two-thread scheduled pool for delayed and periodic work. Callers get the shared
 * instance through getInstance, submit work through execute, schedule or scheduleAtFixedRate, and
 * stop both pools with shutdown or shutdownNow. The pools are final and created only once, so a
 * shut-down manager stays shut down and every later submit returns null instead of a Future.
 */
package com.welvalia.generator.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private static final String TAG = "ThreadPoolManager";
    
    /**
     * Volatile so the unsynchronized read in getInstance never sees a partly constructed manager.
     */
    private static volatile ThreadPoolManager instance;
    private final ExecutorService cachedThreadPool;
    private final ScheduledExecutorService scheduledThreadPool;
    
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 10;
    private static final long KEEP_ALIVE_TIME = 60L;

    private ThreadPoolManager() {
        cachedThreadPool = Executors.newCachedThreadPool();
        
        scheduledThreadPool = Executors.newScheduledThreadPool(2);
        
        Log.d(TAG, "线程池管理器初始化完成");
    }

    /**
     * Double-checked locking: the first null test skips the lock once the instance exists, and the
     * second test inside the lock stops two racing threads from each building a pair of pools.
     */
    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null rather than throwing once the pool is shut down, so callers must check the
     * result; an exception thrown by the task is captured in the returned Future, not logged here.
     */
    public Future<?> execute(Runnable task) {
        if (cachedThreadPool.isShutdown() || cachedThreadPool.isTerminated()) {
            Log.w(TAG, "线程池已关闭，无法执行任务");
            return null;
        }
        return cachedThreadPool.submit(task);
    }

    public Future<?> schedule(Runnable task, long delay, TimeUnit unit) {
        if (scheduledThreadPool.isShutdown() || scheduledThreadPool.isTerminated()) {
            Log.w(TAG, "定时线程池已关闭，无法执行任务");
            return null;
        }
        return scheduledThreadPool.schedule(task, delay, unit);
    }

    public Future<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        if (scheduledThreadPool.isShutdown() || scheduledThreadPool.isTerminated()) {
            Log.w(TAG, "定时线程池已关闭，无法执行任务");
            return null;
        }
        return scheduledThreadPool.scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    /**
     * Waits up to five seconds for each pool, so the caller can block about ten seconds in total;
     * an interrupt aborts the wait, and the thread's interrupt flag is restored.
     */
    public void shutdown() {
        Log.d(TAG, "正在关闭线程池...");
        
        cachedThreadPool.shutdown();
        scheduledThreadPool.shutdown();

        try {
            if (!cachedThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                cachedThreadPool.shutdownNow();
            }
            if (!scheduledThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduledThreadPool.shutdownNow();
            }
            Log.d(TAG, "线程池已成功关闭");
        } catch (InterruptedException e) {
            Log.e(TAG, "关闭线程池时被中断", e);
            Thread.currentThread().interrupt();
        }
    }

    public void shutdownNow() {
        Log.d(TAG, "立即关闭线程池...");
        cachedThreadPool.shutdownNow();
        scheduledThreadPool.shutdownNow();
        Log.d(TAG, "线程池已立即关闭");
    }

    public boolean isShutdown() {
        return cachedThreadPool.isShutdown() && scheduledThreadPool.isShutdown();
    }

    public String getStatusInfo() {
        return String.format("ThreadPool Status - CachedPool[shutdown:%s, terminated:%s], " +
                           "ScheduledPool[shutdown:%s, terminated:%s]",
                cachedThreadPool.isShutdown(),
                cachedThreadPool.isTerminated(),
                scheduledThreadPool.isShutdown(),
                scheduledThreadPool.isTerminated());
    }
}
