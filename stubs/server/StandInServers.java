// Stand-in for the app's two remote hosts, which can't be had here: the rates API host
// (api-host.example) and the promo-licence host (promo-license.example), served together over
// https on one port of this machine. Answers are computed from the data files in stubs/data:
// rates.txt (current rates, CODE=units per USD), history.csv (daily rates per USD, one column a
// currency) and currencies.json (the currency list). The API key service issues keys (it decodes
// nothing) and the data endpoints answer only an issued x-api-key. The licence host always
// refuses: it grants no features.
//
// Usage: java -cp target/test-classes StandInServers <keystore.p12> <password> <data dir> <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves fake rates, currency, chart and icon answers to the app over HTTPS from files in a data
 * directory, plus a licence endpoint that returns no items. Every request goes through handle,
 * which checks the licence and key-issuing paths first. Only after that does it require an
 * x-api-key that an earlier decrypt call added to issuedKeys. Keys live only in memory, so
 * restarting the server forgets them and clients must call decrypt again. Handlers turn any
 * RuntimeException, such as a bad number or a missing parameter, into a 400 reply carrying the
 * exception text.
 */
public class StandInServers {

    /**
     * Only these three period codes are accepted; any other period makes timeSeriesJson return
     * null, which becomes a 404.
     */
    private static final Map<String, Integer> PERIOD_DAYS = Map.of("1W", 7, "1M", 30, "3M", 90);

    private final Path dataDir;
    /**
     * A concurrent set, since the decrypt call adds keys while other requests read the set.
     */
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();

    StandInServers(Path dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Arguments are positional: keystore path, keystore password, data directory, port; fewer than
     * four throws before the server starts.
     */
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the JDK use its defaults; only the server's
        // own key pair comes from the keystore.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Binds to localhost only, so the port is not reachable from other machines; backlog 0
        // asks for the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[3])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServers handlers = new StandInServers(Paths.get(args[2]));
        server.createContext("/", handlers::handle);
        server.start();
        System.out.println("stand-in servers ready on port " + args[3]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            // The licence path is answered before the key check, so it needs no x-api-key.
            if (path.startsWith("/_ah/api/promoCodeLicense/v1/")) {
                send(exchange, 200, "application/json", "{\"items\":[]}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/sec-api/keymanager/decrypt") && "POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Only checks that the text contains the quoted field name; the value is never
                // read, so any body naming enc_key gets a fresh key.
                if (!body.contains("\"enc_key\"")) {
                    send(exchange, 400, "text/plain", "enc_key missing".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String key = UUID.randomUUID().toString();
                issuedKeys.add(key);
                sendJson(exchange, "{\"dec_key\":\"" + key + "\"}");
            } else if (!issuedKeys.contains(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                send(exchange, 401, "text/plain", "unknown api key".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/rates")) {
                sendJson(exchange, ratesJson());
            } else if (path.equals("/api/currencies")) {
                sendJson(exchange, Files.readString(dataDir.resolve("currencies.json")));
            } else if (path.startsWith("/api/timeseries/")) {
                String series = timeSeriesJson(path.substring("/api/timeseries/".length()), query.get("period"));
                if (series == null) {
                    send(exchange, 404, "text/plain", "unknown pair or period".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(exchange, series);
                }
            } else if (path.equals("/api/currency-icon")) {
                // A missing width or height makes parseInt throw NumberFormatException, which the
                // catch below turns into a 400.
                send(exchange, 200, "image/png", icon(query.get("currency"),
                        Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height"))));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String ratesJson() throws IOException {
        StringBuilder json = new StringBuilder("{\"baseCurrency\":\"USD\",\"timestamp\":")
                .append(System.currentTimeMillis() / 1000).append(",\"rates\":{");
        String separator = "";
        for (String line : Files.readAllLines(dataDir.resolve("rates.txt"))) {
            String[] pair = line.split("=");
            // Lines without exactly one '=' (blank lines, comments) are skipped.
            if (pair.length == 2) {
                // The value is copied as written, so each rates.txt value must already be a valid
                // JSON number.
                json.append(separator).append('"').append(pair[0]).append("\":").append(pair[1]);
                separator = ",";
            }
        }
        return json.append("}}").toString();
    }

    /** The pair's daily quotes (quote units per base unit) over the period's last days, or null. */
    String timeSeriesJson(String pair, String period) throws IOException {
        // A missing period and an unknown one both give null here.
        Integer days = period == null ? null : PERIOD_DAYS.get(period);
        if (days == null || pair.length() != 6) {
            return null;
        }
        List<String> lines = Files.readAllLines(dataDir.resolve("history.csv"));
        List<String> columns = List.of(lines.get(0).split(","));
        String base = pair.substring(0, 3).toUpperCase(Locale.ROOT);
        String quote = pair.substring(3).toUpperCase(Locale.ROOT);
        // Column 0 holds the date, so 0 is used to mean USD, whose rate per USD is always 1 and
        // has no column of its own.
        int baseColumn = "USD".equals(base) ? 0 : columns.indexOf(base);
        int quoteColumn = "USD".equals(quote) ? 0 : columns.indexOf(quote);
        if (baseColumn < 0 || quoteColumn < 0) {
            return null;
        }
        List<String> rows = lines.subList(Math.max(1, lines.size() - days), lines.size());
        StringBuilder series = new StringBuilder();
        // Seeded at the extremes so the first row sets both; with no data rows they stay at these
        // seeds and the series is empty.
        double high = -Double.MAX_VALUE;
        double low = Double.MAX_VALUE;
        for (String row : rows) {
            String[] cells = row.split(",");
            double baseRate = baseColumn == 0 ? 1 : Double.parseDouble(cells[baseColumn]);
            double quoteRate = quoteColumn == 0 ? 1 : Double.parseDouble(cells[quoteColumn]);
            // Converts two per-USD rates into quote per base: with EUR 0.9 and GBP 0.8 in a row,
            // pair eurgbp gives 0.8 / 0.9 ≈ 0.889.
            double value = quoteRate / baseRate;
            high = Math.max(high, value);
            low = Math.min(low, value);
            // Each date is given midnight UTC; the comma is added before every entry but the
            // first.
            series.append(series.length() == 0 ? "" : ",").append("{\"date\":\"").append(cells[0])
                    .append("T00:00:00Z\",\"quote\":").append(value).append('}');
        }
        return "{\"meta\":{\"dataPointCount\":" + rows.size() + ",\"period\":\"" + period + "\",\"high\":"
                + high + ",\"low\":" + low + "},\"series\":[" + series + "]}";
    }

    private static byte[] icon(String currency, int width, int height) throws IOException {
        // Width or height of zero or less makes BufferedImage throw, which ends in a 400.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        // The hue comes from the low 8 bits of the code's hash, so a currency always gets the same
        // colour and there are only 256 hues.
        g.setColor(Color.getHSBColor((currency.hashCode() & 0xff) / 255f, 0.7f, 0.8f));
        g.fillOval(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                int eq = part.indexOf('=');
                // Skips parts with no '=' or an empty name; a repeated name keeps its last value.
                if (eq > 0) {
                    query.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is sent before the body, so the bytes written must match it exactly.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
