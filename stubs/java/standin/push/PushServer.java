/*
 * Stand-in for the push notification service (the server behind TPNSManager's *_PUSH URLs and
 * the push SDK that delivers its messages on the phone), which cannot be had.
 *
 * It serves the app's mapping requests over HTTP on a loopback port (point the app at it with
 * the system property tpns.url = getBaseUrl()): GET <any path>?cmd=mapping|unmapping&appid=&udid=&uid=...
 * It keeps which phones (udid, with the app package to deliver to) are mapped to each device UID
 * and answers from that: "200 Success ..." when the request changed or confirmed a mapping,
 * "404 Not Found ..." when an unmapping finds none, "400 Bad Request ..." otherwise.
 *
 * deviceEvent() is what a device reporting an event does: every phone mapped to the UID gets the
 * push as the SDK would hand it over, a broadcast (action com.tutk.kalay.push.MESSAGE, to the
 * app's package) with the String extras dev_uid, alert, event_type, event and serial.
 */
package standin.push;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PushServer implements Runnable {
    public static final String ACTION = "com.tutk.kalay.push.MESSAGE";

    private final Context context;
    private final ServerSocket serverSocket;
    /** udid -> app package */
    private final Map<String, String> phones = new HashMap<String, String>();
    /** device UID (upper case) -> udids */
    private final Map<String, Set<String>> mappings = new HashMap<String, Set<String>>();
    /** one count for the whole service, so no two pushes share a serial */
    private static long serial = 0;

    /**
     * @param context used to deliver pushes to the phone's app
     */
    public PushServer(Context context) throws IOException {
        this.context = context;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "PushServer");
        thread.setDaemon(true);
        thread.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                try {
                    serve(socket);
                } finally {
                    socket.close();
                }
            } catch (IOException e) {
                // closed, or a broken request: go on with the next
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        String requestLine = reader.readLine();
        String line;
        while ((line = reader.readLine()) != null && line.length() > 0) {
            // headers are not needed
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        String reply = parts.length < 2 ? "400 Bad Request" : handle(parseQuery(parts[1]));
        byte[] body = reply.getBytes("UTF-8");
        String code = reply.substring(0, 3);
        String reason = code.equals("200") ? "OK" : code.equals("404") ? "Not Found" : "Bad Request";
        String head = "HTTP/1.0 " + code + " " + reason
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    private synchronized String handle(Map<String, String> query) {
        String cmd = query.get("cmd");
        String uid = query.get("uid");
        String udid = query.get("udid");
        String appid = query.get("appid");
        if (cmd == null || isEmpty(uid) || isEmpty(udid) || isEmpty(appid))
            return "400 Bad Request: cmd, uid, udid and appid are needed";
        String key = uid.toUpperCase(Locale.US);
        Set<String> mapped = mappings.get(key);
        if (cmd.equals("mapping")) {
            phones.put(udid, appid);
            if (mapped == null) {
                mapped = new HashSet<String>();
                mappings.put(key, mapped);
            }
            mapped.add(udid);
            return "200 Success: " + uid + " mapped to " + mapped.size() + " phone(s)";
        }
        if (cmd.equals("unmapping")) {
            if (mapped == null || !mapped.remove(udid))
                return "404 Not Found: " + uid + " is not mapped to " + udid;
            if (mapped.isEmpty())
                mappings.remove(key);
            return "200 Success: " + uid + " unmapped from " + udid;
        }
        return "400 Bad Request: unknown cmd " + cmd;
    }

    /**
     * A device reports an event: a push goes to each phone mapped to its UID.
     *
     * @return the number of phones the push went to
     */
    public int deviceEvent(String uid, String alert, int eventType, String event) {
        Map<String, String> targets = new HashMap<String, String>();
        long sno;
        synchronized (this) {
            Set<String> mapped = mappings.get(uid.toUpperCase(Locale.US));
            if (mapped != null)
                for (String udid : mapped)
                    targets.put(udid, phones.get(udid));
        }
        synchronized (PushServer.class) {
            sno = ++serial;
        }
        for (String appid : targets.values()) {
            Intent intent = new Intent(ACTION);
            intent.setPackage(appid);
            intent.putExtra("dev_uid", uid);
            intent.putExtra("alert", alert);
            intent.putExtra("event_type", String.valueOf(eventType));
            intent.putExtra("event", event);
            intent.putExtra("serial", String.valueOf(sno));
            context.sendBroadcast(intent);
        }
        return targets.size();
    }

    private static Map<String, String> parseQuery(String target) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        int q = target.indexOf('?');
        if (q < 0)
            return query;
        for (String pair : target.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
