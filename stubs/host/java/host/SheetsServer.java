// Replaces the Google Sheets v4 server for the two calls the app makes, spreadsheets.create and
// spreadsheets.batchUpdate with autoResizeDimensions: an HTTP server on loopback that keeps the
// spreadsheets in memory and answers with the API's JSON. It sets "sheets.server" to its address,
// which ShadowAndroidHttp reads.
package host;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.DimensionProperties;
import com.google.api.services.sheets.v4.model.DimensionRange;
import com.google.api.services.sheets.v4.model.GridData;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Response;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class SheetsServer {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final String PATH = "/v4/spreadsheets";

    /** The stored spreadsheets by id. */
    public final Map<String, Spreadsheet> spreadsheets = new ConcurrentHashMap<>();
    private final HttpServer server;
    private int nextSheetId = 1;

    /** Starts on a free loopback port. */
    public SheetsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        System.setProperty("sheets.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Unlike the Sheets API, neither the HTTP method nor an Authorization header is checked, and
     * every path other than /v4/spreadsheets is taken as a batchUpdate.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        if (path.equals(PATH)) {
            answer = create(JSON.fromInputStream(in, Spreadsheet.class));
        } else {
            // POST /v4/spreadsheets/{spreadsheetId}:batchUpdate
            Spreadsheet spreadsheet = spreadsheets.get(path.substring(PATH.length() + 1, path.lastIndexOf(':')));
            if (spreadsheet == null) {
                status = 404;
                answer = new GenericJson().set("error", new GenericJson().set("code", 404)
                        .set("message", "Requested entity was not found.").set("status", "NOT_FOUND"));
            } else {
                answer = batchUpdate(spreadsheet, JSON.fromInputStream(in, BatchUpdateSpreadsheetRequest.class));
            }
        }
        byte[] body = JSON.toByteArray(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Spreadsheet create(Spreadsheet spreadsheet) {
        String id = UUID.randomUUID().toString().replace("-", "");
        spreadsheet.setSpreadsheetId(id).setSpreadsheetUrl("https://docs.google.com/spreadsheets/d/" + id + "/edit");
        for (int i = 0; i < spreadsheet.getSheets().size(); i++) {
            spreadsheet.getSheets().get(i).getProperties().setSheetId(nextSheetId++).setIndex(i);
        }
        spreadsheets.put(id, spreadsheet);
        return spreadsheet;
    }

    private BatchUpdateSpreadsheetResponse batchUpdate(Spreadsheet spreadsheet, BatchUpdateSpreadsheetRequest batch) {
        List<Response> replies = new ArrayList<>();
        // Each request is read as autoResizeDimensions, and only COLUMNS ranges are resized,
        // whereas the real batchUpdate takes many request kinds.
        for (Request request : batch.getRequests()) {
            DimensionRange range = request.getAutoResizeDimensions().getDimensions();
            for (Sheet sheet : spreadsheet.getSheets()) {
                if (sheet.getProperties().getSheetId().equals(range.getSheetId()) && "COLUMNS".equals(range.getDimension())) {
                    fitColumns(sheet.getData().get(0));
                }
            }
            replies.add(new Response());
        }
        return new BatchUpdateSpreadsheetResponse().setSpreadsheetId(spreadsheet.getSpreadsheetId()).setReplies(replies);
    }

    /** Sizes every column to its longest text, at 7 pixels a character plus a margin. */
    private static void fitColumns(GridData grid) {
        List<DimensionProperties> columns = new ArrayList<>();
        for (RowData row : grid.getRowData()) {
            for (int c = 0; c < row.getValues().size(); c++) {
                if (columns.size() == c) {
                    columns.add(new DimensionProperties().setPixelSize(0));
                }
                String text = row.getValues().get(c).getUserEnteredValue().getStringValue();
                columns.get(c).setPixelSize(Math.max(columns.get(c).getPixelSize(), 7 * text.length() + 10));
            }
        }
        grid.setColumnMetadata(columns);
    }
}
