/*
 * Both references are final and set once; an SSLTargetQuery receives an array of these, one per
 * certificate of the peer's chain.
 */
package com.dormelio.net;

import java.security.Principal;

/**
 * The <code>CertPrincipals</code> class holds the subject and issuer of one
 * certificate of an SSL peer's certificate chain.
 */
public class CertPrincipals
{
  public final Principal subject;
  public final Principal issuer;

  public CertPrincipals(Principal subject, Principal issuer)
  {
    this.subject = subject;
    this.issuer = issuer;
  }
}
