/*
 * Stand-in for the maker's cloud account (QID) sign-in service, which cannot be had here: the
 * OAuth token, sign-out and profile ("me") calls that the app's cloud account client makes, over
 * HTTPS on the loopback address, for the one account it is started with. Any other account or
 * password is refused. The app reaches it through the "signin_site" setting (127.0.0.1:<port>,
 * see QCL_CloudUtil). Its certificate is made at start with the JDK's keytool; trustingSocketFactory()
 * gives a client that trusts it.
 *
 * Only the JDK. Start:  java stubs/src/standin/StandInCloudAccount.java <account e-mail> <password> [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class StandInCloudAccount {
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    final String account, password;
    final KeyStore keyStore;
    final HttpsServer server;
    final Set<String> accessTokens = ConcurrentHashMap.newKeySet(), refreshTokens = ConcurrentHashMap.newKeySet();

    StandInCloudAccount(String account, String password, int port) throws IOException, GeneralSecurityException, InterruptedException {
        this.account = account;
        this.password = password;
        Path store = Files.createTempDirectory("standin-account").resolve("account.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keyStore.load(in, STORE_PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static StandInCloudAccount start(String account, String password, int port) throws Exception {
        StandInCloudAccount s = new StandInCloudAccount(account, password, port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sockets that trust this stand-in's certificate. */
    public SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    public static void main(String[] a) throws Exception {
        if (a.length < 2) {
            System.err.println("usage: java stubs/src/standin/StandInCloudAccount.java <account e-mail> <password> [port]");
            System.exit(2);
        }
        StandInCloudAccount s = start(a[0], a[1], a.length > 2 ? Integer.parseInt(a[2]) : 8443);
        System.out.println("Stand-in cloud account service on 127.0.0.1:" + s.getPort() + " for " + s.account);
    }

    void handle(HttpExchange x) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "&" + (x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery());
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            String bearer = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            switch (x.getRequestURI().getPath()) {
                case "/oauth/token" -> token(x, q);
                case "/oauth/signout" -> {
                    accessTokens.remove(q.getOrDefault("access_token", ""));
                    send(x, 200, "{\"code\":0}");
                }
                case "/v1.2/me" -> {
                    if (accessTokens.contains(bearer)) send(x, 200, "{\"code\":0,\"result\":{\"user_id\":\"" + account + "\",\"display_name\":\""
                            + account + "\",\"emails\":[{\"email\":\"" + account + "\",\"is_primary\":true,\"is_verified\":true}],\"site\":\"global\"}}");
                    else send(x, 401, "{\"code\":1013001,\"message\":\"invalid token\"}");
                }
                default -> send(x, 404, "{\"code\":404,\"message\":\"not found\"}");
            }
        } finally {
            x.close();
        }
    }

    void token(HttpExchange x, Map<String, String> q) throws IOException {
        String grant = q.getOrDefault("grant_type", "");
        boolean ok = grant.equals("password") ? account.equalsIgnoreCase(q.getOrDefault("username", "")) && password.equals(q.get("password"))
                : grant.equals("refresh_token") && refreshTokens.contains(q.getOrDefault("refresh_token", ""));
        if (!ok) {
            send(x, 400, "{\"code\":1000001,\"message\":\"invalid_grant\"}");
            return;
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        // Tokens are kept until signout and are never dropped for age, so the expires_in of 3600
        // seconds in the answer is not enforced here; an OAuth server refuses an access token once
        // that lifetime has passed.
        accessTokens.add(access);
        refreshTokens.add(refresh);
        send(x, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    static void send(HttpExchange x, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
    }
}
