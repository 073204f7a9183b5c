package server;

import android.os.Handler;
import android.os.Looper;

import appapis.queryfiles.AppApis;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.body.StringBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Small HTTP server (AndroidAsync) for signing in from another device on the same network. It
 * binds to the given ip:port, serves the login page ("/" and "/login") from the app's assets, read
 * as a class-path resource under assetRoot (where an APK keeps its assets), and hands the text
 * that is POSTed to it to the callback on the main thread. A form post gives its "token" field,
 * any other post its raw text. One server runs at a time; start replaces a running one.
 */
public final class LoginServer {

    public interface TokenCallback {
        void onTokenResult(String token);
    }

    private static final String LOGIN_PAGE = "login.html";
    /** Replaced in the page by the server's own address (AppApis). */
    private static final String SERVER_PLACEHOLDER = "{{SERVER}}";

    private static AsyncServer asyncServer;
    private static AsyncHttpServer httpServer;

    private LoginServer() {
    }

    public static synchronized void start(String ip, int port, String assetRoot, TokenCallback callback) {
        stop();
        AsyncHttpServer server = new AsyncHttpServer();
        HttpServerRequestCallback servePage = (request, response) -> sendPage(response, assetRoot);
        server.get("/", servePage);
        server.get("/login", servePage);
        // Every POST body is read as text, whatever its content type.
        server.addAction("POST", "/.*", (request, response) -> {
            String text = readPostedText(request);
            response.send("text/html", "<html><body><p>Sent to the TV.</p></body></html>");
            new Handler(Looper.getMainLooper()).post(() -> callback.onTokenResult(text));
        }, headers -> new StringBody());

        AsyncServer loop = new AsyncServer("LoginServer");
        try {
            loop.listen(InetAddress.getByName(ip), port, server.getListenCallback());
        } catch (UnknownHostException e) {
            loop.stop();
            throw new IllegalArgumentException("Bad address: " + ip, e);
        }
        asyncServer = loop;
        httpServer = server;
    }

    public static synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
        if (asyncServer != null) {
            asyncServer.stop();
            asyncServer = null;
        }
    }

    private static void sendPage(AsyncHttpServerResponse response, String assetRoot) {
        try (InputStream in = LoginServer.class.getResourceAsStream(assetRoot + LOGIN_PAGE)) {
            if (in == null) {
                response.code(404).send("text/plain", "Login page not found");
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            String page = new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace(SERVER_PLACEHOLDER, AppApis.getServerUrl());
            response.send("text/html", page);
        } catch (IOException e) {
            response.code(500).send("text/plain", "Login page could not be read");
        }
    }

    private static String readPostedText(AsyncHttpServerRequest request) {
        AsyncHttpRequestBody body = request.getBody();
        Object value = body == null ? null : body.get();
        String raw = value == null ? "" : value.toString();
        String type = request.getHeaders().get("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            String token = Multimap.parseUrlEncoded(raw).getString("token");
            if (token != null) return token.trim();
        }
        return raw.trim();
    }
}
