/*
 * Stands in for the MelriDor Fit account server (the cloud REST service that
 * com.melridor.sync.api.DataUpdateApi and com.melridor.sync.auth.AuthRetryHelper talk to) and for the QQ
 * open API's step report (openmobile.qq.com v3/health/report_steps). A small in-memory HTTP server on 127.0.0.1, written from the
 * app's callers: it keeps accounts, sessions, uploaded records, workouts, teams and files per gid and
 * serves them back. Nothing is canned; firmware entries are given by whoever starts it.
 */
package com.cloud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer implements HttpHandler {

    /** One account: credentials, profile, avatar and what was uploaded, by kind. */
    static class Account {
        int gid; String account; String password;
        JSONObject profile = new JSONObject();
        byte[] avatar;
        Map<String, List<JSONObject>> data = new HashMap<>();
        List<JSONObject> links = new ArrayList<>();
        Map<String, Integer> imported = new HashMap<>();  // file digest -> activity id (-1 monitoring)
        List<JSONObject> list(String kind) {
            List<JSONObject> l = data.get(kind);
            if (l == null) data.put(kind, l = new ArrayList<>());
            return l;
        }
    }

    static class Team { int id; String name; String code; List<Integer> members = new ArrayList<>(); }

    private static final String[] DATE_KEYS = {"date", "timestamp", "time", "startTime", "recordTime", "measureTime", "dateTime", "datetime", "day"};
    private static final String JSON = "application/json; charset=utf-8";
    /** Upload path -> the kind the records are kept under (records(gid, kind)). */
    private static final Map<String, String> KINDS = new HashMap<>();
    static {
        String[] k = {"weightData", "weight", "care/activity", "steps", "care/sleep", "sleep", "pulseData", "pulse", "spo2Data", "spo2",
                "care/activity/stepGoals", "goals", "moodData", "mood", "bpData", "bp"};
        for (int i = 0; i < k.length; i += 2) KINDS.put(k[i], k[i + 1]);
    }

    private HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();   // Cookie tokens in force
    private final Map<String, Integer> issued = new HashMap<>();     // every token issued (token re-login)
    private final Map<Integer, JSONObject> activities = new LinkedHashMap<>();
    private final Map<Integer, byte[]> photos = new HashMap<>();
    private final Map<Integer, Team> teams = new LinkedHashMap<>();
    private final Map<String, String[]> firmware = new HashMap<>();
    private final Map<String, JSONObject> shares = new LinkedHashMap<>();
    private final List<Map<String, String>> qqReports = new ArrayList<>();
    private final List<JSONObject> traceLogs = new ArrayList<>();
    private final List<Object[]> failures = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> bodies = new LinkedHashMap<>();
    private int nextGid = 1000, nextActivity = 1, nextPhoto = 1, nextTeam = 1;

    // ---------------------------------------------------------------- the starter's controls

    /** Starts on 127.0.0.1 at port (0 = a free port). */
    public static AccountServer start(int port) throws IOException {
        AccountServer s = new AccountServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s);
        s.http.start();
        return s;
    }

    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }
    /** "http://127.0.0.1:PORT/": the value for every base-URL setting (account, QQ). */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** Creates an account the login knows; returns its gid. */
    public synchronized int addAccount(String account, String password) {
        Account a = new Account();
        a.gid = nextGid++; a.account = account; a.password = password;
        accounts.put(a.gid, a);
        return a.gid;
    }

    /** A session token for gid, as the login would give (for a test that starts already logged in). */
    public synchronized String newToken(int gid) {
        String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(t, gid); issued.put(t, gid);
        return t;
    }

    /** Ends every session: the next request with an old Cookie gets 401 until the app logs in again. */
    public synchronized void expireSessions() { sessions.clear(); }

    /** The latest firmware of a device (by device name): version, release date, change-log URL. */
    public synchronized void setFirmware(String deviceName, String version, String date, String changeLogUrl) {
        firmware.put(deviceName, new String[]{version, date, changeLogUrl});
    }

    /** The next request whose path contains pathPart answers status (queue; call twice for two). */
    public synchronized void failNext(String pathPart, int status) { failures.add(new Object[]{pathPart, status}); }

    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    /** The body of the last request whose "METHOD /path" contains part, or null. */
    public synchronized String lastBody(String part) {
        String found = null;
        for (Map.Entry<String, String> e : bodies.entrySet()) if (e.getKey().contains(part)) found = e.getValue();
        return found;
    }
    public synchronized List<JSONObject> records(int gid, String kind) { return new ArrayList<>(acc(gid).list(kind)); }
    public synchronized JSONObject profile(int gid) { return acc(gid).profile; }
    public synchronized byte[] avatar(int gid) { return acc(gid).avatar; }
    public synchronized List<JSONObject> links(int gid) { return new ArrayList<>(acc(gid).links); }
    public synchronized JSONObject activity(int id) { return activities.get(id); }
    public synchronized List<Map<String, String>> qqReports() { return new ArrayList<>(qqReports); }
    public synchronized List<JSONObject> traceLogs() { return new ArrayList<>(traceLogs); }
    public synchronized String teamCode(int teamId) { return teams.containsKey(teamId) ? teams.get(teamId).code : null; }
    public synchronized List<Integer> teamMembers(int teamId) { return teams.containsKey(teamId) ? new ArrayList<>(teams.get(teamId).members) : null; }

    public static void main(String[] args) throws Exception {
        AccountServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 2) System.out.println("account " + args[1] + " gid " + s.addAccount(args[1], args[2]));
        System.out.println("account server at " + s.baseUrl());
    }

    private Account acc(int gid) { return accounts.get(gid); }

    // ---------------------------------------------------------------- request handling

    /** Thrown by a route to answer a status with {"message": ...}. */
    static class Status extends RuntimeException {
        final int code;
        Status(int code, String message) { super(message); this.code = code; }
    }

    static class Req {
        String method, path, contentType; byte[] body; Map<String, String> query; List<String> cookies; Integer gid;
        String text() { try { return new String(body, "UTF-8"); } catch (IOException e) { return ""; } }
        JSONObject json() { try { return new JSONObject(text()); } catch (JSONException e) { throw new Status(400, "body is not a JSON object"); } }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        r.path = raw.replaceAll("/+", "/").replaceAll("^/", "");
        r.query = parseForm(ex.getRequestURI().getRawQuery());
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.body = readAll(ex.getRequestBody());
        r.cookies = ex.getRequestHeaders().get("Cookie");
        int status = 200; String type = JSON; byte[] out;
        try {
            Object res;
            synchronized (this) {
                requests.add(r.method + " /" + r.path + (r.query.isEmpty() ? "" : "?" + ex.getRequestURI().getRawQuery()));
                bodies.remove(r.method + " /" + r.path);
                bodies.put(r.method + " /" + r.path, r.text());
                for (Iterator<Object[]> it = failures.iterator(); it.hasNext(); ) {
                    Object[] f = it.next();
                    if (r.path.contains((String) f[0])) { it.remove(); throw new Status((Integer) f[1], "forced " + f[1]); }
                }
                res = route(r);
            }
            if (res instanceof byte[]) { out = (byte[]) res; type = "application/octet-stream"; }
            else out = String.valueOf(res).getBytes("UTF-8");
        } catch (Status s) {
            status = s.code; out = ("{\"message\":" + JSONObject.quote(s.getMessage()) + "}").getBytes("UTF-8");
        } catch (Exception e) {
            status = 500; out = ("{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Matcher m;
    private boolean is(Req r, String method, String regex) {
        if (!r.method.equals(method)) return false;
        m = Pattern.compile(regex).matcher(r.path);
        return m.matches();
    }

    private Object route(Req r) throws Exception {
        // -------- open paths (no Cookie)
        if (is(r, "POST", "v\\d+/runApp/login(?:/token)?")) return login(r.json());
        if (is(r, "POST", "v3/health/report_steps")) return reportSteps(r.text());
        if (is(r, "GET", "app/get/res/(.+)")) return avatarFile(m.group(1));
        if (is(r, "GET", "share/(\\w+)")) return found(shares.get(m.group(1)), "share code");

        // -------- every other path needs a Cookie with a token in force
        r.gid = null;
        if (r.cookies != null) for (String h : r.cookies) for (String part : h.split("[;,]")) {
            String p = part.trim(), v = p.contains("=") ? p.substring(p.indexOf('=') + 1) : p;
            if (sessions.containsKey(p)) r.gid = sessions.get(p);
            else if (sessions.containsKey(v)) r.gid = sessions.get(v);
        }
        if (r.gid == null) throw new Status(401, "not logged in");

        // profile (DeviceInfo2) and avatar
        if (is(r, "PUT", "v\\d+/runApp/profile/(\\d+)")) { merge(own(r).profile, r.json()); return ok(); }
        if (is(r, "GET", "v\\d+/runApp/profile/(\\d+)")) return profileOf(own(r));
        if (is(r, "POST", "v\\d+/profile/uploadAvatar")) { acc(r.gid).avatar = fileOf(r); return ok(); }

        // health records: POST/PUT uploads, GET on the same path reads ?startTime=&endTime= (both included)
        Matcher k = Pattern.compile("v\\d+/fit/(\\d+)/(weightData|care/activity|care/sleep|pulseData|spo2Data|care/activity/stepGoals|moodData|bpData)").matcher(r.path);
        if (k.matches()) {
            m = k; Account a = own(r); String kind = KINDS.get(k.group(2));
            if (r.method.equals("GET")) return range(a.list(kind), r.query.get("startTime"), r.query.get("endTime"));
            for (JSONObject rec : items(r.json())) upsert(a.list(kind), rec, false);
            return ok();
        }

        // devices
        if (is(r, "POST", "v\\d+/fit/(\\d+)/members/devices")) {
            Account a = own(r);
            for (JSONObject d : items(r.json())) upsert(a.list("devices"), d, true);
            return ok();
        }
        if (is(r, "POST", "v\\d+/fit/(\\d+)/members/deleteDevices")) {
            Account a = own(r);
            for (JSONObject d : items(r.json()))
                for (Iterator<JSONObject> it = a.list("devices").iterator(); it.hasNext(); ) if (deviceKey(it.next()).equals(deviceKey(d))) it.remove();
            return ok();
        }

        // workouts
        if (is(r, "POST", "v\\d+/runApp/activity")) return addActivity(r.gid, r.json(), null);
        if (is(r, "GET", "v\\d+/runApp/(\\d+)/activities")) return activityList(own(r), r);
        if (is(r, "GET", "v\\d+/runApp/(\\d+)/activities/details")) return activityDetails(own(r).gid);
        if (is(r, "GET", "v\\d+/runApp/activity/(\\d+)")) return mine(r, Integer.parseInt(m.group(1)));
        if (is(r, "POST", "v\\d+/runApp/activity/(\\d+)/details")) return details(mine(r, Integer.parseInt(m.group(1))), r.json());
        if (is(r, "POST", "v\\d+/runApp/activity/(\\d+)/comment")) return addComment(r, Integer.parseInt(m.group(1)));
        if (is(r, "POST", "v\\d+/runApp/activity/(\\d+)/photo")) { addPhoto(mine(r, Integer.parseInt(m.group(1))), fileOf(r)); return ok(); }
        if (is(r, "GET", "v\\d+/runApp/activity/photo/(\\d+)")) return found(photos.get(Integer.parseInt(m.group(1))), "photo");
        if (is(r, "POST", "v\\d+/runApp/activity/(\\d+)/broadcast")) {
            JSONObject act = mine(r, Integer.parseInt(m.group(1)));
            act.put("broadcast", new JSONArray(r.text())); touch(act); return ok();
        }
        if (is(r, "POST", "v\\d+/runApp/activity/import/(track|monitoring)(?:/(\\w+))?")) return importFile(r, m.group(1), m.group(2));
        if (is(r, "GET", "v\\d+/runApp/(\\d+)/sportTotals")) return sportTotals(own(r), r.query.get("startDate"), r.query.get("endDate"));

        // teams and rankings
        if (is(r, "POST", "v\\d+/fit/team")) return createTeam(r);
        if (is(r, "POST", "v\\d+/fit/joinTeam")) return joinTeam(r);
        if (is(r, "POST", "v\\d+/fit/quitTeam")) return quitTeam(r);
        if (is(r, "GET", "v\\d+/fit/(\\d+)/ranking")) return ranking(own(r).gid, r);
        if (is(r, "GET", "v\\d+/fit/team/(\\d+)/ranking")) return groupRanking(r, Integer.parseInt(m.group(1)));
        if (is(r, "GET", "v\\d+/fit/(\\d+)/teams")) return teamSummary(own(r).gid);

        // firmware, share code, linked social networks, raw uploads, trace logs
        if (is(r, "GET", "v\\d+/firmware/([^/]+)")) return firmwareFor(URLDecoder.decode(m.group(1), "UTF-8"));
        if (is(r, "GET", "v\\d+/runApp/(\\d+)/shareCode")) return shareCode(own(r), r.query.get("type"), r.query.get("code"), r.query.get("name"));
        if (is(r, "POST", "v\\d+/runApp/thirdParty/(\\w+)")) return link(acc(r.gid), m.group(1), r.json());
        if (is(r, "GET", "v\\d+/socialNetworks")) return socialNetworks(acc(r.gid));
        if (is(r, "POST", "v\\d+/fit/(\\d+)/jsonData")) { own(r).list("jsonData").add(new JSONObject().put("data", new JSONArray(r.text()))); return ok(); }
        if (is(r, "POST", "v\\d+/traceLogs/?")) { traceLogs.add(r.json()); return ok(); }
        throw new Status(404, "no such path: " + r.method + " /" + r.path);
    }

    private static String ok() { return "{}"; }

    private static int num(Req r, String name, int dflt) {
        try { return Integer.parseInt(r.query.get(name)); } catch (NumberFormatException e) { return dflt; }
    }

    private static <T> T found(T t, String what) {
        if (t == null) throw new Status(404, "no such " + what);
        return t;
    }

    /** The account named by the path's gid (group 1), which must be the session's own. */
    private Account own(Req r) {
        int gid = Integer.parseInt(m.group(1));
        if (gid != r.gid) throw new Status(403, "gid " + gid + " is not the logged-in user");
        return acc(gid);
    }

    // ---------------------------------------------------------------- accounts

    private String login(JSONObject b) throws JSONException {
        Integer gid = null;
        String token = b.optString("token", b.optString("authCode", ""));
        if (!token.isEmpty()) gid = issued.get(token);
        else for (Account a : accounts.values())
            if (a.account.equals(b.optString("account", b.optString("username", b.optString("email")))) && a.password.equals(b.optString("password"))) gid = a.gid;
        if (gid == null) throw new Status(401, "wrong account or password");
        return new JSONObject().put("token", newToken(gid)).put("gid", gid).put("account", acc(gid).account).toString();
    }

    private String profileOf(Account a) throws JSONException {
        JSONObject p = new JSONObject(a.profile.toString());
        p.put("gid", a.gid).put("id", a.gid).put("username", a.account);
        return p.toString();
    }

    private String nameOf(Account a) {
        JSONObject mp = a.profile.optJSONObject("runMemberProfile"), g = a.profile.optJSONObject("goose");
        if (mp != null && !mp.optString("name").isEmpty()) return mp.optString("name");
        if (g != null && !g.optString("fullname").isEmpty()) return g.optString("fullname");
        return a.account;
    }

    private String avatarUrl(int gid) { return baseUrl() + "app/get/res/profiles%2F" + gid + "%2Fphoto.thumb.jpg"; }

    private byte[] avatarFile(String name) throws IOException {
        String prev;
        do { prev = name; name = URLDecoder.decode(name, "UTF-8"); } while (!name.equals(prev));
        Matcher p = Pattern.compile("profiles/(\\d+)/photo.*").matcher(name);
        if (!p.matches() || acc(Integer.parseInt(p.group(1))) == null) throw new Status(404, "no such resource");
        return found(acc(Integer.parseInt(p.group(1))).avatar, "avatar");
    }

    // ---------------------------------------------------------------- records

    /** The records of an upload body: inputdata/inputData items, or the "data" items of each (carrying sourceName). */
    private static List<JSONObject> items(JSONObject body) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray in = body.optJSONArray("inputdata");
        if (in == null) in = body.optJSONArray("inputData");
        if (in == null) { out.add(body); return out; }
        for (int i = 0; i < in.length(); i++) {
            JSONObject item = in.getJSONObject(i);
            JSONArray data = item.optJSONArray("data");
            if (data == null) { out.add(item); continue; }
            for (int j = 0; j < data.length(); j++) {
                JSONObject rec = data.getJSONObject(j);
                if (!rec.has("sourceName") && item.has("sourceName")) rec.put("sourceName", item.get("sourceName"));
                out.add(rec);
            }
        }
        return out;
    }

    /** Replaces the record with the same key (device: MAC; record: sourceName and time), else appends. */
    private static void upsert(List<JSONObject> list, JSONObject rec, boolean device) {
        String key = keyOf(rec, device);
        for (int i = 0; key != null && i < list.size(); i++)
            if (key.equals(keyOf(list.get(i), device))) { list.set(i, rec); return; }
        list.add(rec);
    }

    private static String keyOf(JSONObject o, boolean device) {
        if (device) return deviceKey(o);
        Long d = dateKey(o);
        return d == null ? null : o.optString("sourceName") + "|" + d;
    }

    private static String deviceKey(JSONObject d) {
        String mac = d.optString("macAddress");
        return mac.isEmpty() ? d.optString("uuid") : mac.replace(":", "").toUpperCase(Locale.US);
    }

    /** The record's time in ms: the first of DATE_KEYS, else the first string value that reads as a date. */
    static Long dateKey(JSONObject o) {
        for (String k : DATE_KEYS) if (o.has(k)) { Long t = parseTime(o.opt(k)); if (t != null) return t; }
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            Object v = o.opt(it.next());
            if (v instanceof String) { Long t = parseTime(v); if (t != null) return t; }
        }
        return null;
    }

    static Long parseTime(Object v) {
        if (v instanceof Number) { long n = ((Number) v).longValue(); return n > 100000000000L ? n : n * 1000; }
        if (!(v instanceof String)) return null;
        String s = ((String) v).trim();
        if (s.matches("\\d{9,13}")) return parseTime(Long.parseLong(s));
        for (String f : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"}) {
            SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
            df.setLenient(false);
            if (s.endsWith("Z")) df.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(s, pos);
            if (d != null && (pos.getIndex() == s.length() || !Character.isDigit(s.charAt(pos.getIndex())))) return d.getTime();
        }
        return null;
    }

    /** End of a range: a date without a time means the whole of that day. */
    private static long endOf(String end) {
        Long t = parseTime(end);
        if (t == null) return Long.MAX_VALUE;
        return end.trim().length() <= 10 ? t + 86400000L - 1 : t;
    }

    private static JSONArray range(List<JSONObject> list, String start, String end) {
        long from = start == null || parseTime(start) == null ? Long.MIN_VALUE : parseTime(start), to = end == null ? Long.MAX_VALUE : endOf(end);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject o : list) { Long t = dateKey(o); if (t == null || (t >= from && t <= to)) hits.add(o); }
        Collections.sort(hits, (a, b) -> Long.compare(dateKey(a) == null ? 0 : dateKey(a), dateKey(b) == null ? 0 : dateKey(b)));
        return new JSONArray(hits);
    }

    static int stepsOf(JSONObject rec) {
        int s = rec.optInt("steps", rec.optInt("step", rec.optInt("stepCount", 0)));
        JSONArray h = rec.optJSONArray("hourlySteps");
        if (s == 0 && h != null) for (int i = 0; i < h.length(); i++) s += h.optInt(i);
        return s;
    }

    // ---------------------------------------------------------------- workouts, photos, files

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static void touch(JSONObject act) throws JSONException { act.put("lastUpdateTime", now()); }

    private static long utc(String text) {
        Long t = parseTime(text.isEmpty() ? null : text + "Z");
        return t == null ? 0 : t;
    }

    private static String activityKey(JSONObject a) {
        Long t = dateKey(a);
        return t == null ? null : a.optInt("type") + "|" + t;
    }

    /**
     * Stores a workout for gid and answers its new id; 409 if it was uploaded before (its id is one of
     * the user's workouts, or the same type and start time are). The comments and photos are the server's.
     */
    private String addActivity(int gid, JSONObject act, byte[] file) throws Exception {
        String key = file == null ? activityKey(act) : null;  // an imported file is told apart by its digest
        JSONObject same = activities.get(act.optInt("id"));
        if (same != null && same.optInt("gid") == gid) throw new Status(409, "activity already uploaded");
        for (JSONObject o : activities.values())
            if (key != null && o.optInt("gid") == gid && key.equals(activityKey(o))) throw new Status(409, "activity already uploaded");
        int id = nextActivity++;
        act.put("id", id).put("gid", gid).put("comments", new JSONArray()).put("photos", new JSONArray());
        if (file != null) act.put("fileSize", file.length);
        touch(act);
        activities.put(id, act);
        return new JSONObject().put("id", id).toString();
    }

    private void addPhoto(JSONObject act, byte[] image) throws JSONException {
        int pid = nextPhoto++;
        photos.put(pid, image);
        act.getJSONArray("photos").put(new JSONObject().put("id", pid).put("url", baseUrl() + "v20141216/runApp/activity/photo/" + pid));
        touch(act);
    }

    private JSONObject mine(Req r, int id) {
        JSONObject a = activities.get(id);
        if (a == null || a.optInt("gid") != r.gid) throw new Status(404, "no such activity " + id);
        return a;
    }

    /** A page (pageIndex, pageSize) of the user's workouts, or those changed since lastUpdateTime. */
    private String activityList(Account a, Req r) {
        List<JSONObject> own = new ArrayList<>();
        Long since = r.query.get("lastUpdateTime") == null ? null : utc(r.query.get("lastUpdateTime"));  // the server's UTC time text
        for (JSONObject act : activities.values())
            if (act.optInt("gid") == a.gid && (since == null || utc(act.optString("lastUpdateTime")) >= since)) own.add(act);
        if (since != null) return new JSONArray(own).toString();
        int page = num(r, "pageIndex", 0), size = num(r, "pageSize", 100);
        return new JSONArray(own.subList(Math.min(own.size(), page * size), Math.min(own.size(), page * size + size))).toString();
    }

    /** The posted details (the workout with its laps): kept, and the laps become the workout's. */
    private String details(JSONObject act, JSONObject details) throws JSONException {
        act.put("details", details);
        if (details.has("laps")) act.put("laps", details.get("laps"));
        touch(act);
        return ok();
    }

    private String activityDetails(int gid) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject a : activities.values())
            if (a.optInt("gid") == gid && a.has("details")) out.put(new JSONObject(a.getJSONObject("details").toString()).put("id", a.getInt("id")));
        return out.toString();
    }

    private String addComment(Req r, int id) throws JSONException {
        JSONObject act = activities.get(id);
        if (act == null) throw new Status(404, "no such activity " + id);
        JSONObject b = r.json(); Account me = acc(r.gid);
        JSONObject user = new JSONObject().put("gid", me.gid).put("avatarUrl", avatarUrl(me.gid)).put("profile", new JSONObject().put("name", nameOf(me)));
        act.getJSONArray("comments").put(new JSONObject().put("refID", id).put("content", b.optString("content")).put("time", now()).put("user", user));
        touch(act);
        return ok();
    }

    /** FIT/track file import: a track file becomes a workout (409 for the same file again); a monitoring file is kept. */
    private String importFile(Req r, String kind, String model) throws Exception {
        byte[] file = fileOf(r);
        if (file.length == 0) throw new Status(400, "empty file");
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(file)) digest.append(String.format("%02x", b));
        Account a = acc(r.gid);
        if (a.imported.containsKey(digest.toString())) throw new Status(409, "file already imported");
        if (kind.equals("monitoring")) {
            a.imported.put(digest.toString(), -1);
            a.list("monitoring").add(new JSONObject().put("model", model).put("size", file.length).put("time", now()));
            return ok();
        }
        JSONObject act = new JSONObject().put("source", "import").put("model", model == null ? "track" : model).put("importTime", now());
        String res = addActivity(r.gid, act, file);
        a.imported.put(digest.toString(), act.getInt("id"));
        return res;
    }

    /** The sport totals (ProfileRecord) of the dates asked, from the stored workouts: type 1 run, 2 cycle, 3 swim. */
    private String sportTotals(Account a, String start, String end) throws JSONException {
        long from = start == null || parseTime(start) == null ? Long.MIN_VALUE : parseTime(start), to = end == null ? Long.MAX_VALUE : endOf(end);
        int[] count = new int[4]; double[] dist = new double[4];
        for (JSONObject act : activities.values()) {
            Long t = dateKey(act);
            int type = act.optInt("type");
            if (act.optInt("gid") != a.gid || t == null || t < from || t > to || type < 1 || type > 3) continue;
            count[type]++;
            dist[type] += act.has("record") ? act.getJSONObject("record").optDouble("distance", 0) : 0;
        }
        JSONObject totals = new JSONObject();
        String[] names = {null, "runTotal", "cycleTotal", "swimTotal"};
        for (int i = 1; i <= 3; i++) totals.put(names[i], new JSONObject().put("count", count[i]).put("distance", dist[i]));
        return new JSONObject().put("sportTotals", totals).toString();
    }

    /** The file of a postFile request: the first part of a multipart body, else the raw body. */
    private static byte[] fileOf(Req r) throws IOException {
        if (r.contentType == null || !r.contentType.startsWith("multipart/")) return r.body;
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.contentType);
        if (!b.find()) return r.body;
        byte[] sep = ("--" + b.group(1)).getBytes("ISO-8859-1"), crlf2 = "\r\n\r\n".getBytes("ISO-8859-1");
        int start = indexOf(r.body, sep, 0);
        int head = start < 0 ? -1 : indexOf(r.body, crlf2, start);
        if (head < 0) return r.body;
        int end = indexOf(r.body, ("\r\n--" + b.group(1)).getBytes("ISO-8859-1"), head + 4);
        byte[] out = new byte[(end < 0 ? r.body.length : end) - head - 4];
        System.arraycopy(r.body, head + 4, out, 0, out.length);
        return out;
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = from; i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- teams and rankings

    private JSONObject teamJson(Team t) throws JSONException {
        return new JSONObject().put("teamID", t.id).put("teamName", t.name).put("name", t.name).put("code", t.code).put("memberCount", t.members.size());
    }

    private void memberCheck(Req r, JSONObject b) {
        if (b.has("memberGID") && b.optInt("memberGID") != r.gid) throw new Status(403, "memberGID is not the logged-in user");
    }

    private String createTeam(Req r) throws JSONException {
        String name = r.json().optString("name").trim();
        if (name.isEmpty()) throw new Status(400, "team name is empty");
        Team t = new Team();
        t.id = nextTeam++; t.name = name;
        do { t.code = Long.toString(Math.abs(random.nextLong()) % 1679616L + 1679616L, 36).substring(1).toUpperCase(Locale.US); }
        while (teamByCode(t.code) != null);
        t.members.add(r.gid);
        teams.put(t.id, t);
        return teamJson(t).toString();
    }

    private Team teamByCode(String code) {
        for (Team t : teams.values()) if (t.code.equalsIgnoreCase(code)) return t;
        return null;
    }

    private String joinTeam(Req r) throws JSONException {
        JSONObject b = r.json();
        memberCheck(r, b);
        Team t = b.has("teamCode") ? teamByCode(b.optString("teamCode")) : teams.get(b.optInt("teamID", -1));
        if (t == null) throw new Status(404, "no such team");
        if (!t.members.contains(r.gid)) t.members.add(r.gid);
        return teamJson(t).toString();
    }

    private String quitTeam(Req r) throws JSONException {
        JSONObject b = r.json();
        memberCheck(r, b);
        Team t = teams.get(b.optInt("teamID", -1));
        if (t == null || !t.members.remove(Integer.valueOf(r.gid))) throw new Status(404, "not a member of that team");
        if (t.members.isEmpty()) teams.remove(t.id);
        return ok();
    }

    /** [start, end) of the day/week (Monday)/month/year holding asOf; window "previous"/"last" steps one back. */
    static long[] period(String type, String window, String asOf) {
        Calendar c = Calendar.getInstance(Locale.US);
        Long t = asOf == null ? null : parseTime(asOf);
        c.setTimeInMillis(t == null ? System.currentTimeMillis() : t);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        int field;
        if ("week".equals(type)) { field = Calendar.WEEK_OF_YEAR; c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7)); }
        else if ("month".equals(type)) { field = Calendar.MONTH; c.set(Calendar.DAY_OF_MONTH, 1); }
        else if ("year".equals(type)) { field = Calendar.YEAR; c.set(Calendar.DAY_OF_YEAR, 1); }
        else if ("day".equals(type)) field = Calendar.DAY_OF_MONTH;
        else throw new Status(400, "unknown ranking type " + type);
        if ("previous".equals(window) || "last".equals(window)) c.add(field, -1);
        long start = c.getTimeInMillis();
        c.add(field, 1);
        return new long[]{start, c.getTimeInMillis()};
    }

    private int stepsIn(int gid, long[] p) {
        int sum = 0;
        for (JSONObject rec : acc(gid).list("steps")) {
            Long t = dateKey(rec);
            if (t != null && t >= p[0] && t < p[1]) sum += stepsOf(rec);
        }
        return sum;
    }

    /** Ranks entries by "steps", highest first; equal steps share a rank, 0 steps get rank 0 ("--"). */
    private static void rank(List<JSONObject> list) throws JSONException {
        Collections.sort(list, (a, b) -> b.optInt("steps") - a.optInt("steps"));
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.get(i);
            int steps = o.getInt("steps");
            o.put("rank", steps == 0 ? 0 : i > 0 && list.get(i - 1).getInt("steps") == steps ? list.get(i - 1).getInt("rank") : i + 1);
        }
    }

    /** The rows from the 1-based start, at most limit of them (limit < 0: all). */
    private static JSONArray page(List<JSONObject> list, Req r) {
        int start = Math.max(1, num(r, "a", 1)), limit = num(r, "b", -1);
        JSONArray out = new JSONArray();
        for (int i = start - 1; i < list.size() && (limit < 0 || out.length() < limit); i++) out.put(list.get(i));
        return out;
    }

    private String ranking(int gid, Req r) throws JSONException {
        String type = r.query.get("period");
        long[] p = period(type, r.query.get("window"), r.query.get("date"));
        List<JSONObject> rows = new ArrayList<>();
        for (Team t : teams.values()) {
            int steps = 0;
            for (int g : t.members) steps += stepsIn(g, p);
            rows.add(teamJson(t).put("steps", steps));
        }
        rank(rows);
        JSONArray self = new JSONArray();
        for (JSONObject row : rows) if (teams.get(row.getInt("teamID")).members.contains(gid)) self.put(row);
        return new JSONObject().put("type", type).put("self", self).put("teams", page(rows, r)).toString();
    }

    private String groupRanking(Req r, int teamId) throws JSONException {
        Team t = found(teams.get(teamId), "team");
        String type = r.query.get("period");
        long[] p = period(type, r.query.get("window"), r.query.get("date"));
        List<JSONObject> rows = new ArrayList<>();
        for (int g : t.members) rows.add(new JSONObject().put("gid", g).put("name", nameOf(acc(g))).put("avatarUrl", avatarUrl(g)).put("steps", stepsIn(g, p)));
        rank(rows);
        JSONObject out = teamJson(t).put("type", type).put("members", page(rows, r));
        for (JSONObject row : rows) if (row.getInt("gid") == r.gid) out.put("self", row);
        return out.toString();
    }

    private String teamSummary(int gid) throws JSONException {
        JSONArray out = new JSONArray();
        for (Team t : teams.values()) if (t.members.contains(gid)) out.put(teamJson(t));
        return new JSONObject().put("teams", out).toString();
    }

    // ---------------------------------------------------------------- firmware, share code, QQ

    private String firmwareFor(String deviceName) throws JSONException {
        String[] f = found(firmware.get(deviceName), "firmware for " + deviceName);
        return new JSONObject().put("deviceName", deviceName).put("version", f[0]).put("date", f[1]).put("changes", f[2]).toString();
    }

    /** The share QR code text of a device (code = its MAC without colons): one stable URL per (gid, type, code). */
    private String shareCode(Account a, String type, String code, String name) throws JSONException {
        if (code == null || code.isEmpty()) throw new Status(400, "no device code");
        String ticket = null;
        for (Map.Entry<String, JSONObject> e : shares.entrySet())
            if (e.getValue().getInt("gid") == a.gid && e.getValue().getString("code").equals(code) && e.getValue().optString("type").equals(type)) ticket = e.getKey();
        if (ticket == null) {
            ticket = Long.toString(Math.abs(random.nextLong()), 36);
            shares.put(ticket, new JSONObject().put("gid", a.gid).put("type", type).put("code", code).put("name", name));
        }
        return new JSONObject().put("qrcode", baseUrl() + "share/" + ticket).toString();
    }

    /** Links a third-party login (QQ: {openid, access_token, expires_in}) to the user; one per platform. */
    private String link(Account a, String platform, JSONObject login) throws JSONException {
        for (Iterator<JSONObject> it = a.links.iterator(); it.hasNext(); ) if (it.next().optString("platform").equals(platform)) it.remove();
        a.links.add(login.put("platform", platform));
        return ok();
    }

    /** The social networks the user linked, [{"name", "openid"}]. */
    private String socialNetworks(Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject l : a.links) out.put(new JSONObject().put("name", l.getString("platform")).put("openid", l.optString("openid")));
        return out.toString();
    }

    private String reportSteps(String form) throws JSONException {
        Map<String, String> f = parseForm(form);
        // Only checks that access_token and openid are present, so any values are accepted,
        // recorded and answered with ret 0. The QQ open API instead checks the access token itself
        // and answers an error for one it does not accept.
        if (f.get("access_token") == null || f.get("openid") == null) throw new Status(400, "access_token and openid are required");
        qqReports.add(f);
        return new JSONObject().put("ret", 0).put("msg", "ok").toString();
    }

    // ---------------------------------------------------------------- helpers

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) { String k = it.next(); into.put(k, from.get(k)); }
    }

    /** a=1&b=2&flag: keys without "=" map to "". */
    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                out.put(pair, "");
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
