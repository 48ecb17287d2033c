// Stands in for the vendor's API server (the AirScale backend the app posts to), which can't be had here.
package com.dorrivio.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A small HTTP server on 127.0.0.1 that answers the app's API calls from its own store.
 *
 * <p>The app posts a multipart form with the field {@code req} (JSON: product, object, action, data,
 * version, timestamp, signature; SetAvatar also sends the part {@code file}); the answer is
 * {@code {"rep": {"code": .., "msg": .., "data": {..}}}} (GetUserAnalyzeInfo: {@code rep} plus a top-level
 * {@code content}, as AnalyzeInfoBean reads it). Code 0 is success, 1 an unknown token, 2 a wrong
 * password / no patch, 3 an unknown account. Actions served: User Login, WeChat Login, User CheckToken,
 * GetAvatar, SetAvatar, SetInfo, GetUserIndexTag, GetUserIndexBoneTag, GetUserAnalyzeInfo,
 * GetWorldFriends, Record GetRecordSince, SetRecord, SetRecords, Bt GetPatch; any other answers HTTP 404.
 * GET serves the uploaded avatars ({@code /avatar/<id>/<file>}) and the patch file ({@code /patch/<file>}).
 *
 * <p>Use from a test: {@code VendorServer.start()} (before ApiUrl is loaded), addAccount, then stop().
 * The address is fixed for the whole JVM: ApiUrl reads "airscale.api" once, so a later
 * {@link #start()} binds the port an earlier one set (stop the earlier one first).
 */
public class VendorServer extends Dispatcher {
    public static final String PROPERTY = "airscale.api";

    private static final Gson GSON = new Gson();
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> weChatCodes = new HashMap<>();
    private int nextId = 1;
    private int patchVersion;
    private String patchName;
    private String patchText;

    /**
     * One account of the store; the fields are those of the app's vo.User, plus the password,
     * the ranking points, the uploaded avatar and the records.
     */
    public static class Account {
        public int id;
        public String email;
        public String password;
        public String name;
        public String avatar = "";
        public int gender;
        public float height;
        public float goalWeight;
        //yyyy-MM-dd
        public String birthday;
        public int points;
        public byte[] avatarBytes;
        public String avatarType;
        public final List<StoredRecord> records = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * A record as the server keeps it: metrics are integers in tenths (652 is 65.2 kg).
     */
    public static class StoredRecord {
        //yyyy-MM-dd HH:mm:ss
        public String time;
        public int weight;
        public int fat;
        public int water;
        public int muscle;
        public int bone;
        public int bmi;
        public int bmr;
        public float lng;
        public float lat;
        public String ip;

        public StoredRecord() {
        }

        public StoredRecord(String time, int weight, int fat, int water, int muscle, int bone, int bmi, int bmr) {
            this.time = time;
            this.weight = weight;
            this.fat = fat;
            this.water = water;
            this.muscle = muscle;
            this.bone = bone;
            this.bmi = bmi;
            this.bmr = bmr;
        }
    }

    /**
     * Starts a server on 127.0.0.1 and points the app at it (system property "airscale.api").
     * If the property already names a local address (an earlier start in this JVM), that port is
     * taken again, because ApiUrl keeps the address it read first.
     */
    public static VendorServer start() throws IOException {
        VendorServer vendor = new VendorServer();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        int port;
        String api = System.getProperty(PROPERTY);
        if (api != null && "127.0.0.1".equals(HttpUrl.get(api).host())) {
            port = HttpUrl.get(api).port();
        } else {
            // a free port, given explicitly: MockWebServer only sets SO_REUSEADDR for a non-zero
            // port, and without it a later start on this port fails while old connections linger
            try (ServerSocket free = new ServerSocket(0, 1, local)) {
                port = free.getLocalPort();
            }
        }
        vendor.server.setDispatcher(vendor);
        vendor.server.start(local, port);
        System.setProperty(PROPERTY, vendor.url("/"));
        return vendor;
    }

    public MockWebServer server() {
        return server;
    }

    /** The absolute address of a path on this server, e.g. url("/") */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public synchronized Account addAccount(String email, String password, String name, int gender,
                                           float height, float goalWeight, String birthday) {
        Account account = new Account();
        account.id = nextId++;
        account.email = email;
        account.password = password;
        account.name = name;
        account.gender = gender;
        account.height = height;
        account.goalWeight = goalWeight;
        account.birthday = birthday;
        accounts.put(email, account);
        return account;
    }

    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    /** A new valid token for the account, as a login gives it */
    public synchronized String issueToken(String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, accounts.get(email));
        return token;
    }

    /** WeChat Login with this code then logs into the account */
    public synchronized void bindWeChat(String code, String email) {
        weChatCodes.put(code, accounts.get(email));
    }

    /**
     * Serves a firmware file (see {@link #firmwareText}) of the image at the address; its digest is
     * the SHA-256 of the image, part 1 its first 16 bytes, part 2 the last 16. Returns its URL.
     */
    public String setPatch(int version, int imageAddr, byte[] image) {
        byte[] digest = sha256(image);
        byte[] digest1 = new byte[16];
        byte[] digest2 = new byte[16];
        System.arraycopy(digest, 0, digest1, 0, 16);
        System.arraycopy(digest, 16, digest2, 0, 16);
        return setPatchFile(version, "patch_v" + version + ".hex", firmwareText(digest1, digest2, imageAddr, image));
    }

    /** Serves any text as the patch file (e.g. one that is not a firmware file). Returns its URL. */
    public synchronized String setPatchFile(int version, String fileName, String text) {
        patchVersion = version;
        patchName = fileName;
        patchText = text;
        return url("/patch/" + fileName);
    }


    /**
     * The firmware file format: text lines of hex digits (upper case, "\n" after each line):
     * digest part 1 (16 bytes), digest part 2 (16 bytes), the image address (4 bytes, big-endian),
     * then the image bytes, 16 a line (the last line may be shorter).
     */
    public static String firmwareText(byte[] digest1, byte[] digest2, int imageAddr, byte[] image) {
        StringBuilder text = new StringBuilder();
        text.append(hex(digest1, 0, digest1.length)).append('\n');
        text.append(hex(digest2, 0, digest2.length)).append('\n');
        text.append(String.format(Locale.US, "%08X", imageAddr)).append('\n');
        for (int i = 0; i < image.length; i += 16) {
            text.append(hex(image, i, Math.min(16, image.length - i))).append('\n');
        }
        return text.toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            if ("GET".equals(request.getMethod())) {
                return serveFile(request.getRequestUrl().encodedPath());
            }
            String req = null;
            String fileName = null;
            byte[] file = null;
            String fileType = null;
            String boundary = MediaType.get(request.getHeader("Content-Type")).parameter("boundary");
            MultipartReader reader = new MultipartReader(request.getBody(), boundary);
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                Matcher name = NAME.matcher(disposition);
                name.find();
                if ("req".equals(name.group(1))) {
                    req = part.body().readUtf8();
                } else if ("file".equals(name.group(1))) {
                    Matcher fn = FILE_NAME.matcher(disposition);
                    fileName = fn.find() ? fn.group(1) : "avatar";
                    fileType = part.headers().get("Content-Type");
                    file = part.body().readByteArray();
                }
            }
            JsonObject json = JsonParser.parseString(req).getAsJsonObject();
            String object = json.get("object").getAsString();
            String action = json.get("action").getAsString();
            JsonObject data = json.has("data") ? json.getAsJsonObject("data") : new JsonObject();
            JsonObject answer = answer(object + " " + action, data, fileName, fileType, file);
            if (answer == null) {
                return new MockResponse().setResponseCode(404).setBody("no action " + object + " " + action);
            }
            return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(GSON.toJson(answer));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    private synchronized MockResponse serveFile(String path) {
        if (patchName != null && path.equals("/patch/" + patchName)) {
            return new MockResponse().setHeader("Content-Type", "text/plain").setBody(patchText);
        }
        for (Account account : accounts.values()) {
            if (account.avatarBytes != null && account.avatar.equals(url(path))) {
                return new MockResponse().setHeader("Content-Type", account.avatarType)
                        .setBody(new Buffer().write(account.avatarBytes));
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private synchronized JsonObject answer(String call, JsonObject data, String fileName, String fileType, byte[] file) {
        switch (call) {
            case "User Login":
                return login(data);
            case "WeChat Login":
                return weChatLogin(data);
            case "Bt GetPatch":
                return getPatch();
            case "User CheckToken":
            case "User GetAvatar":
            case "User SetAvatar":
            case "User SetInfo":
            case "User GetUserIndexTag":
            case "User GetUserIndexBoneTag":
            case "User GetUserAnalyzeInfo":
            case "User GetWorldFriends":
            case "Record GetRecordSince":
            case "Record SetRecord":
            case "Record SetRecords":
                break;
            default:
                return null;
        }
        Account account = data.has("token") ? tokens.get(data.get("token").getAsString()) : null;
        if (account == null) {
            return rep(1, "invalid token", null);
        }
        switch (call) {
            case "User GetAvatar": {
                JsonObject out = new JsonObject();
                out.addProperty("url", account.avatar);
                return rep(0, "ok", out);
            }
            case "User SetAvatar":
                return setAvatar(account, fileName, fileType, file);
            case "User SetInfo":
                return setInfo(account, data);
            case "User GetUserIndexTag":
                return indexTag(data);
            case "User GetUserIndexBoneTag":
                return indexBoneTag(data);
            case "User GetUserAnalyzeInfo":
                return analyzeInfo(data);
            case "User GetWorldFriends":
                return worldFriends();
            case "Record GetRecordSince":
                return recordsSince(account, data);
            case "Record SetRecord":
                account.records.add(toRecord(data.getAsJsonObject("record")));
                return rep(0, "ok", null);
            case "Record SetRecords":
                for (JsonElement e : data.getAsJsonArray("records")) {
                    account.records.add(toRecord(e.getAsJsonObject()));
                }
                return rep(0, "ok", null);
            default:
                //CheckToken
                return rep(0, "ok", null);
        }
    }

    private JsonObject login(JsonObject data) {
        Account account = accounts.get(data.get("email").getAsString());
        if (account == null) {
            return rep(3, "no such account", null);
        }
        if (!account.password.equals(data.get("password").getAsString())) {
            return rep(2, "wrong password", null);
        }
        return loggedIn(account);
    }

    private JsonObject weChatLogin(JsonObject data) {
        String code = data.get("code").getAsString();
        Account account = weChatCodes.get(code);
        if (account == null) {
            //新的微信用户: 建一个账户
            account = addAccount("wx_" + code + "@wechat", UUID.randomUUID().toString(), "wx_" + code,
                    1, 170f, 60f, "1990-01-01");
            weChatCodes.put(code, account);
        }
        return loggedIn(account);
    }

    private JsonObject loggedIn(Account account) {
        JsonObject out = new JsonObject();
        out.addProperty("token", issueToken(account.email));
        out.add("user", user(account));
        return rep(0, "ok", out);
    }

    private JsonObject setAvatar(Account account, String fileName, String fileType, byte[] file) {
        if (file == null) {
            return rep(2, "no file", null);
        }
        account.avatarBytes = file;
        account.avatarType = fileType;
        account.avatar = url("/avatar/" + account.id + "/" + fileName);
        JsonObject out = new JsonObject();
        out.addProperty("url", account.avatar);
        return rep(0, "ok", out);
    }

    private JsonObject setInfo(Account account, JsonObject data) {
        if (data.has("name")) account.name = data.get("name").getAsString();
        if (data.has("gender")) account.gender = data.get("gender").getAsInt();
        if (data.has("birthday")) account.birthday = data.get("birthday").getAsString();
        if (data.has("height")) account.height = data.get("height").getAsFloat();
        if (data.has("goalWeight")) account.goalWeight = data.get("goalWeight").getAsFloat();
        JsonObject out = new JsonObject();
        out.add("user", user(account));
        return rep(0, "ok", out);
    }

    private JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("name", account.name);
        user.addProperty("email", account.email);
        user.addProperty("avatar", account.avatar);
        user.addProperty("gender", account.gender);
        user.addProperty("height", account.height);
        user.addProperty("goalWeight", account.goalWeight);
        user.addProperty("birthday", account.birthday);
        return user;
    }

    // ---- tags and advice: the normal band of a metric for the sent gender and age ----

    //体脂率 %
    private static float[] fatBand(int gender, int age) {
        if (gender == 1) {
            return age < 40 ? new float[]{11f, 21f} : age < 60 ? new float[]{12f, 22f} : new float[]{14f, 24f};
        }
        return age < 40 ? new float[]{21f, 34f} : age < 60 ? new float[]{22f, 35f} : new float[]{23f, 36f};
    }

    //肌肉率 %
    private static float[] muscleBand(int gender, int age) {
        if (gender == 1) {
            return age < 40 ? new float[]{33.3f, 39.3f} : age < 60 ? new float[]{33.1f, 39.1f} : new float[]{32.9f, 38.9f};
        }
        return age < 40 ? new float[]{24.3f, 30.3f} : age < 60 ? new float[]{24.1f, 30.1f} : new float[]{23.9f, 29.9f};
    }

    //水分率 %
    private static float[] waterBand(int gender) {
        return gender == 1 ? new float[]{55f, 65f} : new float[]{45f, 60f};
    }

    //骨量 kg, 按体重
    private static float[] boneBand(int gender, float weight) {
        float standard;
        if (gender == 1) {
            standard = weight < 60f ? 2.5f : weight <= 75f ? 2.9f : 3.2f;
        } else {
            standard = weight < 45f ? 1.8f : weight <= 60f ? 2.2f : 2.5f;
        }
        return new float[]{standard - 0.1f, standard + 0.1f};
    }

    //-1 偏低, 0 标准, 1 偏高
    private static int level(float value, float[] band) {
        return value < band[0] ? -1 : value > band[1] ? 1 : 0;
    }

    private static String desc(float value, float[] band, String unit) {
        String range = String.format(Locale.US, "%.1f-%.1f%s", band[0], band[1], unit);
        switch (level(value, band)) {
            case -1:
                return "Low (normal " + range + ")";
            case 1:
                return "High (normal " + range + ")";
            default:
                return "Normal (" + range + ")";
        }
    }

    private JsonObject indexTag(JsonObject data) {
        int gender = data.get("gender").getAsInt();
        int age = data.get("age").getAsInt();
        float percent = data.get("percent").getAsFloat();
        String type = data.get("type").getAsString();
        float[] band;
        if ("fat".equals(type)) {
            band = fatBand(gender, age);
        } else if ("muscle".equals(type)) {
            band = muscleBand(gender, age);
        } else if ("water".equals(type)) {
            band = waterBand(gender);
        } else {
            return rep(2, "unknown type " + type, null);
        }
        JsonObject out = new JsonObject();
        out.addProperty("desc", desc(percent, band, "%"));
        return rep(0, "ok", out);
    }

    private JsonObject indexBoneTag(JsonObject data) {
        int gender = data.get("gender").getAsInt();
        float weight = data.get("weight").getAsFloat();
        float bone = data.get("percent").getAsFloat();
        JsonObject out = new JsonObject();
        out.addProperty("desc", desc(bone, boneBand(gender, weight), " kg"));
        return rep(0, "ok", out);
    }

    private JsonObject analyzeInfo(JsonObject data) {
        int gender = data.get("gender").getAsInt();
        int age = data.get("age").getAsInt();
        float height = data.get("height").getAsFloat();
        float weight = data.get("weight").getAsFloat();
        float muscle = data.get("muscle").getAsFloat();
        float fat = data.get("fat").getAsFloat();
        float water = data.get("water").getAsFloat();
        float bone = data.get("bone").getAsFloat();

        float meter = height / 100f;
        float bmi = weight / (meter * meter);
        // Mifflin-St Jeor resting energy, times 1.3 for light activity
        int energy = Math.round((10f * weight + 6.25f * height - 5f * age + (gender == 1 ? 5f : -161f)) * 1.3f);
        int fatLevel = level(fat, fatBand(gender, age));
        int heartRate = Math.round((220 - age) * 0.65f);

        JsonArray diet = new JsonArray();
        JsonArray sport = new JsonArray();
        if (bmi >= 24f || fatLevel > 0) {
            diet.add(strings(String.format(Locale.US, "BMI %.1f, body fat %.1f%%: eat about %d kcal a day, 300-500 below your need of %d kcal.",
                    bmi, fat, energy - 400, energy),
                    "Prefer vegetables, whole grains and lean protein; limit fried food, sweets and sugary drinks."));
            sport.add(String.format(Locale.US, "Walk briskly, jog or cycle 40-60 minutes, 5 times a week, at a heart rate of about %d bpm.", heartRate));
        } else if (bmi < 18.5f || fatLevel < 0) {
            diet.add(strings(String.format(Locale.US, "BMI %.1f, body fat %.1f%%: eat about %d kcal a day, a little above your need of %d kcal.",
                    bmi, fat, energy + 300, energy),
                    "Have protein at every meal (eggs, milk, fish, beans) and add a snack between meals."));
            sport.add(String.format(Locale.US, "Keep aerobic exercise moderate: 20-30 minutes, 3 times a week, at about %d bpm.", heartRate));
        } else {
            diet.add(strings(String.format(Locale.US, "BMI %.1f, body fat %.1f%%: keep about %d kcal a day.", bmi, fat, energy),
                    "Keep a balanced diet with regular meals."));
            sport.add(String.format(Locale.US, "Keep 150 minutes of moderate exercise a week, at about %d bpm.", heartRate));
        }
        if (level(water, waterBand(gender)) < 0) {
            diet.add(strings(String.format(Locale.US, "Body water %.1f%% is low: drink about %d ml of water a day.",
                    water, Math.round(weight * 35f))));
        }
        if (level(bone, boneBand(gender, weight)) < 0) {
            diet.add(strings(String.format(Locale.US, "Bone mass %.1f kg is low: add calcium-rich food such as milk, tofu and leafy greens.", bone)));
        }
        if (level(muscle, muscleBand(gender, age)) < 0) {
            sport.add(String.format(Locale.US, "Muscle %.1f%% is low: add strength training 2-3 times a week.", muscle));
        }
        JsonObject content = new JsonObject();
        content.add("diet", diet);
        content.add("sport", sport);
        JsonObject answer = rep(0, "ok", null);
        answer.add("content", content);
        return answer;
    }

    private static JsonArray strings(String... items) {
        JsonArray array = new JsonArray();
        for (String item : items) {
            array.add(item);
        }
        return array;
    }

    private JsonObject worldFriends() {
        List<Account> ranking = new ArrayList<>(accounts.values());
        ranking.sort((a, b) -> a.points != b.points ? Integer.compare(b.points, a.points) : Integer.compare(a.id, b.id));
        JsonArray list = new JsonArray();
        for (Account account : ranking) {
            JsonObject item = new JsonObject();
            item.addProperty("name", account.name);
            item.addProperty("avatar", account.avatar);
            item.addProperty("points", account.points);
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("list", list);
        return rep(0, "ok", out);
    }

    // ---- records ----

    private JsonObject recordsSince(Account account, JsonObject data) {
        String since = data.has("since") ? data.get("since").getAsString() : "";
        JsonArray records = new JsonArray();
        synchronized (account.records) {
            for (StoredRecord record : account.records) {
                //"yyyy-MM-dd HH:mm:ss" 按字符串顺序即时间顺序
                if (since.isEmpty() || record.time.compareTo(since) > 0) {
                    records.add(GSON.toJsonTree(record));
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("records", records);
        return rep(0, "ok", out);
    }

    //上传的记录: 各项为 0.1 单位的整数, time 为 "yyyy-MM-dd HH:mm:ss"
    private static StoredRecord toRecord(JsonObject map) {
        StoredRecord record = new StoredRecord();
        record.time = map.get("time").getAsString();
        record.weight = Math.round(map.get("weight").getAsFloat());
        record.fat = Math.round(map.get("fat").getAsFloat());
        record.water = Math.round(map.get("water").getAsFloat());
        record.muscle = Math.round(map.get("muscle").getAsFloat());
        record.bone = Math.round(map.get("bone").getAsFloat());
        record.bmi = Math.round(map.get("bmi").getAsFloat());
        record.bmr = Math.round(map.get("bmr").getAsFloat());
        if (map.has("lng")) record.lng = map.get("lng").getAsFloat();
        if (map.has("lat")) record.lat = map.get("lat").getAsFloat();
        if (map.has("ip")) record.ip = map.get("ip").getAsString();
        return record;
    }

    // ---- patch ----

    private JsonObject getPatch() {
        if (patchText == null) {
            return rep(2, "no patch", null);
        }
        JsonObject out = new JsonObject();
        out.addProperty("version", patchVersion);
        out.addProperty("url", url("/patch/" + patchName));
        return rep(0, "ok", out);
    }

    // ---- helpers ----

    private static JsonObject rep(int code, String msg, JsonObject data) {
        JsonObject rep = new JsonObject();
        rep.addProperty("code", code);
        rep.addProperty("msg", msg);
        if (data != null) {
            rep.add("data", data);
        }
        JsonObject answer = new JsonObject();
        answer.add("rep", rep);
        return answer;
    }

    private static String hex(byte[] bytes, int from, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            s.append(String.format(Locale.US, "%02X", bytes[i] & 0xFF));
        }
        return s.toString();
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
