package com.ralrara.mobile.util;

import java.util.Vector;

/**
 * Queue implementation using Vector
 */
public class Queue
{
    private final Vector queue = new Vector();

    public int size()
    {
        synchronized (queue)
        {
            return queue.size();
        }
    }

    public void enqueue(Object obj)
    {
        synchronized (queue)
        {
            queue.addElement(obj);
            // Wakes one thread waiting on the queue's monitor.
            queue.notify();
        }
    }


    /**
     * Removes and returns the first object of the queue, or null if the queue is empty
     *
     */
    public Object dequeue()
    {
        synchronized (queue)
        {
            Object ret;
            if (queue.isEmpty())
            {
                ret = null;
            }
            else
            {
                ret = queue.firstElement();
                queue.removeElementAt(0);
            }
            return ret;
        }
    }
}
