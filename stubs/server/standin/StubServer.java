package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to: the vendor's outdoor-air provider
 * (www.provider.example), its cloud (www.sensorcloud.example: uploads, messages, knowledge
 * center), www.vendor.example (connectivity tick, thumbnails), the firmware server
 * (firmware.example), and the open-data servers (opendata.epa.gov.tw, opendata.cwb.gov.tw,
 * maps.googleapis.com reverse geocoding). One HTTP server on 127.0.0.1:80 and one HTTPS server on
 * 127.0.0.1:443 (keystore from -Dstubs.keystore) dispatch by Host header and path. Answers are
 * worked out from the files in stubs/server/data; reading times are offsets from the current hour.
 */
public final class StubServer {
    /** Shared through System properties so that every class loader (Robolectric sandbox) sees one server. */
    private static final String STATE_KEY = "standin.StubServer.state";
    private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";   // Utils.ISO8601Format, in UTC
    private static final String UTC_TEXT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] NUMERIC = {"PSI", "PM25", "PM100", "O3", "CO", "SO2", "NO2",
            "WindSpeed", "WindDirect", "Humidity", "Temperature", "CO2", "VOC"};
    /** Reading column, daily field, concentration and index breakpoints (PSI; AQI for PM2.5). */
    private static final String[][] SUB_INDEX = {{"PSI", "PSI"},
            {"SO2", "SO2SubIndex", "0 30 140 300 600 800 1000", "0 50 100 200 300 400 500"},
            {"CO", "COSubIndex", "0 4.5 9 15 30 40 50", "0 50 100 200 300 400 500"},
            {"O3", "O3SubIndex", "0 60 120 200 400 500 600", "0 50 100 200 300 400 500"},
            {"PM100", "PM10SubIndex", "0 50 150 350 420 500 600", "0 50 100 200 300 400 500"},
            {"PM25", "PM2.5SubIndex", "0 15.4 35.4 54.4 150.4 250.4 350.4 500.4", "0 50 100 150 200 300 400 500"}};
    private static StubServer instance;

    private final Path dataDir;
    private final List<Map<String, Object>> sites;
    private final List<Map<String, String>> readings;
    private final Map<String, Object> firmware;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Set<String> thumbs = new HashSet<>();

    private StubServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        sites = cast(((Map<?, ?>) json(read("sites.json"))).get("sites"));
        readings = csv(read("readings.csv"));
        firmware = cast(json(read("firmware.json")));
        for (Object top : firmware.values())
            for (Object spec : Arrays.asList(top, ((Map<?, ?>) top).get("SKU2")))
                if (spec != null)
                    images.put((String) ((Map<?, ?>) spec).get("file"), image((String) ((Map<?, ?>) spec).get("file"),
                            ((Number) ((Map<?, ?>) spec).get("size")).intValue()));
        Matcher m = Pattern.compile("/thumbs/([\\w-]+)\\.png").matcher(read("documents.json") + read("airevents.json"));
        while (m.find())
            thumbs.add(m.group(1));
    }

    /** Starts both servers once per JVM; later calls return at once. */
    public static synchronized StubServer start() {
        try {
            if (instance == null)
                instance = new StubServer(Paths.get(System.getProperty("stubs.dir", "stubs"), "server", "data"));
            if (state().putIfAbsent("started", Boolean.TRUE) != null)
                return instance;
            final List<HttpServer> servers = new ArrayList<>();
            servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.http.port", 80)), 50));
            String keystore = System.getProperty("stubs.keystore");
            if (keystore != null) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.https.port", 443)), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
                servers.add(https);
            }
            final StubServer stub = instance;
            Thread starter = new Thread(() -> {   // started from a daemon, the servers' threads are daemons
                for (HttpServer server : servers) {
                    server.createContext("/", stub::handle);
                    server.setExecutor(Executors.newCachedThreadPool());
                    server.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return instance;
        } catch (Exception e) {
            state().remove("started");
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** The next request whose host+path ends with pathSuffix answers HTTP 500. */
    public static void failNext(String pathSuffix) {
        set("fail").add(pathSuffix);
    }

    /** Raw query strings (GET) or bodies (POST) received at paths ending with pathSuffix, oldest first. */
    public static List<String> received(String pathSuffix) {
        List<String> out = new ArrayList<>();
        for (String[] r : requests())
            if (r[0].endsWith(pathSuffix))
                out.add(r[1]);
        return out;
    }

    /** The rows uploaded (form field json) to paths ending with pathSuffix, oldest first. */
    public static List<Map<String, Object>> rows(String pathSuffix) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : uploads().entrySet())
            if (e.getKey().endsWith(pathSuffix))
                for (Object row : e.getValue())
                    out.add(cast(row));
        return out;
    }

    /** Every firmware variant answers this version and serves this image (null version: back to the data file). */
    public static void setFirmware(String version, byte[] image) {
        if (version == null)
            state().remove("firmware");
        else
            state().put("firmware", new Object[]{version, image});
    }

    /** Runs the servers until the process is killed. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on 127.0.0.1:" + Integer.getInteger("stubs.http.port", 80)
                + (System.getProperty("stubs.keystore") != null ? " and :" + Integer.getInteger("stubs.https.port", 443) : ""));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String type = "application/json; charset=utf-8";
        Object answer;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            requests().add(new String[]{host + path, post ? body : query});
            Map<String, String> q = form(query);
            if (post)
                q.putAll(form(body));
            answer = takeFail(host + path) ? (Object) 500 : route(host, path, q);
            if (answer instanceof byte[])
                type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
            else if (answer instanceof String)
                type = "text/xml; charset=utf-8";
        } catch (Exception e) {
            e.printStackTrace();
            answer = 500;
        }
        int status = answer == null ? 404 : answer instanceof Integer ? (Integer) answer : 200;
        byte[] out = status == 404 ? "Not Found".getBytes() : status == 500 ? "Internal Server Error".getBytes()
                : answer instanceof byte[] ? (byte[]) answer : (answer instanceof String ? (String) answer : write(answer)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? type : "text/plain");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A Map/List for JSON, a String for XML, byte[] for files, null for 404. */
    private Object route(String host, String path, Map<String, String> q) throws Exception {
        switch (host + path) {
            case "www.provider.example/services/queryOutdoorCondition.php":
                return currentCondition(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longtitude")),
                        "y".equalsIgnoreCase(q.get("demo")));
            case "www.provider.example/services/queryOutdoorHistory.php":
                return history(q.get("name"), q.get("from"), q.get("to"));
            case "www.vendor.example/services/tick.php":
                return obj("ret", "RET_OK", "time", iso(new Date()));
            case "firmware.example/services/queryFirmwareVersion.php":
                return firmwareVersion();
            case "www.sensorcloud.example/services/pushAQXConditions.php":
                return upload(path, q.get("json"), "meatureDatetime", "latestPublishTime");
            case "www.sensorcloud.example/services/pushConnectStatus.php":
                return upload(path, q.get("json"), "createDatetime", "latestCreateTime");
            case "www.sensorcloud.example/services/pushUserEvent.php":
                return upload(path, q.get("json"), "updateDatetime", "latestUpdateDatetime");
            case "www.sensorcloud.example/services/pushSensorData.php":
                return upload(path, q.get("json"), "meatureDatetime", null);
            case "www.sensorcloud.example/services/queryServerMessages.php":
                return messages();
            case "www.sensorcloud.example/services/queryKnowledgeCategories.php":
                return withRet(json(read("categories.json")));
            case "www.sensorcloud.example/services/queryKnowledgeDocuments.php":
                return withRet(json(read("documents.json")));
            case "www.sensorcloud.example/services/queryAirEvents.php":
                return withRet(json(read("airevents.json")));
            case "opendata.epa.gov.tw/ws/Data/AQXSite/":
                return odata(epaSites(), q);
            case "opendata.epa.gov.tw/ws/Data/AQX/":
                return odata(epaConditions(), q);
            case "opendata.epa.gov.tw/ws/Data/AQXDaily/":
                return odata(epaDaily(), q);
            case "opendata.cwb.gov.tw/opendata/DIV2/O-A0001-001.xml":
                return weatherXml();
            case "maps.googleapis.com/maps/api/geocode/json":
                String[] ll = q.get("latlng").split(",");
                return geocode(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
            default:
                if (host.equals("www.vendor.example") && path.matches("/thumbs/[\\w-]+\\.png")
                        && thumbs.contains(path.substring(8, path.length() - 4)))
                    return png(path.substring(8, path.length() - 4));
                if (host.equals("firmware.example") && path.startsWith("/firmware/"))
                    return firmwareImage(path.substring(10));
                return null;
        }
    }

    private Map<String, Object> currentCondition(double lat, double lon, boolean demo) {
        Map<String, Object> best = null;
        for (Map<String, Object> s : sites)
            if (demo == "DemoEPA".equals(s.get("SiteType"))
                    && (best == null || km(lat, lon, s, "Latitude", "Longitude") < km(lat, lon, best, "Latitude", "Longitude")))
                best = s;
        if (best == null || best.containsKey("ret"))
            return obj("ret", best == null ? "RET_ERROR" : best.get("ret"));
        List<Map<String, String>> rs = readingsOf((String) best.get("Name"));
        if (rs.isEmpty())
            return obj("ret", "RET_ERROR");
        Map<String, Object> data = obj("Name", best.get("Name"), "County", best.get("County"), "Latitude", best.get("Latitude"),
                "Longitude", best.get("Longitude"), "SiteType", best.get("SiteType"));
        data.put("condition", condition(rs.get(rs.size() - 1)));
        return obj("ret", "RET_OK", "data", data);
    }

    private Map<String, Object> history(String name, String from, String to) {
        Map<String, Object> site = null;
        for (Map<String, Object> s : sites)
            if (s.get("Name").equals(name))
                site = s;
        Date dFrom = parseIso(from), dTo = parseIso(to);
        if (site == null || dFrom == null || dTo == null || site.containsKey("ret"))
            return obj("ret", site != null && site.containsKey("ret") ? site.get("ret") : "RET_ERROR");
        List<Map<String, String>> rs = readingsOf(name);
        List<Object> list = new ArrayList<>();
        for (Map<String, String> r : rs)
            if (!time(r).before(dFrom) && !time(r).after(dTo))
                list.add(condition(r));
        Map<String, Object> answer = obj("ret", "RET_OK");
        if (!rs.isEmpty())
            answer.put("historyFrom", iso(time(rs.get(0))));
        answer.put("data", obj("Name", name, "County", site.get("County"), "history", list));
        return answer;
    }

    /** A site's readings, oldest first. */
    private List<Map<String, String>> readingsOf(String name) {
        List<Map<String, String>> rs = new ArrayList<>();
        for (Map<String, String> r : readings)
            if (r.get("site").equals(name))
                rs.add(r);
        rs.sort(Comparator.comparing(StubServer::time));
        return rs;
    }

    private static Date time(Map<String, String> reading) {
        long hour = new Date().getTime() / 3600000L * 3600000L;
        return new Date(hour - Long.parseLong(reading.get("hoursAgo")) * 3600000L);
    }

    private static Map<String, Object> condition(Map<String, String> r) {
        Map<String, Object> c = obj("MajorPollutant", r.get("MajorPollutant"), "Status", r.get("Status"),
                "PublishTime", iso(time(r)));
        for (String key : NUMERIC)
            if (!r.get(key).isEmpty())
                c.put(key, r.get(key));
        return c;
    }

    private Map<String, Object> firmwareVersion() {
        Map<String, Object> answer = obj("ret", "RET_OK");
        for (String key : new String[]{"firmware", "firmware07"})
            if (firmware.containsKey(key))
                answer.put(key, firmwareEntry(cast(firmware.get(key))));
        return answer;
    }

    private Map<String, Object> firmwareEntry(Map<String, Object> spec) {
        Object[] set = (Object[]) state().get("firmware");
        String version = set != null ? (String) set[0] : (String) spec.get("version");
        String file = set != null ? "AM_" + version + ".ota.bin" : (String) spec.get("file");
        CRC32 crc = new CRC32();
        crc.update(firmwareImage(file));
        Map<String, Object> entry = obj("version", version, "downloadPath", "https://firmware.example/firmware/" + file,
                "crc32", "0x" + Long.toHexString(crc.getValue()));
        if (spec.containsKey("SKU2"))
            entry.put("SKU2", firmwareEntry(cast(spec.get("SKU2"))));
        return entry;
    }

    /** The image named file: the one a test set, or else the data file's. */
    private byte[] firmwareImage(String file) {
        Object[] set = (Object[]) state().get("firmware");
        if (set != null)
            return file.equals("AM_" + set[0] + ".ota.bin") ? (byte[]) set[1] : null;
        return images.get(file);
    }

    /** size bytes drawn from a generator seeded by the file name. */
    private static byte[] image(String file, int size) {
        byte[] image = new byte[size];
        long x = file.hashCode();
        for (int i = 0; i < size; i++) {
            x = x * 6364136223846793005L + 1442695040888963407L;
            image[i] = (byte) (x >>> 56);
        }
        return image;
    }

    /** Keeps the rows and answers the latest timeKey among all rows this path has received. */
    private Map<String, Object> upload(String path, String jsonText, String timeKey, String answerKey) {
        Object rows;
        try {
            rows = json(jsonText);
        } catch (RuntimeException e) {
            return obj("ret", "RET_ERROR");
        }
        if (!(rows instanceof List))
            return obj("ret", "RET_ERROR");
        List<Object> kept = uploads().computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
        kept.addAll((List<?>) rows);
        Map<String, Object> answer = obj("ret", "RET_OK");
        if (answerKey != null) {
            Date latest = null;
            for (Object row : kept) {
                Date d = row instanceof Map ? rowTime(((Map<?, ?>) row).get(timeKey)) : null;
                if (d != null && (latest == null || d.after(latest)))
                    latest = d;
            }
            answer.put(answerKey, latest == null ? "" : iso(latest));
        }
        return answer;
    }

    /** Row times come as Utils.datetimeFormat_UTC text (or epoch seconds). */
    private static Date rowTime(Object v) {
        if (v instanceof Number)
            return new Date(((Number) v).longValue() * 1000L);
        try {
            return format(UTC_TEXT, TimeZone.getTimeZone("UTC")).parse(String.valueOf(v));
        } catch (ParseException e) {
            return null;
        }
    }

    /** Published messages only; publish and overdue times are hour offsets from now in the data. */
    private Map<String, Object> messages() throws IOException {
        List<Object> out = new ArrayList<>();
        for (Object o : (List<?>) ((Map<?, ?>) json(read("messages.json"))).get("messages")) {
            Map<String, Object> m = new LinkedHashMap<>(cast(o));
            long now = new Date().getTime();
            double published = ((Number) m.remove("publishHoursAgo")).doubleValue();
            Object overdue = m.remove("overdueInHours");
            if (published < 0)
                continue;
            m.put("publishDatetime", iso(new Date(now - (long) (published * 3600000))));
            m.put("overdueDatetime", overdue == null ? "" : iso(new Date(now + (long) (((Number) overdue).doubleValue() * 3600000))));
            out.add(m);
        }
        return obj("ret", "RET_OK", "messages", out);
    }

    private static Map<String, Object> withRet(Object data) {
        Map<String, Object> answer = obj("ret", "RET_OK");
        answer.putAll(cast(data));
        return answer;
    }

    /** A solid 48x48 PNG whose colour comes from the name. */
    private static byte[] png(String name) throws IOException {
        int size = 48, rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++)
                    z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(bytes);
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private List<Map<String, Object>> epaSites() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : sites)
            if (!"DemoEPA".equals(s.get("SiteType")))
                out.add(obj("SiteName", s.get("Name"), "SiteEngName", s.get("Name"), "AreaName", s.get("AreaName"),
                        "County", s.get("County"), "Township", s.get("Township"), "SiteAddress", s.get("SiteAddress"),
                        "TWD97Lon", String.valueOf(s.get("Longitude")), "TWD97Lat", String.valueOf(s.get("Latitude")),
                        "SiteType", s.get("SiteType")));
        return out;
    }

    private List<Map<String, Object>> epaConditions() {
        List<Map<String, Object>> out = new ArrayList<>();
        SimpleDateFormat f = format("yyyy-MM-dd HH:mm", TimeZone.getDefault());
        for (Map<String, Object> s : sites) {
            List<Map<String, String>> rs = readingsOf((String) s.get("Name"));
            if (rs.isEmpty() || "DemoEPA".equals(s.get("SiteType")))
                continue;
            Map<String, String> r = rs.get(rs.size() - 1);
            out.add(obj("SiteName", s.get("Name"), "County", s.get("County"), "PSI", r.get("PSI"),
                    "MajorPollutant", r.get("MajorPollutant"), "Status", r.get("Status"), "SO2", r.get("SO2"),
                    "CO", r.get("CO"), "O3", r.get("O3"), "PM10", r.get("PM100"), "PM2.5", r.get("PM25"),
                    "NO2", r.get("NO2"), "WindSpeed", r.get("WindSpeed"), "WindDirect", r.get("WindDirect"),
                    "PublishTime", f.format(time(r))));
        }
        return out;
    }

    /** Daily rows: PSI is the day's highest, each sub-index comes from the day's mean concentration. */
    private List<Map<String, Object>> epaDaily() {
        SimpleDateFormat day = format("yyyy-MM-dd", TimeZone.getDefault());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : sites) {
            if ("DemoEPA".equals(s.get("SiteType")))
                continue;
            Map<String, List<Map<String, String>>> days = new TreeMap<>();
            for (Map<String, String> r : readingsOf((String) s.get("Name")))
                days.computeIfAbsent(day.format(time(r)), k -> new ArrayList<>()).add(r);
            for (Map.Entry<String, List<Map<String, String>>> d : days.entrySet()) {
                Map<String, Object> row = obj("SiteName", s.get("Name"), "MonitorDate", d.getKey());
                for (String[] sub : SUB_INDEX) {
                    DoubleSummaryStatistics v = d.getValue().stream().filter(r -> !r.get(sub[0]).isEmpty())
                            .mapToDouble(r -> Double.parseDouble(r.get(sub[0]))).summaryStatistics();
                    if (v.getCount() > 0)
                        row.put(sub[1], String.valueOf(Math.round(sub[0].equals("PSI") ? v.getMax() : scale(v.getAverage(), sub))));
                }
                out.add(row);
            }
        }
        return out;
    }

    /** Linear between breakpoints: sub[2] holds the concentrations, sub[3] the index values. */
    private static double scale(double v, String[] sub) {
        double[] conc = Arrays.stream(sub[2].split(" ")).mapToDouble(Double::parseDouble).toArray();
        double[] index = Arrays.stream(sub[3].split(" ")).mapToDouble(Double::parseDouble).toArray();
        for (int i = 1; i < conc.length; i++)
            if (v <= conc[i])
                return index[i - 1] + (v - conc[i - 1]) * (index[i] - index[i - 1]) / (conc[i] - conc[i - 1]);
        return index[index.length - 1];
    }

    /** $filter (Field eq 'value' [and ...]), $orderby (Field [asc|desc], ...), $skip, $top. */
    private static List<Map<String, Object>> odata(List<Map<String, Object>> rows, Map<String, String> q) {
        List<Map<String, Object>> out = new ArrayList<>();
        String filter = q.getOrDefault("$filter", "").trim();
        outer:
        for (Map<String, Object> row : rows) {
            if (!filter.isEmpty())
                for (String term : filter.split("(?i)\\s+and\\s+")) {
                    Matcher m = Pattern.compile("(\\S+)\\s+eq\\s+'(.*)'").matcher(term.trim());
                    if (!m.matches() || !m.group(2).replace("''", "'").equals(String.valueOf(row.get(m.group(1)))))
                        continue outer;
                }
            out.add(row);
        }
        String orderBy = q.getOrDefault("$orderby", "").trim();
        if (!orderBy.isEmpty()) {
            Comparator<Map<String, Object>> order = null;
            for (String part : orderBy.split(",")) {
                final String[] p = part.trim().split("\\s+");
                Comparator<Map<String, Object>> c = (a, b) -> compareValues(a.get(p[0]), b.get(p[0]));
                if (p.length > 1 && p[1].equalsIgnoreCase("desc"))
                    c = c.reversed();
                order = order == null ? c : order.thenComparing(c);
            }
            out.sort(order);
        }
        int skip = Math.min(out.size(), Integer.parseInt(q.getOrDefault("$skip", "0")));
        int top = Integer.parseInt(q.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
        return new ArrayList<>(out.subList(skip, (int) Math.min(out.size(), (long) skip + top)));
    }

    private static int compareValues(Object a, Object b) {
        String x = String.valueOf(a), y = String.valueOf(b);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private String weatherXml() throws IOException {
        SimpleDateFormat f = format("yyyy-MM-dd'T'HH:mm:ssXXX", TimeZone.getTimeZone("Asia/Taipei"));
        String obsTime = f.format(new Date(new Date().getTime() / 3600000L * 3600000L));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<cwbopendata xmlns=\"urn:cwb:gov:tw:cwbcommon:0.1\">\n<identifier>")
                .append(obsTime.substring(0, 19).replaceAll("\\D", "")).append("</identifier>\n<sent>").append(f.format(new Date()))
                .append("</sent>\n<status>Actual</status>\n<msgType>Issue</msgType>\n<dataid>CWB_A0001</dataid>\n<scope>Public</scope>\n");
        for (Map<String, String> st : csv(read("stations.csv"))) {
            x.append("<location>\n<lat>").append(st.get("lat")).append("</lat>\n<lon>").append(st.get("lon"))
                    .append("</lon>\n<locationName>").append(st.get("locationName")).append("</locationName>\n<stationId>")
                    .append(st.get("stationId")).append("</stationId>\n<time><obsTime>").append(obsTime).append("</obsTime></time>\n");
            for (String element : new String[]{"TEMP", "HUMD", "WDSD", "PRES"})
                x.append("<weatherElement><elementName>").append(element).append("</elementName><elementValue><value>")
                        .append(st.get(element)).append("</value></elementValue></weatherElement>\n");
            x.append("</location>\n");
        }
        return x.append("</cwbopendata>\n").toString();
    }

    /** The nearest place within 50 km, as locality, county and country results. */
    private Map<String, Object> geocode(double lat, double lon) throws IOException {
        // Reverse geocoding here looks only at the nearest row of places.csv, checks no API key,
        // and answers at most three results (locality, county, country). Google's Geocoding API
        // answers REQUEST_DENIED when there is no valid key, and can also return street-level
        // results.
        Map<String, String> best = null;
        for (Map<String, String> p : csv(read("places.csv")))
            if (best == null || km(lat, lon, p, "lat", "lon") < km(lat, lon, best, "lat", "lon"))
                best = p;
        if (best == null || km(lat, lon, best, "lat", "lon") > 50)
            return obj("results", new ArrayList<>(), "status", "ZERO_RESULTS");
        String[][] parts = {{best.get("locality"), best.get("locality"), "locality"},
                {best.get("county"), best.get("county"), "administrative_area_level_2"}, {best.get("country"), best.get("countryCode"), "country"}};
        List<Object> results = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            List<Object> components = new ArrayList<>();
            List<String> address = new ArrayList<>();
            for (int j = i; j < parts.length; j++) {
                components.add(obj("long_name", parts[j][0], "short_name", parts[j][1], "types", Arrays.asList(parts[j][2], "political")));
                address.add(parts[j][0]);
            }
            results.add(obj("address_components", components, "formatted_address", String.join(", ", address),
                    "geometry", obj("location", obj("lat", Double.valueOf(best.get("lat")), "lng", Double.valueOf(best.get("lon")))),
                    "types", Arrays.asList(parts[i][2], "political")));
        }
        return obj("results", results, "status", "OK");
    }

    /** Haversine distance in km from lat1/lon1 to the place whose coordinates are under the keys lat, lon. */
    private static double km(double lat1, double lon1, Map<String, ?> place, String lat, String lon) {
        double lat2 = Double.parseDouble(String.valueOf(place.get(lat))), lon2 = Double.parseDouble(String.valueOf(place.get(lon)));
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(zone);
        return f;
    }

    private static String iso(Date d) {
        return format(ISO8601, TimeZone.getTimeZone("UTC")).format(d);
    }

    /** Null when unreadable. */
    private static Date parseIso(String text) {
        try {
            return format(ISO8601, TimeZone.getTimeZone("UTC")).parse(String.valueOf(text));
        } catch (ParseException e) {
            return null;
        }
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : text.split("&"))
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return out;
    }

    /** Rows of a plain CSV (no quoting) keyed by the header. */
    private static List<Map<String, String>> csv(String text) {
        String[] lines = text.trim().split("\r?\n"), head = lines[0].split(",");
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            Map<String, String> row = new LinkedHashMap<>();
            rows.add(row);
            for (int c = 0; c < head.length; c++)
                row.put(head[c], lines[i].split(",", -1)[c].trim());
        }
        return rows;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private static Map<String, Object> state() {
        System.getProperties().putIfAbsent(STATE_KEY, new ConcurrentHashMap<String, Object>());
        return cast(System.getProperties().get(STATE_KEY));
    }

    private static List<String[]> requests() {
        return cast(state().computeIfAbsent("received", k -> new CopyOnWriteArrayList<String[]>()));
    }

    private static Map<String, List<Object>> uploads() {
        return cast(state().computeIfAbsent("uploads", k -> new ConcurrentHashMap<String, List<Object>>()));
    }

    private static Set<String> set(String name) {
        return cast(state().computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet()));
    }

    /** Consumes a pending failNext that matches. */
    private static boolean takeFail(String hostPath) {
        for (String suffix : set("fail"))
            if (hostPath.endsWith(suffix) && set("fail").remove(suffix))
                return true;
        return false;
    }

    /** Parses JSON into LinkedHashMap, ArrayList, String, Long, Double, Boolean and null. */
    static Object json(String text) {
        int[] p = {0};
        Object v = value(text, p);
        if (text.substring(p[0]).trim().length() > 0)
            throw new IllegalArgumentException("JSON: trailing text at " + p[0]);
        return v;
    }

    private static char next(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0])))
            p[0]++;
        return s.charAt(p[0]);
    }

    private static Object value(String s, int[] p) {
        char c = next(s, p);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            char close = c == '{' ? '}' : ']';
            p[0]++;
            for (boolean first = true; next(s, p) != close; first = false) {
                if (!first && s.charAt(p[0]++) != ',')
                    throw new IllegalArgumentException("JSON: expected ',' at " + (p[0] - 1));
                if (c == '[') {
                    l.add(value(s, p));
                    continue;
                }
                String key = (String) value(s, p);
                if (next(s, p) != ':')
                    throw new IllegalArgumentException("JSON: expected ':' at " + p[0]);
                p[0]++;
                m.put(key, value(s, p));
            }
            p[0]++;
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (char ch; (ch = s.charAt(++p[0])) != '"'; )
                if (ch != '\\')
                    b.append(ch);
                else if ((ch = s.charAt(++p[0])) == 'u')
                    b.append((char) Integer.parseInt(s.substring(p[0] + 1, (p[0] += 4) + 1), 16));
                else
                    b.append("bfnrt".indexOf(ch) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(ch)) : ch);
            p[0]++;
            return b.toString();
        }
        Matcher m = Pattern.compile("true|false|null|-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?").matcher(s).region(p[0], s.length());
        if (!m.lookingAt())
            throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + p[0]);
        p[0] = m.end();
        String w = m.group();
        return w.equals("null") ? null : w.equals("true") || w.equals("false") ? (Object) Boolean.valueOf(w)
                : w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                b.append(b.length() > 0 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
            return "{" + b + "}";
        }
        if (v instanceof List) {
            for (Object o : (List<?>) v)
                b.append(b.length() > 0 ? "," : "").append(write(o));
            return "[" + b + "]";
        }
        if (v == null || v instanceof Number || v instanceof Boolean)
            return String.valueOf(v);
        for (char c : v.toString().toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return "\"" + b + "\"";
    }
}
