package com.dormelio.net;

import java.net.InetAddress;

/**
 * The <code>SSLTargetQuery</code> interface is implemented by the caller of
 * {@link EndpointSecurity#verifyDestination} to decide on a destination
 * whose certificate does not name the expected host.
 */
public interface SSLTargetQuery
{
  /**
   * Decides whether or not the connection may go on.
   *
   * @param hostname the hostname the caller expected.
   * @param address the address of the destination.
   * @param certName the common name of the destination's certificate.
   * @param chain the subjects and issuers of the certificate chain.
   * @return <code>true</code> to allow the connection.
   */
  boolean allowConnection(String hostname, InetAddress address,
      String certName, CertPrincipals[] chain);
}
