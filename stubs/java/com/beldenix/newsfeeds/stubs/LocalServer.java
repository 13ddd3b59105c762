/*
 * Serves files from a local folder over HTTP on 127.0.0.1. A request whose path resolves to
 * something that is not a file, or that lies outside the root, gets a 404. In XML files, {{rss:N}}
 * and {{atom:N}} become the current time shifted by N hours, in UTC. Inside a folder named
 * notifications, every attribute of each notification element is also Base64-encoded before the
 * file is sent.
 */
package com.beldenix.newsfeeds.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app reads and that can't be had here (the news sites and the
 * notifications server): serves the files of a folder on this machine, over HTTP on localhost.
 * - Each response carries the file's time as Last-Modified, as a news site's does.
 * - In .xml files, {{rss:-N}} and {{atom:-N}} become the date N hours ago, in RSS (RFC 822) and
 *   Atom (ISO 8601) form, so served news is always recent.
 * - Files under notifications/ are the notifications list: each attribute of a notification
 *   element is sent Base64-encoded, as the app's NotificationsManager reads it.
 * Run: java -cp target/classes:... com.beldenix.newsfeeds.stubs.LocalServer [port] [folder]
 */
public class LocalServer {
    private static final Pattern DATE = Pattern.compile("\\{\\{(rss|atom):(-?\\d+)\\}\\}");
    private final HttpServer server;
    private final File root;

    public LocalServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + "/" + path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String name = file.getName();
        if (name.endsWith(".xml")) {
            String text = fillDates(new String(body, StandardCharsets.UTF_8));
            if (file.getParentFile().getName().equals("notifications"))
                text = encodeNotifications(text);
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        String type = name.endsWith(".xml") ? "application/xml" : name.endsWith(".html") ? "text/html"
                : name.endsWith(".png") ? "image/png" : "text/plain";
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        exchange.getResponseHeaders().set("Last-Modified", httpDate(new Date(file.lastModified())));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    static String fillDates(String text) {
        Matcher matcher = DATE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            Date date = new Date(System.currentTimeMillis() + Long.parseLong(matcher.group(2)) * 3600000L);
            String pattern = matcher.group(1).equals("rss") ? "EEE, dd MMM yyyy HH:mm:ss Z" : "yyyy-MM-dd'T'HH:mm:ssXXX";
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            matcher.appendReplacement(out, Matcher.quoteReplacement(format.format(date)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    static String encodeNotifications(String xml) {
        Document document = Jsoup.parse(xml, "", Parser.xmlParser());
        for (Element notification : document.select("notification"))
            for (Attribute attribute : notification.attributes())
                attribute.setValue(Base64.getEncoder().encodeToString(attribute.getValue().getBytes(StandardCharsets.UTF_8)));
        return document.outerHtml();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        new LocalServer(port, folder).start();
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }
}
