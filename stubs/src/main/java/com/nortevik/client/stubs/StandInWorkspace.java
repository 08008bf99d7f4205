/*
 * A stand-in for the SQL workspace server, so that the driver can run here: the Thrift endpoint,
 * the OAuth sign-in token endpoint, the feature-flag and telemetry endpoints, and result-file and
 * volume storage. It is not a real workspace.
 */
package com.nortevik.client.stubs;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TIOStreamTransport;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInWorkspace
{
    private static final ObjectMapper s_json = new ObjectMapper();

    private static final SecureRandom s_random = new SecureRandom();

    /** The last bearer token of an accepted Thrift request. */
    public volatile String m_lastBearerToken;

    /** What the feature-flag endpoint answers. */
    public volatile boolean m_telemetryFlag = true;
    public volatile int m_featureFlagStatus = 200;

    /** Each telemetry event received. */
    public final List<String> m_telemetryEvents = Collections.synchronizedList(new ArrayList<>());

    /** The next this many result links expire before they are sent. */
    public volatile int m_expiredLinksToSend = 0;

    public volatile int m_rowsPerFile = 100;

    final int m_port;

    final Map<String, byte[]> m_files = new ConcurrentHashMap<>();

    private final Map<String, byte[]> m_volumes = new ConcurrentHashMap<>();

    private final Set<String> m_refreshTokens = ConcurrentHashMap.newKeySet();

    private final byte[] m_secret = random(32);

    private final TCLIService.Processor<StandInThriftHandler> m_processor =
        new TCLIService.Processor<>(new StandInThriftHandler(this));

    private final HttpsServer m_server;

    private final ExecutorService m_executor = Executors.newCachedThreadPool();

    private StandInWorkspace(int port) throws Exception
    {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInWorkspace.class.getResourceAsStream("/standin.p12"))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        m_server = HttpsServer.create(new InetSocketAddress(port), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        m_server.createContext("/", this::handle);
        m_server.setExecutor(m_executor);
        m_server.start();
        m_port = m_server.getAddress().getPort();
    }

    /** Starts the stand-in on the port (HTTPS). */
    public static StandInWorkspace start(int port) throws Exception
    {
        return new StandInWorkspace(port);
    }

    /** Runs the stand-in on the port given (443 by default) until killed. */
    public static void main(String[] args) throws Exception
    {
        StandInWorkspace workspace = start(0 < args.length ? Integer.parseInt(args[0]) : 443);
        System.out.println("access token: " + workspace.issueAccessToken(3600));
        System.out.println("refresh token: " + workspace.issueRefreshToken());
    }

    public void stop()
    {
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    /** A JWT signed by this stand-in that expires in ttlSeconds. */
    public String issueAccessToken(long ttlSeconds)
    {
        String body = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes()) + "."
            + base64(("{\"sub\":\"standin\",\"jti\":\"" + base64(random(8)) + "\",\"exp\":"
                + (System.currentTimeMillis() / 1000 + ttlSeconds) + "}").getBytes());
        return body + "." + sign(body);
    }

    /** An opaque token that the token endpoint takes for the refresh grant. */
    public String issueRefreshToken()
    {
        String token = base64(random(24));
        m_refreshTokens.add(token);
        return token;
    }

    static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        s_random.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String sign(String body)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(m_secret, "HmacSHA256"));
            return base64(mac.doFinal(body.getBytes()));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the JWT carries our signature and, when asked, has not expired. */
    private boolean isOurs(String jwt, boolean unexpired)
    {
        String[] parts = jwt.split("\\.");
        try
        {
            return 3 == parts.length
                && MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(), parts[2].getBytes())
                && (!unexpired || s_json.readTree(Base64.getUrlDecoder().decode(parts[1])).get("exp").asLong()
                    > System.currentTimeMillis() / 1000);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private void handle(HttpExchange exchange)
    {
        try (exchange)
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String bearer = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            if (path.startsWith("/files/"))
            {
                // Files are served by id alone, with no check of the link's expiry time or of a
                // token, so an expired link still downloads here; a presigned cloud storage URL is
                // refused once it expires.
                send(exchange, 200, m_files.get(path.substring(7)));
            }
            else if (path.startsWith("/volumes/"))
            {
                String key = path.substring(9);
                if ("PUT".equals(exchange.getRequestMethod()))
                {
                    m_volumes.put(key, body);
                    send(exchange, 200, new byte[0]);
                }
                else if ("DELETE".equals(exchange.getRequestMethod()))
                {
                    send(exchange, null == m_volumes.remove(key) ? 404 : 200, new byte[0]);
                }
                else
                {
                    send(exchange, 200, m_volumes.get(key));
                }
            }
            else if ("/oidc/v1/token".equals(path))
            {
                token(exchange, new String(body, StandardCharsets.UTF_8));
            }
            else if (!isOurs(bearer, true))
            {
                send(exchange, 401, new byte[0]);
            }
            else if (path.startsWith("/sql/"))
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TIOStreamTransport transport = new TIOStreamTransport(new ByteArrayInputStream(body), out);
                m_processor.process(new TBinaryProtocol(transport), new TBinaryProtocol(transport));
                m_lastBearerToken = bearer;
                exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
                send(exchange, 200, out.toByteArray());
            }
            else if (path.startsWith("/api/2.0/connector-service/feature-flags/JDBC/"))
            {
                send(exchange, m_featureFlagStatus, 200 != m_featureFlagStatus ? new byte[0]
                    : s_json.writeValueAsBytes(Map.of("ttl_seconds", 300, "flags", List.of(Map.of("name",
                        "clientConfigsFeatureFlags.enableTelemetryForSimbaJdbc", "value", "" + m_telemetryFlag)))));
            }
            else if ("/telemetry-ext".equals(path))
            {
                JsonNode logs = s_json.readTree(body).path("protoLogs");
                for (JsonNode log : logs)
                {
                    m_telemetryEvents.add(log.asText());
                    System.out.println("telemetry event: " + log.asText());
                }
                send(exchange, 200, s_json.writeValueAsBytes(Map.of("numProtoSuccess", logs.size())));
            }
            else
            {
                send(exchange, 404, new byte[0]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** The token endpoint: the refresh-token grant and the token exchange. */
    private void token(HttpExchange exchange, String form) throws Exception
    {
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&"))
        {
            int equals = field.indexOf('=');
            fields.put(URLDecoder.decode(field.substring(0, Math.max(0, equals)), StandardCharsets.UTF_8),
                URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String grant = fields.getOrDefault("grant_type", "");
        boolean granted = ("refresh_token".equals(grant)
            && m_refreshTokens.contains(fields.getOrDefault("refresh_token", "")))
            || ("urn:ietf:params:oauth:grant-type:token-exchange".equals(grant)
            && isOurs(fields.getOrDefault("subject_token", ""), false));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A granted token exchange gets the same fields as the refresh grant and no
        // issued_token_type, unlike an OAuth 2.0 token exchange response, which must include that
        // field.
        send(exchange, granted ? 200 : 400, s_json.writeValueAsBytes(granted
            ? Map.of("access_token", issueAccessToken(3600), "refresh_token", issueRefreshToken(),
                "token_type", "Bearer", "expires_in", 3600)
            : Map.of("error", "invalid_grant", "error_description", "unknown token or grant type")));
    }

    /** Answers the status with the bytes, or 404 when there are none. */
    private static void send(HttpExchange exchange, int status, byte[] bytes) throws Exception
    {
        byte[] body = null == bytes ? new byte[0] : bytes;
        exchange.sendResponseHeaders(null == bytes ? 404 : status, 0 == body.length ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
