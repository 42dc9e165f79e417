/*
 * Scans local IPv4 /24 subnets in the background for hosts that accept a TCP connection on the
 * port named in a JSON description, optionally sending a request and matching the reply.
 * doInBackground collects addresses with getIp, starts a TimerThread that fires the caller's
 * onComplete after 26 seconds per prefix, then launches one PingThread per host address with short
 * pauses between them. Each successful probe goes through pingListener, which builds a JSON result
 * with ip, msg and port for onFound. The is_running flag, cleared by stop, is read by the probe
 * loop and by every PingThread before it reports.
 */
package com.brilarex.haclient.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Callbacks arrive on background threads: onFound from a PingThread, and onComplete from the
 * TimerThread, or from the AsyncTask worker when no prefix is found, so a UI listener has to post
 * to the main thread itself.
 */
public class NetworkPingHandler extends AsyncTask<Void, Void, Void> {
    /**
     * onFound may fire once per matching host, from several threads at once; in this class onError
     * is raised only with ERROR_NO_NETWORK.
     */
    public interface NetworkPingListener{
        void onFound(JSONObject data);
        void onError(int errorCode);
        void onComplete();
    }

    /**
     * Passed to onError when getIp yields nothing to scan.
     */
    public static int ERROR_NO_NETWORK = 1;
    public static int ERROR_TIMEOUT = 2;

    private Context context;
    /**
     * Probe description: optional "ip" fixes the address to scan, "port" is the TCP port,
     * "write_data" is a request with %ip and %port placeholders, and "read_data" is a substring
     * the reply must contain.
     */
    private JSONObject recognizeData = null;
    /**
     * Static, so it is shared by every instance; each doInBackground replaces it, and getLocalIPs
     * reads whatever the latest scan stored.
     */
    private static ArrayList<byte[]> testIpArr;
    private NetworkPingListener listener;
    private boolean is_running = true;
    private TimerThread timerThread;
    /**
     * Does not check is_running, so stop does not suppress the completion callback.
     */
    private TimerThreadListener timerListener = new TimerThreadListener() {
        @Override
        public void onComplete() {
            if(listener != null){
                listener.onComplete();
            }
        }
    };

    public NetworkPingHandler(Context context, JSONObject recognizeData, NetworkPingListener listener){
        this.context = context;
        this.recognizeData = recognizeData;
        this.listener = listener;
        is_running = true;
    }

    /**
     * Precondition: a scan has already run, because testIpArr is only assigned in doInBackground.
     * Masking with 0xff turns signed bytes back into 0..255, so byte -64 prints as 192.
     */
    public static String[] getLocalIPs(){
        String result[] = new String[testIpArr.size()];
        for(int i = 0; i<testIpArr.size(); i++){
            byte[] arr = testIpArr.get(i);
            result[i] = (arr[0]&0xff)+"."+(arr[1]&0xff)+"."+(arr[2]&0xff)+"."+(arr[3]&0xff);
        }
        return result;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        testIpArr = getIp();
        Log.e("testIpArr", "" + testIpArr.size());

        // The deadline grows with the prefix count, e.g. two prefixes give 52000 ms. The timer
        // starts before probing, so it also covers probe threads still running after the loop
        // returns.
        timerThread = new TimerThread(testIpArr.size() * 26000L, timerListener);
        timerThread.start();

        // Prefixes are scanned one after another on this worker thread; only the connection
        // attempts run in parallel.
        for(int i=0; i<testIpArr.size(); i++){
            testLocalNetworkIp(testIpArr.get(i));
        }

        // With nothing to scan, the error and completion are reported at once and the timer is
        // disarmed.
        if(testIpArr.size() == 0){
            listener.onError(ERROR_NO_NETWORK);
            listener.onComplete();
            timerThread.end();
        }

        return null;
    }

    public void testLocalNetworkIp(byte[] prefix){
        Log.e("testLocalNetworkIp", ""+(prefix[0]&0xff) +"." + (prefix[1]&0xff)+"."+(prefix[2]&0xff)+"."+(prefix[3]&0xff));
        try {
            // Probe every host address 1..254 of the prefix's /24 subnet
            for (int i = 1; i < 255 && is_running; i++) {
                byte[] targetIp = new byte[]{prefix[0], prefix[1], prefix[2], (byte)(i&0xff)};
                PingThread pingThread = new PingThread(targetIp, pingListener);
                pingThread.start();

                // 251 pauses of 20 ms plus 400 ms after hosts 64, 128 and 192 make one full prefix
                // take about 6.2 seconds to launch.
                Thread.sleep(i%64==0?400:20);
            }
        } catch (Exception e1) {
            // An interrupt during the sleep ends only this prefix; doInBackground still goes on to
            // the next one.
            e1.printStackTrace();
        }
    }

    public interface TimerThreadListener{
        void onComplete();
    }
    /**
     * One-shot deadline: sleeps for waitTime, then calls its listener unless end() ran first. end
     * does not interrupt the sleep; it only suppresses the callback.
     */
    class TimerThread extends Thread{
        private boolean running = true;
        private long waitTime = 0;
        private TimerThreadListener listener;
        public TimerThread(long waitTime, TimerThreadListener listener){
            this.waitTime = waitTime;
            this.listener = listener;
        }

        @Override
        public void run() {
            try{
                // An interrupt ends the sleep early, and because the exception is swallowed, the
                // callback still follows if running.
                Thread.sleep(waitTime);
            }catch (Exception e){

            }catch (Error err){
                err.printStackTrace();
            }

            if(running){
                listener.onComplete();
            }
        }

        public void end(){
            running = false;
        }
    }

    public interface PingThreadListener{
        void onComplete(byte[] ip, boolean is_connect, String msg);
    }
    /**
     * Probes one address and reports only on success while the handler is running, so failed hosts
     * produce no callback.
     */
    class PingThread extends Thread{
        private byte[] ip;
        private PingThreadListener listener;
        public PingThread(byte[] ip, PingThreadListener listener){
            this.ip = ip;
            this.listener = listener;
        }
        @Override
        public void run() {
            // Without a port there is nothing to probe, so the address is reported as connected
            // with an empty message.
            if(recognizeData == null || !recognizeData.has("port")){
                if(listener != null && is_running){
                    listener.onComplete(ip, true, "");
                }
                return;
            }

            boolean isConnectSuccess = false;
            String result = "";
            try {
                Socket socket = new Socket();
                socket.setKeepAlive(false);
                // The 2000 ms connect timeout bounds each unreachable host. getByAddress does no
                // DNS lookup for a raw 4-byte address.
                socket.connect(new InetSocketAddress(InetAddress.getByAddress(ip), recognizeData.getInt("port")), 2000);
                if (socket.isConnected()) {
                    if(!recognizeData.has("write_data")){
                        isConnectSuccess = true;
                    }else{
                        String ipStr = (ip[0]&0xff) + "." + (ip[1]&0xff) + "." + (ip[2]&0xff) + "." + (ip[3]&0xff);
                        String writeData = recognizeData.getString("write_data");
                        writeData = writeData.replace("%ip", ipStr);
                        writeData = writeData.replace("%port", recognizeData.getInt("port")+"");
                        Log.e("DevicePingHandler", "write_data: "+ipStr+" -> "+writeData);

                        socket.getOutputStream().write(writeData.getBytes());
                        socket.getOutputStream().flush();

                        long now = System.currentTimeMillis();
                        byte[] buffer = new byte[1024];
                        // Polls the reply for the full second in 100 ms steps without a blocking
                        // read; result is rebuilt from the buffer after each read, even after a
                        // match.
                        while((System.currentTimeMillis() - now) < 1000){
                            int availableByte = socket.getInputStream().available();
                            if(availableByte > 0){
                                socket.getInputStream().read(buffer, 0, (availableByte>buffer.length?buffer.length:availableByte));
                                result = new String(buffer).trim();
                                if(recognizeData.has("read_data")){
                                    // A plain substring test on the trimmed text, e.g. read_data
                                    // "OK" matches the reply "HTTP OK".
                                    if(result.contains(recognizeData.getString("read_data"))){
                                        isConnectSuccess = true;
                                    }
                                }else{
                                    isConnectSuccess = true;
                                }
                            }
                            Thread.sleep(100);
                        }
                    }
                }
                socket.close();
            } catch (Exception e) {
            } catch (Error err){
                err.printStackTrace();
            }

            // Refused, timed-out or failing probes, whose exceptions are swallowed above, leave
            // isConnectSuccess false and stay silent.
            if(listener != null && is_running && isConnectSuccess){
                listener.onComplete(ip, isConnectSuccess, result);
            }
        }
    }

    private PingThreadListener pingListener = new PingThreadListener() {
        @Override
        public void onComplete(byte[] ip, boolean is_connect, String msg) {
            if(is_connect){
                try {
                    JSONObject data = new JSONObject();
                    data.put("ip", (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff));
                    data.put("msg", msg);
                    data.put("port", recognizeData.getInt("port"));

                    if (listener != null) {
                        listener.onFound(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns full 4-byte addresses, not masked prefixes. With an "ip" entry only that address is
     * used; otherwise addresses from eth interfaces and the Wi-Fi connection are gathered without
     * duplicates. recognizeData must be non-null.
     */
    public ArrayList<byte[]> getIp(){
        ArrayList<byte[]> resultArr = new ArrayList<>();

        if(recognizeData.has("ip")){
            try{
                String ipStrArr[] = recognizeData.getString("ip").split("\\.");
                if(ipStrArr.length == 4){
                    byte[] arr = new byte[4];
                    for(int i=0; i<ipStrArr.length; i++){
                        arr[i] = (byte)Integer.parseInt(ipStrArr[i]);
                    }
                    resultArr.add(arr);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            try {
                List<NetworkInterface> interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaceList) {
                    if(!intf.isVirtual() && intf.getName().contains("eth")){
                        List<InetAddress> inetAddresses = Collections.list(intf.getInetAddresses());
                        for (InetAddress addr : inetAddresses) {
                            if (!addr.isLoopbackAddress()) {
                                byte[] testIp = addr.getAddress();
                                // Keeps IPv4 addresses whose first octet is 192 to 223, because
                                // signed bytes -64..-33 map to those values.
                                if(testIp.length == 4 && (testIp[0] >= -64 && testIp[0] < -32)){
                                    boolean hasIp = false;
                                    // Arrays lack value equality, so addresses are compared byte
                                    // by byte to avoid listing one twice.
                                    for(int i=0; i<resultArr.size(); i++){
                                        if(    resultArr.get(i)[0] == testIp[0] &&
                                                resultArr.get(i)[1] == testIp[1] &&
                                                resultArr.get(i)[2] == testIp[2] &&
                                                resultArr.get(i)[3] == testIp[3]){
                                            hasIp = true;
                                            break;
                                        }
                                    }

                                    if(!hasIp){
                                        resultArr.add(testIp);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The Wi-Fi address is checked even when eth interfaces supplied addresses; a
                // duplicate of one of them is skipped below.
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null && wifiManager.getConnectionInfo() != null){
                    int address = wifiManager.getConnectionInfo().getIpAddress(); // 将本机的IP地址转化成整形
                    // Octets are taken from the lowest byte upward. A disconnected Wi-Fi reports
                    // 0, which fails the range test below.
                    byte[] ipAddress = new byte[]{(byte)(address & 0xFF),
                            (byte)(address >> 8 & 0xFF), (byte)(address >> 16 & 0xFF),
                            (byte)(address >> 24 & 0xFF)};

                    if(ipAddress[0] >= -64 && ipAddress[0] < -32){
                        boolean hasIp = false;
                        for(int i=0; i<resultArr.size(); i++){
                            if(    resultArr.get(i)[0] == ipAddress[0] &&
                                    resultArr.get(i)[1] == ipAddress[1] &&
                                    resultArr.get(i)[2] == ipAddress[2] &&
                                    resultArr.get(i)[3] == ipAddress[3]){
                                hasIp = true;
                                break;
                            }
                        }

                        if(!hasIp){
                            resultArr.add(ipAddress);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultArr;
    }

    /**
     * Uses a throwaway instance with an empty description, so getIp always takes the interface and
     * Wi-Fi path; nothing is scanned and testIpArr is left untouched.
     */
    public static String[] getLocalIp(Context context){
        NetworkPingHandler instance = new NetworkPingHandler(context, new JSONObject(), null);
        ArrayList<byte[]> ipArr = instance.getIp();
        String[] result = new String[ipArr.size()];
        for(int i = 0; i<ipArr.size(); i++){
            byte[] ip = ipArr.get(i);
            result[i] = (ip[0]&0xff)+"."+(ip[1]&0xff)+"."+(ip[2]&0xff)+"."+(ip[3]&0xff);
        }
        return result;
    }

    /**
     * New probes stop after the current pause, and probes that finish later no longer reach
     * onFound. Connections already in flight keep running, and the timer still calls onComplete.
     */
    public void stop(){
        Log.d("NetworkPingHandler", "stop");
        this.is_running = false;
    }
}
