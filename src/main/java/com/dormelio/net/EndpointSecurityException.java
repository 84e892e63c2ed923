/*
 * Checked and message-only; the tests expect it for refused destinations and unreadable key
 * stores.
 */
package com.dormelio.net;

/**
 * Thrown when an endpoint cannot be secured or its destination cannot be
 * verified.
 */
public class EndpointSecurityException extends Exception
{
  public EndpointSecurityException(String message)
  {
    super(message);
  }
}
