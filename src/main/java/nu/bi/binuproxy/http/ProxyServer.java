/*
 * Runs a loopback HTTP server that answers plain GET requests in absolute form. It fetches each
 * one through HttpUtil's proxied client and relays the status, headers and body. init must run
 * first: it builds HttpUtil's client and binds the socket only once. A daemon thread accepts
 * connections and gives each one its own thread. handle reads the request head, fetches, writes a
 * complete response with its own Content-Length, and closes the socket.
 */
package nu.bi.binuproxy.http;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * The local proxy server that NATIVE mode points the system proxy properties at.
 * It fetches each request through the platform proxy with the app's credentials.
 */
public final class ProxyServer {
    private static final String TAG = "ProxyServer";
    private static ServerSocket serverSocket;

    /**
     * Builds the platform client and starts the server on the loopback address, once
     * @throws IllegalArgumentException if the proxy URL does not parse or the server cannot start
     */
    public static synchronized void init(Context context) {
        // HttpUtil.init runs before the once-only check, so every call rebuilds the platform
        // client from the current config, even when the server is already running.
        HttpUtil.init();
        if (serverSocket != null)
            return;

        try {
            // Port 0 lets the system pick a free port, and the backlog is 50. Binding to the
            // loopback address means only this device can connect.
            serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        catch (IOException ex) {
            throw new IllegalArgumentException("Unable to start the proxy server", ex);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The socket is null until init has run, so this call needs init first.
     */
    public static InetSocketAddress getAddress() {
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    private static void serve() {
        while (true) {
            try {
                // Each accepted connection gets its own thread, so a slow upstream fetch does not
                // stop other connections from being accepted.
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }).start();
            }
            catch (IOException ex) {
                // If accept fails, for example because the socket was closed, the loop ends and no
                // more connections are served.
                Log.e(TAG, "serve: ", ex);
                return;
            }
        }
    }

    /**
     * Answers one absolute-form request, then closes the connection
     */
    private static void handle(Socket socket) {
        // Try-with-resources closes the connection after the response is written, and also when an
        // IOException is thrown.
        try (Socket client = socket) {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String[] requestLine = String.valueOf(reader.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                int colon = line.indexOf(':');
                // Lines with no colon, or an empty name, are skipped. A repeated header name keeps
                // only its last value.
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }

            StringBuilder head = new StringBuilder("HTTP/1.1 ");
            byte[] body = new byte[0];
            // split always returns at least one element, so requestLine[0] is safe to read. Any
            // method other than GET, including CONNECT, gets a 501.
            if (!requestLine[0].equals("GET") || requestLine.length < 2) {
                head.append("501 Not Implemented\r\n");
            }
            else {
                // HttpUtil.fetch returns null on an I/O error or an unparsable URL, and that
                // becomes a 502.
                Response<ResponseBody> response = HttpUtil.fetch(requestLine[1], headers);
                if (response == null) {
                    head.append("502 Bad Gateway\r\n");
                }
                else {
                    head.append(response.code()).append(' ').append(response.message()).append("\r\n");
                    Headers responseHeaders = response.headers();
                    for (int i = 0; i < responseHeaders.size(); i++) {
                        String name = responseHeaders.name(i);
                        // The body is read in full and sent with its own length and Connection:
                        // close. Copying the upstream framing headers would contradict those.
                        if (!name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding") &&
                                !name.equalsIgnoreCase("Connection"))
                            head.append(name).append(": ").append(responseHeaders.value(i)).append("\r\n");
                    }
                    // Retrofit puts non-2xx bodies in errorBody, so the upstream body is relayed
                    // for error statuses too.
                    ResponseBody responseBody = response.isSuccessful() ? response.body() : response.errorBody();
                    if (responseBody != null)
                        body = responseBody.bytes();
                }
            }

            // The length counts the bytes actually sent. On the 501 and 502 paths the body is
            // empty, so it is 0.
            head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = client.getOutputStream();
            out.write(head.toString().getBytes("ISO-8859-1"));
            out.write(body);
            out.flush();
        }
        catch (IOException ex) {
            Log.e(TAG, "handle: ", ex);
        }
    }
}
