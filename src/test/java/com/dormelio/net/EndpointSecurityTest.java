package com.dormelio.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndpointSecurityTest
{
  @Test
  public void isAvailableWithCiphers()
  {
    assertTrue(EndpointSecurity.isAvailable());
    assertTrue(EndpointSecurity.getCiphers().length > 0);
  }
}
