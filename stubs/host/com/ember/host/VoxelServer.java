// Stand-in for the Voxel server: the API calls that the SDK makes, answered from the campaigns in
// the data file stand-ins/voxel.json; the static assets and creatives; and the VM port, where a
// streamed session connects with its session token. Each API request must carry the data file's
// token and be signed with its secret (sig = SHA-1 of secret, path and the sorted parameters).
package com.ember.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoxelServer extends StandInServer {
    public static final String DATACENTER = "dc-local";

    private final JSONObject data;
    private final ServerSocket vmSocket;
    private final Map<String, List<String>> vmLines = new ConcurrentHashMap<String, List<String>>();
    private int nextSessionId = 1;

    /** Server-side switches: whether the client may connect, and whether it is given test machines. */
    public volatile boolean enabled = true;
    public volatile boolean offerTestMachines = true;

    public VoxelServer() {
        try {
            data = new JSONObject(dataFile("voxel.json"));
            vmSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Thread acceptor = new Thread(this::acceptVmConnections, "voxel-vm");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getToken() {
        return data.optString("token");
    }

    public String getSecret() {
        return data.optString("secret");
    }

    /** @return the lines a session's client sent to the VM after its connection message */
    public List<String> vmLines(String sessionToken) {
        return vmLines.getOrDefault(sessionToken, Collections.<String>emptyList());
    }

    private JSONObject campaign(long id) {
        JSONArray campaigns = data.optJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            if (campaigns.optJSONObject(i).optLong("campaign_id") == id) {
                return campaigns.optJSONObject(i);
            }
        }
        return null;
    }

    @Override
    protected Reply answer(Request request, String rawQuery) throws Exception {
        if (request.path.startsWith("/static/") || request.path.startsWith("/files/")) {
            return file(request.path.substring(request.path.lastIndexOf('/') + 1));
        }
        if (!signatureValid(request)) {
            return json(401, "{\"error\":\"bad signature\"}");
        }
        String path = request.path;
        if (path.equals("/client_devices.json")) {
            JSONObject reply = new JSONObject().put("enabled", enabled).put("blur_enabled", true)
                    .put("fetch_ads", true).put("latency_test", data.optBoolean("latency_test", true))
                    .put("campaigns", new JSONArray()).put("disabled_campaigns", data.optJSONArray("disabled_campaigns"));
            JSONArray machines = new JSONArray();
            if (offerTestMachines) {
                machines.put(new JSONObject().put("datacenter", DATACENTER).put("host", "127.0.0.1").put("port", vmSocket.getLocalPort()));
            }
            return json(200, reply.put("test_machines", machines).toString());
        }
        if (path.equals("/ad_server/request_ad.json")) {
            String id = request.param("campaign_id");
            JSONObject campaign = id == null ? data.optJSONArray("campaigns").optJSONObject(0) : campaign(Long.parseLong(id));
            return campaign == null ? json(404, "{}") : json(200, campaign.toString());
        }
        if (path.equals("/app_sessions.json") && request.method.equals("POST")) {
            JSONObject campaign = campaign(Long.parseLong(request.param("campaign_id")));
            if (campaign == null) {
                return json(404, "{}");
            }
            int sessionId;
            synchronized (this) {
                sessionId = nextSessionId++;
            }
            String token = UUID.randomUUID().toString();
            vmLines.put(token, new CopyOnWriteArrayList<String>());
            return json(200, new JSONObject().put("host", "127.0.0.1").put("start_port", vmSocket.getLocalPort())
                    .put("session_id", sessionId).put("session_token", token).put("end_user_id", "user-" + sessionId)
                    .put("app", campaign.optJSONObject("app")).put("campaign", campaign).toString());
        }
        if (path.equals("/client_devices/test_complete") || path.equals("/ad_server/report")
                || path.matches("/app_sessions/\\d+/(log_event|update_metric)")) {
            return json(200, "{}");
        }
        return json(404, "{}");
    }

    private boolean signatureValid(Request request) throws Exception {
        if (!getToken().equals(request.param("token"))) {
            return false;
        }
        List<String[]> pairs = new ArrayList<String[]>();
        for (Map.Entry<String, List<String>> param : request.params.entrySet()) {
            if (!param.getKey().equals("sig")) {
                for (String value : param.getValue()) {
                    pairs.add(new String[] {param.getKey(), value});
                }
            }
        }
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder signed = new StringBuilder(getSecret()).append(request.path);
        for (String[] pair : pairs) {
            signed.append(pair[0]).append(pair[1]);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(signed.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(request.param("sig"));
    }

    private void acceptVmConnections() {
        while (true) {
            try {
                Socket client = vmSocket.accept();
                Thread session = new Thread(() -> serveVm(client), "voxel-vm-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * A session's client sends its connection message, then events and JSON, one line each; the
     * VM answers the stream size and closes the stream when the client asks it to close. A
     * connection that sends nothing is a latency probe.
     */
    private void serveVm(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String first = in.readLine();
            if (first == null) {
                return;
            }
            JSONObject start = new JSONObject(first);
            List<String> lines = vmLines.get(start.optString("session_token"));
            if (!"start".equals(start.optString("action")) || lines == null) {
                return;
            }
            OutputStream out = socket.getOutputStream();
            out.write("{\"width\":720,\"height\":1280}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
                if ("close".equals(new JSONObject(line).optString("action"))) {
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }
}
