/*
 * Stand-in for the hotel server, for the tests and the start only (not the real server): an HTTPS
 * server on localhost whose GET /api/v1/sync/stream answers as text/event-stream. It answers 401
 * unless "Authorization: Bearer <token>" and "X-Welvator-Device: <device>" match the ones it was
 * started with, 403 once that device is revoked, and the status set by fail() while one is set.
 * Open streams carry the events handed to send(); main() reads them from stdin. Its key pair is
 * made by keytool when it starts, in a keystore that also serves as the clients' trust store.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class HotelServer {
  public static final String PASSWORD = "welvator";
  public final File keystore;
  /** Trusts the server's own certificate, so clients in this JVM can use its socket factory. */
  public final SSLContext context;
  private final HttpsServer server;
  private final String device;
  private final String token;
  private final List<OutputStream> streams = new CopyOnWriteArrayList<>();
  private volatile boolean revoked;
  private volatile int failure;

  public HotelServer(int port, File keystore, String device, String token) throws Exception {
    this.keystore = keystore;
    this.device = device;
    this.token = token;
    if (!keystore.exists()) {
      Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "hotel",
          "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
          "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
          "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
          .inheritIO().start();
      if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keystore)) {
      keys.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    km.init(keys, PASSWORD.toCharArray());
    TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tm.init(keys);
    context = SSLContext.getInstance("TLS");
    context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
    server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/api/v1/sync/stream", this::stream);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  private void stream(HttpExchange exchange) throws java.io.IOException {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String from = exchange.getRequestHeaders().getFirst("X-Welvator-Device");
    int status = failure != 0 ? failure
        : !("Bearer " + token).equals(auth) || !device.equals(from) ? 401
        : revoked ? 403 : 200;
    System.out.println("stream " + from + ": " + status);
    if (status != 200) {
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, 0);
    OutputStream out = exchange.getResponseBody();
    out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
    out.flush();
    streams.add(out);
  }

  /** Writes one event block to every open stream; a stream that fails is dropped. */
  public void send(String event, String data) {
    byte[] block = ("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8);
    for (OutputStream out : streams) {
      try {
        out.write(block);
        out.flush();
      } catch (Exception gone) {
        streams.remove(out);
      }
    }
  }

  public int streams() {
    return streams.size();
  }

  public void revoke() {
    revoked = true;
  }

  /** Answers every new request with this status (0: answer normally again). */
  public void fail(int status) {
    failure = status;
  }

  public void close() {
    server.stop(0);
  }

  /** Usage: port keystore device token. Stdin lines: "EVENT JSON", "revoke", "fail STATUS". */
  public static void main(String[] args) throws Exception {
    HotelServer hotel = new HotelServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
    System.out.println("hotel server on https://localhost:" + hotel.port());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      String[] word = line.trim().split(" ", 2);
      if (word[0].isEmpty()) continue;
      if (word[0].equals("revoke")) hotel.revoke();
      else if (word[0].equals("fail")) hotel.fail(Integer.parseInt(word[1]));
      else hotel.send(word[0], word.length > 1 ? word[1] : "");
      System.out.println("sent to " + hotel.streams() + " stream(s)");
    }
    hotel.close();
  }
}
