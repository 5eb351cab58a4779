package com.ralrara.mobile.util;

import java.util.Vector;

/**
 * A single worker thread that runs queued tasks one at a time, in the order they were added.
 */
public final class BackgroundTaskHandler extends Thread {

    private static BackgroundTaskHandler instance = null;

    private Vector tasks = new Vector();

    private boolean isStarted;

    private BackgroundTaskHandler() {
        super("Background Thread");
        this.setPriority(Thread.NORM_PRIORITY + 1);
        start();
        // Wait until the worker thread holds the lock and is about to wait for tasks.
        while (!isStarted) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Creates the instance on first use. That first caller blocks until the worker thread has
     * started.
     */
    public static synchronized BackgroundTaskHandler getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskHandler();
        }
        return instance;
    }

    public void addTask(BackgroundTask bgTask) {
        tasks.addElement(bgTask);
        synchronized (this) {
            // notifyAll needs the monitor held. It wakes the worker to drain the queue.
            this.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            BackgroundTask task;
            synchronized (this) {

                isStarted = true;
                while (tasks.size() == 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Takes the oldest task. It runs outside the lock and is removed only after it has run.
                task = (BackgroundTask) tasks.elementAt(0);
            }
            try {
                // Exceptions thrown by a task are swallowed, so the loop keeps running.
                task.run();
            } catch (Exception e) {

            }
            tasks.removeElementAt(0);
        }
    }
}
