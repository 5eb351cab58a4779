/*
 * Subclasses put their work in run. runInBackground queues the task on the single shared handler
 * thread, which runs it later.
 */
package com.ralrara.mobile.util;

public abstract class BackgroundTask {

    private BackgroundTaskHandler handler;

    public BackgroundTask() {
        handler = BackgroundTaskHandler.getInstance();

    }

    public final void runInBackground() {
        handler.addTask(this);
    }

    public abstract void run();
}
