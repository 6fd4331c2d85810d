/*
 * Interprets a session-creation reply. The constructor captures the payload once, and each getter
 * reads a single field from it; the app and campaign sections are wrapped in new model objects on
 * every call. isSuccess combines the HTTP outcome with checks that a session id, host and port are
 * present.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class CreateSessionResponse {

	
	private ServerResponse response;
	private JSONWrapper data;
	
	public CreateSessionResponse(ServerResponse response) {
		this.response = response;
		this.data = response.getData();
	}
	
	public String getHost() {
		return data.getString("host");
	}
	
	public int getStartPort() {
		return data.getInt("start_port", 0);
	}
	
	public long getSessionId() {
		return data.getLong("session_id", 0);
	}
	
	public String getSessionToken() {
        return data.getString("session_token");
    }

	public String getEndUserId() {
        return data.getString("end_user_id");
    }
	
	public AppInfo getAppInfo() {
        JSONWrapper app = data.getObject("app");
        return app == null ? null : new AppInfo(app);
	}

    public CampaignInfo getCampaignInfo() {
        JSONWrapper campaign = data.getObject("campaign");
        return campaign == null ? null : new CampaignInfo(campaign);

    }

	
	public ServerResponse getResponse() {
		return response;
	}
	
	public boolean isSuccess() {
		if (response == null) {
			return false;
		}
		if (!response.isSuccess()) {
			return false;
		}
		// Missing numbers read as 0, so a 200 reply without start_port still counts as a failure.
		return getSessionId() != 0 && getHost() != null && getStartPort() != 0;
	}
	
}
