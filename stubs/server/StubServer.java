/*
 * Stand-in for the audit server, which is not part of this code and can't be had. A small HTTP
 * server on 127.0.0.1 (JDK's com.sun.net.httpserver, org.json from the class path) that answers
 * the two calls the app makes, from the data in stubs/customers.json:
 *   GET  <api>/get/customers/<udid>        the device's current customers, with meta.newDataSetAvailable
 *   GET  <api>/get/customers/<udid>/true   moves the device to its next data set and answers with it
 *   POST <api>/huga/buga, field "report"   keeps a report for a served customer, whose status turns 1
 * The data file maps each device UDID to a list of data sets, each a list of customers.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubServer
{
    private final HttpServer server;
    private final JSONObject devices;
    private final Map<String, Integer> currentSets = new HashMap<>();
    private final Set<String> accepted = new HashSet<>();
    public final List<JSONObject> reports = new ArrayList<>();

    public StubServer(String data) throws Exception
    {
        devices = new JSONObject(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::Handle);
        server.start();
    }

    /** Starts on a free port with the data file that ships beside this class. */
    public static StubServer Start() throws Exception
    {
        return new StubServer(new String(Files.readAllBytes(Paths.get("stubs", "customers.json")), StandardCharsets.UTF_8));
    }

    public String Url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void Stop()
    {
        server.stop(0);
    }

    private synchronized void Handle(HttpExchange exchange)
    {
        try
        {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            JSONObject answer;

            if(exchange.getRequestMethod().equals("POST") && path.equals("huga/buga"))
            {
                answer = Report(Field(Read(exchange.getRequestBody()), "report"));
            }
            else if(exchange.getRequestMethod().equals("GET") && path.startsWith("get/customers/"))
            {
                String[] parts = path.substring("get/customers/".length()).split("/");
                answer = Customers(parts[0], parts.length > 1 && parts[1].equals("true"));
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody())
            {
                output.write(body);
            }
        }
        catch (Exception e)
        {
            System.err.println("Stub server request failed: " + e);
        }
        finally
        {
            exchange.close();
        }
    }

    private JSONObject Customers(String udid, boolean next) throws Exception
    {
        JSONArray sets = devices.optJSONArray(udid);
        if(sets == null)
        {
            return new JSONObject().put("status", 0).put("message", "Device " + udid + " is not registered to an auditor");
        }

        int current = currentSets.getOrDefault(udid, 0);
        if(next && current + 1 < sets.length())
        {
            currentSets.put(udid, ++current);
        }

        JSONArray customers = new JSONArray(sets.getJSONArray(current).toString());
        for(int a = 0; a < customers.length(); a++)
        {
            JSONObject customer = customers.getJSONObject(a);
            if(accepted.contains(customer.getString("id")))
            {
                customer.put("status", 1);
            }
        }

        return new JSONObject()
                .put("status", 1)
                .put("data", customers)
                .put("meta", new JSONObject().put("newDataSetAvailable", current + 1 < sets.length()));
    }

    /** A report is kept when its customer is one that a device is served now. */
    private JSONObject Report(String text) throws Exception
    {
        try
        {
            JSONObject report = new JSONObject(text);
            String customer = report.getString("customer");

            for(Iterator<String> udids = devices.keys(); udids.hasNext(); )
            {
                String udid = udids.next();
                JSONArray customers = devices.getJSONArray(udid).getJSONArray(currentSets.getOrDefault(udid, 0));
                for(int a = 0; a < customers.length(); a++)
                {
                    if(customers.getJSONObject(a).getString("id").equals(customer))
                    {
                        accepted.add(customer);
                        reports.add(report);
                        return new JSONObject().put("status", 1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("Stub server refused a report: " + e);
        }
        return new JSONObject().put("status", 0);
    }

    private static String Read(InputStream input) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        input.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** One field of an application/x-www-form-urlencoded body, "" when it is absent. */
    private static String Field(String body, String name) throws Exception
    {
        for(String pair : body.split("&"))
        {
            int split = pair.indexOf('=');
            if(split > 0 && URLDecoder.decode(pair.substring(0, split), "UTF-8").equals(name))
            {
                return URLDecoder.decode(pair.substring(split + 1), "UTF-8");
            }
        }
        return "";
    }
}
