/*
 * Runs both ends of one loopback connection in one process: a server thread secures its end only
 * when the caller opened with an SSL handshake, then reads one line and writes it back, while the
 * main thread secures the client end, sends the third argument and prints the echo, the security
 * state and the cipher.
 */
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.net.ProxyEndpoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Example: a loopback server asks whether its caller opened with an SSL
 * handshake and secures it (or serves it plain); a client secures its end,
 * sends a line and prints the echo, <code>isSecure</code> and
 * <code>getCipher</code>.
 *
 * Usage: java -cp target/classes example/SecureEcho.java STORE PASSWORD LINE
 */
public class SecureEcho
{
  public static void main(String[] args) throws Exception
  {
    File store = new File(args[0]);
    char[] pass = args[1].toCharArray();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 takes any free port and a backlog of 1 is enough for the single connection; the
    // client learns the port from here.
    ServerSocket listener = new ServerSocket(0, 1, loopback);
    int port = listener.getLocalPort();

    Thread server = new Thread(() ->
    {
      try
      {
        Endpoint ep = new ProxyEndpoint(listener.accept());

        // A null trust store and false ask the client for no certificate, so the store serves only
        // as the server's key store.
        if (EndpointSecurity.isSecureCaller(ep))
          ep = EndpointSecurity.secureServer(ep, store, pass, null, null,
              false);

        echo(ep, new BufferedReader(
              new InputStreamReader(ep.getInputStream())).readLine());
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    });
    server.start();

    // The same store is the client's trust store and it has no key store, so it trusts exactly the
    // server's certificate.
    Endpoint ep = EndpointSecurity.secureClient(
        new ProxyEndpoint(new Socket(loopback, port)), null, null,
        store, pass, "localhost", port);
    echo(ep, args[2]);

    System.out.println("echo: " + new BufferedReader(
          new InputStreamReader(ep.getInputStream())).readLine());
    System.out.println("isSecure: " + EndpointSecurity.isSecure(ep));
    System.out.println("cipher: " + EndpointSecurity.getCipher(ep));
    ep.getSocket().close();
    server.join();
    listener.close();
  }

  private static void echo(Endpoint ep, String line) throws Exception
  {
    // Autoflush sends the line at once; the stream is left open, because closing a socket's output
    // stream closes the socket.
    new PrintStream(ep.getSocket().getOutputStream(), true).println(line);
  }
}
