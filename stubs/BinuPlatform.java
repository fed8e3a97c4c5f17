// A stand-in for the platform's servers, which can't be had here: the session service, the forward proxy,
// the URL proxy and the image optimizer that Environment.LOCAL points at, served on loopback.
// It does not resize images, tunnel CONNECT requests or expire sessions.
// Start it with: java stubs/BinuPlatform.java [port, 9000 by default] [FREE or PAID, FREE by default]

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BinuPlatform {
    static final String IMAGE_HOST = "h2imagesystest.proxyhost.example";
    static final Pattern URL_PROXY = Pattern.compile("/1/[FL]/BINU/[^/]+/[^/]+/(.+)");
    /**
     * The size segment and the optional format suffix only serve to recognise an optimizer address
     * and are never read, so an image asked for with a format such as .png comes back in its
     * source format, while ImageOptimizer asks the optimizer to convert it to that format.
     */
    static final Pattern IMAGE = Pattern.compile("https?://[^/]+/\\d+x\\d+(\\.\\w+)?/(.+)");
    static final Set<String> credentials = ConcurrentHashMap.newKeySet();
    static String account;
    static int port;

    static final class Answer {
        final int status;
        final String reason;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        Answer(int status, String reason) {
            this.status = status;
            this.reason = reason;
        }
    }

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        account = args.length > 1 ? args[1] : "FREE";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Platform stand-in on " + server.getLocalSocketAddress() + ", account " + account);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket)).start();
        }
    }

    static void handle(Socket socket) {
        try (Socket client = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            Answer answer = request.length < 2 ? new Answer(400, "Bad Request") : answer(request[0], request[1], headers);
            System.out.println(request[0] + " " + (request.length < 2 ? "" : request[1]) + " " + answer.status);

            StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.status + " " + answer.reason + "\r\n");
            answer.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            head.append("Content-Length: ").append(answer.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = client.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer.body);
        }
        catch (IOException ex) {
            System.out.println("Connection failed: " + ex);
        }
    }

    static Answer answer(String method, String target, Map<String, String> headers) {
        if (method.equals("CONNECT"))
            return new Answer(502, "Bad Gateway"); // nothing is tunnelled
        if (!method.equals("GET"))
            return new Answer(501, "Not Implemented");

        boolean proxied = !target.startsWith("/");
        if (proxied && !credentials.contains(String.valueOf(headers.get("proxy-authorization"))))
            return challenge(407, "Proxy Authentication Required", "Proxy-Authenticate");
        // The SDK's web view client asks for URL-proxy pages through the proxy
        String own = target.replaceFirst("^http://(localhost|127\\.0\\.0\\.1):" + port + "/", "/");
        if (own.startsWith("/")) {
            if (own.equals("/session") || own.startsWith("/session?"))
                return startSession(headers.getOrDefault("x-binu-app-id", ""));
            Matcher urlProxy = URL_PROXY.matcher(own);
            if (!urlProxy.matches())
                return new Answer(404, "Not Found");
            if (!proxied && !credentials.contains(String.valueOf(headers.get("authorization"))))
                return challenge(401, "Unauthorized", "WWW-Authenticate");
            return fetch(urlProxy.group(1));
        }

        Matcher image = IMAGE.matcher(target);
        if (target.startsWith("http://" + IMAGE_HOST + "/") && image.matches())
            return fetch(image.group(2)); // passed back as it is
        return fetch(target);
    }

    static Answer startSession(String appId) {
        String session = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        credentials.add("Basic " + Base64.getEncoder().encodeToString((appId + ":" + token).getBytes(StandardCharsets.UTF_8)));
        Answer answer = new Answer(200, "OK");
        answer.headers.put("Content-Type", "application/json");
        answer.body = String.format("{\"session\": \"%s\", \"token\": \"%s\", \"account\": \"%s\"}", session, token, account)
                .getBytes(StandardCharsets.UTF_8);
        return answer;
    }

    static Answer challenge(int status, String reason, String header) {
        Answer answer = new Answer(status, reason);
        answer.headers.put(header, "Basic realm=\"binu\"");
        return answer;
    }

    static Answer fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            Answer answer = new Answer(connection.getResponseCode(), String.valueOf(connection.getResponseMessage()));
            if (connection.getContentType() != null)
                answer.headers.put("Content-Type", connection.getContentType());
            InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                in.close();
            }
            answer.body = body.toByteArray();
            return answer;
        }
        catch (IOException | IllegalArgumentException ex) {
            System.out.println("Fetch failed: " + url + ": " + ex);
            return new Answer(502, "Bad Gateway");
        }
    }
}
