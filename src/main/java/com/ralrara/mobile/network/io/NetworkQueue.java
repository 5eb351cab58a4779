package com.ralrara.mobile.network.io;

import com.ralrara.mobile.messages.NetworkMessage;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FIFO backed by a Vector. The capacity of 10 is only reported by isFull; insert never refuses an
 * item.
 */
public class NetworkQueue 
{
	private static final Logger logger = Logger.getLogger(NetworkQueue.class.getName());

	private final int MAXSIZE;
	private int maxSize;

	private final int FRONT;
	private Vector queue;
	private int rear;
	private int nItems;
	
	public NetworkQueue()
	{
		MAXSIZE = 10;
		maxSize = MAXSIZE;
		
		FRONT = 0;
		queue = null;
		rear  = -1;
		nItems=0;
		queue = new Vector();
	}

	//put item at rear of queue
	public void insert(NetworkMessage msgObj) 
	{
		if (queue == null) 
			queue = new Vector();
		queue.addElement(msgObj);
		rear++;
		nItems++;
	}
	
	// return and removes front object from the queue
	public NetworkMessage remove() 
	{
		if (queue == null) 
			logger.log(Level.SEVERE, "Queue is not initialized properly.");
		
		// Throws ArrayIndexOutOfBoundsException on an empty queue, so check isEmpty first.
		Object object = queue.elementAt(0);
		queue.removeElementAt(0);
		nItems--;
		
		return (NetworkMessage)object;
	}

	//only check first object in queqe
	public NetworkMessage peekFront() 
	{
		 if (queue == null) 
			 logger.log(Level.SEVERE, "Queue is not initialized properly.");
		
		 // Same empty-queue rule as remove.
		 return (NetworkMessage)queue.elementAt(0);
	}

	//true if queue is empty
	public boolean isEmpty() 
	{
		if (queue == null) 
			logger.log(Level.SEVERE, "Queue is not initialized properly.");
		
		return (nItems==0);
	}

	//true if queue is full
	public boolean isFull() 
	{
		if (queue == null) 
			logger.log(Level.SEVERE, "Queue is not initialized properly.");
		
		return (nItems>=maxSize);
	}

	//number of items in queue
	public int size() 
	{
		if (queue == null) 
			logger.log(Level.SEVERE, "Queue is not initialized properly.");
		
		return nItems;
	}
}
