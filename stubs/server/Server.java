// Stand-in server for the app's backend, Baidu speech recognition/TTS and Bmob REST, for tests and local runs.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    static final String T = UUID.randomUUID().toString().replace("-", ""), JSON = "application/json; charset=utf-8";
    static final Path DIR = Path.of("stubs/server");

    record R(int code, String type, byte[] body) {}

    public static void main(String[] args) throws Exception {
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/standin.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", Server::handle);
        s.start();
        System.out.println("stand-in server listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange x) throws IOException {
        R r;
        try {
            URI u = x.getRequestURI();
            Map<String, String> q = new HashMap<>();
            if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&")) {
                int i = kv.indexOf('=');
                q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : kv.substring(i + 1));
            }
            r = route(x.getRequestMethod() + " " + u.getPath(), q, x.getRequestBody().readAllBytes());
        } catch (Exception e) {
            r = json(500, err(500, String.valueOf(e)));
        }
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.code, r.body.length);
        x.getResponseBody().write(r.body);
        x.close();
    }

    static R route(String p, Map<String, String> q, byte[] body) throws Exception {
        if (p.equals("GET /api/baidu/token")) return json(200, m("payload", m("access_token", T)));
        if (p.equals("GET /api/package/list")) {
            long c = num(q.get("categoryId"), 0), pg = num(q.get("page"), 1);
            List<Object> all = new ArrayList<>();
            for (Object o : (List<?>) read("packages.json")) {
                Map<Object, Object> row = new LinkedHashMap<>((Map<?, ?>) o);
                if (Long.valueOf(c).equals(row.remove("categoryId"))) all.add(row);
            }
            int last = Math.max(1, (all.size() + 5) / 6);
            List<Object> list = pg < 1 || pg > last ? List.of() : all.subList((int) pg * 6 - 6, Math.min(all.size(), (int) pg * 6));
            return json(200, m("payload", m("list", list, "lastPage", last)));
        }
        if (p.equals("POST /server_api")) return asr(body);
        if (p.equals("GET /text2audio")) return tts(q);
        // Bmob's REST API rejects requests without the X-Bmob-Application-Id and
        // X-Bmob-REST-API-Key headers; this stub checks no header at all.
        if (p.startsWith("GET /1/classes/") && p.substring(15).matches("\\w+")) {
            Map<?, ?> where;
            try { where = q.containsKey("where") ? (Map<?, ?>) new J(dec(q.get("where"))).v() : Map.of(); }
            catch (Exception e) { return json(400, m("code", 102, "error", "invalid where")); }
            Object data = read(p.substring(15).toLowerCase() + ".json");
            List<Object> rows = new ArrayList<>();
            for (Object o : data == null ? List.of() : (List<?>) data)
                if (where.entrySet().stream().allMatch(e -> Objects.equals(e.getValue(), ((Map<?, ?>) o).get(e.getKey())))) rows.add(o);
            return json(200, m("results", rows));
        }
        return json(404, err(404, "not found"));
    }

    static R asr(byte[] body) throws Exception {
        Map<?, ?> r;
        byte[] wav;
        try { r = (Map<?, ?>) new J(new String(body, UTF_8)).v(); }
        catch (Exception e) { return json(200, err(3300, "invalid json")); }
        // Only token, speech and len are checked; format, rate, channel and cuid, which Baidu's
        // recognition API also requires, are ignored, and the text comes from pocketsphinx.
        if (!T.equals(r.get("token"))) return json(200, err(3302, "authentication failed"));
        try { wav = Base64.getDecoder().decode((String) r.get("speech")); }
        catch (Exception e) { return json(200, err(3300, "speech invalid")); }
        if (!(r.get("len") instanceof Long n) || n != wav.length) return json(200, err(3300, "len mismatch"));
        Path f = Files.createTempFile("asr", ".wav");
        try {
            Files.write(f, wav);
            Process pr = new ProcessBuilder("pocketsphinx_continuous", "-infile", f.toString(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(pr.getInputStream().readAllBytes(), UTF_8).trim();
            if (pr.waitFor() != 0) return json(200, err(3301, "recognition failed"));
            return json(200, m("err_no", 0, "err_msg", "success.", "result", List.of(String.join(" ", out.split("\\s+")))));
        } finally { Files.delete(f); }
    }

    static R tts(Map<String, String> q) throws Exception {
        // Of the parameters Baidu's synthesis API requires, only tok and tex are checked here;
        // cuid, ctp and lan are ignored.
        if (!T.equals(dec(q.getOrDefault("tok", "")))) return json(400, err(502, "access token invalid"));
        String tex = q.get("tex") == null ? "" : dec(dec(q.get("tex")));
        if (tex.isBlank()) return json(400, err(501, "tex missing"));
        int per = (int) num(q.get("per"), 0), spd = clamp(num(q.get("spd"), 5)), pit = clamp(num(q.get("pit"), 5));
        boolean zh = tex.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        String v = (zh ? "cmn-latn-pinyin" : "en-us") + (per == 1 || per == 3 || per == 106 ? "+m" + (1 + per % 7) : "+f" + (1 + per % 5));
        Path mp3 = Files.createTempFile("tts", ".mp3");
        try {
            Process pr = new ProcessBuilder("sh", "-c", "espeak-ng -v \"$1\" -s \"$2\" -p \"$3\" --stdout -- \"$4\" | lame --quiet - \"$5\"",
                    "sh", v, "" + (100 + 15 * spd), "" + Math.min(99, 10 * pit), tex, mp3.toString()).redirectErrorStream(true).start();
            String log = new String(pr.getInputStream().readAllBytes(), UTF_8).trim();
            byte[] b = Files.readAllBytes(mp3);
            if (pr.waitFor() != 0 || b.length == 0) return json(400, err(503, "synthesis failed: " + log));
            return new R(200, "audio/mp3", b);
        } finally { Files.delete(mp3); }
    }

    static int clamp(long n) { return (int) Math.max(0, Math.min(15, n)); }
    static long num(String s, long d) { try { return Long.parseLong(dec(s)); } catch (Exception e) { return d; } }
    static String dec(String s) { return URLDecoder.decode(s, UTF_8); }
    static Object read(String name) throws IOException {
        Path f = DIR.resolve(name);
        return Files.exists(f) ? new J(Files.readString(f)).v() : null;
    }
    static Map<String, Object> err(int no, String msg) { return m("err_no", no, "err_msg", msg); }
    static R json(int code, Object o) { return new R(code, JSON, w(o).getBytes(UTF_8)); }
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String w(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(w(k) + ":" + w(v)));
            return j.toString();
        }
        if (o instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(v -> j.add(w(v)));
            return j.toString();
        }
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"').toString();
    }

    static final class J {
        final String s;
        int i;
        J(String s) { this.s = s; }
        char c() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }
        Object v() {
            char c = c();
            if (c == '{' || c == '[') {
                boolean o = c == '{';
                Map<Object, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                if (c() == (o ? '}' : ']')) { i++; return o ? m : l; }
                for (char d = ','; d == ','; d = s.charAt(i++)) {
                    if (o) { Object k = v(); if (c() != ':') throw new IllegalArgumentException("json"); i++; m.put(k, v()); }
                    else l.add(v());
                    c();
                }
                if (s.charAt(i - 1) != (o ? '}' : ']')) throw new IllegalArgumentException("json");
                return o ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                for (char d; (d = s.charAt(i++)) != '"'; b.append(d))
                    if (d == '\\') {
                        d = s.charAt(i++);
                        d = d == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16)
                                : d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                    }
                return b.toString();
            }
            int st = i;
            while (i < s.length() && "+-.0123456789Eaeflnrstu".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(st, i);
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
                    : t.matches("-?\\d{1,18}") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }
    }
}
