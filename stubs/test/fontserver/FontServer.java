/*
 * Stand-in for the font web API that FontManager talks to (the real server cannot be had here).
 * A small HTTP server on 127.0.0.1 (a free port) that builds every answer from a folder of real
 * font files: files are grouped into families by the family name in their 'name' table, classed
 * from their 'post' and 'OS/2' tables, zipped per family for download, and each listing image is
 * the family name drawn in that font. Point the app at it with FontManager.serverUrl = url().
 * Requests: api/fontlist/all, api/classifications, api/familyinfo/<urlname>,
 * fonts/download/<urlname> (zip), fonts/<urlname> (the family page), listing/<urlname>/<n>.png.
 */
package fontserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class FontServer {

    static class Family {
        String name, urlname, classification;
        List<File> files = new ArrayList<>();
    }

    final Map<String, Family> families = new TreeMap<>();
    final HttpServer server;

    /** Reads the .ttf/.otf files of folder and starts serving them. */
    public FontServer(File folder) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String lower = file.getName().toLowerCase();
            if (!file.isFile() || !(lower.endsWith(".ttf") || lower.endsWith(".otf"))) continue;
            byte[] data = Files.readAllBytes(file.toPath());
            String name = familyName(data);
            String urlname = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
            Family family = families.get(urlname);
            if (family == null) {
                family = new Family();
                family.name = name;
                family.urlname = urlname;
                family.classification = classification(data);
                families.put(urlname, family);
            }
            family.files.add(file);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String[] part = exchange.getRequestURI().getPath().substring(1).split("/");
        Family family = part.length > 1 ? families.get(part[part.length - 1]) : null;
        if (part[0].equals("listing") && part.length == 3) family = families.get(part[1]);
        String type = "application/json";
        byte[] body = null;
        try {
            String path = String.join("/", part);
            if (path.equals("api/fontlist/all")) {
                body = fontList().toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("api/classifications")) {
                body = classifications().toString().getBytes(StandardCharsets.UTF_8);
            } else if (family != null && path.startsWith("api/familyinfo/")) {
                body = familyInfo(family).toString().getBytes(StandardCharsets.UTF_8);
            } else if (family != null && path.startsWith("fonts/download/")) {
                type = "application/zip";
                body = zip(family);
            } else if (family != null && part.length == 2 && part[0].equals("fonts")) {
                type = "text/html";
                String html = "<html><body><h1>" + family.name + "</h1><p>" + family.classification + "</p><ul>";
                for (File file : family.files) html += "<li>" + file.getName() + "</li>";
                body = (html + "</ul></body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (family != null && part[0].equals("listing")) {
                int index = Integer.parseInt(part[2].replace(".png", ""));
                type = "image/png";
                body = listingImage(family.name, family.files.get(index));
            }
        } catch (Exception e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    JSONArray fontList() throws Exception {
        JSONArray list = new JSONArray();
        for (Family family : families.values()) {
            JSONObject item = new JSONObject();
            item.put("id", list.length() + 1);
            item.put("family_name", family.name);
            item.put("family_urlname", family.urlname);
            item.put("classification", family.classification);
            item.put("family_count", family.files.size());
            item.put("listing_image", listingUrl(family, 0));
            list.put(item);
        }
        return list;
    }

    /** The classes in use with their family counts; names URL-encoded as the real API sends them. */
    JSONArray classifications() throws Exception {
        Map<String, Integer> counts = new TreeMap<>();
        for (Family family : families.values()) counts.merge(family.classification, 1, Integer::sum);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("name", URLEncoder.encode(entry.getKey(), "UTF-8").replace("+", "%20"));
            item.put("count", entry.getValue());
            list.put(item);
        }
        return list;
    }

    JSONArray familyInfo(Family family) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < family.files.size(); i++) {
            JSONObject item = new JSONObject();
            item.put("family_urlname", family.urlname);
            item.put("filename", family.files.get(i).getName());
            item.put("listing_image", listingUrl(family, i));
            list.put(item);
        }
        return list;
    }

    String listingUrl(Family family, int index) {
        return url() + "listing/" + family.urlname + "/" + index + ".png";
    }

    static byte[] zip(Family family) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : family.files) {
                zip.putNextEntry(new ZipEntry(family.urlname + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The family name drawn in black in the font itself, as a PNG sized to the text. */
    static byte[] listingImage(String text, File file) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, file).deriveFont(28f);
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        int width = measure.getFontMetrics(font).stringWidth(text) + 8;
        measure.dispose();
        BufferedImage image = new BufferedImage(width, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(java.awt.Color.BLACK);
        g.drawString(text, 4, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int u16(byte[] d, int offset) {
        return ((d[offset] & 255) << 8) | (d[offset + 1] & 255);
    }

    /** Offset of a table of the font file, or -1. */
    static int table(byte[] d, String tag) {
        for (int i = 0; i < u16(d, 4); i++) {
            int record = 12 + 16 * i;
            if (new String(d, record, 4, StandardCharsets.ISO_8859_1).equals(tag)) {
                return (u16(d, record + 8) << 16) | u16(d, record + 10);
            }
        }
        return -1;
    }

    /** Name id 1 (family) of the 'name' table, Windows record first, else the Macintosh one. */
    static String familyName(byte[] d) {
        int t = table(d, "name");
        int strings = t + u16(d, t + 4);
        String mac = null;
        for (int i = 0; i < u16(d, t + 2); i++) {
            int record = t + 6 + 12 * i;
            if (u16(d, record + 6) != 1) continue;
            int length = u16(d, record + 8), offset = strings + u16(d, record + 10);
            if (u16(d, record) == 3) return new String(d, offset, length, StandardCharsets.UTF_16BE);
            if (u16(d, record) == 1 && mac == null) mac = new String(d, offset, length, StandardCharsets.ISO_8859_1);
        }
        return mac;
    }

    /** Fixed pitch ('post') is Monospaced; else the PANOSE family kind and serif style ('OS/2'). */
    static String classification(byte[] d) {
        int post = table(d, "post");
        if (post >= 0 && (u16(d, post + 12) | u16(d, post + 14)) != 0) return "Monospaced";
        int os2 = table(d, "OS/2");
        if (os2 < 0) return "Display";
        int kind = d[os2 + 32], serifStyle = d[os2 + 33];
        if (kind == 3) return "Script";
        if (kind == 4) return "Display";
        if (kind == 5) return "Dingbat";
        return serifStyle >= 11 && serifStyle <= 13 ? "Sans Serif" : "Serif";
    }
}
