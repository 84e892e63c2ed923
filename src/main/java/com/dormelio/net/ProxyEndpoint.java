/*
 * Wraps a connected socket as an Endpoint whose input is one pushback stream, shared by the
 * endpoint and a delegating socket. Code can read a peer's first bytes, push them back, and then
 * hand getSocket() to a layer that still reads them. The inner socket forwards output, closing,
 * shutdown, timeouts and addresses to the real socket. The proxy address, port and duplex flag are
 * settable values only.
 */
package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * The <code>ProxyEndpoint</code> class is the {@link Endpoint} made around
 * an accepted or connected socket, possibly reached through a proxy.  Its
 * input stream lets bytes read ahead be pushed back, and its
 * {@link #getSocket() socket} reads them again, so that an SSL socket
 * layered on it sees all that the peer sent.
 */
public class ProxyEndpoint implements Endpoint
{
  // Room for the longest handshake fingerprint EndpointSecurity peeks at
  private static final int PUSHBACK_SIZE = 11;

  private Socket realSocket;
  private PushbackInputStream in;
  /**
   * Created unconnected; only the methods overridden below reach realSocket, and any other Socket
   * method acts on this unconnected base.
   */
  private Socket socket = new PushbackSocket();
  private InetAddress proxyAddress = null;
  private int proxyPort = 0;
  private boolean fullDuplex = false;

  /**
   * Creates the endpoint of a connected socket.
   *
   * @param s the socket underneath the endpoint.
   * @throws java.io.IOException if the socket's input stream is unavailable
   */
  public ProxyEndpoint(Socket s) throws IOException
  {
    // At most PUSHBACK_SIZE bytes can be unread at a time; pushing back more makes
    // PushbackInputStream throw IOException.
    realSocket = s;
    in = new PushbackInputStream(s.getInputStream(), PUSHBACK_SIZE);
  }

  /**
   * Returns the socket underneath the endpoint: the SSL socket of a secured
   * endpoint.
   */
  public Socket getRealSocket()
  {
    return realSocket;
  }

  /**
   * Gives the wrapping socket rather than realSocket, so a layer built on it reads pushed-back
   * bytes first.
   */
  public Socket getSocket()
  {
    return socket;
  }

  /**
   * The same stream the wrapping socket reads, so bytes taken by one reader are gone for the
   * other; a buffering reader may also hold bytes beyond the ones it returns.
   */
  public InputStream getInputStream()
  {
    return in;
  }

  /**
   * The timeout lives on the real socket, so it also bounds reads through the pushback stream.
   */
  public int getSoTimeout() throws SocketException
  {
    return realSocket.getSoTimeout();
  }

  public void setSoTimeout(int timeout) throws SocketException
  {
    realSocket.setSoTimeout(timeout);
  }

  /**
   * Records the proxy through which the endpoint is reached.
   */
  public void setProxy(InetAddress address, int port)
  {
    // Only records the values; nothing here connects through the proxy.
    proxyAddress = address;
    proxyPort = port;
  }

  public InetAddress getProxyAddress()
  {
    return proxyAddress;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }

  public void setFullDuplex(boolean fullDuplex)
  {
    // A flag only; no code in this class acts on it.
    this.fullDuplex = fullDuplex;
  }

  public boolean isFullDuplex()
  {
    return fullDuplex;
  }

  /**
   * The socket of the endpoint: it reads through the endpoint's pushback
   * stream and does all else through the real socket.
   */
  private class PushbackSocket extends Socket
  {
    /**
     * Returning the shared pushback stream, not realSocket's, is what lets a layer on this socket
     * see the bytes peeked earlier.
     */
    public InputStream getInputStream()
    {
      return in;
    }

    public OutputStream getOutputStream() throws IOException
    {
      // Output bypasses the pushback stream, which only concerns input.
      return realSocket.getOutputStream();
    }

    public void close() throws IOException
    {
      // Closing and the state checks below all report on realSocket, so callers see a single
      // socket.
      realSocket.close();
    }

    public boolean isClosed()
    {
      return realSocket.isClosed();
    }

    public boolean isConnected()
    {
      return realSocket.isConnected();
    }

    public boolean isBound()
    {
      return realSocket.isBound();
    }

    public void shutdownInput() throws IOException
    {
      realSocket.shutdownInput();
    }

    public void shutdownOutput() throws IOException
    {
      realSocket.shutdownOutput();
    }

    public boolean isInputShutdown()
    {
      return realSocket.isInputShutdown();
    }

    public boolean isOutputShutdown()
    {
      return realSocket.isOutputShutdown();
    }

    public int getSoTimeout() throws SocketException
    {
      return realSocket.getSoTimeout();
    }

    public void setSoTimeout(int timeout) throws SocketException
    {
      realSocket.setSoTimeout(timeout);
    }

    /**
     * The addresses and ports are the real socket's; the unconnected base would report none.
     */
    public InetAddress getInetAddress()
    {
      return realSocket.getInetAddress();
    }

    public int getPort()
    {
      return realSocket.getPort();
    }

    public InetAddress getLocalAddress()
    {
      return realSocket.getLocalAddress();
    }

    public int getLocalPort()
    {
      return realSocket.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress()
    {
      return realSocket.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress()
    {
      return realSocket.getLocalSocketAddress();
    }
  }
}
