// Stand-in for the app's backend (gateways deploygw, flowgw, loggw and the HTTP-DNS list): a small
// HTTP server on loopback that computes every answer from the files of one folder.
package com.wellebex.backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Folder layout:
 * <pre>
 * packs/&lt;h5AppId&gt;/&lt;version&gt;/...      an offline pack's files (zipped on request), or
 * packs/&lt;h5AppId&gt;/&lt;version&gt;.zip        the pack as a zip; ids and versions hold no '-'
 * packs/&lt;h5AppId&gt;/pack.json           optional: {"type":"2","update_strategy":"1","network":"wifi","failbackUrl":"..."}
 *                                      (type "1" stream pack, the default; "2" full pack of www/ and stream/)
 * app/&lt;version&gt;.apk, app/&lt;version&gt;.txt app builds (highest version is the newest) and their notes
 * widgets/&lt;widgetId&gt;/...             streamed H5 widget files
 * logs/tasks.json                      [{"appId","userId","taskId","startTime","endTime"}, ...]
 * logs/uploads/&lt;taskId&gt;/              list.json (from save_log_list) and the uploaded files
 * httpdns.txt                          the HTTP-DNS IP list, one "ip" or "ip:port" a line
 * </pre>
 * Endpoints: POST /deploygw/as/v2/build/apppkg, POST /deploygw/as/v2/build/apppkg/list,
 * GET /deploygw/packs/&lt;id&gt;/&lt;version&gt;.zip, POST /deploygw/as/v2/build/app/version,
 * GET /deploygw/app/&lt;file&gt;, GET /flowgw/as/v2/build/flow/manifest?id=,
 * POST /flowgw/as/v2/build/flow/package, GET /loggw/cs/v2/applog/get_log_task?userId=,
 * POST /loggw/cs/v2/applog/save_log_list/&lt;taskId&gt;, POST /loggw/cs/v2/applog/upload_log/&lt;fileId&gt;
 * (multipart, part "file"), GET /httpdns/list, GET /&lt;widgetId&gt;/&lt;path&gt; (a widget file as is).
 */
public class BackendServer {
    private final File mFolder;
    private final HttpServer mServer;

    public BackendServer(File folder, int port) throws IOException {
        mFolder = folder.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BackendServer");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::handle);
    }

    public BackendServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** "http://127.0.0.1:port", the value for the LightBaseUrl config. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("Backend stand-in serving " + args[0] + " at " + server.getBaseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/deploygw/as/v2/build/apppkg")) {
                JSONArray data = new JSONArray();
                for (String id : list(new File(mFolder, "packs"))) {
                    JSONObject pack = pack(id, base);
                    if (pack != null) {
                        data.put(pack);
                    }
                }
                json(ex, new JSONObject().put("err_no", 0).put("data", data));
            } else if (path.equals("/deploygw/as/v2/build/apppkg/list")) {
                JSONArray ids = new JSONObject(text(body)).optJSONArray("h5AppIds");
                JSONObject data = new JSONObject();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject pack = pack(ids.getString(i), base);
                    if (pack != null) {
                        data.put(ids.getString(i), pack);
                    }
                }
                json(ex, new JSONObject().put("err_no", 0).put("data", data));
            } else if (path.startsWith("/deploygw/packs/") && path.endsWith(".zip")) {
                String[] parts = path.substring("/deploygw/packs/".length(), path.length() - 4).split("/");
                File zip = inside("packs/" + parts[0] + "/" + parts[1] + ".zip");
                File dir = inside("packs/" + parts[0] + "/" + parts[1]);
                if (zip != null && zip.isFile()) {
                    send(ex, 200, "application/zip", Files.readAllBytes(zip.toPath()));
                } else if (dir != null && dir.isDirectory()) {
                    send(ex, 200, "application/zip", zip(dir, files(dir)));
                } else {
                    send(ex, 404, "text/plain", bytes("no such pack"));
                }
            } else if (path.equals("/deploygw/as/v2/build/app/version")) {
                json(ex, new JSONObject().put("err_no", 0).put("data", newestApp(base)));
            } else if (path.startsWith("/deploygw/app/")) {
                file(ex, inside("app/" + path.substring("/deploygw/app/".length())));
            } else if (path.equals("/flowgw/as/v2/build/flow/manifest")) {
                manifest(ex, query(ex, "id"), base);
            } else if (path.equals("/flowgw/as/v2/build/flow/package")) {
                JSONObject req = new JSONObject(text(body));
                File dir = inside("widgets/" + req.optString("id"));
                JSONArray wanted = req.optJSONArray("files");
                List<String> srcs = new ArrayList<>();
                for (int i = 0; wanted != null && i < wanted.length(); i++) {
                    srcs.add(wanted.getJSONObject(i).optString("src"));
                }
                if (dir == null || !dir.isDirectory()) {
                    send(ex, 404, "text/plain", bytes("no such widget"));
                } else {
                    send(ex, 200, "application/zip", zip(dir, srcs.isEmpty() ? files(dir) : srcs));
                }
            } else if (path.equals("/loggw/cs/v2/applog/get_log_task")) {
                json(ex, new JSONObject().put("err_no", 0).put("data", logTasks(query(ex, "userId"))));
            } else if (path.startsWith("/loggw/cs/v2/applog/save_log_list/")) {
                String taskId = path.substring(path.lastIndexOf('/') + 1);
                File list = inside("logs/uploads/" + taskId + "/list.json");
                list.getParentFile().mkdirs();
                Files.write(list.toPath(), body);
                json(ex, new JSONObject().put("err_no", 0));
            } else if (path.startsWith("/loggw/cs/v2/applog/upload_log/")) {
                uploadLog(ex, path.substring(path.lastIndexOf('/') + 1), body);
            } else if (path.equals("/httpdns/list")) {
                JSONArray ips = new JSONArray();
                File file = new File(mFolder, "httpdns.txt");
                for (String line : file.isFile() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList()) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    int colon = line.lastIndexOf(':');
                    JSONObject ip = new JSONObject().put("ip", colon > 0 ? line.substring(0, colon) : line);
                    if (colon > 0) {
                        ip.put("port", Integer.parseInt(line.substring(colon + 1)));
                    }
                    ips.put(ip);
                }
                json(ex, new JSONObject().put("err_no", 0).put("data", new JSONObject().put("list", ips)));
            } else {
                file(ex, inside("widgets" + path));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        }
    }

    /** The newest version of a pack, in the form the deploy gateway lists packs; null when none. */
    private JSONObject pack(String id, String base) throws Exception {
        String newest = null;
        for (String name : list(new File(mFolder, "packs/" + id))) {
            String version = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
            if (!name.equals("pack.json") && (newest == null || compareVersion(version, newest) > 0)) {
                newest = version;
            }
        }
        if (newest == null) {
            return null;
        }
        File descriptor = new File(mFolder, "packs/" + id + "/pack.json");
        JSONObject extra = descriptor.isFile() ? new JSONObject(text(Files.readAllBytes(descriptor.toPath()))) : new JSONObject();
        return new JSONObject()
                .put("h5AppId", id)
                .put("virtualDomain", id + ".vhost.light.com")
                .put("type", extra.optString("type", "1"))
                .put("version", newest)
                .put("url", base + "/deploygw/packs/" + id + "/" + newest + ".zip")
                .put("network", extra.optString("network", "wifi,wwan"))
                .put("update_strategy", extra.optString("update_strategy", "0"))
                .put("failbackUrl", extra.optString("failbackUrl", ""));
    }

    private JSONObject newestApp(String base) throws Exception {
        String newest = null;
        for (String name : list(new File(mFolder, "app"))) {
            if (name.endsWith(".apk") && (newest == null || compareVersion(name.substring(0, name.length() - 4), newest) > 0)) {
                newest = name.substring(0, name.length() - 4);
            }
        }
        JSONObject data = new JSONObject();
        if (newest != null) {
            File notes = new File(mFolder, "app/" + newest + ".txt");
            data.put("version", newest)
                    .put("url", base + "/deploygw/app/" + newest + ".apk")
                    .put("description", notes.isFile() ? text(Files.readAllBytes(notes.toPath())).trim() : "");
        }
        return data;
    }

    /** File list with md5s of widgets/<id>; version is the md5 of that list. */
    private void manifest(HttpExchange ex, String id, String base) throws Exception {
        File dir = id.isEmpty() ? null : inside("widgets/" + id);
        if (dir == null || !dir.isDirectory()) {
            json(ex, new JSONObject().put("error_no", 404).put("error_info", "no such widget: " + id));
            return;
        }
        JSONArray files = new JSONArray();
        StringBuilder all = new StringBuilder();
        long timestamp = 0;
        for (String src : files(dir)) {
            File f = new File(dir, src);
            String md5 = md5(Files.readAllBytes(f.toPath()));
            files.put(new JSONObject().put("src", src).put("md5", md5));
            all.append(src).append(':').append(md5).append('\n');
            timestamp = Math.max(timestamp, f.lastModified());
        }
        JSONObject data = new JSONObject()
                .put("id", id)
                .put("instId", id)
                .put("version", md5(bytes(all.toString())))
                .put("timestamp", String.valueOf(timestamp))
                .put("url", base + "/flowgw/as/v2/build/flow/package")
                .put("files", files);
        json(ex, new JSONObject().put("error_no", 0).put("data", data));
    }

    /** Tasks of this user not yet done (done = list saved and every listed file uploaded). */
    private JSONArray logTasks(String userId) throws Exception {
        File file = new File(mFolder, "logs/tasks.json");
        JSONArray tasks = file.isFile() ? new JSONArray(text(Files.readAllBytes(file.toPath()))) : new JSONArray();
        JSONArray result = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (task.optString("userId").equals(userId) && !logTaskDone(task.optLong("taskId"))) {
                result.put(task);
            }
        }
        return result;
    }

    private boolean logTaskDone(long taskId) throws Exception {
        File dir = new File(mFolder, "logs/uploads/" + taskId);
        File list = new File(dir, "list.json");
        if (!list.isFile()) {
            return false;
        }
        JSONArray files = new JSONObject(text(Files.readAllBytes(list.toPath()))).optJSONArray("appLogFiles");
        List<String> uploaded = list(dir);
        for (int i = 0; files != null && i < files.length(); i++) {
            String prefix = files.getJSONObject(i).optLong("id") + "_";
            boolean found = false;
            for (String name : uploaded) {
                found |= name.startsWith(prefix);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Keeps the multipart part "file" as logs/uploads/<taskId>/<fileId>_<file name>. */
    private void uploadLog(HttpExchange ex, String fileId, byte[] body) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int pos = s.indexOf(boundary);
        while (pos >= 0 && !s.startsWith("--", pos + boundary.length())) {
            int headerEnd = s.indexOf("\r\n\r\n", pos);
            int next = s.indexOf("\r\n" + boundary, headerEnd);
            String headers = s.substring(pos, headerEnd);
            if (headers.contains("name=\"file\"")) {
                int fn = headers.indexOf("filename=\"");
                String name = fn < 0 ? "upload" : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                // the file id is "4", the task id on 11 digits, then day and hour
                long taskId = Long.parseLong(fileId.substring(1, 12));
                File out = inside("logs/uploads/" + taskId + "/" + fileId + "_" + new File(name).getName());
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    os.write(body, headerEnd + 4, next - headerEnd - 4);
                }
                json(ex, new JSONObject().put("err_no", 0));
                return;
            }
            pos = next + 2;
        }
        json(ex, new JSONObject().put("err_no", 1).put("err_info", "no file part"));
    }

    private File inside(String relative) throws IOException {
        File file = new File(mFolder, relative).getCanonicalFile();
        return file.getPath().startsWith(mFolder.getPath() + File.separator) ? file : null;
    }

    private static List<String> list(File dir) {
        String[] names = dir.list();
        List<String> list = names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    /** Paths of all files under dir, relative to it, with '/'. */
    private static List<String> files(File dir) {
        List<String> result = new ArrayList<>();
        for (String name : list(dir)) {
            File f = new File(dir, name);
            if (f.isDirectory()) {
                for (String sub : files(f)) {
                    result.add(name + "/" + sub);
                }
            } else {
                result.add(name);
            }
        }
        return result;
    }

    /** A zip of the given files with an entry for each of their folders first, as zip tools make it. */
    private byte[] zip(File dir, List<String> srcs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<String> folders = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String src : srcs) {
                File f = new File(dir, src).getCanonicalFile();
                if (f.isFile() && f.getPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    for (int slash = src.indexOf('/'); slash > 0; slash = src.indexOf('/', slash + 1)) {
                        String folder = src.substring(0, slash + 1);
                        if (!folders.contains(folder)) {
                            folders.add(folder);
                            zip.putNextEntry(new ZipEntry(folder));
                            zip.closeEntry();
                        }
                    }
                    zip.putNextEntry(new ZipEntry(src));
                    zip.write(Files.readAllBytes(f.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(number(pa, i), number(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return a.compareTo(b);
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String query(HttpExchange ex, String key) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void file(HttpExchange ex, File file) throws IOException {
        if (file != null && file.isFile()) {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", bytes("not found"));
        }
    }

    private static void json(HttpExchange ex, JSONObject obj) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(obj.toString()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
