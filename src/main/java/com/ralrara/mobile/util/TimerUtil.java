package com.ralrara.mobile.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/***
 * Simple Timer class. Timer runs the registered tasks on a periodic basis.
 ***/
final public class TimerUtil implements Runnable {

    private static final Logger logger = Logger.getLogger(TimerUtil.class.getName());

    // Singleton instance of timer
    private static TimerUtil instance;

    
    // The minimum next wait time. Default is 1 sec.
    private long minWaitTime = 1000;

    // Set when a task is added, so the next wait is skipped and the tasks are scanned again.
    private boolean pending;

    /**
     * Private class info object store timertask and its scheduling info such as
     * duration and expiration time.
     */
    private class TimerInfo {

        /**
         * This is the period in milliseconds. After each run, the next expiry is the end of that
         * run plus this period, so start times drift later by each run's duration.
         */
        private long duration;

        private long expireTime;

        public TimerInfo(long duration) {
            this.duration = duration;
            this.expireTime = System.currentTimeMillis() + duration;
        }
    }

    // Store all timers in a key, value pair.
    // Key == Task, Value is its TimerInfo.
    private Hashtable map;

    /***
     * Timer Constructor. This is a singleton class, so the object of this
     * class is accessed through getInstance()
     ***/
    private TimerUtil() {
        // The background thread starts with the first instance, so the first getInstance call
        // starts the timer.
        map = new Hashtable();
        (new Thread(this, "BackgroundTimer")).start();
    }

    /**
     * Get singleton object reference
     * 
     * @return the timer instance
     */
    public static TimerUtil getInstance() {
        if (instance == null) {
            instance = new TimerUtil();
        }
        return instance;
    }

    /**
     * Add timerTask. If you are calling this method then TimerTask will be
     * added/overwritten in hashTable
     * 
     * @param timerTask Task to schedule a timer
     * @param schedulePeriod time to be executed
     */
    protected void addTimerTask(TimerTaskUtil timerTask, long schedulePeriod) {
        // Building timer task 
        map.put(timerTask, new TimerInfo(schedulePeriod));
        
        // Check if new timertask is less that current thread scheduled min time,
        // if it is less then new thread has to be woke up so it get sorted as per new min time.
        synchronized (this) {
            pending = true;
            if (schedulePeriod < minWaitTime) {
                // A shorter period lowers the wait and wakes the thread, so the new task is not held
                // up by the old, longer wait. A longer period does not raise minWaitTime; the next
                // scan recomputes it.
                minWaitTime = schedulePeriod;
                this.notify();
            }
        }
    }
    
    protected void removeTimerTask(TimerTaskUtil timerTask) {
        map.remove(timerTask);
    }
    
    protected boolean isRegistered(TimerTaskUtil timerTask) {
        return map.containsKey(timerTask);
    }

    /**
     * Main thread method.
     */
    public void run() {

        long currentTickTime = System.currentTimeMillis();
        while (true) {
            // Synchronize with restart with newtimertask schedule time.
            synchronized (this) {
                try {
                    // The thread wakes after minWaitTime or earlier if notified, and tasks fire on
                    // the first scan at or after their expiry. With no tasks the wait is
                    // Long.MAX_VALUE, so the thread sleeps until addTimerTask wakes it.
                    if (!pending) {
                        this.wait(minWaitTime);
                    }
                    pending = false;
                } catch (InterruptedException ex) {
                    // Swallow
                }
            }
            currentTickTime = System.currentTimeMillis();
            Enumeration keys = map.keys();
            long _minWaitTime = Long.MAX_VALUE;
            while (keys.hasMoreElements()) {
                TimerTaskUtil timerTask = (TimerTaskUtil) keys.nextElement();
                TimerInfo timerInfo = (TimerInfo) map.get(timerTask);
                // A task removed while this scan is running returns null here and is skipped.
                if (timerInfo != null) {
                    long diff = timerInfo.expireTime - currentTickTime;
                    // Due tasks run one after another on this thread. If run() throws, the task
                    // stays registered but its expiry is not advanced, so it runs again at the
                    // next scan.
                    if (diff <= 0) {
                        try {
                            long startTime = System.currentTimeMillis();
                            timerTask.run();
                            long runTime = System.currentTimeMillis() - startTime;
                            timerInfo.expireTime = System.currentTimeMillis()
                                    + timerInfo.duration;
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception in handling time event for:"
                                    + timerTask + " : " + ex, ex);
                        }
                        // The next expiry counts from now, so this task contributes its full
                        // period to the next wait.
                        diff = timerInfo.duration;
                    }
                    if (diff < _minWaitTime) {
                        _minWaitTime = diff;
                    }
                }
            }
            // This will be the new minimum wait time. 
            minWaitTime = _minWaitTime;
        }
    }
}
