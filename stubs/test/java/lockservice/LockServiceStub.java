package lockservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the lock-service web API, a server that can't be had here. It serves every path of
 * the app's ApiService over HTTP on a free loopback port, from in-memory state seeded from
 * lockservice-seed.json: users and their devices, OTPs, access and refresh tokens, rooms, locks,
 * memberships, OACs, access logs, the latest firmware and the Android app version. OTPs are "sent"
 * by keeping them (lastOtp) and printing them. Refusals are non-2xx replies whose JSON carries
 * success false with an error, or the ATExpired / deviceRestricted flag.
 */
public class LockServiceStub {

    public static class User {
        int userId, platformUID;
        public String firstName, lastName, mobileNo, password;
        LinkedHashSet<String> devices = new LinkedHashSet<>();
    }

    static class Room {
        int roomId;
        String name;
    }

    static class Lock {
        int lockId, roomId, firmwareVersion;
        String lockName, lockMac, lockKey;
        List<String> accessLogs = new ArrayList<>();
    }

    static class Membership {
        int membershipId, userId, lockId;
        String role;
    }

    static class Oac {
        int OACId, userId, lockId, OACType;
        String OAC, reason;
        long startTime, endTime;
    }

    static class Seed {
        JsonObject android, firmware;
        List<User> users;
        List<Room> rooms;
        List<Lock> locks;
        List<Membership> memberships;
        List<Oac> oacs;
    }

    private static class Session {
        final int userId;
        final long expiresAt;

        Session(int userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    /** A refusal: the HTTP status and the JSON body sent with it. */
    private static class Refusal extends Exception {
        final int status;
        final JsonObject body;

        Refusal(int status, String error) {
            this(status, error, null);
        }

        Refusal(int status, String error, String flag) {
            this.status = status;
            body = new JsonObject();
            body.addProperty("success", false);
            body.addProperty("error", error);
            if (flag != null) {
                body.addProperty(flag, true);
            }
        }
    }

    private final Seed seed;
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, String> lastOtp = new HashMap<>();
    private final Map<String, Session> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** How long an access token lives; a run or test may shorten it. */
    public volatile long accessTokenLifetimeMillis = 60 * 60 * 1000L;
    public volatile int androidVersionCode;
    public volatile boolean androidForceUpdate;

    public LockServiceStub() {
        InputStream in = LockServiceStub.class.getResourceAsStream("/lockservice-seed.json");
        seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        androidVersionCode = seed.android.get("versionCode").getAsInt();
        androidForceUpdate = seed.android.get("forceUpdate").getAsBoolean();
    }

    public LockServiceStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last OTP sent to this mobile number, or null. */
    public synchronized String lastOtp(String mobileNo) {
        return lastOtp.get(mobileNo);
    }

    public synchronized User user(String mobileNo) {
        for (User user : seed.users) {
            if (user.mobileNo.equals(mobileNo)) {
                return user;
            }
        }
        return null;
    }

    public synchronized List<String> accessLogs(int lockId) {
        return lock(lockId).accessLogs;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(query);
        int status = 200;
        JsonObject body;
        try {
            synchronized (this) {
                body = route(exchange.getRequestURI().getPath(), params);
            }
            body.addProperty("success", true);
        } catch (Refusal refusal) {
            status = refusal.status;
            body = refusal.body;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private JsonObject route(String path, Map<String, String> p) throws Refusal {
        switch (path) {
            case "/user/sendRegistrationOTP":
                if (user(required(p, "mobileNo")) != null) {
                    throw new Refusal(409, "Mobile number is already registered");
                }
                sendOtp("register", p.get("mobileNo"));
                return new JsonObject();
            case "/user/register":
                return register(p);
            case "/user/sendPasswordResetOTP":
                knownUser(p);
                sendOtp("reset", p.get("mobileNo"));
                return new JsonObject();
            case "/user/resetPassword": {
                User user = knownUser(p);
                checkOtp("reset", user.mobileNo, p.get("OTP"));
                user.password = password(p);
                return new JsonObject();
            }
            case "/user/login":
                return login(p);
            case "/user/refreshAccessToken": {
                Integer userId = refreshTokens.get(p.get("RT"));
                User user = user(required(p, "mobileNo"));
                if (userId == null || user == null || user.userId != userId) {
                    throw new Refusal(401, "Invalid refresh token");
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("AT", issueAccessToken(userId));
                return reply;
            }
            case "/user/memberships/roomsWithLocks":
                return roomsWithLocks(authorize(p));
            case "/room/userOACs": {
                int userId = authorize(p);
                JsonArray data = new JsonArray();
                for (Oac oac : seed.oacs) {
                    if (oac.userId == userId) {
                        data.add(keyGrant(oac));
                    }
                }
                JsonObject reply = new JsonObject();
                reply.add("data", data);
                return reply;
            }
            case "/room/OAC": {
                int userId = authorize(p);
                Lock lock = memberLock(userId, p);
                Oac oac = new Oac();
                oac.OACId = 31 + seed.oacs.size();
                oac.userId = userId;
                oac.lockId = lock.lockId;
                oac.OACType = 1;
                oac.OAC = sixDigits();
                oac.startTime = System.currentTimeMillis() / 1000L;
                oac.endTime = oac.startTime + 24 * 60 * 60;
                seed.oacs.add(oac);
                JsonObject reply = new JsonObject();
                reply.addProperty("OAC", oac.OAC);
                reply.addProperty("endTime", String.valueOf(oac.endTime));
                return reply;
            }
            case "/room/updateOAC": {
                int userId = authorize(p);
                for (Oac oac : seed.oacs) {
                    if (oac.userId == userId && String.valueOf(oac.OACId).equals(p.get("OACId"))) {
                        oac.startTime = number(p, "startTime");
                        oac.endTime = number(p, "endTime");
                        if (oac.endTime <= oac.startTime) {
                            throw new Refusal(400, "endTime must be after startTime");
                        }
                        return keyGrant(oac);
                    }
                }
                throw new Refusal(404, "No such OAC");
            }
            case "/room/keyDetails": {
                Lock lock = memberLock(authorize(p), p);
                JsonObject reply = new JsonObject();
                reply.addProperty("lockId", lock.lockId);
                reply.addProperty("lockName", lock.lockName);
                reply.addProperty("lockMac", lock.lockMac);
                reply.addProperty("lockKey", lock.lockKey);
                reply.addProperty("name", room(lock.roomId).name);
                reply.addProperty("timestamp", System.currentTimeMillis() / 1000L);
                return reply;
            }
            case "/lock/OTACheck": {
                Lock lock = memberLock(authorize(p), p);
                if (p.containsKey("firmwareVersion")) {
                    lock.firmwareVersion = (int) number(p, "firmwareVersion");
                }
                int latest = seed.firmware.get("version").getAsInt();
                JsonObject reply = new JsonObject();
                reply.addProperty("updateNeeded", lock.firmwareVersion < latest);
                if (lock.firmwareVersion < latest) {
                    reply.addProperty("updateTo", "V" + latest);
                    reply.addProperty("appUrl", seed.firmware.get("appUrl").getAsString());
                    reply.addProperty("bootloaderUrl", seed.firmware.get("bootloaderUrl").getAsString());
                }
                return reply;
            }
            case "/room/addAccessLogs": {
                Lock lock = memberLock(authorize(p), p);
                int added = 0;
                for (String entry : required(p, "logs").split("\\|")) {
                    if (!entry.isEmpty()) {
                        lock.accessLogs.add(entry);
                        added++;
                    }
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("added", added);
                return reply;
            }
            default:
                throw new Refusal(404, "Unknown path " + path);
        }
    }

    private JsonObject register(Map<String, String> p) throws Refusal {
        String mobileNo = required(p, "mobileNo");
        if (user(mobileNo) != null) {
            throw new Refusal(409, "Mobile number is already registered");
        }
        checkOtp("register", mobileNo, p.get("OTP"));
        User user = new User();
        user.userId = seed.users.size() + 1;
        user.platformUID = 500 + user.userId;
        user.firstName = required(p, "firstName");
        user.lastName = required(p, "lastName");
        user.mobileNo = mobileNo;
        user.password = password(p);
        seed.users.add(user);
        return new JsonObject();
    }

    private JsonObject login(Map<String, String> p) throws Refusal {
        User user = user(required(p, "mobileNo"));
        if (user == null || !user.password.equals(p.get("password"))) {
            throw new Refusal(401, "Wrong mobile number or password");
        }
        String device = p.getOrDefault("uniqueID", "");
        if (!user.devices.isEmpty() && !user.devices.contains(device)) {
            if (p.get("OTP") == null) {
                sendOtp("login", user.mobileNo);
                throw new Refusal(403, "This account is used on another device. Enter the OTP sent to you.", "deviceRestricted");
            }
            checkOtp("login", user.mobileNo, p.get("OTP"));
        }
        user.devices.add(device);
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, user.userId);
        JsonObject reply = new JsonObject();
        reply.addProperty("userId", user.userId);
        reply.addProperty("firstName", user.firstName);
        reply.addProperty("lastName", user.lastName);
        reply.addProperty("mobileNo", user.mobileNo);
        reply.addProperty("platformUID", user.platformUID);
        reply.addProperty("AT", issueAccessToken(user.userId));
        reply.addProperty("RT", refreshToken);
        return reply;
    }

    private JsonObject roomsWithLocks(int userId) {
        JsonArray data = new JsonArray();
        for (Membership membership : seed.memberships) {
            if (membership.userId == userId) {
                JsonObject room = new JsonObject();
                room.addProperty("name", room(lock(membership.lockId).roomId).name);
                JsonObject item = new JsonObject();
                item.addProperty("lockId", membership.lockId);
                item.addProperty("membershipId", membership.membershipId);
                item.addProperty("role", membership.role);
                item.add("org", new JsonObject());
                item.add("property", new JsonObject());
                item.add("room", room);
                data.add(item);
            }
        }
        JsonObject android = new JsonObject();
        android.addProperty("versionCode", androidVersionCode);
        android.addProperty("forceUpdate", androidForceUpdate);
        JsonObject versions = new JsonObject();
        versions.add("ANDROID", android);
        JsonObject reply = new JsonObject();
        reply.add("appVersions", versions);
        reply.addProperty("timestamp", System.currentTimeMillis() / 1000L);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject keyGrant(Oac oac) {
        JsonObject grant = new JsonObject();
        grant.addProperty("OACId", oac.OACId);
        grant.addProperty("OAC", oac.OAC);
        grant.addProperty("OACType", oac.OACType);
        grant.addProperty("startTime", oac.startTime);
        grant.addProperty("endTime", oac.endTime);
        grant.addProperty("reason", oac.reason);
        return grant;
    }

    private int authorize(Map<String, String> p) throws Refusal {
        Session session = accessTokens.get(p.get("AT"));
        if (session == null) {
            throw new Refusal(401, "Invalid access token");
        }
        if (System.currentTimeMillis() >= session.expiresAt) {
            throw new Refusal(401, "Access token expired", "ATExpired");
        }
        return session.userId;
    }

    private Lock memberLock(int userId, Map<String, String> p) throws Refusal {
        int lockId = (int) number(p, "lockId");
        for (Membership membership : seed.memberships) {
            if (membership.userId == userId && membership.lockId == lockId) {
                return lock(lockId);
            }
        }
        throw new Refusal(403, "Not a member of this lock's room");
    }

    private Lock lock(int lockId) {
        for (Lock lock : seed.locks) {
            if (lock.lockId == lockId) {
                return lock;
            }
        }
        return null;
    }

    private Room room(int roomId) {
        for (Room room : seed.rooms) {
            if (room.roomId == roomId) {
                return room;
            }
        }
        return null;
    }

    private User knownUser(Map<String, String> p) throws Refusal {
        User user = user(required(p, "mobileNo"));
        if (user == null) {
            throw new Refusal(404, "Mobile number is not registered");
        }
        return user;
    }

    private String issueAccessToken(int userId) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, new Session(userId, System.currentTimeMillis() + accessTokenLifetimeMillis));
        return token;
    }

    private void sendOtp(String purpose, String mobileNo) {
        String otp = sixDigits();
        otps.put(purpose + ":" + mobileNo, otp);
        lastOtp.put(mobileNo, otp);
        System.out.println("[lock service] OTP for " + purpose + " sent to " + mobileNo + ": " + otp);
    }

    private void checkOtp(String purpose, String mobileNo, String otp) throws Refusal {
        if (otp == null || !otp.equals(otps.get(purpose + ":" + mobileNo))) {
            throw new Refusal(400, "Wrong OTP");
        }
        otps.remove(purpose + ":" + mobileNo);
    }

    private String sixDigits() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private static String required(Map<String, String> p, String key) throws Refusal {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, key + " is required");
        }
        return value;
    }

    private static String password(Map<String, String> p) throws Refusal {
        String password = required(p, "password");
        if (password.length() < 6) {
            throw new Refusal(400, "Password needs at least 6 characters");
        }
        return password;
    }

    private static long number(Map<String, String> p, String key) throws Refusal {
        try {
            return Long.parseLong(required(p, key));
        } catch (NumberFormatException e) {
            throw new Refusal(400, key + " must be a number");
        }
    }
}
