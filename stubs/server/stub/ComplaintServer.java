/*
 * Serves HTTP on loopback, routing every path to one handler that logs each request as "NAME body"
 * in received, decodes the form body and picks an action by the path's last segment. Complaints
 * come from a JSON array file read once in the constructor and live only in memory. List actions
 * filter by status, poster email and, for type Campus, location type; change actions find a
 * complaintId, then remove it, set remarks or overwrite four fields. An unmatched id gives
 * errorCode 1; an unknown name or JSON error gives an empty 404.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the complaint server, which can't be had. It answers the app's form POSTs under
 * .../rest/service/NAME on 127.0.0.1 with {"errorCode": 0, "responseObject": [...]}, or a non-zero
 * errorCode where the complaint is unknown. Complaints are loaded from a JSON data file at start and
 * kept in memory, where remarks, updates and removals really change them.
 */
public class ComplaintServer {

    /** Each request received, as "NAME form-body", in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private final List<JSONObject> complaints = new ArrayList<JSONObject>();
    private final HttpServer server;

    public ComplaintServer(int port, String dataFile) throws IOException, JSONException {
        JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (int i = 0; i < data.length(); i++) {
            complaints.add(data.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on its own: -Dstub.server.port (18080) and -Dstub.server.data. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("stub.server.port", "18080"));
        new ComplaintServer(port, System.getProperty("stub.server.data", "stubs/server/complaints.json"));
        System.out.println("Complaint server stand-in on http://127.0.0.1:" + port + "/MHInfracare/rest/service/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(name + " " + body);
        String answer;
        try {
            answer = answer(name, form(body));
        } catch (JSONException e) {
            answer = null;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private synchronized String answer(String name, Map<String, String> form) throws JSONException {
        switch (name) {
            case "getMyComplaints":
                return list(form, null, form.get("postedByEmail"));
            case "getAllComplaints":
                return list(form, "Pending", null);
            case "getAllInProgressComplaints":
                return list(form, "In Progress", null);
            case "getAllResolvedComplaints":
                return list(form, "Resolved", null);
            case "addRemarkForComplaint":
            case "removeComplaint":
            case "updateComplaint":
                return change(name, form);
            default:
                return null;
        }
    }

    private String list(Map<String, String> form, String status, String postedByEmail) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject complaint : complaints) {
            if ((status == null || status.equals(complaint.getString("status")))
                    && (postedByEmail == null || postedByEmail.equals(complaint.getString("postedByEmail")))
                    && (!"Campus".equals(form.get("type")) || "Campus".equals(complaint.getString("locationType")))) {
                found.put(complaint);
            }
        }
        return reply(0, found);
    }

    private String change(String name, Map<String, String> form) throws JSONException {
        for (JSONObject complaint : complaints) {
            if (complaint.getString("complaintId").equals(form.get("complaintId"))) {
                if (name.equals("removeComplaint")) {
                    complaints.remove(complaint);
                } else if (name.equals("addRemarkForComplaint")) {
                    complaint.put("remarks", form.get("remark"));
                } else {
                    for (String key : new String[] {"description", "locationAddress", "locationType", "complaintType"}) {
                        complaint.put(key, form.get(key));
                    }
                }
                return reply(0, new JSONArray().put(complaint));
            }
        }
        return reply(1, new JSONArray());
    }

    private static String reply(int errorCode, JSONArray responseObject) throws JSONException {
        return new JSONObject().put("errorCode", errorCode).put("responseObject", responseObject).toString();
    }
}
