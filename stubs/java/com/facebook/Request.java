// Stand-in for the Facebook Android SDK 3.x Graph requests; not the real SDK and no Facebook
// service. Requests are answered from a local JSON file: the path in the system property
// facebook.standin.file, else the resource com/facebook/facebook-standin.json. It holds
// "me" (the id that LoginButton signs in as) and the FQL tables "user" (uid, name, is_app_user,
// pic_square) and "friend" (uid1, uid2).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    /** SELECT columns FROM table [WHERE column = me() | WHERE column IN (subquery)] */
    private static final Pattern FQL = Pattern.compile(
            "(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*(=|IN)\\s*(.+?))?\\s*");

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private GraphUserCallback userCallback;

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET);
        request.userCallback = callback;
        return request;
    }

    /**
     * Answers "me" ({"id", "name"}) and "/fql" with parameter q ({"data": rows}); on any failure
     * the response holds no graph object.
     */
    public Response executeAndWait() {
        try {
            if (session == null || !session.isOpened())
                throw new IllegalStateException("session not open");
            JSONObject data = Data();
            String me = session.getUserId();
            String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
            if (path.equals("me")) {
                JSONArray rows = Query(data, me, "SELECT uid, name FROM user WHERE uid = me()");
                JSONObject user = new JSONObject();
                user.put("id", rows.getJSONObject(0).get("uid"));
                user.put("name", rows.getJSONObject(0).get("name"));
                return new Response(new GraphUser(user));
            }
            if (path.equals("fql"))
                return new Response(new GraphObject(new JSONObject().put("data", Query(data, me, parameters.getString("q")))));
            throw new IllegalArgumentException("graph path not served: " + graphPath);
        } catch (Exception e) {
            Log.w("FacebookStandIn", "request " + graphPath + " failed", e);
            return new Response(null);
        }
    }

    /** Runs the request on the main thread and hands the answer to the callback there. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = executeAndWait();
                if (userCallback != null)
                    userCallback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        });
    }

    static JSONObject Data() throws IOException, JSONException {
        String file = System.getProperty("facebook.standin.file");
        InputStream in = file != null ? new FileInputStream(file) : Request.class.getResourceAsStream("facebook-standin.json");
        if (in == null)
            throw new IOException("facebook-standin.json not found");
        try {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            in.close();
        }
    }

    private static JSONArray Query(JSONObject data, String me, String fql) throws JSONException {
        Matcher m = FQL.matcher(fql);
        if (!m.matches())
            throw new JSONException("FQL not served: " + fql);
        HashSet<String> allowed = null;
        if (m.group(3) != null) {
            allowed = new HashSet<String>();
            String value = m.group(5).trim();
            if (value.equalsIgnoreCase("me()")) {
                allowed.add(me);
            } else if (value.startsWith("(") && value.endsWith(")")) {
                JSONArray sub = Query(data, me, value.substring(1, value.length() - 1));
                for (int i = 0; i < sub.length(); i++) {
                    JSONObject row = sub.getJSONObject(i);
                    allowed.add(row.getString(row.keys().next()));
                }
            } else {
                throw new JSONException("FQL condition not served: " + value);
            }
        }
        String[] columns = m.group(1).split("\\s*,\\s*");
        JSONArray table = data.getJSONArray(m.group(2));
        JSONArray result = new JSONArray();
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            if (allowed != null && !allowed.contains(row.getString(m.group(3))))
                continue;
            JSONObject out = new JSONObject();
            for (String column : columns)
                out.put(column, row.get(column));
            result.put(out);
        }
        return result;
    }
}
