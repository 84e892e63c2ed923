// STAND-IN: EndpointSecurity.setup() loads and registers the JSSE provider
// class that old JDKs shipped under this name; JDK 17 has no such class, so
// without this file every call would answer "unavailable".  It registers no
// service: the SSL work is left to the JDK's own SunJSSE provider.
package com.sun.net.ssl.internal.ssl;

/**
 * An empty security provider standing in for the old JSSE provider class.
 */
public final class Provider extends java.security.Provider
{
  public Provider()
  {
    // Registers no services, unlike the old JSSE provider class, which supplied SSLContext.
    super("EndpointSecurityStandIn", "1.0",
        "Stand-in for the old JSSE provider; SunJSSE does the work");
  }
}
