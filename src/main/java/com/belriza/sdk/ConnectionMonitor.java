/*
 * Decides whether the SDK can reach its servers by running a background init call and then native
 * latency probes against the test machines that call returns. Checks start from startMonitoring()
 * and from each connectivity broadcast; all checks are moved onto the main looper, whose handler
 * also schedules retries and timeouts. Probe results flow into onLatencyTestComplete(), which
 * averages latency per datacenter and keeps only fast ones, fastest first. The monitor is
 * connectable when any datacenter survives, and the survivors' times are reported back to the
 * server. The isChecking flag ties startLatencyTest() to its single summary pass, and
 * setConnectable() clears it.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Monitors internet connectivity using a number of methods.
 *
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class ConnectionMonitor {
    private static final String TAG = ConnectionMonitor.class.getSimpleName();

    /**
     * Test machines returned by init are reused for 1000 * 60 * 5 = 300000 ms before init is
     * called again.
     */
    private static final int TEST_MACHINES_CACHE_TIME = 1000 * 60 * 5;
    /**
     * A datacenter whose averaged latency is above this value is left out of bestDatacenters.
     */
    private static final int MAX_ALLOWED_LATENCY = 150;
    /**
     * Results are not summarized before this many milliseconds have passed since startTime, unless
     * every machine has already reported.
     */
    private static final int MIN_TEST_TIME = 250;

    protected boolean isConnectable = false;
    protected List<String> bestDatacenters = new ArrayList<String>();
    protected boolean firstOnline;
    protected int minimumLatency;

    /**
     * Set by startLatencyTest() and cleared by any setConnectable() call, so late probe callbacks
     * after a summary are ignored.
     */
    protected boolean isChecking = false;
    private int numTestsCompleted;
    private int numTestsTotal;
    private long startTime;

    private Context monitoredContext;

    /**
     * Checks now, and again whenever the network changes, until stopMonitoring().
     */
    public void startMonitoring(Context context) {
        // The receiver is registered only once; later calls just run another check.
        if (monitoredContext == null) {
            monitoredContext = context;
            context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        checkConnectivity();
    }

    public void stopMonitoring() {
        if (monitoredContext != null) {
            monitoredContext.unregisterReceiver(networkChangeReceiver);
            monitoredContext = null;
        }
    }

    public boolean isConnectable() {
        return isConnectable;
    }

    public List<String> getBestDatacenters() {
        return bestDatacenters;
    }

    public int getMinimumLatency() {
        return minimumLatency;
    }

    /**
     * isChecking is cleared even when the value is unchanged, but the broadcast goes out only on a
     * real change, so false to false sends nothing.
     */
    protected void setConnectable(boolean connectable) {
        boolean changed = connectable != isConnectable;
        isConnectable = connectable;
        isChecking = false;
        if (changed) {
            Intent intent = new Intent();
            intent.setAction(VoxelSDK.ACTION_CONNECTIVITY_CHANGED);
            VoxelSDK.getAppContext().sendBroadcast(intent);
        }
    }

    protected void checkConnectivity() {
        // Calls from other threads are reposted to the main looper, so the AsyncTask is started
        // and the handler is used from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkConnectivity();
                }
            });
            return;
        }

        isRunningBackgroundTask = true;
        new CheckConnectivityTask().execute();
        ConnectivityManager connectivityManager = (ConnectivityManager) VoxelSDK.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                VoxelSDK.getApiClient().setConnectivity(activeNetwork.getTypeName().toLowerCase(Locale.ENGLISH));
            }
        } catch (SecurityException e) {
            // Network state permission may be missing; the connectivity type is then not reported
        }
    }

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                return;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            // A pending delayed recheck is dropped before a new one is queued 100 ms out, so
            // repeated broadcasts leave one delayed check plus the immediate one.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                Log.i(TAG, "Network changed, connectable");
                handler.removeCallbacks(checkConnectivityRunnable);
                handler.postDelayed(checkConnectivityRunnable, 100);
                checkConnectivity();
            } else {
                Log.i(TAG, "Network disconnected");
                setConnectable(false);
            }
        }
    };

    // Polls the server to make sure that API calls can be made and gets the test machines
    private class CheckConnectivityTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // While the cached machines are under five minutes old, init is skipped and only the
            // latency test runs again.
            if (testMachines == null || (System.currentTimeMillis() - testMachinesFetchTime) > TEST_MACHINES_CACHE_TIME) {
                InitResponse initResponse;
                try {
                    initResponse = VoxelSDK.getApiClient().init(
                            DeviceInfo.getCurrentDevice(VoxelSDK.getAppContext()),
                            VoxelSDK.VERSION,
                            DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext()));

                } catch (IOException e) {
                    setConnectable(false);
                    Log.v(TAG, "Could not initialize");
                    return null;
                } catch (Exception e){
                    setConnectable(false);
                    Log.v(TAG, "Could not initialize", e);
                    return null;
                }

                // A failed init response schedules a fresh check in 10 seconds; the cache is not
                // refreshed, so that check calls init again.
                if (!initResponse.isSuccess()) {
                    handler.postDelayed(checkConnectivityRunnable, 10000);
                    setConnectable(false);
                    Log.v(TAG, "Server failed, checking later");
                    return null;
                }

                VoxelSDK.blurEnabled = initResponse.isBlurEnabled();
                VoxelSDK.serverEnabled = initResponse.isEnabled();
                VoxelSDK.fetchAds = initResponse.isAdFetchingEnabled();

                if (!initResponse.isEnabled()) {
                    setConnectable(false);
                    Log.v(TAG, "Server disabled client");
                    return null;
                }

                VoxelSDK.getAdManager().setDisabledCampaigns(initResponse.getDisabledCampaigns());
                for (CampaignInfo campaignInfo : initResponse.getCampaigns()) {
                    VoxelSDK.getAdManager().addCampaign(campaignInfo);
                }

                // This local shadows the field, which is replaced only after the list passes the
                // checks below. On the skip-latency path the fetch time is still updated, so an
                // older cached list can be reused later.
                List<InitResponse.TestMachine> testMachines = initResponse.getTestMachines();
                testMachinesFetchTime = System.currentTimeMillis();

                if (!initResponse.shouldTestLatency()) {
                    setConnectable(true);
                    Log.d(TAG, "Server indicates latency test should be skipped");
                    return null;
                }

                if (testMachines == null || testMachines.size() == 0) {
                    setConnectable(false);
                    Log.d(TAG, "Server did not return any test machines");
                    return null;
                }

                ConnectionMonitor.this.testMachines = testMachines;
            }

            if (testMachines == null) return null;
            startLatencyTest();
            isRunningBackgroundTask = false;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isRunningBackgroundTask = false;
        }
    }

    // Uses test machines to perform a latency test
    protected List<InitResponse.TestMachine> testMachines;
    protected long testMachinesFetchTime;
    protected boolean isRunningBackgroundTask;
    private List<Integer> latencyTesters = new ArrayList<Integer>();


    protected void startLatencyTest() {
        // A test already in progress or a missing machine list makes this a no-op.
        if (isChecking || testMachines == null) return;
        isChecking = true;

        startTime = System.currentTimeMillis();
        numTestsCompleted = 0;
        numTestsTotal = testMachines.size();


        synchronized (latencyTesters) {
            latencyTesters.clear();

            for (InitResponse.TestMachine testMachine : testMachines) {
                testMachine.setLatency(0);
                String datacenter = testMachine.getDatacenter();
                String host = testMachine.getHost();
                int port = testMachine.getPort();
                // An id of 0 means no tester was created; only nonzero ids are kept so they can be
                // destroyed later.
                int testerId = native_cm_latency_test(datacenter, host, port);

                if (testerId != 0) {
                    latencyTesters.add(testerId);
                }
            }
        }

        // After 500 ms a call with no host forces a summary. Because 500 is above MIN_TEST_TIME,
        // it passes the timing check even when some probes never reported.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLatencyTestComplete(null, null, 0);
            }
        }, 500);

    }

    // Called when a single latency test finishes, and once with no host after a timeout
    public void onLatencyTestComplete(String datacenter, String host, int latency) {
        // After a summary, setConnectable() has cleared isChecking, so the timeout call and any
        // stragglers stop here.
        if (!isChecking) return;

        InitResponse.TestMachine testMachine = null;
        // With a null host, equals(null) is false for every machine, so the timeout call matches
        // nothing and falls through to the summary.
        for (InitResponse.TestMachine t : testMachines) {
            if (t.getHost().equals(host)) {
                testMachine = t;
                break;
            }
        }

        if (testMachine != null) {
            numTestsCompleted ++;
            testMachine.setLatency(latency);
        } else if (host != null) {
            Log.e(TAG, "Could not find machine for host: " + host + ", dc: " + datacenter);
            Log.i(TAG, "All machines: " + testMachines);
            return;
        }

        // For example, 100 ms in with 2 of 3 machines reported, this returns; at 300 ms, or once
        // all 3 report, the summary runs.
        if (System.currentTimeMillis() - startTime < MIN_TEST_TIME && numTestsCompleted < numTestsTotal) {
            return;
        }

        Set<String> datacenters = new HashSet<String>();
        int min = Integer.MAX_VALUE;

        for (InitResponse.TestMachine t : testMachines) {
            datacenters.add(t.getDatacenter());
        }

        List<String> datacenterList = new ArrayList<String>(datacenters);
        int totals[] = new int[datacenterList.size()];
        int counts[] = new int[datacenterList.size()];

        for(InitResponse.TestMachine t : testMachines) {
            // Latencies were reset to 0 when the test started, so 0 marks a machine that has not
            // reported and is excluded from averages and the minimum.
            if (t.getLatency() == 0) continue;

            int index = datacenterList.indexOf(t.getDatacenter());
            totals[index] += t.getLatency();
            counts[index] += 1;

            if (t.getLatency() < min) {
                min = t.getLatency();
            }
        }

        List<LatencyEntry> entries = new ArrayList<LatencyEntry>();

        // For example, datacenter A with readings 40 and 60 averages 50 and is kept, while B with
        // a single 200 is dropped for exceeding 150.
        for (int i = 0; i < datacenterList.size(); ++i) {
            if (counts[i] == 0) continue;
            if (totals[i] == 0) continue;

            int average = totals[i] / counts[i];
            if (average > MAX_ALLOWED_LATENCY) continue;
            LatencyEntry e = new LatencyEntry();
            e.datacenter = datacenterList.get(i);
            e.latency = average;
            entries.add(e);
        }

        // Entries are ordered by ascending average latency, with ties broken by datacenter name.
        Collections.sort(entries);

        bestDatacenters.clear();
        Map<String, Integer> times = new HashMap<String, Integer>();

        for (LatencyEntry e : entries) {
            bestDatacenters.add(e.datacenter);
            times.put(e.datacenter, e.latency);
        }

        // The minimum stays Integer.MAX_VALUE when no machine reported.
        minimumLatency = min;

        Log.v(TAG, "preferred datacenters: " + bestDatacenters);

        setConnectable(!bestDatacenters.isEmpty());

        // Zeroing the fetch time makes the next check call init again instead of reusing the
        // cached machines.
        if (!isConnectable) {
            testMachinesFetchTime = 0;
        }

        // Native testers are destroyed on the main thread under the same lock used when they were
        // created, so the id list is not changed while it is being iterated.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (latencyTesters) {
                    for (int id : latencyTesters) {
                        native_cm_latency_destroy(id);
                    }
                    latencyTesters.clear();
                }
            }
        });

        // Only datacenters that passed the latency limit appear in the reported times.
        new PostTestCompletionTask().execute(times);
    }

    private class PostTestCompletionTask extends AsyncTask<Map<String, Integer>, Void, Void> {
        @Override
        protected Void doInBackground(Map<String, Integer>... params) {
            // A null map from the caller means there is nothing to report.
            if (params[0] == null) return null;

            try {
                VoxelSDK.getApiClient().latencyComplete(isConnectable, params[0]);
            } catch (IOException e) {
                // ignore
            }
            return null;
        }
    }

    /**
     * Sorts by latency first and then by datacenter name, so equal latencies keep a stable,
     * name-based order.
     */
    static class LatencyEntry implements Comparable<LatencyEntry> {
        String datacenter;
        int latency;

        @Override
        public int compareTo(LatencyEntry another) {
            if (latency == another.latency) {
                return datacenter.compareTo(another.datacenter);
            } else if (latency < another.latency) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Main-looper handler shared by the reposted checks, delayed retries, the 500 ms timeout and
     * the tester cleanup.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable checkConnectivityRunnable = new Runnable() {
        @Override
        public void run() {
            checkConnectivity();
        }
    };

    /**
     * Returns an id for a running probe, or 0 when none was started; results come back through
     * onLatencyTestComplete().
     */
    private native int native_cm_latency_test(String datacenter, String host, int port);
    private native void native_cm_latency_destroy(int id);


}
