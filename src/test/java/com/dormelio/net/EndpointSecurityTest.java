/*
 * Tests EndpointSecurity over real loopback sockets. Each test gets a fresh listener on a free
 * port and a one-thread pool. The server side of a handshake runs in the pool while the client
 * side runs on the test thread, and Future.get joins them, so a server failure surfaces as
 * ExecutionException. Tests that change system properties or static switches restore them in
 * finally blocks, because that state is shared by the whole JVM and by later tests.
 */
package com.dormelio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class EndpointSecurityTest
{
  // One PKCS12 file, CN=localhost, serves as key store and trust store
  private static final File STORE = new File("src/test/resources/localhost.p12");
  /**
   * Opens both the key store and the trust store, since every secure call here passes it for each.
   */
  private static final char[] PASS = "changeit".toCharArray();

  /**
   * Runs at class load, before any test; secureClientUsesDefaultTrustStore depends on these
   * defaults.
   */
  static
  {
    // The JVM's default SSL settings, read when setup() first runs
    System.setProperty("javax.net.ssl.trustStore", STORE.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
  }

  // A broken handshake may leave a side waiting for ever
  @Rule
  public Timeout timeout = Timeout.seconds(20);

  private ServerSocket listener;
  /**
   * With one thread, server tasks in a test run in submission order, each accepting the next
   * queued connection.
   */
  private ExecutorService pool = Executors.newSingleThreadExecutor();

  @Before
  public void listen() throws IOException
  {
    // Port 0 takes a free port; a backlog of 5 holds the several connections some tests open
    // before any accept.
    listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
  }

  @After
  public void close() throws IOException
  {
    listener.close();
    // Closing the listener makes a pending accept throw, and shutdownNow interrupts the worker, so
    // a failed test leaves no server task running.
    pool.shutdownNow();
  }

  private Endpoint accept() throws IOException
  {
    // Blocks until a client connects, which is why tests call it from the pool and not on the
    // thread that connects.
    return new ProxyEndpoint(listener.accept());
  }

  private Endpoint connect() throws IOException
  {
    // The connection completes in the listener's backlog, so connect may run before accept on the
    // same thread.
    return new ProxyEndpoint(new Socket(listener.getInetAddress(),
          listener.getLocalPort()));
  }

  private Endpoint secureClient(File ksfile, File tsfile)
    throws Exception
  {
    // localhost matches the store's CN; a null ksfile means the client presents no certificate.
    return EndpointSecurity.secureClient(connect(), ksfile, PASS, tsfile,
        PASS, "localhost", listener.getLocalPort());
  }

  /**
   * Secures both ends of a new connection and returns the client's.
   */
  private Endpoint secured() throws Exception
  {
    // The server handshake waits for the client's, so the two cannot run on one thread.
    Future<Endpoint> server = pool.submit(() ->
        EndpointSecurity.secureServer(accept(), STORE, PASS, null, null,
          false));
    Endpoint client = secureClient(null, STORE);
    // Waits until the server end is secured too; a server failure is rethrown here wrapped in
    // ExecutionException.
    server.get();
    return client;
  }

  private static void send(Endpoint ep, String line) throws IOException
  {
    // The newline ends the line for receive's readLine; both sides use the default charset.
    ep.getSocket().getOutputStream().write((line + "\n").getBytes());
  }

  private static String receive(Endpoint ep) throws IOException
  {
    // A fresh BufferedReader may read ahead past the line and keep those bytes, so each test reads
    // only one line per endpoint.
    return new BufferedReader(
        new InputStreamReader(ep.getInputStream())).readLine();
  }

  @Test
  public void isAvailableWithCiphers()
  {
    // Expects the platform's SSL to load and list at least one suite.
    assertTrue(EndpointSecurity.isAvailable());
    assertTrue(EndpointSecurity.getCiphers().length > 0);
  }

  @Test
  public void detectsAndSecuresCaller() throws Exception
  {
    Future<Endpoint> server = pool.submit(() ->
    {
      // The cast reaches setProxy and setFullDuplex, which Endpoint lacks.
      ProxyEndpoint ep = (ProxyEndpoint)accept();
      ep.setProxy(InetAddress.getLoopbackAddress(), 8080);
      ep.setFullDuplex(true);
      // The check has to read the client's opening bytes; the echo below only works if the
      // handshake still sees them afterwards.
      assertTrue(EndpointSecurity.isSecureCaller(ep));
      Endpoint secure = EndpointSecurity.secureServer(ep, STORE, PASS,
          null, null, false);
      // The suffix proves data crosses the secured streams in both directions.
      send(secure, receive(secure) + " back");
      return secure;
    });
    Endpoint client = secureClient(null, STORE);
    send(client, "hello");
    assertEquals("hello back", receive(client));

    Endpoint secure = server.get();
    // The secured endpoint must keep the proxy and duplex values set on the plain one before
    // securing.
    assertEquals(InetAddress.getLoopbackAddress(), secure.getProxyAddress());
    assertEquals(8080, secure.getProxyPort());
    assertTrue(secure.isFullDuplex());
    for (Endpoint ep : new Endpoint[] {client, secure})
    {
      assertTrue(EndpointSecurity.isSecure(ep));
      // Both ends must report a negotiated suite, here one whose name starts with TLS_.
      assertTrue(EndpointSecurity.getCipher(ep).startsWith("TLS_"));
    }
  }

  @Test
  public void plainCallerIsNotSecure() throws Exception
  {
    // Connecting first is fine, because the connection waits in the backlog until accept takes it.
    Endpoint client = connect();
    Endpoint ep = accept();
    ep.setSoTimeout(5000);

    // A silent caller: false once the wait is over, and the timeout is back
    assertFalse(EndpointSecurity.isSecureCaller(ep));
    assertEquals(5000, ep.getSoTimeout());

    send(client, "hello plain");
    // Now bytes are waiting but do not open a handshake; the following read still gets the whole
    // line, so any peeked bytes were pushed back.
    assertFalse(EndpointSecurity.isSecureCaller(ep));
    assertEquals("hello plain", receive(ep));
    // A plain endpoint must report not secure and a null cipher rather than throw.
    assertFalse(EndpointSecurity.isSecure(ep));
    assertNull(EndpointSecurity.getCipher(ep));
  }

  @Test
  public void clientAuthNeedsClientKey() throws Exception
  {
    // true with STORE as the trust store makes the server demand a client certificate that STORE
    // trusts.
    Future<Endpoint> server = pool.submit(() ->
        EndpointSecurity.secureServer(accept(), STORE, PASS, STORE, PASS,
          true));
    try
    {
      // Whether this keyless client fails on its own side may vary, so only the server's failure
      // is asserted.
      secureClient(null, STORE);
    }
    catch (IOException ex)
    {
      // TLS 1.3 may tell the client only on its first read
    }
    try
    {
      server.get();
      fail("client without a key accepted");
    }
    catch (ExecutionException ex)
    {
      // The refused handshake must leave the server as an IOException, which the Future wraps.
      assertTrue(ex.getCause() instanceof IOException);
    }

    server = pool.submit(() ->
        EndpointSecurity.secureServer(accept(), STORE, PASS, STORE, PASS,
          true));
    // With STORE as its key store too, the client presents the certificate the server's trust
    // store holds.
    secureClient(STORE, STORE);
    assertTrue(EndpointSecurity.isSecure(server.get()));
  }

  @Test
  public void secureClientUsesDefaultTrustStore() throws Exception
  {
    Future<Endpoint> server = pool.submit(() ->
        EndpointSecurity.secureServer(accept(), STORE, PASS, null, null,
          false));
    // This overload names no stores, so it works only because the static block made STORE the JVM
    // trust store.
    Endpoint client = EndpointSecurity.secureClient(connect(), "localhost",
        listener.getLocalPort());
    assertTrue(EndpointSecurity.isSecure(client));
    assertTrue(EndpointSecurity.isSecure(server.get()));
  }

  @Test
  public void verifiesDestination() throws Exception
  {
    Endpoint client = secured();
    // Host matching must ignore case: LocalHost passes against CN=localhost with no query.
    EndpointSecurity.verifyDestination(client, "LocalHost", null);

    String[] asked = new String[1];
    // On a mismatch the query receives the expected host, the peer's address, the certificate's CN
    // and the chain, and answering true lets verification pass.
    EndpointSecurity.verifyDestination(client, "other.host",
        (host, address, certName, chain) ->
        {
          asked[0] = host + " " + address.isLoopbackAddress() + " "
            + certName + " " + chain[0].subject.getName();
          return true;
        });
    assertEquals("other.host true localhost CN=localhost", asked[0]);

    // A query that answers false and a null query must both turn a mismatch into
    // EndpointSecurityException.
    SSLTargetQuery[] refusing = {(host, address, certName, chain) -> false,
      null};
    for (SSLTargetQuery query : refusing)
    {
      try
      {
        EndpointSecurity.verifyDestination(client, "other.host", query);
        fail("other.host verified");
      }
      catch (EndpointSecurityException ex)
      {
      }
      try
      {
        // A name that only ends in the CN is a mismatch as well.
        EndpointSecurity.verifyDestination(client, "www.localhost", query);
        fail("www.localhost verified");
      }
      catch (EndpointSecurityException ex)
      {
      }
    }

    // The switch is static, so the finally clears it before other tests run.
    EndpointSecurity.setAlwaysAcceptValidation(true);
    try
    {
      EndpointSecurity.verifyDestination(client, "other.host", null);
    }
    finally
    {
      EndpointSecurity.setAlwaysAcceptValidation(false);
    }
    // An unsecured endpoint must pass even for the wrong host with no query.
    EndpointSecurity.verifyDestination(connect(), "other.host", null);
  }

  @Test
  public void traceNamesSessionSuite() throws Exception
  {
    Endpoint client = secured();
    // Debug writes to System.err, so the trace is captured here; it must stay empty until the
    // property is set.
    PrintStream err = System.err;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    System.setErr(new PrintStream(trace, true));
    try
    {
      EndpointSecurity.verifyDestination(client, "localhost", null);
      assertEquals("", trace.toString());
      // NetDebug rereads the property, so setting it here takes effect on the next call.
      System.setProperty("com.dormelio.net.debug.ssl", "true");
      EndpointSecurity.verifyDestination(client, "localhost", null);
    }
    finally
    {
      System.setErr(err);
      System.clearProperty("com.dormelio.net.debug.ssl");
    }
    // The trace must name the suite exactly as getCipher reports it.
    assertTrue(trace.toString().contains("Session encrypted using "
          + EndpointSecurity.getCipher(client)));
  }

  @Test
  public void cipherSuitesProperty() throws Exception
  {
    // Set before secured() builds the connection, so the negotiated suite must be the one named.
    System.setProperty("com.dormelio.net.SSLCipherSuites",
        "TLS_AES_128_GCM_SHA256");
    try
    {
      assertEquals("TLS_AES_128_GCM_SHA256",
          EndpointSecurity.getCipher(secured()));

      // No server task accepts this connection, so the expected failure has to come before any
      // handshake, with a message naming the suite.
      System.setProperty("com.dormelio.net.SSLCipherSuites", "NO_SUCH_SUITE");
      secureClient(null, STORE);
      fail("unknown suite accepted");
    }
    catch (IOException ex)
    {
      assertTrue(ex.getMessage().contains("NO_SUCH_SUITE"));
    }
    finally
    {
      System.clearProperty("com.dormelio.net.SSLCipherSuites");
    }
  }

  @Test
  public void keyStoreAndTrustErrors() throws Exception
  {
    // The JDK's CA certificates do not hold the server's own.  This comes
    // first: the server takes the first connection, and the later ones fail
    // before their handshake
    pool.submit(() -> EndpointSecurity.secureServer(accept(), STORE, PASS,
          null, null, false));
    try
    {
      secureClient(null, new File(System.getProperty("java.home"),
            "lib/security/cacerts"));
      fail("untrusted server accepted");
    }
    catch (SSLHandshakeException ex)
    {
    }

    try
    {
      // A missing key store must surface as FileNotFoundException, not as
      // EndpointSecurityException.
      secureClient(new File("no-such.p12"), STORE);
      fail("missing key store accepted");
    }
    catch (FileNotFoundException ex)
    {
    }

    // Any existing file that is not a key store will do; the error message must name its path.
    File notStore = new File("pom.xml");
    try
    {
      secureClient(null, notStore);
      fail("pom.xml loaded as a key store");
    }
    catch (EndpointSecurityException ex)
    {
      assertTrue(ex.getMessage().contains(notStore.getPath()));
    }
  }
}
