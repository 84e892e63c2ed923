/*
 * Lets plain and secured connections be handled alike, since securing hands back another Endpoint;
 * writes go through getSocket's output stream.
 */
package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * An <code>Endpoint</code> is one end of a socket connection.
 */
public interface Endpoint
{
  /**
   * Returns the socket of the connection, which reads through
   * {@link #getInputStream()}.
   */
  Socket getSocket();

  /**
   * Returns the input stream of the connection, a
   * <code>PushbackInputStream</code> that bytes read ahead go back to.
   */
  InputStream getInputStream();

  int getSoTimeout() throws IOException;

  void setSoTimeout(int timeout) throws IOException;

  /**
   * ProxyEndpoint gives null here, and 0 for the port, until a proxy is recorded.
   */
  InetAddress getProxyAddress();

  int getProxyPort();

  boolean isFullDuplex();
}
