// Stands in for the shop's back-office server: a small HTTP/JSON server on 127.0.0.1 for the
// app's tests and for manual runs. Master data comes from seed.json; sales, sale items and the
// stock changes they cause live in memory while the server runs.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackOfficeServer {
    public static final String DEFAULT_SEED = "stubs/server/backoffice/seed.json";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String JSON = "application/json";

    /** A failure reported to the client as {"msg":"error","err":reason}. */
    private static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;

        ApiError(String reason) {
            super(reason);
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final PrintStream receiptOut;
    private final JSONObject seed;
    private final JSONArray items;
    private final JSONArray stock;
    private final Map<String, JSONObject> sales = new TreeMap<>();
    private final Map<String, JSONObject> saleItems = new TreeMap<>();
    /** Every sale id ever stored, deleted ones included, so that counting never repeats an id. */
    private final List<String> storedSaleIds = new ArrayList<>();
    private long nextItemNumber = 1;
    private int nextStockNumber = 0;

    private BackOfficeServer(int port, PrintStream receiptOut, JSONObject seed) throws IOException {
        this.receiptOut = receiptOut;
        this.seed = seed;
        this.items = seed.optJSONArray("kamus_barang");
        this.stock = seed.optJSONArray("kamus_barang_gudang");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backoffice-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seedPath = args.length > 1 ? args[1] : DEFAULT_SEED;
        BackOfficeServer server = start(port, System.out, seedPath);
        System.out.println("Back-office stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    /** Starts on the given port (0 = a free one) with the seed file at DEFAULT_SEED. */
    public static BackOfficeServer start(int port, PrintStream receiptOut) throws IOException {
        return start(port, receiptOut, DEFAULT_SEED);
    }

    public static BackOfficeServer start(int port, PrintStream receiptOut, String seedPath) throws IOException {
        JSONObject seed;
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("seed file " + seedPath + " is not valid JSON: " + e.getMessage(), e);
        }
        BackOfficeServer server = new BackOfficeServer(port, receiptOut, seed);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.startsWith("/api/") ? path.substring(5).split("/") : new String[] {""};
            if (method.equals("GET") && parts.length == 2 && parts[0].equals("image")) {
                sendImage(exchange, parts[1]);
                return;
            }
            String reply;
            try {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                JSONObject body = readBody(exchange);
                synchronized (this) {
                    // Serialized inside the lock, since results may be live rows such as stock.
                    reply = new JSONObject().put("msg", "success")
                        .put("result", route(method, parts, query, body)).toString();
                }
            } catch (ApiError e) {
                reply = error(e.getMessage());
            }
            send(exchange, 200, JSON, reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, JSON, error("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static String error(String reason) {
        try {
            return new JSONObject().put("msg", "error").put("err", reason).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    private static Map<String, String> parseQuery(String raw) throws ApiError {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                if (!key.isEmpty()) {
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new ApiError("bad query string");
        }
        return query;
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, ApiError {
        String method = exchange.getRequestMethod();
        if (!method.equals("POST") && !method.equals("PUT")) {
            return new JSONObject();
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError("request body must be a JSON object");
        }
    }

    private void sendImage(HttpExchange exchange, String itemId) throws IOException {
        boolean known;
        synchronized (this) {
            known = find(items, "id_kamus_barang", itemId) != null;
        }
        if (!known) {
            send(exchange, 404, JSON, error("item not found").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A 64x64 placeholder in one solid colour, derived from the item id.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x606060 | (itemId.hashCode() & 0x9f9f9f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    // ---- Routing ------------------------------------------------------------------------------

    private Object route(String method, String[] p, Map<String, String> q, JSONObject body) throws Exception {
        String id = p.length > 1 ? p[1] : "";
        switch (method + " " + p[0] + "/" + p.length) {
            case "POST login/1":
                return login(body);
            case "GET pelanggan/1":
            case "GET gudang/1":
            case "GET satuan/1":
            case "GET menu/1":
                return seed.optJSONArray(p[0]);
            case "GET fitur/1":
                return features(q.getOrDefault("role", ""));
            case "GET kamus_barang/1":
                return listItems(q);
            case "GET kamus_barang/2":
                return id.equals("autocomplete") ? autocomplete(q.getOrDefault("filter", "")) : itemByCode(id);
            case "GET kamus_barang_gudang/1":
                return listStock(q);
            case "GET count/2":
                if (id.equals("penjualan")) {
                    return countSales(q.getOrDefault("prefix", ""));
                }
                break;
            case "GET penjualan/1":
                return listSales(q.get("tgl_penjualan"));
            case "GET penjualan/2":
                return sale(id);
            case "GET penjualan/3":
                if (p[2].equals("print")) {
                    return printReceipt(sale(id));
                }
                break;
            case "POST penjualan/1":
                return createSale(body);
            case "PUT penjualan/2":
                return setSaleFields(sale(id), body);
            case "DELETE penjualan/2":
                return sales.remove(sale(id).optString("id_penjualan"));
            case "GET yangdijual/1":
                return listSaleItems(q.get("id_penjualan"));
            case "GET yangdijual/2":
                return describe(saleItem(id));
            case "GET yangdijual/3":
                if (id.equals("generateid")) {
                    return generateItemId(p[2], q.getOrDefault("offset", "0"));
                }
                break;
            case "POST yangdijual/1":
                return createSaleItem(body, warehouse(q), q.getOrDefault("pin", ""));
            case "PUT yangdijual/2":
                return updateSaleItem(saleItem(id), body, warehouse(q));
            case "DELETE yangdijual/2":
                return deleteSaleItem(saleItem(id), warehouse(q));
            default:
                break;
        }
        throw new ApiError("unknown endpoint");
    }

    // ---- Users, features and master data ------------------------------------------------------

    private JSONObject login(JSONObject body) throws Exception {
        for (JSONObject user : rows(seed.optJSONArray("users"))) {
            if (user.optString("nama_pengguna").equals(body.optString("nama_pengguna"))
                    && user.optString("password").equals(body.optString("password"))) {
                return new JSONObject().put("id_pengguna", user.optString("id_pengguna"))
                    .put("role", user.optString("role"));
            }
        }
        throw new ApiError("wrong user name or password");
    }

    private JSONArray features(String role) throws JSONException {
        JSONArray menuIds = seed.optJSONObject("fitur").optJSONArray(role);
        JSONArray result = new JSONArray();
        for (int i = 0; menuIds != null && i < menuIds.length(); i++) {
            result.put(new JSONObject().put("id_menu", menuIds.optInt(i)));
        }
        return result;
    }

    private JSONArray listItems(Map<String, String> q) throws ApiError {
        String id = q.get("id_kamus_barang");
        LocalDateTime since = q.containsKey("date_insert") ? dateTime(q.get("date_insert"), "date_insert") : null;
        JSONArray result = new JSONArray();
        for (JSONObject item : rows(items)) {
            if ((id == null || id.equals(item.optString("id_kamus_barang")))
                    && (since == null || !dateTime(item.optString("date_insert"), "date_insert").isBefore(since))) {
                result.put(item);
            }
        }
        return result;
    }

    private JSONObject itemByCode(String code) throws ApiError {
        for (JSONObject item : rows(items)) {
            if (code.equals(item.optString("barcode")) || code.equals(item.optString("kode_barang"))) {
                return item;
            }
        }
        throw new ApiError("item not found");
    }

    private JSONArray autocomplete(String filter) throws JSONException {
        String needle = filter.toLowerCase(Locale.ROOT);
        JSONArray result = new JSONArray();
        for (JSONObject item : rows(items)) {
            String haystack = item.optString("kode_barang") + "\n" + item.optString("barcode") + "\n"
                + item.optString("nama_barang");
            if (!haystack.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            String itemId = item.optString("id_kamus_barang");
            int amounts = 0;
            for (JSONObject row : rows(stock)) {
                if (itemId.equals(row.optString("id_kamus_barang"))) {
                    amounts += row.optInt("amounts");
                }
            }
            JSONObject unit = find(seed.optJSONArray("satuan"), "id_satuan", item.optString("satuan"));
            result.put(new JSONObject()
                .put("id_kamus_barang", itemId)
                .put("kode_barang", item.optString("kode_barang"))
                .put("nama_barang", item.optString("nama_barang"))
                .put("amounts", amounts)
                .put("nama_satuan", unit == null ? "" : unit.optString("nama_satuan")));
        }
        return result;
    }

    private JSONArray listStock(Map<String, String> q) throws JSONException {
        String itemId = q.get("kamus_barang_gudang.id_kamus_barang");
        String code = q.get("kode_barang");
        JSONArray result = new JSONArray();
        for (JSONObject row : rows(stock)) {
            JSONObject item = find(items, "id_kamus_barang", row.optString("id_kamus_barang"));
            String itemCode = item == null ? "" : item.optString("kode_barang");
            if ((itemId == null || itemId.equals(row.optString("id_kamus_barang")))
                    && (code == null || code.equals(itemCode))) {
                result.put(new JSONObject()
                    .put("id_kamus_barang_gudang", row.optString("id_kamus_barang_gudang"))
                    .put("id_kamus_barang", row.optString("id_kamus_barang"))
                    .put("kode_barang", itemCode)
                    .put("id_gudang", row.optString("id_gudang"))
                    .put("amounts", row.optInt("amounts")));
            }
        }
        return result;
    }

    // ---- Sales (penjualan) --------------------------------------------------------------------

    private JSONObject sale(String id) throws ApiError {
        JSONObject sale = sales.get(id);
        if (sale == null) {
            throw new ApiError("sale not found");
        }
        return sale;
    }

    private int countSales(String prefix) {
        int count = 0;
        for (String id : storedSaleIds) {
            if (id.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    private JSONArray listSales(String day) throws ApiError {
        if (day != null) {
            try {
                LocalDate.parse(day);
            } catch (DateTimeParseException e) {
                throw new ApiError("tgl_penjualan must look like yyyy-MM-dd");
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject sale : sales.values()) {
            if (day == null || sale.optString("tgl_penjualan").startsWith(day + " ")) {
                result.put(sale);
            }
        }
        return result;
    }

    private JSONObject createSale(JSONObject body) throws Exception {
        String id = body.optString("id_penjualan");
        if (id.isEmpty()) {
            throw new ApiError("id_penjualan is required");
        }
        if (sales.containsKey(id)) {
            throw new ApiError("sale id already exists");
        }
        JSONObject sale = setSaleFields(new JSONObject().put("id_penjualan", id), body);
        sale.put("id_pengguna", body.optString("id_pengguna"));
        sales.put(id, sale);
        storedSaleIds.add(id);
        return sale;
    }

    /** Checks the header fields of body, then copies them into sale and returns it. */
    private JSONObject setSaleFields(JSONObject sale, JSONObject body) throws Exception {
        String status = body.optString("status");
        if (!status.equals("lunas") && !status.equals("hutang")) {
            throw new ApiError("status must be lunas or hutang");
        }
        dateTime(body.optString("tgl_penjualan"), "tgl_penjualan");
        String paid = body.isNull("tgl_pembayaran") ? null : body.optString("tgl_pembayaran");
        if (paid != null) {
            dateTime(paid, "tgl_pembayaran");
        }
        sale.put("tgl_penjualan", body.optString("tgl_penjualan"));
        sale.remove("tgl_pembayaran");
        if (paid != null) {
            sale.put("tgl_pembayaran", paid);
        }
        sale.put("status", status)
            .put("pelanggan", body.optString("pelanggan"))
            .put("id_gudang", body.optString("id_gudang"))
            .put("drop_ship", body.optString("drop_ship"));
        return sale;
    }

    private String printReceipt(JSONObject sale) {
        JSONObject customer = find(seed.optJSONArray("pelanggan"), "id_pelanggan", sale.optString("pelanggan"));
        String rule = "----------------------------------------";
        receiptOut.println(rule);
        receiptOut.println("Sale  " + sale.optString("id_penjualan"));
        receiptOut.println("Date  " + sale.optString("tgl_penjualan"));
        receiptOut.println("Shop  " + (customer == null ? "-" : customer.optString("nama_toko")));
        receiptOut.println(rule);
        double total = 0;
        for (JSONObject line : itemsOfSale(sale.optString("id_penjualan"))) {
            JSONObject item = find(items, "id_kamus_barang", line.optString("id_kamus_barang"));
            double price = line.optDouble("harga_jual");
            double disc = line.optDouble("disc");
            int quantity = line.optInt("jumlah_keluar");
            double lineTotal = price * quantity * (100 - disc) / 100;
            total += lineTotal;
            receiptOut.println(item.optString("kode_barang") + "  " + item.optString("nama_barang"));
            receiptOut.println("  " + quantity + " x " + amount(price) + "  disc " + amount(disc) + "%  = "
                + amount(lineTotal));
        }
        receiptOut.println(rule);
        receiptOut.println("TOTAL " + amount(total));
        receiptOut.println(rule);
        receiptOut.flush();
        return "printed";
    }

    private static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    // ---- Sale items (yangdijual) and stock ----------------------------------------------------

    private JSONObject saleItem(String id) throws ApiError {
        JSONObject line = saleItems.get(id);
        if (line == null) {
            throw new ApiError("sale item not found");
        }
        return line;
    }

    private List<JSONObject> itemsOfSale(String saleId) {
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject line : saleItems.values()) {
            if (saleId == null || saleId.equals(line.optString("id_penjualan"))) {
                lines.add(line);
            }
        }
        lines.sort(Comparator.comparingInt(line -> line.optInt("no_urut")));
        return lines;
    }

    private JSONArray listSaleItems(String saleId) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject line : itemsOfSale(saleId)) {
            result.put(describe(line));
        }
        return result;
    }

    /** A stored line as clients see it, with code, name and barcode from the item master. */
    private JSONObject describe(JSONObject line) throws JSONException {
        JSONObject item = find(items, "id_kamus_barang", line.optString("id_kamus_barang"));
        return new JSONObject()
            .put("id_yangdijual", line.optString("id_yangdijual"))
            .put("no_urut", line.optInt("no_urut"))
            .put("id_penjualan", line.optString("id_penjualan"))
            .put("id_kamus_barang", line.optString("id_kamus_barang"))
            .put("kode_barang", item.optString("kode_barang"))
            .put("nama_barang", item.optString("nama_barang"))
            .put("barcode", item.optString("barcode"))
            .put("harga_jual", line.optDouble("harga_jual"))
            .put("disc", line.optDouble("disc"))
            .put("jumlah_keluar", line.optInt("jumlah_keluar"))
            .put("satuan", line.optString("satuan"));
    }

    /**
     * Ids look like "YD" + pin + a zero-padded number. The counter stays above every number
     * stored under that scheme, so counter + offset never names a stored item.
     */
    private String generateItemId(String pin, String offsetText) throws ApiError {
        int offset;
        try {
            offset = Integer.parseInt(offsetText);
        } catch (NumberFormatException e) {
            throw new ApiError("offset must be a number");
        }
        if (offset < 0) {
            throw new ApiError("offset must not be negative");
        }
        return String.format(Locale.ROOT, "YD%s%06d", pin, nextItemNumber + offset);
    }

    private JSONObject createSaleItem(JSONObject body, String warehouse, String pin) throws Exception {
        String id = body.optString("id_yangdijual");
        if (id.isEmpty()) {
            throw new ApiError("id_yangdijual is required");
        }
        if (saleItems.containsKey(id)) {
            throw new ApiError("sale item id already exists");
        }
        sale(body.optString("id_penjualan"));
        JSONObject line = new JSONObject().put("id_yangdijual", id).put("id_penjualan", body.optString("id_penjualan"));
        setItemFields(line, body);
        saleItems.put(id, line);
        takeStock(line.optString("id_kamus_barang"), warehouse, line.optInt("jumlah_keluar"));
        String number = id.startsWith("YD" + pin) ? id.substring(2 + pin.length()) : "";
        if (number.matches("[0-9]{1,18}")) {
            nextItemNumber = Math.max(nextItemNumber, Long.parseLong(number) + 1);
        }
        return describe(line);
    }

    private JSONObject updateSaleItem(JSONObject line, JSONObject body, String warehouse) throws Exception {
        String oldItemId = line.optString("id_kamus_barang");
        int oldQuantity = line.optInt("jumlah_keluar");
        setItemFields(line, body);
        takeStock(oldItemId, warehouse, -oldQuantity);
        takeStock(line.optString("id_kamus_barang"), warehouse, line.optInt("jumlah_keluar"));
        return describe(line);
    }

    private JSONObject deleteSaleItem(JSONObject line, String warehouse) throws Exception {
        saleItems.remove(line.optString("id_yangdijual"));
        takeStock(line.optString("id_kamus_barang"), warehouse, -line.optInt("jumlah_keluar"));
        return describe(line);
    }

    /** Checks the item fields of body, then copies them into line; absent fields keep their value. */
    private void setItemFields(JSONObject line, JSONObject body) throws Exception {
        String itemId = body.optString("id_kamus_barang", line.optString("id_kamus_barang"));
        if (find(items, "id_kamus_barang", itemId) == null) {
            throw new ApiError("item not found");
        }
        int quantity = body.optInt("jumlah_keluar", line.optInt("jumlah_keluar"));
        if (quantity < 0) {
            throw new ApiError("jumlah_keluar must not be negative");
        }
        line.put("no_urut", body.optInt("no_urut", line.optInt("no_urut")))
            .put("id_kamus_barang", itemId)
            .put("harga_jual", body.optDouble("harga_jual", line.optDouble("harga_jual", 0)))
            .put("disc", body.optDouble("disc", line.optDouble("disc", 0)))
            .put("jumlah_keluar", quantity)
            .put("satuan", body.optString("satuan", line.optString("satuan")));
    }

    private String warehouse(Map<String, String> q) throws ApiError {
        String id = q.getOrDefault("id_gudang", "");
        if (find(seed.optJSONArray("gudang"), "id_gudang", id) == null) {
            throw new ApiError("warehouse not found");
        }
        return id;
    }

    /** Takes quantity (negative: gives it back) from an item's stock in a warehouse. */
    private void takeStock(String itemId, String warehouse, int quantity) throws JSONException {
        JSONObject row = null;
        for (JSONObject candidate : rows(stock)) {
            if (itemId.equals(candidate.optString("id_kamus_barang"))
                    && warehouse.equals(candidate.optString("id_gudang"))) {
                row = candidate;
            }
        }
        if (row == null) {
            String rowId;
            do {
                rowId = String.format(Locale.ROOT, "KG%02d", ++nextStockNumber);
            } while (find(stock, "id_kamus_barang_gudang", rowId) != null);
            row = new JSONObject().put("id_kamus_barang_gudang", rowId).put("id_kamus_barang", itemId)
                .put("id_gudang", warehouse).put("amounts", 0);
            stock.put(row);
        }
        row.put("amounts", row.optInt("amounts") - quantity);
    }

    // ---- Helpers ------------------------------------------------------------------------------

    private static List<JSONObject> rows(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (JSONObject row : rows(array)) {
            if (value.equals(row.optString(key))) {
                return row;
            }
        }
        return null;
    }

    private static LocalDateTime dateTime(String text, String field) throws ApiError {
        try {
            return LocalDateTime.parse(text, DATE_TIME);
        } catch (DateTimeParseException e) {
            throw new ApiError(field + " must look like yyyy-MM-dd HH:mm:ss");
        }
    }
}
