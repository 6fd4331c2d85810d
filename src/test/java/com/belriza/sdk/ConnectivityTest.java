/*
 * Checks VoxelSDK's connection monitor against the server that VoxelTestBase provides.
 * Initializing posts device details to "/client_devices.json". A latency test against the offered
 * test machines follows, and its result is reported to "/client_devices/test_complete".
 * Connectivity broadcasts trigger a new report until monitoring stops. A disabled server, or one
 * that offers no test machines, leaves the SDK not connectable.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.ember.host.Host;
import com.ember.host.StandInServer;
import com.ember.host.VoxelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest extends VoxelTestBase {
    @Test
    public void initializeRunsInitLatencyTestAndReportsIt() {
        awaitRequests("/client_devices/test_complete", 1);
        assertTrue(VoxelSDK.isConnectable());

        StandInServer.Request init = server.requests("/client_devices.json").get(0);
        assertEquals("POST", init.method);
        // The init request identifies the platform, SDK version and store.
        assertEquals("android", init.param("platform"));
        assertEquals("2.1.0", init.param("version"));
        assertEquals("google_play", init.param("store"));
        StandInServer.Request report = server.requests("/client_devices/test_complete").get(0);
        assertEquals("true", report.param("can_connect"));
        // Latency is reported per datacenter under a bracketed parameter name and must be
        // positive. That datacenter then ranks first among the best datacenters.
        assertTrue(Integer.parseInt(report.param("latency[" + VoxelServer.DATACENTER + "]")) > 0);
        assertEquals(VoxelServer.DATACENTER, VoxelSDK.getConnectionMonitor().getBestDatacenters().get(0));
    }

    @Test
    public void networkChangeChecksAgainUntilMonitoringStops() {
        awaitRequests("/client_devices/test_complete", 1);
        // The count is taken after the first report, so the broadcast below must add exactly one
        // more.
        int reports = server.requests("/client_devices/test_complete").size();

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitRequests("/client_devices/test_complete", reports + 1);
        Host.settle();

        // After stopMonitoring, a further connectivity broadcast must add no report.
        VoxelSDK.getConnectionMonitor().stopMonitoring();
        int after = server.requests("/client_devices/test_complete").size();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
        assertEquals(after, server.requests("/client_devices/test_complete").size());
    }

    @Test
    public void disabledServerOrNoTestMachinesLeaveItNotConnectable() {
        awaitRequests("/client_devices/test_complete", 1);
        for (int run = 0; run < 2; run++) {
            // In run 0 the server is disabled but offers test machines. In run 1 it is enabled but
            // offers none.
            server.enabled = run != 0;
            server.offerTestMachines = run == 0;
            // reset and initialize start a fresh init, and the test waits for its request before
            // checking.
            VoxelSDK.reset();
            int inits = server.requests("/client_devices.json").size();
            VoxelSDK.initialize(activity, server.getToken(), server.getSecret());
            awaitRequests("/client_devices.json", inits + 1);
            Host.settle();
            assertFalse(VoxelSDK.getConnectionMonitor().isConnectable());
            assertFalse(VoxelSDK.canRunCampaign(101));
        }
        // offerTestMachines is set back to true after the loop; enabled keeps the true value from
        // run 1.
        server.offerTestMachines = true;
    }
}
