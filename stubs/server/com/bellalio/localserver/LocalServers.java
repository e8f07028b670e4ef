/*
 * Stand-in for the hosts the app calls by name (12306, its pay gateway, Alipay, the banks' pay pages and the app's own
 * *.example servers): one in-process server per JVM, http on 127.0.0.1:80 and https on :443 (Conscrypt, certificate
 * made by the build), dispatching by Host to Rail12306, PayStandIn and AppServers (the app's own servers on https only).
 * The names resolve here through stubs/hosts (-Djdk.net.hosts.file). Tests call ensureStarted(); main() runs the servers
 * alone.
 */
package com.bellalio.localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServers {
    static final String MARKER = "local-test-server";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static String state;

    private LocalServers() {}

    /** Starts the servers once per JVM: "started", or "reused" when another class loader or JVM of this build serves. */
    public static synchronized String ensureStarted() {
        if (state != null) return state;
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, MARKER);
            t.setDaemon(true);
            return t;
        });
        HttpServer h = null;
        try {
            h = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer x : new HttpServer[] {h, s}) {
                x.createContext("/", LocalServers::handle);
                x.setExecutor(pool);
                x.start();
            }
            state = "started";
        } catch (BindException e) {
            // Another sandbox class loader or JVM serves: reuse it if it is this build's (same certificate).
            if (h != null) { h.start(); h.stop(0); } // a never-started server keeps its port
            pool.shutdown();
            String ping = get("http://127.0.0.1/__ping");
            if (!ping.equals(MARKER + " cert=" + fingerprint())) {
                throw new IllegalStateException("ports 80/443 are held by something else or an older build: " + ping, e);
            }
            state = "reused";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return state;
    }

    /** Whether this class loader's copy holds the servers' state (else test-only calls go through remote()). */
    static boolean serving() {
        return ensureStarted().equals("started");
    }

    /** Calls a static String method of this package in the class loader that serves, e.g. remote("Rail12306", "addAccount", u, p). */
    public static String remote(String cls, String method, String... args) {
        StringBuilder u = new StringBuilder("http://127.0.0.1/__ctl/" + cls + "/" + method + "?");
        for (int i = 0; i < args.length; i++) u.append('a').append(i).append('=').append(URLEncoder.encode(args[i], StandardCharsets.UTF_8)).append('&');
        String out = get(u.toString());
        if (out.startsWith("no answer")) throw new IllegalStateException(cls + "." + method + ": " + out);
        return out;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(ensureStarted() + ": http 127.0.0.1:80, https 127.0.0.1:443; the app's hosts map here by stubs/hosts");
        Thread.currentThread().join();
    }

    static KeyStore keyStore(char[] pw) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore", "target/test-tls/server.jks"))) {
            ks.load(in, pw);
        }
        return ks;
    }

    static String fingerprint() {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(keyStore(password()).getCertificate("server").getEncoded());
            return String.format("%016x", new java.math.BigInteger(1, d).shiftRight(192));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static char[] password() {
        return System.getProperty("test.tls.password", "changeit").toCharArray();
    }

    /** Server TLS on a private Conscrypt provider: the JDK's own server TLS fails once Robolectric has put Conscrypt first. */
    static SSLContext sslContext() throws Exception {
        java.security.Provider p = org.conscrypt.Conscrypt.newProvider();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", p);
        kmf.init(keyStore(password()), password());
        SSLContext ctx = SSLContext.getInstance("TLS", p);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(3000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "no answer: " + e;
        }
    }

    static void handle(HttpExchange ex) {
        try {
            Headers h = ex.getResponseHeaders();
            String origin = ex.getRequestHeaders().getFirst("Origin");
            h.set("Access-Control-Allow-Origin", origin == null ? "*" : origin);
            h.set("Access-Control-Allow-Credentials", "true");
            h.set("Vary", "Origin");
            if (ex.getRequestMethod().equals("OPTIONS")) {
                String asked = ex.getRequestHeaders().getFirst("Access-Control-Request-Headers");
                h.set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
                h.set("Access-Control-Allow-Headers", asked == null ? "Content-Type, Authorization" : asked);
                h.set("Access-Control-Allow-Private-Network", "true");
                ex.sendResponseHeaders(204, -1);
                return;
            }
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            if (host.equals("kyfw.12306.cn")) {
                Rail12306.handle(new Req(ex));
            } else if (PayStandIn.HOSTS.contains(host)) {
                PayStandIn.handle(new Req(ex));
            } else if (host.equals("127.0.0.1")) {
                control(new Req(ex));
            } else if (!(ex instanceof HttpsExchange)) {
                new Req(ex).send(403, "text/plain", "https only"); // the app's own servers take no cleartext
            } else {
                AppServers.handle(ex);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (Exception ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    /** 127.0.0.1 only: the reuse probe, and test-only calls made from other class loaders. */
    static void control(Req r) throws Exception {
        if (r.path.equals("/__ping")) {
            r.send(200, "text/plain", MARKER + " cert=" + fingerprint());
            return;
        }
        String[] p = r.path.split("/"); // "", "__ctl", class, method
        String[] args = new String[(int) r.p.keySet().stream().filter(k -> k.matches("a\\d+")).count()];
        for (int i = 0; i < args.length; i++) args[i] = r.p.get("a" + i);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Object o = Class.forName(LocalServers.class.getPackage().getName() + "." + p[2]).getMethod(p[3], types).invoke(null, (Object[]) args);
        r.send(200, "text/plain", String.valueOf(o));
    }

    /** A request's parameters (query and form or JSON body) and the answers. */
    static final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> p = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getPath();
            form(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (type.contains("json") && body.startsWith("{")) {
                GSON.fromJson(body, Map.class).forEach((k, v) -> p.put(String.valueOf(k), v instanceof String ? (String) v : GSON.toJson(v)));
            } else if (!type.contains("multipart")) {
                form(body);
            }
        }

        private void form(String s) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }

        private static String dec(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        /** The first non-empty value of these parameter names, or "". */
        String get(String... names) {
            for (String n : names) {
                String v = p.get(n);
                if (v != null && !v.isEmpty()) return v;
            }
            return "";
        }

        String cookie(String name) {
            String c = ex.getRequestHeaders().getFirst("Cookie");
            if (c != null) {
                for (String part : c.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            }
            return null;
        }

        void send(int code, String type, String body) throws IOException {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
        }

        void json(Object o) throws IOException {
            send(200, "application/json", GSON.toJson(o));
        }

        void html(String title, String body) throws IOException {
            send(200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head>\n<body>\n" + body + "\n</body></html>\n");
        }
    }
}
