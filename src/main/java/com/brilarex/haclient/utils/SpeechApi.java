/*
 * Uploads recorded audio to a speech service for a gateway and hands the server's reply to a
 * listener. Raw double frames are first turned into 16-bit little-endian PCM by
 * soundPostProcessing, then Base64-encoded into a form POST. The whole response body, or an empty
 * string on failure, goes to onPost.
 */
package com.brilarex.haclient.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SpeechApi {
    public interface Listener {
        void onPost(String result);
    }

    private Listener listener = null;

    public SpeechApi(Listener listener){
        this.listener = listener;
    }

    public void postAudioDataBrilaRex(ArrayList doubleBufferArr, String gw_id){

        byte[] resultBuffer = soundPostProcessing(doubleBufferArr);
        postAudioDataBrilaRex(resultBuffer, gw_id);
    }

    /**
     * A blocking network call, so it must run off the Android main thread. An empty gw_id sends
     * nothing and never calls onPost, and a null gw_id throws before the try.
     */
    public void postAudioDataBrilaRex(byte[] resultBuffer, String gw_id){
        if(!gw_id.contentEquals("")){
            try {
                // NO_WRAP keeps the Base64 text on one line inside the form body.
                String audio_data = Base64.encodeToString(resultBuffer, Base64.NO_WRAP);
                // 建立連線
                URL url = new URL("http://speech-cloud.example/speech.php");
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                con.setConnectTimeout(3000);
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
                con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                // 設定 request 格式、編碼、 Body
                String urlParameters = "action=voice_control_gw&gateway_id="+URLEncoder.encode(gw_id, "UTF-8")+"&data=" + audio_data;

                // Send post request
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();
                con.getResponseCode();

                // Read the response body
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                // Lines are joined without their line breaks.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                listener.onPost(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a timeout or an HTTP error status that makes
                // getInputStream throw, is reported as an empty result.
                listener.onPost("");
            }
        }
    }

    /**
     * A first pass finds the peak absolute sample and the total length; a second pass writes two
     * bytes per sample, low byte first.
     */
    public byte[] soundPostProcessing(ArrayList doubleBufferArr){
        int resultBufferLength = 0;
        double max = 0;
        for(int i=0; i<doubleBufferArr.size(); i++){
            double[] doubleBuffer = (double[])doubleBufferArr.get(i);
            for(int n=0; n<doubleBuffer.length; n++){
                double tmp = Math.abs(doubleBuffer[n]);
                if(tmp > max){
                    max = tmp;
                }
            }
            resultBufferLength+=doubleBuffer.length;
        }

        byte resultBuffer[] = new byte[resultBufferLength * 2];
        int currentIndex = 0;
        for(int i=0; i<doubleBufferArr.size(); i++){
            double[] doubleBuffer = (double[])doubleBufferArr.get(i);
            for(int n=0; n<doubleBuffer.length; n++){
                // Peaks below 1 are scaled to full range, e.g. with peak 0.5 a sample of 0.25
                // becomes 0.5, then 16383, written as 0xFF, 0x3F. An all-zero input gives 0/0,
                // whose cast is 0.
                double source = (max < 1)?(doubleBuffer[n] / max):doubleBuffer[n];
                short v = (short)(source*32767.0d);
                resultBuffer[currentIndex] = (byte)(v&0xff);
                currentIndex++;
                resultBuffer[currentIndex] = (byte)(v>>8&0xff);
                currentIndex++;
            }
        }

        return resultBuffer;
    }
}
