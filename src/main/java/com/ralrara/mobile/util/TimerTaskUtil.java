package com.ralrara.mobile.util;

/**
 * Generic Timer Task to schedule a periodic task.</br>
 * 
 * Usage:</br> 
 * 1. Extend TimerTaskUtil and implement the run() method.</br>
 * 2. Call schedule() with the period in milliseconds.
 */
public abstract class TimerTaskUtil {

    /**
     * All tasks share the one TimerUtil and its single background thread, so a slow run() delays
     * every other task.
     */
    protected TimerUtil timerUtil = TimerUtil.getInstance();    
    
    // Task name
    protected String taskName = "UnknownTask";

    
    /**
     * Initialize the timer task.
     * @param taskName Task/Method name
     */
    public TimerTaskUtil(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Schedule a timer, Time in milli seconds.
     * 
     * @param schedulePeriod
     *            Time in milli seconds to schedule
     */
    public final void schedule(long schedulePeriod) {
        // The task object itself is the map key. Scheduling the same task again replaces its
        // period and restarts its countdown from now.
        timerUtil.addTimerTask(this, schedulePeriod);
    }

    /**
     * Cancel a running timer
     */
    public final void cancel() {
        timerUtil.removeTimerTask(this);
    }

    /**
     * Override run method
     */
    public abstract void run();

    /**
     * Get task Name
     * 
     * @return Task Name
     */
    public String toString() {
        return taskName;
    }


}
