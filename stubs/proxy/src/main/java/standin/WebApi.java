/*
 * Serves both API paths over HTTPS from text files in one directory, creating a key pair first
 * when the key store is absent. Unlike the real hosts, whose certificates come from a public
 * authority, this certificate is self-signed, so a client accepts it only if it trusts the
 * truststore.p12 written beside it.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for Mojang's profile API and Spigot's update API: one HTTPS server on 127.0.0.1:443.
 * /users/profiles/minecraft/NAME answers {"id":...,"name":...} for a name in profiles.txt
 * ("name id" a line, names matched in any case) and 204 with no body for any other name;
 * /legacy/update.php?resource=ID answers the version of that resource in resources.txt ("id version"
 * a line). Both files are read on each request. The certificate, for api.mojang.com and
 * api.spigotmc.org, is made by keytool when keystore.p12 is missing, with its trust store beside it.
 */
public class WebApi {
    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "web"), 443);
        System.out.println("Web stand-in listening on 127.0.0.1:443");
    }

    public static HttpsServer start(File directory, int port) throws IOException, GeneralSecurityException, InterruptedException {
        File keyStoreFile = new File(directory, "keystore.p12");
        if (!keyStoreFile.exists()) makeCertificate(directory, keyStoreFile);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/users/profiles/minecraft/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/users/profiles/minecraft/".length());
            String[] profile = find(new File(directory, "profiles.txt"), name);
            if (profile == null) respond(exchange, 204, null);
            else respond(exchange, 200, "{\"id\":\"" + profile[1] + "\",\"name\":\"" + profile[0] + "\"}");
        });
        server.createContext("/legacy/update.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Unlike Spigot's API, the lookup key is the whole query with "resource=" removed, so
            // a query such as resource=12&x=1 looks up "12&x=1" and gets 404.
            String[] resource = query == null ? null : find(new File(directory, "resources.txt"), query.replace("resource=", ""));
            if (resource == null) respond(exchange, 404, "Resource not found");
            else respond(exchange, 200, resource[1]);
        });
        server.start();
        return server;
    }

    /** The first line whose first word is the key, in any case, split in two; else null. */
    private static String[] find(File file, String key) throws IOException {
        for (String line : Files.readAllLines(file.toPath())) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2 && parts[0].equalsIgnoreCase(key)) return parts;
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void makeCertificate(File directory, File keyStoreFile) throws IOException, InterruptedException {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        File certificate = new File(directory, "web.crt");
        File trustStore = new File(directory, "truststore.p12");
        trustStore.delete();
        keytool(keytool, "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.mojang.com", "-ext", "SAN=dns:api.mojang.com,dns:api.spigotmc.org,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD);
        keytool(keytool, "-exportcert", "-alias", "web", "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD,
                "-file", certificate.getPath());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "web", "-file", certificate.getPath(),
                "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
    }

    private static void keytool(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", command));
    }
}
