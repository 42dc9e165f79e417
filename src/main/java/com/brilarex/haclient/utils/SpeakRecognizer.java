/*
 * Buffers audio frames and tracks per-band loudness to decide when speech has stopped. addData
 * keeps the last 96 raw frames with their DTFT band values and raises each band's peak; isSpeakEnd
 * compares the newest frames with those peaks; getSpeakData hands out the raw frames and clears
 * everything for the next utterance.
 */
package com.brilarex.haclient.utils;

import java.util.ArrayList;

public class SpeakRecognizer {
    /**
     * The 12 frequencies passed to DTFT; each transformed frame is indexed in this order.
     */
    public static double[] hzArr = new double[]{220,320,450,600,800, 1000, 1300,1600, 2400, 3500, 5000, 8000};
    private DTFT dtft;
    private ArrayList srcBufferArr;
    private ArrayList doubleBufferArr;
    private double[] maxArr;
    private Listener listener;
    public interface Listener{
        void log(String tag, String msg);
    }

    public SpeakRecognizer(int bufferSize, Listener listener){
        this.listener = listener;
        dtft = new DTFT(bufferSize, hzArr);
        srcBufferArr = new ArrayList();
        doubleBufferArr = new ArrayList();
        maxArr = new double[hzArr.length];
    }

    public void addData(double[] buffer){
        srcBufferArr.add(buffer);
        // History is capped at 96 frames, dropping the oldest, in both lists.
        if(srcBufferArr.size() > 96){
            srcBufferArr.remove(0);
        }

        doubleBufferArr.add(dtft.transform(buffer));
        if(doubleBufferArr.size() > 96){
            doubleBufferArr.remove(0);
        }

        // 記錄最大音量
        if(doubleBufferArr.size() > 1){
            for(int f=0; f<hzArr.length; f++){
                double[] last = (double[])doubleBufferArr.get(doubleBufferArr.size()-2);
                double[] lastNew = (double[])doubleBufferArr.get(doubleBufferArr.size()-1);
                // The peak uses the mean of the two newest frames, e.g. 30 and 50 give 40, so one
                // spiky frame raises it by only half its jump.
                double value = (last[f]+lastNew[f])/2;
                if(value > maxArr[f]){
                    maxArr[f] = value;
                }
            }
        }
    }

    public void resetData(){
        srcBufferArr = new ArrayList();
        doubleBufferArr = new ArrayList();
        maxArr = new double[hzArr.length];
    }

    /**
     * Needs more than 8 frames. A band counts as quiet when at least 4 of the last 5 frames lie
     * more than 20 below its peak, and speech ends once at least 4 of the 12 bands are quiet.
     */
    public boolean isSpeakEnd(){
        if(doubleBufferArr.size() > 8){
            int countCount = 0;
            for(int f=0; f<hzArr.length; f++){
                int trueCount = 0;
                for(int s=doubleBufferArr.size() - 5; s<doubleBufferArr.size(); s++){
                    double doubleBuffer[] = (double[])doubleBufferArr.get(s);
                    if(doubleBuffer[f] < maxArr[f] - 20){
                        trueCount ++;
                    }
                }
                if(trueCount > 3){
                    countCount ++;
                }
            }
            if(countCount > 3){
                listener.log("SpeakRecognizer", "isSpeakEnd: "+countCount);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every retained raw frame, oldest first and at most 96, then resets, so a second call
     * right after returns an empty list.
     */
    public ArrayList getSpeakData(){
        ArrayList result = new ArrayList();
        int startIndex = 0;
        if(startIndex < 0){
            startIndex = 0;
        }
        if(doubleBufferArr.size() - 12 < 0){
            startIndex = 0;
        }
        for(int i=startIndex; i<srcBufferArr.size(); i++){
            result.add(srcBufferArr.get(i));
        }
        resetData();
        return result;
    }
}
