// Stand-in for the HTTP services the MIDlet fetches from: the advert service, the static map
// renderer and the geo lookup; plain placeholders, not the real services.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class HttpServices {
    static final String AD_ID = "ad1", AD_TEXT = "0~16777215~Local Shop`Open all day`";

    /** Args: port [lat lon]; without lat lon, the first fix of -Dstandin.route, else 51.5035 -0.1140. */
    public static void main(String[] args) throws IOException {
        String lat = "51.5035", lon = "-0.1140", route = System.getProperty("standin.route");
        if (args.length >= 3) { lat = args[1]; lon = args[2]; }
        else if (route != null) {
            for (String l : Files.readAllLines(Paths.get(route))) {
                if (l.trim().isEmpty() || l.startsWith("#")) continue;
                String[] f = l.split(",");
                lat = f[0].trim(); lon = f[1].trim();
                break;
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, lat, lon);
        System.out.println("http stand-in on 127.0.0.1:" + port + ", geo lookup answers " + lat + "," + lon);
    }

    public static HttpServer start(int port, String lat, String lon) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/trackmateadvertise/advmgr", x -> {
            drain(x);
            reply(x, 200, "text/plain", (AD_ID + "|" + AD_TEXT).getBytes(StandardCharsets.ISO_8859_1));
        });
        s.createContext("/trackmateadvertise/adstore/", x -> {
            if (x.getRequestURI().getPath().endsWith("/" + AD_ID)) reply(x, 200, "image/png", image(60, 30, 0xE0E0E0, 0xE0E0E0, "png"));
            else reply(x, 404, "text/plain", "no such advert".getBytes(StandardCharsets.ISO_8859_1));
        });
        s.createContext("/staticmap", x -> {
            try { staticMap(x); } catch (RuntimeException e) { reply(x, 400, "text/plain", e.toString().getBytes(StandardCharsets.ISO_8859_1)); }
        });
        // Every caller gets the same fixed place with certainty 0, where a real geo lookup locates
        // the caller's own address.
        s.createContext("/gd", x -> reply(x, 200, "text/plain", ("var sGeobytesCountry=\"Local\";var sGeobytesCity=\"Local\";"
                + "var sGeobytesRegion=\"Local\";var sGeobytesCertainty=\"0\";var sGeobytesLatitude=\"" + lat
                + "\";var sGeobytesLongitude=\"" + lon + "\";").getBytes(StandardCharsets.ISO_8859_1)));
        s.start();
        return s;
    }

    /** A plain image of the requested size: light for maps, darker for satellite; nothing drawn on it. */
    static void staticMap(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        String[] size = q.getOrDefault("size", "100x100").split("x");
        int w = Math.max(1, Math.min(2048, Integer.parseInt(size[0])));
        int h = Math.max(1, Math.min(2048, Integer.parseInt(size[1])));
        int rgb = "satellite".equals(q.get("maptype")) ? 0x4A5A48 : 0xF2EFE9;
        String fmt = q.getOrDefault("format", "png").startsWith("jpg") ? "jpg" : "png";
        reply(x, 200, "image/" + (fmt.equals("jpg") ? "jpeg" : "png"), image(w, h, rgb, (rgb >> 1) & 0x7F7F7F, fmt));
    }

    /** A plain w x h image of one colour with a 1-pixel border of another. */
    static byte[] image(int w, int h, int rgb, int dark, String fmt) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);   // no Graphics: no AWT display needed
        for (int y = 0; y < h; y++)
            for (int i = 0; i < w; i++) img.setRGB(i, y, i == 0 || y == 0 || i == w - 1 || y == h - 1 ? dark : rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, fmt, b);
        return b.toByteArray();
    }

    static Map<String, String> query(HttpExchange x) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static void drain(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        while (in.read() >= 0) { }
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        System.out.println("http: " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code + ", " + body.length + " bytes");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
