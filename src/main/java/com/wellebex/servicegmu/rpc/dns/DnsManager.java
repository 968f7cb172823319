/*
 * Keeps a process-wide list of server IPs for RpcManager.LightBaseHost, fetched over HTTP from
 * RpcManager.LightIpBaseUrl and ranked by speed tests. checkUpdates starts the fetch on a new
 * thread for each host. When that fetch finishes, it queues a SpeedTestTask that writes each IP's
 * rtt and counters, and a Timer started by the constructor queues the same task about once a
 * minute. Readers go through getIps, which copies the list under its lock, and getFastIp picks the
 * lowest rtt after filterInvalidIp drops failed entries. ipList and currentHost are static, so
 * every DnsManager shares them, not only the getInstance singleton.
 */
package com.wellebex.servicegmu.rpc.dns;

import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.servicegmu.RpcManager;
import com.wellebex.servicegmu.rpc.speedtest.ISpeedtest;
import com.wellebex.servicegmu.rpc.speedtest.SpeedtestManager;
import com.wellebex.servicegmu.rpc.utils.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsManager {
    /**
     * Shared by all threads; both writers (the HTTP refresh and the speed test) clear and refill
     * it while holding its own monitor.
     */
    private static ArrayList<IpModel> ipList = new ArrayList<IpModel>();

    /**
     * 获取ip列表
     */
    public ArrayList<IpModel> getIps() {
        // Returns a copy, so callers can iterate while a refresh clears and refills the shared
        // list (under its lock, so a copy never sees it half refilled). The IpModel objects
        // inside are still shared.
        ArrayList<IpModel> ipModels = new ArrayList<>();
        synchronized (ipList) {
            ipModels.addAll(ipList);
        }
        return ipModels;
    }

    private static String currentHost = null;

    /**
     * Read into sleepTime when an instance is built, so changing it after the singleton exists
     * does not change the timer period.
     */
    public static int timer_interval = 60 * 1000; // 定时器时间

    /**
     * Declared volatile so the double-checked read in getInstance cannot see a partly built
     * instance.
     */
    private static volatile DnsManager Instance = null;
    private static Object lock = new Object();

    private static int visualCount = 0;
    private long lastLogTime;

    public ISpeedtest speedtestManager = null;

    /**
     * Maps a host to its fetch task; an entry lives from checkUpdates until the task's runnable
     * finishes, so repeat calls in between start no new task unless the 30-second rule applies.
     */
    private ConcurrentHashMap<String, UpdateTask> mRunningTasks = new ConcurrentHashMap();
    /**
     * Time of the last speed test queued by the timer, in milliseconds; it starts at 0, so the
     * first timer run sees a gap as large as the current epoch time.
     */
    private long lastSpeedTime;


    /**
     * Field initializers, including sleepTime and the TimerTask, run before this body, so
     * startTimer finds them ready.
     */
    public DnsManager() {
        speedtestManager = new SpeedtestManager();
        startTimer();
    }

    public static DnsManager getInstance() {
        if (Instance == null) {
            synchronized (lock) {
                if (Instance == null) {
                    Instance = new DnsManager();
                }
            }
        }

        return Instance;
    }

    /**
     * 提前请求一些域名
     */
    public void preLoadDomains(String[] urls) {

        // Each URL is used unchanged as the task key; checkUpdates returns without waiting for the
        // fetch.
        for (String url : urls) {
            checkUpdates(url, true);
        }
    }

    /**
     * 提前请求一些域名
     */
    public void preLoadDomains() {
        checkUpdates(RpcManager.LightBaseHost, true);
    }


    /**
     * Returns the valid IP with the smallest numeric rtt, or null when there is none; on a tie the
     * earlier entry wins, so rtts 120, 45, 45 pick the second. An rtt that does not parse as a
     * float lands in the catch and also yields null.
     */
    public IpModel getFastIp() {
        IpModel fastestIp = null;
        try {
            ArrayList<IpModel> ipModels = getDomainServerIp(RpcManager.LightBaseHost);
            if (ipModels != null && ipModels.size() > 0) {
                fastestIp = ipModels.get(0);
                float sp = Float.parseFloat(fastestIp.rtt);

                for (IpModel ip :
                        ipModels) {
                    Log.d("RpcSDK", "getFastIp: ipModel ip:" + ip.ip + " rtt:" + ip.rtt);
                    float otherSp = Float.parseFloat(ip.rtt);
                    if (sp > otherSp) {
                        fastestIp = ip;
                        sp = otherSp;
                    }
                }
                Log.d("RpcSDK", "getFastIp: fastModel ip:" + fastestIp.ip + " rtt:" + fastestIp.rtt);
            }
        } catch (Exception e) {
            Log.e("RpcSDK", "getFastIp Exception: " + e.getMessage());
            fastestIp = null;
        }
        return fastestIp;
    }

    public void setCurrentHost(String currentHost) {
        DnsManager.currentHost = currentHost;
    }

    public String getCurrentHost() {
        return DnsManager.currentHost;
    }

    public ArrayList<IpModel> getDomainServerIp(String url) {
        ArrayList<IpModel> servers = null;
        // Only URLs containing LightBaseHost are served; any other URL gets null.
        if (url.contains(RpcManager.LightBaseHost)) {
            if (getIps().size() == 0) {
                // The fetch runs on another thread, so the second check sees results only if that
                // thread has already finished; otherwise null comes back. An empty list, not null,
                // comes back when every IP failed its speed test.
                checkUpdates(Tools.getHostName(url), true);
                if (getIps().size() == 0) {
                    return servers;
                }
            }
            servers = filterInvalidIp(getIps());
        }
        return servers;
    }


    private ArrayList<IpModel> filterInvalidIp(ArrayList<IpModel> ipList) {
        ArrayList<IpModel> newIpList = new ArrayList<>();
        for (IpModel ip : ipList) {
            // SpeedTestTask writes an rtt of 9999 when a speed test fails, so failed IPs never
            // reach getFastIp.
            if (!"9999".equals(ip.rtt)) {
                newIpList.add(ip);
            }
        }
        return newIpList;
    }

    private void checkUpdates(String host, boolean isFirstCall) {
        UpdateTask task = this.mRunningTasks.get(host);
        if (task == null) {
            // The runnable removes its own map entry after the fetch; on a first call it then
            // queues a speed test so the new IPs get an rtt.
            task = new UpdateTask(() -> {
                Thread.currentThread().setName("RpcSDKGetIps");
                getHttpDnsData(host);
                mRunningTasks.remove(host);
                if (isFirstCall) {
                    RealTimeThreadPool.getInstance().execute(new SpeedTestTask());
                }
            });
            this.mRunningTasks.put(host, task);
            task.start();
        } else {
            long nowTime = System.currentTimeMillis();
            long oldTime = task.getBeginTime();
            // If a task for this host is older than 30 seconds, its runnable is started again on a
            // new thread, and its beginTime is reset so later calls wait another 30 seconds.
            if (nowTime - oldTime > 30000) {
                task.beginTime = nowTime;
                task.start();
            }
        }
    }

    private List<IpModel> getHttpDnsData(String host) {
        List<IpModel> addrs = new ArrayList<IpModel>();
        try {
            JSONArray ipArray = getIPArrayByHost();

            // The shared list is replaced only when the reply held at least one entry, so a failed
            // or empty fetch keeps the previous IPs. Entries without an ip are skipped, and a
            // missing port becomes -1. The new IpModel objects replace the old ones, so counters
            // from earlier speed tests do not carry over.
            if (ipArray != null && ipArray.length() > 0) {

                for (int i = 0; i < ipArray.length(); i++) {
                    JSONObject ipJson = ipArray.getJSONObject(i);
                    String ip = ipJson.optString("ip", "");
                    int port = ipJson.optInt("port", -1);

                    if (!TextUtils.isEmpty(ip)) {
                        addrs.add(new IpModel(ip, port));
                    }
                }
                synchronized (ipList) {
                    ipList.clear();
                    ipList.addAll(addrs);
                }
            }
            Log.i("RpcSDK", "getHttpDnsData: count"+ipList.size());

        } catch (Exception e) {
            Log.e("RpcSDK", "getHttpDnsData Exception:" + e.getMessage());
        }

        return addrs;
    }

    /**
     * Returns data.list from a reply shaped like {"err_no":0,"data":{"list":[...]}}. An empty
     * LightIpBaseUrl, a non-2xx status, an err_no that is missing or not 0, a missing list, or any
     * exception gives null.
     */
    private static JSONArray getIPArrayByHost() {
        RpcManager.checkConfigValid();
        if(TextUtils.isEmpty(RpcManager.LightIpBaseUrl)){
            return null;
        }
        String url = RpcManager.LightIpBaseUrl;

        Response response;
        Request request;
        JSONArray ipArray = null;
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder().build();

            request = new Request.Builder().url(url).get().build();
            response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                String jsonString = response.body().string();
                JSONObject jsonReturn = new JSONObject(jsonString);
                boolean isSuccess = jsonReturn.has("err_no") && jsonReturn.optInt("err_no") == 0;
                if (isSuccess) {
                    JSONObject jsonData = jsonReturn.optJSONObject("data");
                    if (jsonData != null && jsonData.has("list")) {
                        ipArray = jsonData.optJSONArray("list");
                    }
                }
            } else {
                response.close();
            }
        } catch (IOException e) {
            LogUtils.e("RpcSDK", "getIPArrayByHost IOException:" + (e != null ? e.getMessage() : ""));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipArray;
    }

    public long TimerTaskOldRunTime = 0;
    public final int sleepTime = timer_interval;
    private Timer timer = null;

    /**
     * Runs on the Timer thread and records TimerTaskOldRunTime for getTimerDelayedStartTime; the
     * speed test itself is handed to RealTimeThreadPool rather than run here.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                TimerTaskOldRunTime = System.currentTimeMillis();
                long nowTime = System.currentTimeMillis();
                if (nowTime - lastSpeedTime > SpeedtestManager.time_interval - 3) {
                    lastSpeedTime = nowTime;
                    RealTimeThreadPool.getInstance().execute(new SpeedTestTask());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Tests each IP from a copy of the list. The IpModel objects are the ones ipList also holds,
     * so rtt and counters change in place, and the copy is then written back as the whole list.
     */
    class SpeedTestTask implements Runnable {
        @Override
        public void run() {
            updateSpeedInfo(getIps());
        }

        private void updateSpeedInfo(ArrayList<IpModel> ips) {
            Log.i("RpcSDK", "updateSpeedInfo: start *******");

            for (IpModel ip : ips) {
                if (ip != null && !TextUtils.isEmpty(ip.ip)) {
                    int rtt = speedtestManager.speedTest(ip.ip, RpcManager.LightBaseHost);
                    Log.i("RpcSDK", "speedTest ip:" + ip.ip + " rtt:" + rtt);
                    // An rtt of -1 or below counts as a failure and is stored as 9999, which
                    // filterInvalidIp drops; the success and error counts parse their stored
                    // strings and add one.
                    boolean result = rtt > -1;
                    if (result) {
                        ip.rtt = String.valueOf(rtt);
                        ip.success_num = String.valueOf(Integer.valueOf(ip.success_num) + 1);
                        ip.finally_success_time = String.valueOf(System.currentTimeMillis());
                    } else {
                        ip.rtt = String.valueOf(9999);
                        ip.err_num = String.valueOf(Integer.valueOf(ip.err_num) + 1);
                        ip.finally_fail_time = String.valueOf(System.currentTimeMillis());
                    }
                }
            }
            synchronized (ipList) {
                ipList.clear();
                ipList.addAll(ips);
            }

            Log.i("RpcSDK", "updateSpeedInfo: finish !");
        }
    }


    private void startTimer() {
        timer = new Timer();
        // First run with no delay, then every sleepTime ms (60000 by default), with each period
        // measured from the previous run's actual start, as java.util.Timer.schedule does.
        timer.schedule(task, 0, sleepTime);
    }

    /**
     * Seconds until the next timer run, by integer division: with sleepTime 60000 and the last run
     * 15500 ms ago, (60000 - 15500) / 1000 = 44.
     */
    public long getTimerDelayedStartTime() {
        long nowTime = System.currentTimeMillis();
        return (sleepTime - (nowTime - TimerTaskOldRunTime)) / 1000;
    }

    /**
     * Each call to start launches a fresh Thread running the same runnable; beginTime is set at
     * construction and reset by checkUpdates when it restarts the task.
     */
    static class UpdateTask {
        public Runnable runnable;
        public long beginTime;

        public UpdateTask(Runnable runnable) {
            this.runnable = runnable;
            this.beginTime = System.currentTimeMillis();
        }

        public void start() {
            Thread thread = new Thread(runnable);
            thread.start();
        }

        public long getBeginTime() {
            return this.beginTime;
        }
    }

    /**
     * Acts only when the network is both available and connected; currentHost is cleared right
     * after the fetch is started, not after it finishes.
     */
    public void onNetworkStatusChanged(NetworkInfo info) {
        if (info.isAvailable() && info.isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkUpdates(RpcManager.LightBaseHost, true);
                        setCurrentHost(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

}
