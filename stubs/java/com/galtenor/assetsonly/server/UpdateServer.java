package com.galtenor.assetsonly.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the SDK's update server, which is not part of this project. It listens on the
 * loopback address only, on a free port, and serves a folder of module zips, each holding one
 * module jar:
 * chksdkupdate.php lists the modules newer than the versions the request names (mainver, mustver,
 * uiver, compver), with the version read from the jar's assets/lebian/LEBIAN_VERCODE.MF and the
 * zip's size and md5, after a listpack tag; getbk.php names the mirror domains; any other path
 * serves the zip of that name. The folder is read once, when the server is made.
 */
public class UpdateServer {
    private static final String[][] MODULES = {
            {"assetsonly.jar", "main", "mainver"}, {"lbmust.jar", "must", "mustver"},
            {"lbui.jar", "ui", "uiver"}, {"lbvmrt.jar", "vm", "compver"}};

    private final HttpServer server;
    private final List<String[]> modules = new ArrayList<>();
    private final File zipDir;
    /** The flag of the listpack tag: 1 tells the SDK that privacy was granted. */
    public volatile int listPackFlag;
    /** The domain getbk.php names, for both the service and the log hosts. */
    public volatile String mirrorDomain = "mirror.example";
    /** Every request line received, path and query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public UpdateServer(File zipDir) throws Exception {
        this.zipDir = zipDir;
        File[] zips = zipDir.listFiles((dir, name) -> name.endsWith(".zip"));
        for (File zip : zips == null ? new File[0] : zips) {
            try (ZipFile zipFile = new ZipFile(zip)) {
                for (String[] module : MODULES) {
                    ZipEntry jar = zipFile.getEntry(module[0]);
                    if (jar != null) {
                        int version = readVersion(zipFile.getInputStream(jar));
                        modules.add(new String[]{module[1], module[2], zip.getName(),
                                String.valueOf(version), String.valueOf(zip.length()), md5(zip)});
                    }
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public UpdateServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrlRoot() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        String type = "text/xml";
        if (name.equals("chksdkupdate.php")) {
            body = listUpdates(parse(query)).getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("getbk.php")) {
            body = ("<dlist sn=\"" + mirrorDomain + "\" ln=\"" + mirrorDomain + "\" sl=\"0\"/>")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (new File(zipDir, name).isFile() && name.endsWith(".zip")) {
            body = Files.readAllBytes(new File(zipDir, name).toPath());
            type = "application/zip";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String listUpdates(Map<String, String> params) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><update>");
        xml.append("<listpack flag=\"").append(listPackFlag).append("\"/>");
        for (String[] m : modules) {
            int current;
            try {
                current = Integer.parseInt(params.get(m[1]));
            } catch (NumberFormatException e) {
                current = -1;
            }
            if (Integer.parseInt(m[3]) > current) {
                xml.append("<info tp=\"").append(m[0]).append("\" flag=\"0\" source=\"")
                        .append(getUrlRoot()).append(m[2]).append("\" vcode=\"").append(m[3])
                        .append("\" vsize=\"").append(m[4]).append("\" vmd5=\"").append(m[5])
                        .append("\"/>");
            }
        }
        return xml.append("</update>").toString();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The first line of the jar's LEBIAN_VERCODE.MF; -1 without it. */
    private static int readVersion(InputStream jar) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals("assets/lebian/LEBIAN_VERCODE.MF")) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    in.transferTo(text);
                    return Integer.parseInt(text.toString(StandardCharsets.UTF_8).trim()
                            .split("\\s+")[0]);
                }
            }
        }
        return -1;
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
