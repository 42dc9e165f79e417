/*
 * Detects a trigger in a stream of audio buffers, one per isTrigger call. Each buffer goes through
 * highPassFilter and then lowPassFilter, is multiplied by gain and is queued. Once three buffers
 * are queued, the samples are scanned for a rise, which is a jump between neighbouring samples
 * larger than threshold. After a rise, the scan looks for a return to silence: more than 100
 * samples below noiseLv + 0.1. A silence that ends less than 600 ms after the previous unmatched
 * one makes isTrigger return true and records the time for getTriggerTime. Calls that find no
 * event update noiseLv from the newest buffer.
 */
package com.brilarex.haclient.utils;

import java.util.ArrayList;

/**
 * Detects a trigger sound in band-pass filtered audio buffers.
 */

public class TriggerRecognizer {
    private final Listener listener;
    public static double hzArr[] = {1200, 1400, 1600, 1800, 2000, 2300, 2600, 3200, 4000, 4800, 6000};
    private DTFT dtft;

    public interface Listener {
        void onRaisingEdge();
        void log(String tag, String log);
    }
    
    /**
     * prevTriggerTime holds the time of the last rise and blocks calls for 250 ms after it.
     * prevSuccessTriggerTime is the time of the last true result and is read and written through
     * the accessors.
     */
    private long prevTriggerTime = 0, prevSuccessTriggerTime = 0;
	private ArrayList dtftArr = new ArrayList();
    private int dtftRaisingCount = 0, dtftHighRaisingCount = 0;
    private int dtftFallingCount = 0, dtftLowFallingCount = 0;
    private long matchingTime = 0;

	/**
	 * Queue of filtered, gain-scaled buffers: it holds at most three when a scan runs and two
	 * after a scan that finds no event.
	 */
	private ArrayList doubleBufferArr = new ArrayList();
    private double noiseLv = 0.0, max = 0.0;
    private double threshold = 0.50;
    /**
     * Is -1 while waiting for a rise. From 0 upward it counts samples quieter than noiseLv + 0.1
     * since the rise, whether or not they are consecutive, and a count above 100 ends the sound.
     */
    private int returnedToSilence = -1;
    private long startTime = 0;
    private double gain = 1.0;
    private double prevTriggerHzArr[], newTriggerHzArr[], noiseArr[], dtftNoiseArr[];
    /**
     * Is 0 after a trigger, so the next sound's silence, compared against time 0, cannot pair with
     * the one before it.
     */
    private long prevMatchTime = 0;
    
    private BiQuadraticFilter highPassFilter, lowPassFilter;
    
    public TriggerRecognizer(int bufLen, Listener listener) {
        dtft = new DTFT(bufLen, hzArr);
        this.listener = listener;

        highPassFilter = new BiQuadraticFilter(3,
                400, 16000, 1, -100);
        lowPassFilter = new BiQuadraticFilter(2,
                4000, 16000, 1, -100);
        
        prevTriggerHzArr = new double[hzArr.length];
        newTriggerHzArr = new double[hzArr.length];
        noiseArr = new double[hzArr.length];
        dtftNoiseArr = new double[hzArr.length];

        for (int i=0; i<prevTriggerHzArr.length; i++) {
            prevTriggerHzArr[i] = newTriggerHzArr[i] = noiseArr[i] = dtftNoiseArr[i] = 0;
        }
    }
    
    public long getTriggerTime() {
        return prevSuccessTriggerTime;
    }
    
    public void setTriggerTime(long triggerTime) {
        prevSuccessTriggerTime = triggerTime;
    }
    
    public boolean isTrigger(double magnitude[]) {
        long curTime = System.currentTimeMillis();

        // A startTime of 0 marks the first call, which only records the time. Calls in the next
        // 3000 ms are ignored, as are calls within 250 ms of the last rise, and ignored buffers
        // are never filtered or queued.
        if (startTime == 0) {
            startTime = curTime;
            return false;
        } else if (curTime - startTime < 3000) {
        	return false;
        } else if (curTime - prevTriggerTime < 250) {
        	return false;
        }
        
        double[] hpfOutput = highPassFilter.filterData(magnitude);
        double[] buffer = lowPassFilter.filterData(hpfOutput);
        
        for (int i = 0; i < buffer.length; i++) { buffer[i] *= gain; }
        doubleBufferArr.add(buffer);
        
        // Samples are compared only with their neighbour inside the same buffer, never across the
        // boundary between two buffers.
        if (doubleBufferArr.size() > 2) {
            for (int i = 0; i < doubleBufferArr.size(); i++) {
                double[] buf = (double[]) doubleBufferArr.get(i);
                for (int j = 1; j < buf.length; j++) {
                	if (returnedToSilence >= 0) {
						// A fall of more than 15 is only logged and changes no state.
						if (Math.abs(buf[j]) < Math.abs(buf[j-1]) - 15) {
                        	listener.log("TriggerRecognizer", "falling");
                        }
						if (Math.abs(buf[j]) < noiseLv + 0.1) {
                            returnedToSilence++;
                            if (returnedToSilence > 100) {
                                returnedToSilence = -1;
                                listener.log("TriggerRecognizer", "returnedToSilence: " + Math.abs(buf[j]) + " < " + noiseLv);
                                // Two sounds close together make a trigger
                                if (curTime - prevMatchTime < 600) {
                                	listener.log("TriggerRecognizer", "isTrigger: "+(curTime - prevTriggerTime)+" ------------------------------- ");
                                	prevTriggerTime = 0;
                                    prevMatchTime = 0;
                                    prevSuccessTriggerTime = curTime;
                                    doubleBufferArr = new ArrayList();
                                    return true;
                                } else {
                                	prevMatchTime = curTime;
                                	doubleBufferArr = new ArrayList();
                                	return false;
                                }
                            }
                        }
                    } else if (Math.abs(buf[j]) > Math.abs(buf[j-1]) + threshold) {
                        // A rise is judged against the previous sample alone: 0.2 followed by 0.8
                        // is a rise because 0.8 > 0.2 + 0.5. noiseLv plays no part here and is
                        // only logged.
                        listener.log("TriggerRecognizer", "diff: " + (Math.abs(buf[j])-Math.abs(buf[j-1])));
                        returnedToSilence = 0;
                        listener.log("TriggerRecognizer", "dArr[j]: " + Math.abs(buf[j]) + " / " + (threshold+noiseLv) + " / " + noiseLv);
                        prevTriggerTime = curTime;
                        // The buffers up to the rise are dropped, so the quiet before it is not
                        // counted as the silence after it.
                        doubleBufferArr.subList(0, i + 1).clear();
                        return false;
                    }
                }
            }
            // With no event in the three buffers, the oldest is dropped, so the other two are
            // scanned again on the next call and their quiet samples can be counted again.
            doubleBufferArr.remove(0);
        }

        // Running average of the noise level from the latest buffer
        if (doubleBufferArr.size() > 0) {
            double sumNoiseLv = 0.0;
            double lastBuf[] = (double[])doubleBufferArr.get(doubleBufferArr.size()-1);
            for (int i=0; i<lastBuf.length; i++) {
                sumNoiseLv += Math.abs(lastBuf[i]) / lastBuf.length;
            }
            // The old value gets weight 31/32: from 0.10 with a buffer mean of 0.42, noiseLv
            // becomes (3.1 + 0.42) / 32 = 0.11. Calls that return on a rise or at the end of a
            // sound skip this update.
            noiseLv = (noiseLv*31 + sumNoiseLv) / 32;
        }
        
        return false;
    }
}
