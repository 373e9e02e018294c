/*
 * Stand-in for the maker's servers, NOT the real service: a small in-memory replacement of the
 * master web API (HTTPS form POSTs answered with JSON) and of the device server (TLS on ports 802
 * and 803 for cameras, 804 for viewers, framed XML remote calls and image frames), so that the app
 * can run against this machine. Every answer is computed from what clients sent before; nothing is
 * kept on disk. Start: java -cp stubs/server stubs/server/standin/StandInServer.java [webPort]
 * Settings: -Dstandin.host=ADDRESS (default 127.0.0.1), the address the device server listens on
 * and the one that Device/GetServer and each camera's server answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInServer {
    static final String HOST = System.getProperty("standin.host", "127.0.0.1");
    static final int IMAGE_PORT = 802, SETTINGS_PORT = 803, VIEWER_PORT = 804;
    static final String KEY_PASSWORD = "standin";
    static final String PKG = "net.ixlavia.cloudcamera.";
    static final int OWNER = 999;
    static final UUID NO_EVENT = new UUID(0, 0);

    static class Account {
        String name, fbID;
    }

    static class Device {
        long id;
        String owner, name, msgID, settings;
        Map<String, Integer> shares = new HashMap<>();
    }

    static class Link {
        String owner, viewer;
        boolean accepted;
    }

    static class Event {
        UUID id;
        long device, trigger, start, source, lastChange;
        int orientation;
        boolean finished, deleted, viewed, alertViewers;
    }

    static class Image {
        UUID id, event;
        long camera;
        boolean last;
        byte[] frame;
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<Long, Device> devices = new HashMap<>();
    final List<Link> links = new ArrayList<>();
    final Map<UUID, Event> events = new LinkedHashMap<>();
    final Map<UUID, Image> images = new LinkedHashMap<>();
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    final List<SSLServerSocket> listeners = new ArrayList<>();
    /**
     * The store's record of purchases (signature and JSON), as the maker's server would check them
     * with the store: empty, but for a test's own (GiveTestPurchase).
     */
    final Set<String> testPurchases = ConcurrentHashMap.newKeySet();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    HttpsServer web;
    long lastChange = 0;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Start(port);
        System.out.println("Stand-in server: https://localhost:" + port + "/, device server " + HOST + ":802-804");
        Thread.currentThread().join();
    }

    /**
     * Starts the web API on webPort and the device server on 802-804; Stop frees the ports again.
     */
    public static StandInServer Start(int webPort) throws Exception {
        StandInServer server = new StandInServer();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("server.p12")) {
            ks.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        InetAddress address = InetAddress.getByName(HOST);

        server.web = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), webPort), 0);
        server.web.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.web.createContext("/", server::Web);
        server.web.setExecutor(Executors.newCachedThreadPool());
        server.web.start();
        for (int port : new int[] {IMAGE_PORT, SETTINGS_PORT, VIEWER_PORT}) {
            SSLServerSocket listener = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, address);
            server.listeners.add(listener);
            Thread t = new Thread(() -> server.Accept(listener, port), "Stand-in accept " + port);
            t.setDaemon(true);
            t.start();
        }
        server.timer.scheduleWithFixedDelay(() -> {
            try {
                server.UpdateAllStreams();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1, 1, TimeUnit.SECONDS);
        return server;
    }

    /**
     * For tests only: the store has sold this purchase, as the billing stand-in's GiveTestPurchase
     * has it on the phone.
     */
    public void GiveTestPurchase(String json, String signature) {
        testPurchases.add(signature + json);
    }

    public void Stop() {
        web.stop(0);
        ((ExecutorService) web.getExecutor()).shutdownNow();
        timer.shutdownNow();
        for (SSLServerSocket listener : listeners) {
            Close(listener);
        }
        for (Conn c : conns) {
            c.Close();
        }
    }

    static void Close(java.io.Closeable c) {
        try {
            c.close();
        } catch (Exception e) {
            // already closed
        }
    }

    /* ---------------------------------------------------------------------------------------- *
     * Web API: POST <Controller>/<Action>, form fields in, WebResponse JSON (or a number) out.  *
     * ---------------------------------------------------------------------------------------- */

    void Web(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String reply;
        synchronized (this) {
            reply = Answer(ex.getRequestURI().getPath().substring(1), p);
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    String Answer(String path, Map<String, String> p) {
        if (path.equals("Device/CheckUnique")) {
            Long id = ParseLong(p.get("deviceID"));
            return id == null ? "-1" : devices.containsKey(id) ? "0" : "1";
        }
        Map<String, Object> r = new LinkedHashMap<>();
        String user = p.get("username");
        Account account = user == null ? null : accounts.get(user);
        Long id = ParseLong(p.get("deviceID"));
        Device device = id == null ? null : devices.get(id);
        boolean owned = device != null && device.owner.equals(user);
        if (p.get("token") == null || p.get("token").isEmpty()) {
            r.put("tokenValid", false);
        } else if (user == null || user.trim().isEmpty()) {
            r.put("userNameInvalid", true);
        } else if (path.equals("Account/VerifyOrCreate")) {
            if (account == null) {
                account = new Account();
                account.name = user;
                accounts.put(user, account);
                r.put("accountCreated", true);
            }
            r.put("success", true);
        } else if (account == null) {
            r.put("userNameInvalid", true);
        } else if (path.equals("Device/Add")) {
            if (id == null) {
                r.put("deviceValid", false);
            } else if (device != null && !owned) {
                r.put("idDuplicate", true);
            } else {
                if (device == null) {
                    device = new Device();
                    device.id = id;
                    device.owner = user;
                    device.name = FreeName(user);
                    device.settings = DefaultSettings();
                    devices.put(id, device);
                }
                r.put("success", true);
            }
        } else if (path.startsWith("Device/") && !owned) {
            r.put("deviceValid", false);
        } else {
            Web(path, p, account, device, r);
        }
        return Json(r);
    }

    /**
     * Calls that need a known account and, for Device/..., a device the account owns.
     */
    void Web(String path, Map<String, String> p, Account account, Device device, Map<String, Object> r) {
        String user = account.name;
        boolean success = true;
        switch (path) {
            case "Account/DeleteUser":
                accounts.remove(user);
                devices.values().removeIf(d -> d.owner.equals(user));
                links.removeIf(l -> l.owner.equals(user) || l.viewer.equals(user));
                for (Device d : devices.values()) {
                    d.shares.remove(user);
                }
                break;
            case "Account/GetCameras":
                List<Object> cams = new ArrayList<>();
                for (Device d : devices.values()) {
                    int level = Level(user, d.id);
                    if (level > 0) {
                        cams.add(Map.of("deviceID", d.id, "name", d.name, "server", HOST, "owner", d.owner, "permission", level));
                    }
                }
                r.put("data", Json(cams));
                break;
            case "Device/GetServer":
                r.put("data", HOST);
                break;
            case "Device/Delete":
                devices.remove(device.id);
                break;
            case "Device/ChangeName":
                String name = p.get("name");
                boolean taken = name == null || devices.values().stream().anyMatch(d -> d != device && d.owner.equals(user) && d.name.equals(name));
                if (!taken) {
                    device.name = name;
                }
                r.put("data", taken ? "-2" : "1");
                break;
            case "Device/SetMsgID":
                device.msgID = p.get("msgID");
                success = device.msgID != null;
                break;
            case "Device/ResetMsgID":
                device.msgID = null;
                break;
            case "Viewer/SetFacebookID":
                // No Facebook here: the Facebook stand-in's token ("standin-" and the user's id)
                // gives this user's Facebook id, which friend lists and links name.
                String fbToken = p.get("facebookToken");
                account.fbID = fbToken == null ? null : fbToken.substring(fbToken.indexOf('-') + 1);
                success = account.fbID != null;
                break;
            case "Viewer/CreateLinkFromFacebook":
                String friends = p.get("friendList");
                success = friends != null;
                for (String fbID : success ? friends.split(",") : new String[0]) {
                    for (Account friend : accounts.values()) {
                        if (fbID.equals(friend.fbID) && FindLink(user, friend.name) == null) {
                            Link link = new Link();
                            link.owner = user;
                            link.viewer = friend.name;
                            links.add(link);
                        }
                    }
                }
                break;
            case "Viewer/GetLinks":
                List<Object> list = new ArrayList<>();
                for (Link l : links) {
                    if (l.owner.equals(user) || l.viewer.equals(user)) {
                        Map<String, Object> info = new LinkedHashMap<>();
                        info.put("owner", l.owner);
                        info.put("ownerName", l.owner);
                        info.put("ownerfbID", accounts.get(l.owner).fbID);
                        info.put("viewer", l.viewer);
                        info.put("viewerName", l.viewer);
                        info.put("viewerfbID", accounts.get(l.viewer).fbID);
                        info.put("accepted", l.accepted);
                        list.add(info);
                    }
                }
                r.put("data", Json(list));
                break;
            case "Viewer/AcceptLink":
                Link link = FindLink(p.get("linkedUser"), user);
                success = link != null && link.viewer.equals(user);
                if (success) {
                    link.accepted = true;
                }
                break;
            case "Viewer/DeleteLink":
                String other = p.get("linkedUser");
                success = links.removeIf(l -> l == FindLink(user, other));
                for (Device d : devices.values()) {
                    if (d.owner.equals(user)) {
                        d.shares.remove(other);
                    } else if (d.owner.equals(other)) {
                        d.shares.remove(user);
                    }
                }
                break;
            case "Viewer/GetSharedCameras":
                List<Object> shares = new ArrayList<>();
                for (Device d : devices.values()) {
                    for (Map.Entry<String, Integer> s : d.shares.entrySet()) {
                        if (d.owner.equals(user) || s.getKey().equals(user)) {
                            shares.add(Map.of("owner", d.owner, "viewer", s.getKey(), "camID", d.id, "level", s.getValue()));
                        }
                    }
                }
                r.put("data", Json(shares));
                break;
            case "Viewer/ShareCamera":
                Device camera = devices.get(ParseLong(p.get("deviceID")));
                String viewer = p.get("viewer");
                Long level = ParseLong(p.get("level"));
                if (camera == null || !camera.owner.equals(user)) {
                    r.put("deviceValid", false);
                    success = false;
                } else if (level == null || viewer == null || FindLink(user, viewer) == null) {
                    r.put("permissionFail", true);
                    success = false;
                } else if (level <= 0) {
                    camera.shares.remove(viewer);
                } else {
                    camera.shares.put(viewer, (int) (long) level);
                }
                break;
            default:
                r.put("internalFail", true);
                success = false;
        }
        r.put("success", success);
    }

    Link FindLink(String a, String b) {
        for (Link l : links) {
            if ((l.owner.equals(a) && l.viewer.equals(b)) || (l.owner.equals(b) && l.viewer.equals(a))) {
                return l;
            }
        }
        return null;
    }

    String FreeName(String user) {
        for (int n = 1; ; n++) {
            String name = "Camera " + n;
            if (devices.values().stream().noneMatch(d -> d.owner.equals(user) && d.name.equals(name))) {
                return name;
            }
        }
    }

    /**
     * OWNER for the owner, the shared level for a viewer it was shared with, else 0.
     */
    synchronized int Level(String user, long deviceID) {
        Device d = devices.get(deviceID);
        if (d == null || user == null) {
            return 0;
        }
        return d.owner.equals(user) ? OWNER : d.shares.getOrDefault(user, 0);
    }

    static Long ParseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return null;
        }
    }

    static String Json(Object o) {
        if (o instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        if (o instanceof Map) {
            List<String> fields = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() != null) {
                    fields.add(Json(e.getKey()) + ":" + Json(e.getValue()));
                }
            }
            return "{" + String.join(",", fields) + "}";
        }
        if (o instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) o) {
                items.add(Json(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        return String.valueOf(o);
    }

    /* ---------------------------------------------------------------------------------------- *
     * Device server                                                                            *
     * ---------------------------------------------------------------------------------------- */

    void Accept(SSLServerSocket listener, int port) {
        while (!listener.isClosed()) {
            try {
                Conn c = new Conn((SSLSocket) listener.accept(), port);
                conns.add(c);
                new Thread(c::Run, "Stand-in conn " + port).start();
            } catch (IOException e) {
                // closed by Stop, or a failed handshake
            }
        }
    }

    /**
     * Every authenticated viewer connection of a user who may see the camera.
     */
    List<Conn> Viewers(long camera) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns) {
            if (c.port == VIEWER_PORT && c.authenticated && Level(c.user, camera) > 0) {
                list.add(c);
            }
        }
        return list;
    }

    Conn Camera(long camera, int port) {
        Conn found = null;
        for (Conn c : conns) {
            if (c.port == port && c.authenticated && c.id == camera) {
                found = c;
            }
        }
        return found;
    }

    /**
     * LIVE (2) while a viewer asked for the stream within the camera's liveTimeout, THUMB (1)
     * while any viewer that may see it is connected, else IDLE (0). Only changes are sent.
     */
    void UpdateStream(long camera) {
        Conn cam = Camera(camera, IMAGE_PORT);
        if (cam == null) {
            return;
        }
        long timeout = ParseLong(Field(SettingsOf(camera), "liveTimeout"));
        int state = 0;
        for (Conn v : Viewers(camera)) {
            boolean live = v.liveCamera == camera && System.currentTimeMillis() - v.liveTime < timeout;
            state = Math.max(state, live ? 2 : 1);
        }
        synchronized (this) {
            if (state == cam.streamState) {
                return;
            }
            cam.streamState = state;
        }
        cam.Relay("XCSetStreamState", Arg("Int32", Item("java.lang.Integer", state)));
    }

    void UpdateAllStreams() {
        for (Conn c : conns) {
            if (c.port == IMAGE_PORT && c.authenticated) {
                UpdateStream(c.id);
            }
        }
    }

    synchronized String SettingsOf(long camera) {
        Device d = devices.get(camera);
        return d == null ? DefaultSettings() : d.settings;
    }

    synchronized long NextChange() {
        lastChange = Math.max(lastChange + 1, System.currentTimeMillis());
        return lastChange;
    }

    /**
     * The settings a new camera starts with, as CameraSettings XML fields; viewers change them.
     */
    static String DefaultSettings() {
        String rule = F("enabled", true) + F("motionTrigger", true) + F("playsAudio", false) + F("recordsVideo", true)
                + F("sendsTextAlert", false) + F("volume", 0.5f) + F("alertViewers", true) + F("onlyActiveWhenCameraOff", false)
                + F("delay", 0) + F("runTime", 10000) + F("maxTime", 60000) + F("lockout", 0) + F("audioFile", 0)
                + F("minActive", 0) + F("alertTextString", "Alert") + F("alarmSource", 0);
        byte[] blocks = new byte[512];
        Arrays.fill(blocks, (byte) 0xFF);
        return F("on", true) + F("armed", false) + F("settingTime", System.currentTimeMillis()) + F("eventFrameInterval", 2000)
                + F("liveFrameInterval", 2000) + F("liveTimeout", 30000) + F("motionthreshold", 400) + F("minBlocks", 100)
                + F("motionEnabledBlocks", blocks) + F("mute", true) + F("volume", 0.5f) + F("flashOnRecording", false)
                + F("flashOnViewing", false) + F("maxPreroll", 2) + F("scheduleEnabled", false) + F("scheduleStartTime", 0)
                + F("currentSchedule", new byte[336]) + "<rules><rule>" + rule + "</rule></rules>" + F("eventStream", 2)
                + F("liveStream", 1);
    }

    /**
     * Answers one call of an authenticated client with the XML of its Return element.
     */
    String Call(Conn c, String name, List<Element> args) {
        long now = System.currentTimeMillis();
        switch (c.port + " " + name) {
            case "802 XCUploadEvent": {
                Element item = Value(args.get(0));
                Event e = new Event();
                e.id = UUID.fromString(Field(item, "eventID"));
                e.device = c.id;
                e.trigger = ParseLong(Field(item, "triggerTime"));
                e.start = ParseLong(Field(item, "recordStart"));
                e.source = ParseLong(Field(item, "source"));
                e.finished = Boolean.parseBoolean(Field(item, "finished"));
                e.alertViewers = Boolean.parseBoolean(Field(item, "alertViewers"));
                String orientation = Field(item, "thumbOrientation");
                e.orientation = orientation == null ? 0 : Integer.parseInt(orientation);
                e.lastChange = NextChange();
                String xml;
                synchronized (this) {
                    events.put(e.id, e);
                    xml = EventXml(e, false, false);
                }
                for (Conn v : Viewers(c.id)) {
                    v.Relay("XCNotifyEventUploaded", Arg("CamEvent", Item("shared.CamEvent", xml)));
                }
                return Return("Boolean", Item("java.lang.Boolean", true));
            }
            case "803 XCGetDeviceSettings":
                return Return("CameraSettings", Item("shared.CameraSettings", SettingsOf(c.id)));
            case "804 XCGetDeviceStatus": {
                List<String> list = new ArrayList<>();
                for (Element item : Values(args.get(0))) {
                    long id = ParseLong(item.getTextContent().trim());
                    int level = Level(c.user, id);
                    boolean hasSettings = level > 0;
                    list.add(Item("viewer.cameras.CamStatus", F("deviceID", id) + F("permission", level) + F("hasSettings", hasSettings)
                            + (hasSettings ? "<settings>" + SettingsOf(id) + "</settings>" : "")
                            + F("online", level > 0 && Camera(id, IMAGE_PORT) != null)));
                }
                return Return("CamStatus[]", List(list));
            }
            case "804 XCRequestStream": {
                long camera = LongArg(args.get(0));
                long result = Level(c.user, camera) <= 0 ? -1 : Camera(camera, IMAGE_PORT) == null ? -6 : 0;
                if (result == 0) {
                    long old = c.liveCamera;
                    c.liveCamera = camera;
                    c.liveTime = now;
                    UpdateStream(old);
                    UpdateStream(camera);
                }
                return Return("Int64", Item("java.lang.Long", result));
            }
            case "804 XCStopStream": {
                long old = c.liveCamera;
                c.liveCamera = -1;
                UpdateStream(old);
                return Return("Boolean", Item("java.lang.Boolean", true));
            }
            case "804 XCSetDeviceSettings": {
                List<Element> ids = Values(args.get(0)), settings = Values(args.get(1));
                boolean all = ids.size() == settings.size();
                for (int i = 0; all && i < ids.size(); i++) {
                    long id = ParseLong(ids.get(i).getTextContent().trim());
                    if (Level(c.user, id) < 2) {
                        all = false;
                        continue;
                    }
                    String xml = Fields(settings.get(i));
                    synchronized (this) {
                        devices.get(id).settings = xml;
                    }
                    Conn cam = Camera(id, SETTINGS_PORT);
                    if (cam != null) {
                        cam.Relay("XCUpdateCamSettings", Arg("CameraSettings", Item("shared.CameraSettings", xml)));
                    }
                    for (Conn v : Viewers(id)) {
                        if (v != c) {
                            v.Relay("XCUpdateCameraSettings", Arg("Int64", Item("java.lang.Long", id)),
                                    Arg("CameraSettings", Item("shared.CameraSettings", xml)));
                        }
                    }
                }
                return Return("Boolean", Item("java.lang.Boolean", all));
            }
            case "804 XCTriggerEvent": {
                long camera = LongArg(args.get(0));
                Conn cam = Level(c.user, camera) < 2 ? null : Camera(camera, SETTINGS_PORT);
                if (cam != null) {
                    cam.Relay("XCTriggerEvent", Arg("Int64", Item("java.lang.Long", c.id)));
                }
                return Return("Boolean", Item("java.lang.Boolean", cam != null));
            }
            case "804 XCVerifySubscription": {
                // The store sells nothing here: only a purchase that a test gave it verifies
                Element sub = Value(args.get(0));
                boolean sold = testPurchases.contains(Field(sub, "signature") + Field(sub, "bundle"));
                return Return("SubscriptionResponse", Item("shared.billing.SubscriptionResponse", F("status", sold ? "OK" : "INVALID")));
            }
            case "804 XCCancelSubscription":
                return Return("SubscriptionResponse", Item("shared.billing.SubscriptionResponse", F("status", "INVALID")));
            case "804 XCGetEventsChangedAfter": {
                // The first argument is the camera's device ID.
                long camera = LongArg(args.get(0)), after = LongArg(args.get(1)), max = LongArg(args.get(2));
                List<String> list = new ArrayList<>();
                synchronized (this) {
                    if (Level(c.user, camera) > 0) {
                        events.values().stream().filter(e -> e.device == camera && e.lastChange >= after)
                                .sorted((a, b) -> Long.compare(a.lastChange, b.lastChange)).limit(max)
                                .forEach(e -> list.add(Item("shared.CamEvent", EventXml(e, false, false))));
                    }
                }
                return Return("CamEvent[]", List(list));
            }
            case "804 XCGetEvents":
            case "804 XCGetEventsWithImages":
            case "804 XCCheckEventsExist": {
                long camera = LongArg(args.get(0));
                List<String> list = new ArrayList<>();
                synchronized (this) {
                    for (Element item : Values(args.get(1))) {
                        Event e = events.get(UUID.fromString(item.getTextContent().trim()));
                        boolean exists = e != null && e.device == camera && !e.deleted && Level(c.user, camera) > 0;
                        if (name.equals("XCCheckEventsExist")) {
                            list.add(Item("java.lang.Boolean", exists));
                        } else if (exists) {
                            list.add(Item("shared.CamEvent", EventXml(e, name.equals("XCGetEvents"), !name.equals("XCGetEvents"))));
                        }
                    }
                }
                return Return(name.equals("XCCheckEventsExist") ? "Boolean[]" : "CamEvent[]", List(list));
            }
            case "804 XCDeleteEvent": {
                UUID id = UUID.fromString(Value(args.get(0)).getTextContent().trim());
                long camera = LongArg(args.get(1));
                boolean deleted = false;
                synchronized (this) {
                    Event e = events.get(id);
                    if (e != null && e.device == camera && Level(c.user, camera) >= 2) {
                        e.deleted = true;
                        e.lastChange = NextChange();
                        images.values().removeIf(i -> i.event.equals(id));
                        deleted = true;
                    }
                }
                return Return("Boolean", Item("java.lang.Boolean", deleted));
            }
            case "804 XCMarkEventsRead": {
                Map<Conn, List<String>> notify = new HashMap<>();
                synchronized (this) {
                    for (Element item : Values(args.get(0))) {
                        Event e = events.get(UUID.fromString(item.getTextContent().trim()));
                        if (e != null && Level(c.user, e.device) > 0) {
                            e.viewed = true;
                            e.lastChange = NextChange();
                            for (Conn v : Viewers(e.device)) {
                                notify.computeIfAbsent(v, k -> new ArrayList<>()).add(Item("java.util.UUID", e.id));
                            }
                        }
                    }
                }
                notify.remove(c);
                notify.forEach((v, ids) -> v.Relay("XCNotifyEventsRead", Arg("UUID[]", List(ids)), Arg("Boolean", Item("java.lang.Boolean", true))));
                return Return("Boolean", Item("java.lang.Boolean", true));
            }
            case "804 XCImageRequest": {
                boolean thumbs = Boolean.parseBoolean(Value(args.get(1)).getTextContent().trim());
                List<byte[]> frames = new ArrayList<>();
                synchronized (this) {
                    for (Element item : Values(args.get(0))) {
                        Image i = images.get(UUID.fromString(item.getTextContent().trim()));
                        if (i != null && Level(c.user, i.camera) > 0) {
                            frames.add(thumbs ? WithThumb(i.frame) : i.frame);
                        }
                    }
                }
                c.calls.execute(() -> frames.forEach(f -> c.Send(4, f)));
                return Return("Boolean", Item("java.lang.Boolean", true));
            }
            default:
                return "<Return type=\"Void\"/>";
        }
    }

    /**
     * A camera's image frame: event images are kept for XCImageRequest, stream images go on to
     * the viewers, live ones only to those that asked for this camera's stream.
     */
    void Frame(Conn camera, byte[] frame) {
        String json = new String(frame, 4, LittleInt(frame, 0), StandardCharsets.ISO_8859_1);
        UUID event = UUID.fromString(JsonField(json, "eventID"));
        if (!event.equals(NO_EVENT)) {
            Image i = new Image();
            i.id = UUID.fromString(JsonField(json, "ID"));
            i.event = event;
            i.camera = camera.id;
            i.last = Boolean.parseBoolean(JsonField(json, "lastEventImage"));
            i.frame = frame;
            synchronized (this) {
                images.put(i.id, i);
                Event e = events.get(event);
                if (e != null && i.last) {
                    e.lastChange = NextChange();
                }
            }
            return;
        }
        boolean live = Boolean.parseBoolean(JsonField(json, "liveImage"));
        for (Conn v : Viewers(camera.id)) {
            if (!live || (v.liveCamera == camera.id)) {
                v.Send(4, frame);
            }
        }
    }

    String EventXml(Event e, boolean thumbnail, boolean withImages) {
        List<Image> list = new ArrayList<>();
        for (Image i : images.values()) {
            if (i.event.equals(e.id)) {
                list.add(i);
            }
        }
        StringBuilder b = new StringBuilder(F("eventID", e.id) + F("deviceID", e.device) + F("triggerTime", e.trigger)
                + F("recordStart", e.start) + F("source", e.source)
                + F("finished", e.finished || list.stream().anyMatch(i -> i.last)) + F("thumbOrientation", e.orientation)
                + F("lastChange", e.lastChange) + F("deleted", e.deleted) + F("alertViewers", e.alertViewers) + F("viewed", e.viewed));
        if (withImages) {
            b.append("<eventImages>");
            list.forEach(i -> b.append(F("image", i.id)));
            b.append("</eventImages>");
        }
        if (thumbnail) {
            b.append(F("hasThumbnail", !list.isEmpty()));
            if (!list.isEmpty()) {
                byte[] f = list.get(0).frame;
                int start = DataStart(f);
                b.append(F("thumbnail", Arrays.copyOfRange(f, start + 4, start + 4 + LittleInt(f, start))));
            }
        }
        return b.toString();
    }

    /* ---------------------------------------------------------------------------------------- *
     * Image frames: jsonLen | json | [motionLen | motion] | [thumbLen | thumb] | [dataLen | data] *
     * ---------------------------------------------------------------------------------------- */

    static int LittleInt(byte[] b, int at) {
        return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static String JsonField(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Offset of the data section's length, after the motion and thumbnail sections.
     */
    static int DataStart(byte[] frame) {
        int jsonLength = LittleInt(frame, 0);
        String json = new String(frame, 4, jsonLength, StandardCharsets.ISO_8859_1);
        int at = 4 + jsonLength;
        for (String section : new String[] {"hasMotion", "hasThumb"}) {
            if (Boolean.parseBoolean(JsonField(json, section))) {
                at += 4 + LittleInt(frame, at);
            }
        }
        return at;
    }

    /**
     * The same frame with the JPEG also sent as its thumbnail, the form the viewer's event sync
     * asks for.
     */
    static byte[] WithThumb(byte[] frame) {
        int jsonLength = LittleInt(frame, 0);
        String json = new String(frame, 4, jsonLength, StandardCharsets.ISO_8859_1);
        if (!json.contains("\"hasThumb\":false") || !json.contains("\"hasData\":true")) {
            return frame;
        }
        byte[] newJson = json.replace("\"hasThumb\":false", "\"hasThumb\":true").getBytes(StandardCharsets.ISO_8859_1);
        int data = DataStart(frame);
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length * 2);
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(newJson.length).array());
        out.writeBytes(newJson);
        out.write(frame, 4 + jsonLength, data - 4 - jsonLength);
        out.write(frame, data, frame.length - data);
        out.write(frame, data, frame.length - data);
        return out.toByteArray();
    }

    /* ---------------------------------------------------------------------------------------- *
     * XML of the app's XmlSync: <FuncCall>/<FuncAck>, <Arg>/<Return> holding <item> or <list>   *
     * ---------------------------------------------------------------------------------------- */

    static String Esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : c > 126 ? "&#" + (int) c + ";" : String.valueOf(c));
        }
        return b.toString();
    }

    /**
     * One field of a payload object; byte arrays as Base64.
     */
    static String F(String name, Object value) {
        String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value);
        return "<" + name + ">" + Esc(text) + "</" + name + ">";
    }

    /**
     * A value: java.lang/java.util classes hold text, the app's payload classes hold fields.
     */
    static String Item(String type, Object content) {
        boolean app = !type.startsWith("java.");
        return "<item class=\"" + (app ? PKG + type : type) + "\">" + (app ? content : Esc(String.valueOf(content))) + "</item>";
    }

    static String List(List<String> items) {
        return items.isEmpty() ? "<list/>" : "<list>" + String.join("", items) + "</list>";
    }

    static String Arg(String type, String value) {
        return "<Arg type=\"" + type + "\">" + value + "</Arg>";
    }

    static String Return(String type, String value) {
        return "<Return type=\"" + type + "\">" + value + "</Return>";
    }

    static List<Element> Children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element Child(Element e, String name) {
        List<Element> list = Children(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static String Field(Element e, String name) {
        Element child = Child(e, name);
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * A field of a stored fields string, such as liveTimeout of the settings.
     */
    static String Field(String fields, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(fields);
        return m.find() ? m.group(1) : null;
    }

    static Element Value(Element arg) {
        return Child(arg, "item");
    }

    static List<Element> Values(Element arg) {
        return Children(Child(arg, "list"), "item");
    }

    static long LongArg(Element arg) {
        return ParseLong(Value(arg).getTextContent().trim());
    }

    /**
     * The fields of a received object, written back without the sender's type and length
     * attributes.
     */
    static String Fields(Element e) {
        StringBuilder b = new StringBuilder();
        for (Element child : Children(e, null)) {
            String inner = Children(child, null).isEmpty() ? Esc(child.getTextContent()) : Fields(child);
            b.append('<').append(child.getNodeName()).append('>').append(inner).append("</").append(child.getNodeName()).append('>');
        }
        return b.toString();
    }

    /**
     * One TLS connection of a camera (802 images, 803 settings) or a viewer (804).
     */
    class Conn {
        final SSLSocket socket;
        final int port;
        /**
         * Calls to this client, one at a time and in order, off the reading threads.
         */
        final ExecutorService calls = Executors.newSingleThreadExecutor();
        final Map<String, CompletableFuture<Element>> pending = new ConcurrentHashMap<>();
        OutputStream out;
        volatile boolean authenticated = false;
        long id, heartbeatID;
        String user;
        boolean heartbeat = false;
        int streamState = -1;
        volatile long liveCamera = -1, liveTime;

        Conn(SSLSocket socket, int port) {
            this.socket = socket;
            this.port = port;
        }

        void Run() {
            try {
                out = socket.getOutputStream();
                InputStream in = new BufferedInputStream(socket.getInputStream());
                byte[] msg = new byte[4096];
                int n = -1, length = 0;
                boolean escaped = false;
                for (int b; (b = in.read()) >= 0; ) {
                    if (b == 0xFF) {
                        n = 0;
                        escaped = false;
                        continue;
                    }
                    if (n < 0) {
                        continue;
                    }
                    if (escaped) {
                        escaped = false;
                        if (b > 1) {
                            n = -1;
                            continue;
                        }
                        b = b == 0 ? 0xFE : 0xFF;
                    } else if (b == 0xFE) {
                        escaped = true;
                        continue;
                    }
                    if (n == msg.length) {
                        msg = Arrays.copyOf(msg, n * 2);
                    }
                    msg[n++] = (byte) b;
                    if (n == 5) {
                        length = LittleInt(msg, 1);
                    }
                    if (n >= 5 && n == length) {
                        try {
                            Receive(msg[0], Arrays.copyOfRange(msg, 5, n));
                        } catch (Exception e) {
                            System.out.println("Stand-in dropped a message on port " + port + ": " + e);
                        }
                        n = -1;
                    } else if (n >= 10 * 1024 * 1024) {
                        n = -1;
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
            Close();
        }

        void Receive(int type, byte[] payload) throws Exception {
            if (type == 2) {
                Send(3, new byte[0]);
                if (!heartbeat && payload.length >= 8) {
                    heartbeat = true;
                    heartbeatID = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getLong();
                    calls.execute(this::Login);
                }
            } else if (type == 4 && port == IMAGE_PORT && authenticated) {
                Frame(this, payload);
            } else if (type == 1) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(payload)).getDocumentElement();
                Element ack = Child(root, "FuncAck"), call = Child(root, "FuncCall");
                if (ack != null) {
                    CompletableFuture<Element> f = pending.remove(ack.getAttribute("uuid"));
                    if (f != null) {
                        f.complete(Child(ack, "Return"));
                    }
                }
                if (call != null) {
                    String name = call.getAttribute("name");
                    String value = "<Return type=\"Void\"/>";
                    try {
                        value = authenticated ? Call(this, name, Children(Child(call, "Args"), "Arg")) : value;
                    } catch (Exception e) {
                        System.out.println("Stand-in failed " + name + ": " + e);
                    }
                    SendXml("<FuncAck name=\"" + Esc(name) + "\" uuid=\"" + Esc(call.getAttribute("uuid")) + "\">" + value + "</FuncAck>");
                }
            }
        }

        /**
         * The server drives the login: after the first heartbeat (and the client's own connect
         * handling) it asks for credentials until the client gives some, and accepts a device
         * that the web API registered to that user.
         */
        void Login() {
            for (int attempt = 0; !socket.isClosed(); attempt++) {
                try {
                    Thread.sleep(attempt == 0 ? 300 : 3000);
                } catch (InterruptedException e) {
                    return;
                }
                Element item = Value(Invoke("XCAuthenticate", PKG + "shared.preferences.DeviceCredentials",
                        Arg("Boolean", Item("java.lang.Boolean", attempt > 0))));
                if (item == null) {
                    continue;
                }
                Long device = ParseLong(Field(item, "deviceID"));
                String name = Field(item, "username"), token = Field(item, "token");
                boolean valid = device != null && device == heartbeatID && token != null && !token.isEmpty() && Level(name, device) == OWNER;
                System.out.println("Stand-in port " + port + ": device " + device + " of " + name + (valid ? " logged in" : " refused"));
                if (!valid) {
                    Close();
                    return;
                }
                id = device;
                user = name;
                authenticated = true;
                Invoke("XCAuthenticated", "Boolean");
                if (port == IMAGE_PORT) {
                    for (Conn v : Viewers(id)) {
                        v.Relay("XCCameraConnect", Arg("Int64", Item("java.lang.Long", id)));
                    }
                }
                UpdateAllStreams();
                return;
            }
        }

        /**
         * Calls a function of this client and waits up to 15 s for its Return element.
         */
        Element Invoke(String name, String returnType, String... args) {
            String uuid = UUID.randomUUID().toString();
            CompletableFuture<Element> f = new CompletableFuture<>();
            pending.put(uuid, f);
            SendXml("<FuncCall uuid=\"" + uuid + "\" name=\"" + name + "\"><Args>" + String.join("", args)
                    + "</Args><ReturnType type=\"" + returnType + "\"/></FuncCall>");
            try {
                return f.get(15, TimeUnit.SECONDS);
            } catch (Exception e) {
                return null;
            } finally {
                pending.remove(uuid);
            }
        }

        /**
         * Passes a notice on to this client without waiting for it.
         */
        void Relay(String name, String... args) {
            try {
                calls.execute(() -> Invoke(name, "Boolean", args));
            } catch (Exception e) {
                // closed meanwhile
            }
        }

        void SendXml(String xml) {
            Send(1, ("<xmlMessage>" + xml + "</xmlMessage>").getBytes(StandardCharsets.UTF_8));
        }

        /**
         * 0xFF, then type, little-endian length (5 + payload) and payload, with FE as FE 00 and
         * FF as FE 01.
         */
        synchronized void Send(int type, byte[] payload) {
            byte[] header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).putInt(payload.length + 5).array();
            ByteArrayOutputStream o = new ByteArrayOutputStream(payload.length + 64);
            o.write(0xFF);
            for (byte[] part : new byte[][] {header, payload}) {
                for (byte b : part) {
                    if (b == (byte) 0xFE || b == (byte) 0xFF) {
                        o.write(0xFE);
                        o.write(b & 1);
                    } else {
                        o.write(b);
                    }
                }
            }
            try {
                out.write(o.toByteArray());
                out.flush();
            } catch (Exception e) {
                Close();
            }
        }

        void Close() {
            StandInServer.Close(socket);
            calls.shutdownNow();
            if (!conns.remove(this) || !authenticated) {
                return;
            }
            if (port == IMAGE_PORT && Camera(id, IMAGE_PORT) == null) {
                for (Conn v : Viewers(id)) {
                    v.Relay("XCCameraDisconnect", Arg("Int64", Item("java.lang.Long", id)));
                }
            }
            UpdateAllStreams();
        }
    }
}
