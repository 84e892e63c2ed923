/*
 * A static helper; it looks up System.err on each call, so a stream installed with System.setErr,
 * as the trace test does, receives the output.
 */
package com.dormelio.util;

/**
 * The <code>Debug</code> class writes trace messages on standard error.
 */
public class Debug
{
  private Debug()
  {
  }

  /**
   * Writes one trace line naming the class and method it comes from.
   *
   * @param cls the class issuing the message.
   * @param method the method issuing the message.
   * @param text the message.
   */
  public static void message(Class cls, String method, String text)
  {
    System.err.println(cls.getName() + "." + method + ": " + text);
  }
}
