/*
 * Pairs an HTTP status code with the response body wrapped in a JSONWrapper. It also gives
 * subclasses helpers to list top-level keys and to pull fields out of arrays of objects. Success
 * means exactly status 200, and the one-argument constructor assumes that status.
 */
package com.belriza.api.model;

import com.belriza.api.ApiClient;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
	/**
	 * Uses ApiClient's simple name, so log lines share that tag.
	 */
	public static final String TAG = ApiClient.class.getSimpleName();
	
	private int statusCode;
	private JSONWrapper data;
	
	public ServerResponse(JSONObject data) {
		this(200, data);
	}

	public ServerResponse(int statusCode, JSONObject data) {
		this.statusCode = statusCode;
		this.data = new JSONWrapper(data);
	}

	public int getStatusCode() {
		return statusCode;
	}
	
	public boolean isSuccess() {
		// Other 2xx codes, such as 201, also count as failure.
		return statusCode == 200;
	}

	protected List<String> getAllKeys() {
		ArrayList<String> list = new ArrayList<String>();
		if (data == null) {
			return list;
		}
		for (Iterator<String> it = data.keys(); it.hasNext();) {
			String key = it.next();
			list.add(key);
		}
		return list;
	}

    public JSONWrapper getData() {
		return data;
	}

    /**
     * Any JSONException along the lookup chain, such as an absent array or key, becomes null.
     */
    protected String getStringFromArray(String arrayName, int index, String key) {
        if (data == null) {
            return null;
        }
        try {
            return data.getJSONArray(arrayName).getJSONObject(index).getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Failures become 0, so a stored 0 and a missing value look the same.
     */
    protected int getIntFromArray(String arrayName, int index, String key) {
        if (data == null) {
            return 0;
        }
        try {
            return data.getJSONArray(arrayName).getJSONObject(index).getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }
	
}
