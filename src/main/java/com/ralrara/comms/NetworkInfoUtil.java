/*
 * Estimates the incoming data rate with a sliding average. onDataReceive queues each chunk's byte
 * count and starts the timer if it is not running. Every 500 ms a timer task sums the queued
 * counts into one interval total and adds it to a window of the last 16 intervals (8 seconds). It
 * then stores the window's average as dataRate in kilobits per second. stopMeasuringBandwidth
 * cancels the timer and zeroes the rate.
 */
package com.ralrara.comms;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NetworkInfoUtil {

	private static final int NUM_OF_INTERVALS = 8;
	private static final long INTERVAL_DURATION = 500;
	private static SampleList sampleList;
	private static Vector<Integer> tmpBucket = new Vector<Integer>();
	private static Timer timer;
	private static boolean isRunning = false;
	private static int dataRate;
	private static TimerTask task;
	
	public static void startMeasuringBandwidth() {
		// Cancels any previous timer so only one task feeds dataRate. On the first start the timer
		// is null and the resulting exception is swallowed.
		stopMeasuringBandwidth();
		// 16 samples of 500 ms each give an eight-second window.
		sampleList = new SampleList(NUM_OF_INTERVALS * 2);
		timer = new Timer();
		task = new TimerTaskImpl();
		timer.schedule(task, 0, INTERVAL_DURATION);
		isRunning = true;
		
	}
	public static void stopMeasuringBandwidth() {
		try {
			timer.cancel();
		} catch(Exception e) {
		
		}
		isRunning = false;
		dataRate = 0;
		
		// Pending byte counts are dropped so they are not counted in a later measurement run.
		tmpBucket.clear();
	}
	
	public static void onDataReceive(int dataLen) {
		if(!isRunning) {
			// The first chunk after a stop restarts measuring, and that chunk is counted in the
			// new run's first interval.
			startMeasuringBandwidth();
		}
		tmpBucket.add(dataLen);
	}
	
	public static int getDataRate() {
		return dataRate;
	}
	
	
	private static class TimerTaskImpl extends TimerTask {
		public void run() {
			if(tmpBucket.isEmpty()) {
				// An interval with no data still pushes a 0, so the rate falls toward zero while
				// nothing is received.
				dataRate = (int) (sampleList.add(0) * 1000 / INTERVAL_DURATION);
			} else {
				//add all data rates together in the tmpBucket
				int totalBytesInInterval = 0;
				// Draining element by element empties the queue, so each byte count is counted in
				// exactly one interval.
				while(!tmpBucket.isEmpty()) {
					totalBytesInInterval += tmpBucket.elementAt(0);
					tmpBucket.removeElementAt(0);
				}
				dataRate = (int) (sampleList.add(totalBytesInInterval) * 1000 / INTERVAL_DURATION);
			}
		}
	}
	
	private static class SampleList {
		private int sum;
		private List<Integer> samples;
		private int size;
		
		public SampleList(int size) {
			this.size = size;
			samples = new ArrayList<Integer>();
		}
		
		public int add(int sample) {
			// Once the window is full, the oldest sample is removed and subtracted so that sum
			// always equals the total of the samples held.
			if(samples.size() == size) {
				//remove the oldest sample
				int oldestSample = samples.remove(0);
				sum -= oldestSample;
			}
			
			samples.add(sample);
			sum += sample;
			
			// The result is the average kilobits per interval, which the caller multiplies by
			// 1000/500 to get kbit/s. Example: 16 samples of 6250 bytes give sum 100000,
			// 800000/16000 = 50, then 50*2 = 100 kbit/s. Integer division makes any average below
			// 125 bytes per interval read as 0.
			return sum * 8 / (samples.size() * 1000);
		}
		
		public int getAverage() {
			return sum * 8 / (samples.size() * 1000);
		}
	}
	
}
