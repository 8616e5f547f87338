// Stand-in for the servers that the app calls: the places API, the key server, the place pages and
// photos, the geocoder and the tile servers. It answers from each request and from the places in
// places.txt beside it. The app reaches it through the JVM's standard proxy settings: plain http
// requests come in absolute form, and https ones as CONNECT, after which this server is the TLS
// server itself, with the key store that the build makes.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.minolin.app.AesCipher;

public class ServerStandIn {
    /** Requests that one key serves before the places API answers with the key limit. */
    static final int KEY_LIMIT = 500;

    static class Place {
        int id;
        String name;
        String tags;
        String description;
        String[] photos;
        double[][] polygon;
        double north = -90, south = 90, east = -180, west = 180;
    }

    private static ServerStandIn running;

    final List<Place> places = new ArrayList<>();
    final Map<String, Integer> keys = new HashMap<>();
    final AesCipher cipher = new AesCipher();
    private final ServerSocket server;
    private final SSLSocketFactory tls;

    public ServerStandIn(int port, String keystore, String dataFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty())
                continue;
            String[] f = line.split("\\|");
            Place p = new Place();
            p.id = Integer.parseInt(f[0]);
            p.name = f[1];
            p.tags = f[2];
            p.description = f[3];
            p.photos = f[4].split(",");
            String[] points = f[5].split(";");
            p.polygon = new double[points.length][];
            for (int i = 0; i < points.length; i++) {
                String[] xy = points[i].trim().split(" ");
                double lon = Double.parseDouble(xy[0]), lat = Double.parseDouble(xy[1]);
                p.polygon[i] = new double[] {lon, lat};
                p.north = Math.max(p.north, lat);
                p.south = Math.min(p.south, lat);
                p.east = Math.max(p.east, lon);
                p.west = Math.min(p.west, lon);
            }
            places.add(p);
        }
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "server-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Starts the server once per JVM on the proxy port that the system properties name, with the
     * key store of -Dstandin.keystore and the places of -Dstandin.data (stubs/standin/places.txt by
     * default). Where the port is taken, a stand-in is already listening there.
     */
    public static synchronized void startOnce() throws Exception {
        if (running != null)
            return;
        try {
            running = new ServerStandIn(Integer.getInteger("http.proxyPort"), System.getProperty("standin.keystore"),
                    System.getProperty("standin.data", "stubs/standin/places.txt"));
        } catch (BindException alreadyThere) {
            // reuse the one that listens
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> handle(s), "server-stand-in-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private void handle(Socket s) {
        try (Socket sock = s) {
            String[] req = readHead(sock.getInputStream());
            if (req == null)
                return;
            if (req[0].equals("CONNECT")) {
                sock.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                sock.getOutputStream().flush();
                try (SSLSocket ssl = (SSLSocket) tls.createSocket(sock, null, true)) {
                    String[] inner = readHead(ssl.getInputStream());
                    if (inner != null)
                        respond(ssl.getOutputStream(), req[1].replaceFirst(":\\d+$", ""), URI.create(inner[1]));
                }
            } else if (req[1].startsWith("http://")) {
                URI u = URI.create(req[1]);
                respond(sock.getOutputStream(), u.getHost(), u);
            } else
                respond(sock.getOutputStream(), req[2], URI.create(req[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Method, target and Host header; read byte by byte so that nothing past the head is taken. */
    private static String[] readHead(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty())
            return null;
        String[] p = line.split(" ");
        String host = "";
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); )
            if (h.regionMatches(true, 0, "Host:", 0, 5))
                host = h.substring(5).trim().replaceFirst(":\\d+$", "");
        return new String[] {p[0], p[1], host};
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n')
                return b.toString();
            if (c != '\r')
                b.append((char) c);
        }
        return b.length() == 0 ? null : b.toString();
    }

    static Map<String, String> query(URI u) {
        Map<String, String> q = new HashMap<>();
        if (u.getRawQuery() == null)
            return q;
        for (String pair : u.getRawQuery().split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    void respond(OutputStream out, String host, URI u) throws IOException {
        Map<String, String> q = query(u);
        String path = u.getRawPath() == null ? "/" : u.getRawPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (host.equals("api.minolin.org")) {
                body = api(q).getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("keyserver.example") && path.equals("/key.php")) {
                body = key(q).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (host.equals("minolin.org")) {
                body = page(path).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (host.equals("photos.minolin.org")) {
                body = photo(path);
                type = "image/png";
            } else if (host.equals("geocode-maps.yandex.ru")) {
                body = geocode(q).getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("keyserver.example")) {
                throw new Refused(404, "Not found");
            } else if (host.equals("dev.virtualearth.net")) {
                // Only the last path segment, the imagery set, is read here: the key and every
                // other query parameter are ignored.
                body = bingMetadata(path.substring(path.lastIndexOf('/') + 1)).getBytes(StandardCharsets.UTF_8);
            } else {
                // every other host is a tile server
                body = png(256, new Color(242, 239, 233), true);
                // Every tile comes back as the same plain square with a darker border, whatever
                // tile the path names, where a tile server returns the map drawn for that tile.
                type = "image/png";
            }
        } catch (Refused r) {
            status = r.status;
            body = r.getMessage().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Refused") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The key server: a key made from the decrypted device id and time, encrypted. */
    String key(Map<String, String> q) throws Refused {
        try {
            String id = cipher.decrypt(q.get("id"));
            String time = cipher.decrypt(q.get("t"));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((id + "|" + time).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 16; i++)
                key.append(String.format("%02x", hash[i]));
            synchronized (keys) {
                keys.put(key.toString(), 0);
            }
            return cipher.encrypt(key.toString());
        } catch (Exception e) {
            throw new Refused(400, "Bad request");
        }
    }

    String api(Map<String, String> q) throws Refused {
        synchronized (keys) {
            Integer uses = keys.get(q.get("key"));
            if (uses == null)
                throw new Refused(403, "Unknown key");
            if (uses >= KEY_LIMIT)
                return "{\"error\":{\"code\":1004,\"message\":\"Key limit has been reached\"}}";
            keys.put(q.get("key"), uses + 1);
        }
        String function = q.getOrDefault("function", "");
        int count = Integer.parseInt(q.getOrDefault("count", "100"));
        if (function.equals("place.search"))
            return search(q.getOrDefault("q", ""), Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), count);
        if (!function.equals("box") && !function.equals("place.getbyarea"))
            throw new Refused(400, "Unknown function");
        double latMin = Double.parseDouble(q.get("lat_min")), latMax = Double.parseDouble(q.get("lat_max"));
        double lonMin = Double.parseDouble(q.get("lon_min")), lonMax = Double.parseDouble(q.get("lon_max"));
        List<Place> found = new ArrayList<>();
        for (Place p : places)
            if (p.north >= latMin && p.south <= latMax && meetsLon(p, lonMin, lonMax))
                found.add(p);
        StringBuilder sb = new StringBuilder();
        if (function.equals("box")) {
            sb.append("{\"places\":[");
            for (int i = 0; i < found.size() && i < count; i++) {
                Place p = found.get(i);
                sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(p.id).append("\",\"name\":\"").append(p.name)
                        .append("\",\"url\":\"http://minolin.org/").append(p.id).append("/\",");
                bounds(sb, p).append(',');
                polygon(sb, p).append('}');
            }
            return sb.append("]}").toString();
        }
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        sb.append("{\"found\":\"").append(found.size()).append("\",\"places\":[");
        for (int i = (page - 1) * count, n = 0; i < found.size() && i < page * count; i++, n++) {
            Place p = found.get(i);
            sb.append(n > 0 ? "," : "").append("{\"id\":").append(p.id).append(",\"link\":\"<a href=\\\"http://minolin.org/")
                    .append(p.id).append("/\\\">").append(p.name).append("<\\/a>\",\"title\":\"").append(p.name).append("\",");
            polygon(sb, p).append(",\"location\":{");
            bounds(sb, p).append(",\"zoom\":15}}");
        }
        return sb.append("]}").toString();
    }

    static boolean meetsLon(Place p, double west, double east) {
        if (west <= east)
            return p.east >= west && p.west <= east;
        return p.east >= west || p.west <= east;
    }

    static StringBuilder bounds(StringBuilder sb, Place p) {
        return sb.append("\"north\":").append(p.north).append(",\"south\":").append(p.south)
                .append(",\"east\":").append(p.east).append(",\"west\":").append(p.west);
    }

    static StringBuilder polygon(StringBuilder sb, Place p) {
        sb.append("\"polygon\":[");
        for (int i = 0; i < p.polygon.length; i++)
            sb.append(i > 0 ? "," : "").append("{\"x\":").append(p.polygon[i][0]).append(",\"y\":").append(p.polygon[i][1]).append('}');
        return sb.append(']');
    }

    static double[] centre(Place p) {
        return new double[] {(p.north + p.south) / 2, (p.east + p.west) / 2};
    }

    static boolean matches(Place p, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        return p.name.toLowerCase(Locale.ROOT).contains(t) || p.tags.toLowerCase(Locale.ROOT).contains(t);
    }

    /** Places whose name or tags hold the text, nearest first, with their distance in metres. */
    String search(String text, double lat, double lon, int count) {
        List<Object[]> hits = new ArrayList<>();
        for (Place p : places) {
            if (!matches(p, text))
                continue;
            double[] c = centre(p);
            double dLat = Math.toRadians(c[0] - lat), dLon = Math.toRadians(c[1] - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c[0])) * Math.pow(Math.sin(dLon / 2), 2);
            hits.add(new Object[] {p, (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)))});
        }
        hits.sort((x, y) -> (Integer) x[1] - (Integer) y[1]);
        StringBuilder sb = new StringBuilder("{\"places\":[");
        for (int i = 0; i < hits.size() && i < count; i++) {
            Place p = (Place) hits.get(i)[0];
            double[] c = centre(p);
            sb.append(i > 0 ? "," : "").append("{\"id\":").append(p.id).append(",\"title\":\"").append(p.name).append("\",\"tags\":[");
            String[] tags = p.tags.split(", ");
            for (int j = 0; j < tags.length; j++)
                sb.append(j > 0 ? "," : "").append("{\"title\":\"").append(tags[j]).append("\"}");
            sb.append("],\"distance\":").append(hits.get(i)[1]).append(",\"location\":{\"lon\":").append(c[1])
                    .append(",\"lat\":").append(c[0]).append(",\"zoom\":15}}");
        }
        return sb.append("]}").toString();
    }

    Place place(String idText) throws Refused {
        for (Place p : places)
            if (String.valueOf(p.id).equals(idText))
                return p;
        throw new Refused(404, "Not found");
    }

    /** Bing's imagery metadata: where the tiles of the asked imagery set are. */
    static String bingMetadata(String imagerySet) {
        // Reports ValidCredentials whatever key the request carries, unlike Bing Maps, which
        // checks the key and can refuse it.
        return "{\"statusCode\":200,\"authenticationResultCode\":\"ValidCredentials\",\"copyright\":\"Stand-in tiles\","
                + "\"resourceSets\":[{\"estimatedTotal\":1,\"resources\":[{\"imageHeight\":256,\"imageWidth\":256,"
                + "\"imageUrl\":\"http://ecn.{subdomain}.tiles.virtualearth.net/tiles/" + imagerySet + "/{quadkey}.png?mkt={culture}\","
                + "\"imageUrlSubdomains\":[\"t0\",\"t1\"],\"ZoomMin\":1,\"ZoomMax\":21}]}]}";
    }

    /** A place's page, /id/ or /id/language/. */
    String page(String path) throws Refused {
        String[] parts = path.split("/");
        Place p = place(parts.length > 1 ? parts[1] : "");
        StringBuilder photos = new StringBuilder();
        for (String photo : p.photos)
            photos.append("<a class=\"thumb-link\" href=\"http://photos.minolin.org/").append(photo)
                    .append("\"><img class=\"photo-thumbnail\" src=\"http://photos.minolin.org/").append(photo).append("\"></a>");
        return "<html><head><title>" + p.name + "</title><script>var page = " + p.id + ";</script></head><body>"
                + "<div id=\"menu\">Places</div>"
                + "<div id=\"placeinfo\"><h1>" + p.name + "</h1>"
                + "<div><span class=\"city\">Town</span></div>"
                + "<div class=\"placeinfo-row\">" + p.tags + "</div>"
                + "<!-- Place description --><div>" + p.description + "</div>"
                + "<div id=\"place-photos\">" + photos + "</div>"
                + "<ul class=\"comments-list\"><li><i class=\"icon-thumbs-up\"></i> " + (p.id + 2) + " <i class=\"icon-thumbs-down\"></i> 1</li></ul>"
                + "<!-- comments end --></div><div id=\"footer\">About</div></body></html>";
    }

    /** A photo of the places, a picture in a colour of its own. */
    byte[] photo(String path) throws Refused, IOException {
        for (Place p : places)
            if (Arrays.asList(p.photos).contains(path.substring(1)))
                return png(64, Color.getHSBColor((path.hashCode() & 0xff) / 255F, 0.5F, 0.8F), false);
        throw new Refused(404, "Not found");
    }

    /** Geocoder matches for the places whose name holds the text, their position as "lon lat". */
    String geocode(Map<String, String> q) {
        String text = q.getOrDefault("geocode", "").toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder("{\"response\":{\"GeoObjectCollection\":{\"featureMember\":[");
        int n = 0;
        for (Place p : places) {
            // Only places whose name contains the text match, and an empty text matches every
            // place, unlike Yandex's geocoder, which resolves any address and also answers for
            // coordinates.
            if (!p.name.toLowerCase(Locale.ROOT).contains(text))
                continue;
            double[] c = centre(p);
            sb.append(n++ > 0 ? "," : "").append("{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"")
                    .append(p.name).append("\",\"kind\":\"other\"}},\"name\":\"").append(p.name)
                    .append("\",\"Point\":{\"pos\":\"").append(c[1]).append(' ').append(c[0]).append("\"}}}");
        }
        return sb.append("]}}}").toString();
    }

    /** A square PNG in one colour; a tile gets a thin border, so tiles can be told apart. */
    static byte[] png(int size, Color color, boolean border) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        if (border) {
            g.setColor(color.darker());
            g.drawRect(0, 0, size - 1, size - 1);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] a) throws Exception {
        new ServerStandIn(Integer.parseInt(a[0]), a[1], a.length > 2 ? a[2] : "stubs/standin/places.txt");
        System.out.println("server stand-in listening on 127.0.0.1:" + a[0]);
        Thread.currentThread().join();
    }
}
