/*
 * Builds, signs and sends HTTP requests to a single fixed host and turns the JSON replies into
 * response objects. Constructors fix host, port and scheme, then build one pooled HTTP client that
 * every call shares. Endpoint methods such as createSession, init and requestAd each assemble a
 * parameter map and pass it to callJSONAPI. callJSONAPI calls sendRequest, which merges in the
 * shared defaults (device, bundle, connectivity), asks AuthHelper for a signed URL, and executes
 * the request. The token and secret key must be set before any call, because every request URL is
 * signed with them.
 */
package com.belriza.api;

import android.annotation.TargetApi;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.sdk.Config;
import com.belriza.sdk.VoxelAppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the connection settings, the credentials used for signing, and a thread-safe map of
 * default parameters that setDeviceInfo, setBundleId and setConnectivity fill and sendRequest
 * copies into each request.
 */
@TargetApi(3)
public class ApiClient implements ApiKeystore {
	/**
	 * This value is in milliseconds and is used for both the connect timeout and the socket read
	 * timeout in initHttpClient.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 3 * 1000;

    public static final String TAG = "ApiClient";
    public static final String DEFAULT_HOST = "belriza.com";

    public static final String CREATE_SESSION_PATH = "/app_sessions.json";
    public static final String INIT_PATH = "/client_devices.json";
    public static final String REQUEST_AD_PATH = "/ad_server/request_ad.json";
    public static final String TEST_COMPLETE_PATH = "/client_devices/test_complete";

	/**
	 * This is the socket buffer size in bytes (16384) passed to HttpConnectionParams.
	 */
	private static final int BUFFER_SIZE = 1024 * 16;

	private String host;
    private int port;
    private boolean useSSL;
    private String token;
	private String secretKey;

    private ClientConnectionManager connectionManager;
    private DefaultHttpClient client;

    /**
     * The map is wrapped with Collections.synchronizedMap so setters can run on any thread;
     * sendRequest copies it while holding its lock.
     */
    private Map<String, Object> defaultParams;

    /** The setting that points the client and the static assets at another Voxel host: scheme://host:port */
    public static final String API_URL_PROPERTY = "voxel.api_url";

    public ApiClient() {
        this(getBaseURI());
    }

    private ApiClient(URI base) {
        // The port is taken from the URI exactly as written; java.net.URI reports -1 when the
        // string has no port, and that number then goes into getURLBase unchanged.
        this(base.getHost(), base.getPort(), "https".equals(base.getScheme()));
    }

    /**
     * @return the Voxel host from the voxel.api_url setting, by default the DEFAULT_HOST over https
     */
    public static URI getBaseURI() {
        return URI.create(System.getProperty(API_URL_PROPERTY, "https://" + DEFAULT_HOST + ":443"));
    }

    public ApiClient(String host, boolean useSSL) {
        // With this constructor the port follows the scheme: 443 for SSL, 80 otherwise.
        this(host, useSSL ? 443 : 80, useSSL);
    }

    public ApiClient(String host, int port, boolean useSSL) {
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;

        // The HTTP client is built only after the fields are set, so every request this object
        // sends goes through the pool created here.
        this.defaultParams = Collections.synchronizedMap(new HashMap<String, Object>());

        initHttpClient();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    /**
	 * Get the api token for making authenticated requests.
	 * @return The token, or null if not available
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Set the api token to use
	 * @param token	The api token
	 */
	public void setToken(String token) {
		this.token = token;
	}

    @Override
	public String getSecretKey() {
		return secretKey;
	}

    /**
	 * Set the secret key
	 * @param secretKey The secret key
	 */
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        // Both values are resent with every later request until they are replaced; a null
        // deviceInfo throws here.
        this.defaultParams.put("device_id", deviceInfo.getDeviceId());
        this.defaultParams.put("device_id_type", deviceInfo.getDeviceIdType());
    }

    public void setBundleId(String bundleId) {
        this.defaultParams.put("bundle_id", bundleId);
    }

    public void setConnectivity(String connectivity) {
        this.defaultParams.put("connectivity", connectivity);
    }

	public CreateSessionResponse createSession(VoxelAppConfig config) throws IOException {
		// Each field is added only when the config has it, so the server never receives null
		// placeholders for unset options.
		Map<String, Object> params = new HashMap<String, Object>();
		if (config.hasCampaignId()) {
			params.put("campaign_id", config.getCampaignId());
		}
		if (config.getAppId() != null) {
			params.put("app_id", config.getAppId());
		}
		if (config.getEndUserId() != null) {
			params.put("end_user_id", config.getEndUserId());
		}
		if (config.getDatacenters() != null) {
			// The datacenter list is sent as one comma-joined value, for example ["us","eu"]
			// becomes "us,eu", and not as datacenter[] entries.
			params.put("datacenter", getStringFromList(config.getDatacenters()));
		}
		if (config.hasSaveAppData())
			params.put("save_app_data", config.getSaveAppData());
		if (config.hasRecordTouchEvent())
			params.put("record_touch_event", config.getRecordTouchEvent());
		if (config.hasDisplayPlayback())
			params.put("display_playback", config.getDisplayPlayback());

        return new CreateSessionResponse(callJSONAPI(HTTPMethod.POST, CREATE_SESSION_PATH, params));
	}
	
	public void updateSessionMetrics(long sessionApiId, String sessionToken, boolean success, Map<String, Object> metrics) throws IOException {
		// The caller's metrics map is copied, so adding session_token and success never changes
		// it. A metric with the same key as either of those is overwritten.
		Map<String, Object> params = new HashMap<String, Object>(metrics);
		params.put("session_token", sessionToken);
		params.put("success", success ? "true" : "false");
		String path = "/app_sessions/" + sessionApiId + "/update_metric";

        callJSONAPI(HTTPMethod.PUT, path, params);
	}

    public InitResponse init(DeviceInfo deviceInfo, String sdkVersion, DeviceInfo.Orientation orientation) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
		params.put("platform", deviceInfo.getPlatform());
        params.put("platform_version", deviceInfo.getPlatformVersion());
        params.put("device_manufacturer", deviceInfo.getManufacturer());
        params.put("device_model", deviceInfo.getModel());
        params.put("device_name", deviceInfo.getName());
        params.put("screen_width", deviceInfo.getScreenWidth());
        params.put("screen_height", deviceInfo.getScreenHeight());
        params.put("form_factor", deviceInfo.getFormFactor().getServerValue());
        params.put("version", sdkVersion);
        params.put("locale", deviceInfo.getLocale());
        // Locale.ENGLISH keeps the lowercase mapping fixed whatever the device locale is, for
        // example PORTRAIT always becomes "portrait".
        params.put("orientation", orientation.toString().toLowerCase(Locale.ENGLISH));
		params.put("store", Config.getStore());
		// Setting this system property adds a campaign_id to the init request.
		String campaign_id = System.getProperty("voxel.override_campaign_id");
		if (campaign_id != null)
			params.put("campaign_id", campaign_id);

        return new InitResponse(callJSONAPI(HTTPMethod.POST, INIT_PATH, params));
    }

    public void latencyComplete(boolean success, Map<String, Integer> stats) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("can_connect", success);
        // The stats map is expanded by AuthHelper into latency[key]=value query pairs.
        params.put("latency", stats);
        callJSONAPI(HTTPMethod.PUT, TEST_COMPLETE_PATH, params);
    }
    
	/**
	 * Gets new ad metadata from the voxel server
	 * @return The campaign
	 * @throws IOException If there was an error making the request to the server
	 */
	public CampaignInfo requestAd() throws IOException {
		return requestAd(null);
	}
	
	/**
	 * Gets new ad metadata from the Voxel server
	 * @param params Parameters to send in the request
	 * @return The campaign
	 * @throws IOException If there was an error making the request to the server
	 */
	public CampaignInfo requestAd(Map<String, Object> params) throws IOException {
		if (params == null)
			params = new HashMap<String, Object>();
		// When a map is passed in, the caller's own map is changed here; store is always
		// overwritten.
		params.put("store", Config.getStore());
		
		// Send the request
		ServerResponse response = callJSONAPI(HTTPMethod.GET, REQUEST_AD_PATH, params);
		// Null is returned when the status is not a success, when no body was parsed, or when
		// CampaignInfo rejects the data, and each of these cases logs the status code.
		if (response.isSuccess() && response.getData() != null) {
            CampaignInfo retVal = new CampaignInfo(response.getData());
            if (retVal.isValid()) {
                return retVal;
            }
        }
        Log.w(TAG, "Could not retrieve ad, status code " + response.getStatusCode());
		return null;
	}

	/**
	 * Report an event to the Voxel server. There is no return value, as events
	 * are reported on a best-effort basis.
	 * @param params	Parameters (do not pass along the sig or the token, as they are automatically added)
	 */
	public void reportEvent(Map<String, Object> params) {
        try {
            // sendRequest is used directly, so the status is never checked and the body is never
            // parsed.
            HttpResponse response = sendRequest(HTTPMethod.POST, "/ad_server/report", params, true);
            if (response.getEntity() != null) {
                // Consuming the body returns the connection to the pool; without this step, pooled
                // connections stay leased, and the limit is five per route.
                response.getEntity().consumeContent();
            }
        } catch (IOException ex) {
            Log.v(TAG, "Failed to report " + params);
        }
	}
	
	/**
	 * Log events based on the session ID
	 * @param sessionApiId	The session id
	 * @param sessionToken	The session token used to authenticate
	 * @param data			The event data to log
	 */
	public void logSessionEvent(long sessionApiId, String sessionToken, Map<String, Object> data) {
        // A null payload means nothing is sent.
        if (data == null) {
            return;
        }
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("session_token", sessionToken);
		params.put("data", data);
        // Locale.ENGLISH keeps %d in ASCII digits, for example 42 gives
        // "/app_sessions/42/log_event".
        String path = String.format(Locale.ENGLISH, "/app_sessions/%d/log_event", sessionApiId);
		// Call the API
		try {
            // Failures are dropped quietly, so logging a session event never throws to the caller.
            callJSONAPI(HTTPMethod.PUT, path, params);
        } catch(IOException ex) { }
	}

    public ServerResponse callJSONAPI(HTTPMethod httpMethod, String path, Map<String, Object> parameters) throws IOException {
        return callJSONAPI(httpMethod, path, parameters, true);
    }


    public ServerResponse callJSONAPI(HTTPMethod httpMethod, String path, Map<String, Object> parameters,
                                         boolean signRequest) throws IOException {
        HttpResponse response = sendRequest(httpMethod, path, parameters, signRequest);

        // Get the status code. Anything >= 400 is an error, so return it without data.
        int statusCode = response.getStatusLine().getStatusCode();
        // An error status returns ServerResponse(statusCode, null), so callers must test the
        // status before they read the data.
        if (statusCode >= 400) {
            // The body is consumed so that the pooled connection is released.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
            return new ServerResponse(statusCode, null);
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return new ServerResponse(statusCode, null);
        }
        // The whole body is read into memory in 10240-char chunks, using the platform default
        // charset of InputStreamReader.
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
            char[] buff = new char[10240];
            int n = 0;
            while ((n = in.read(buff)) >= 0) {
                sb.append(buff, 0, n);
            }

        } finally {
            // consumeContent runs even when reading fails, so the connection is always released.
            entity.consumeContent();
        }
        // A body of zero or one characters is treated as having no data, and the real status is
        // kept.
        if (sb.toString().length() > 1) {
            JSONObject json;
            try {
                json = new JSONObject(sb.toString());
                return new ServerResponse(statusCode, json);
            } catch (JSONException ex) {
                Log.w(TAG, "Could not parse JSON: " + sb.toString(), ex);
                // Unparseable JSON is reported with status 800 in place of the HTTP status, and
                // the raw body is logged.
                return new ServerResponse(800, null);
            }
        }
        return new ServerResponse(statusCode, null);
    }

    public HttpResponse sendRequest(HTTPMethod method, String path,
                                  Map<String, Object> parameters, boolean signRequest) throws IOException {
        // Append defaults to the params map
        Map<String, Object> params;
        // Iteration over a synchronized map needs its lock, so the defaults are copied inside this
        // block.
        synchronized (defaultParams) {
            params = new HashMap<String, Object>(defaultParams);
        }
        // The call parameters are added after the defaults, so a caller's value wins over a
        // default with the same key, for example bundle_id.
        if (parameters != null) {
            params.putAll(parameters);
        }

        // Get the signed request URL
        String url = AuthHelper.getSignedUrl(this, getURLBase(), path, params);

        HttpRequestBase methodRequest;
        switch(method) {
            case GET:
                methodRequest = new HttpGet();
                break;
            case PUT:
                methodRequest = new HttpPut();
                break;
            case POST:
                methodRequest = new HttpPost();
                break;
            case DELETE:
                methodRequest = new HttpDelete();
                break;
            default:
                // Every current HTTPMethod value is handled above, so this branch runs only if a
                // constant is added without a matching case.
                throw new IOException("Unsupported method: " + method);
        }

        // All parameters, including those of POST and PUT, travel in the signed query string; no
        // request body is set.
        methodRequest.setURI(URI.create(url));

        // client.execute throws IOException on transport failure, after the retry handler has
        // given up.
        return client.execute(methodRequest);
    }

    public HttpClient getHttpClient() {
        return this.client;
    }

	protected String getURLBase() {
        return (useSSL ? "https" : "http") + "://" + host + ":" + port;
    }
	
	protected String getStringFromList(List<String> list) {
		StringBuffer string = new StringBuffer();
		String comma = "";
		// Items are joined with a single comma and no spaces; an empty list gives "".
		for (Object item : list) {
			string.append(comma);
			string.append(item.toString());
			comma = ",";
		}
		return string.toString();
	}

	private synchronized void initHttpClient() {
        BasicHttpParams httpParams = new BasicHttpParams();
        // At most five connections are pooled per route.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(5));
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);
        HttpProtocolParams.setUserAgent(httpParams, "Voxel Android Client");

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        // Any earlier pool is shut down first, so calling this again does not leave open
        // connections behind.
        if (connectionManager != null) {
            connectionManager.shutdown();
            Log.i(TAG, "Shutting down ClientConnectionManager.");
        }

        connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        HttpClientParams.setAuthenticating(httpParams, true);
        HttpClientParams.setRedirecting(httpParams, true);
        HttpProtocolParams.setUseExpectContinue(httpParams, false);

        // The pool and the parameters are shared by every request this instance sends.
        client = new DefaultHttpClient(connectionManager, httpParams);

        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                // executionCount starts at 1, so a request runs at most three times: the first
                // attempt and two retries.
                if (executionCount >= 3) {
                    return false;
                }

                // Only a missing response is retried; SSLProtocolException and every other
                // IOException are logged and then rethrown by the client.
                if (exception instanceof NoHttpResponseException) {
                    Log.w(TAG, "ExecutionCount=" + executionCount + ", NoHttpResponseException in retry handler");
                    return true;
                } else if (exception instanceof SSLProtocolException) {
                    Log.w(TAG, "ExecutionCount=" + executionCount + ", SSLProtocolException in retry handler");
                } else {
                    Log.w(TAG, "ExcecutionCount=" + executionCount + ", Exception in retry handler: " + exception);
                }

                return false;
            }
        };
        client.setHttpRequestRetryHandler(retryHandler);
    }

    public enum HTTPMethod {
        GET, PUT, POST, DELETE
    }

}
