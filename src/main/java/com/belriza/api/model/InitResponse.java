/*
 * Parses the startup reply into three lists (test machines, campaigns and disabled campaign ids)
 * and reads flags from the payload on demand. The lists are synchronized and created before the
 * success check, so a failed reply still yields empty, non-null lists. Each section is parsed in
 * its own try block, so a malformed section only cuts that section short and keeps the entries
 * added before the error. The getters return the live lists themselves, not copies.
 */
package com.belriza.api.model;

import android.util.Log;

import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitResponse {
	public static final String TAG = "InitResponse";
	
	private ServerResponse response;
	
	private List<TestMachine> testMachines; 
	private List<CampaignInfo> campaigns;
	private List<Long> disabledCampaigns;
	
	public static class TestMachine {
		private String datacenter;
		private String host;
		private int port;

		/**
		 * Not read from the JSON; starts at 0 until setLatency stores a measured value.
		 */
		private int latency;
		
		public String getDatacenter() {
            return datacenter;
        }

		public String getHost() {
            return host;
        }

		public int getPort() {
            return port;
        }
		
		public void setLatency(int latency) {
			this.latency = latency;
		}
		
		public int getLatency() {
			return latency;
		}
		
		@Override
        public String toString() {
            // Locale.ENGLISH keeps the number formatting fixed whatever the device locale.
            return String.format(Locale.ENGLISH, "TestMachine <%s:%d, latency: %d>", host, port, latency);
        }
	}
	
	public InitResponse(ServerResponse response) {
		this.response = response;
		testMachines = Collections.synchronizedList(new ArrayList<TestMachine>());
		campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
		disabledCampaigns = Collections.synchronizedList(new ArrayList<Long>()); 
		
		if (!response.isSuccess()) {
			return;
		}
		
		try {
			JSONArray machines = response.getData().getJSONArray("test_machines");
			if (machines != null) {
				for (int i = 0; i < machines.length(); i++) {
					JSONObject o = machines.getJSONObject(i);
					TestMachine m = new TestMachine();
					// These org.json getters throw when a field is missing, which ends parsing of
					// the remaining machines.
					m.datacenter = o.getString("datacenter");
					m.host = o.getString("host");
					m.port = o.getInt("port");
					testMachines.add(m);
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "Error parsing machines", e);
		}
		
		try {
			JSONArray c = response.getData().getJSONArray("campaigns");
			if (c != null) {
				for (int i = 0; i < c.length(); i++) {
					JSONObject jo = c.getJSONObject(i);
					campaigns.add(new CampaignInfo(new JSONWrapper(jo)));
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "Error parsing campaigns", e);
		}
		
		try {
			JSONArray array = response.getData().getJSONArray("disabled_campaigns");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					long id = array.getLong(i);
					// Zero and negative ids are dropped.
					if (id > 0) {
						disabledCampaigns.add(id);
					}
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "Error parsing disabled campaigns");
		}
	}
	
	public boolean isSuccess() {
		return response.isSuccess();
	}
	
	public boolean isEnabled() {
		// Unlike the other flags, enabled defaults to false when absent.
		return response.getData().getBoolean("enabled", false);
	}

	// Whether or not blur is enabled; defaults to true.
    public boolean isBlurEnabled() {
        return response.getData().getBoolean("blur_enabled", true);
    }

    public boolean isAdFetchingEnabled() {
        return response.getData().getBoolean("fetch_ads", true);
    }

    /**
     * Whether or not we should test latency to datacenters
     */
	public boolean shouldTestLatency() {
		return response.getData().getBoolean("latency_test", true);
	}
	
	public List<TestMachine> getTestMachines() {
		return testMachines;
	}
	
	public List<CampaignInfo> getCampaigns() {
		return campaigns;
	}
	
	public List<Long> getDisabledCampaigns() {
		return disabledCampaigns;
	}
	
}
