/*
 * Process-wide holder of three background runners. A cached thread pool runs independent tasks, a
 * single-thread executor runs tasks one at a time in submission order, and a Timer runs one-shot
 * delayed tasks.
 */
package com.android.launcher.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局的后台任务处理器
 *
 */
public class TaskManager {

    private static TaskManager mInstance;

    private Timer mTimer = new Timer();
    private ExecutorService mThreadPool = Executors.newCachedThreadPool();
    private ExecutorService mSingleThreadPool = Executors.newSingleThreadExecutor();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        if (mInstance == null) {
            mInstance = new TaskManager();
        }
        return mInstance;
    }

    /**
     * 在线程池的工作线程中执行任务
     *
     * @param runnable
     */
    public void execRunnable(Runnable runnable) {
        mThreadPool.execute(runnable);
    }

    /**
     * 在单线程池中按顺序执行任务
     *
     * @param runnable
     */
    public void execRunnableSingle(Runnable runnable) {
        mSingleThreadPool.execute(runnable);
    }

    public void execDelayTask(TimerTask task, long delay) {
        // Runs the task once, after delay milliseconds, on the Timer's single thread. A TimerTask
        // that was already scheduled cannot be scheduled again.
        mTimer.schedule(task, delay);
    }

}
