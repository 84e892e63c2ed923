/*
 * Each instance keeps only a property name, and show() rereads that property on every call, so a
 * trace can be switched on or off while the program runs.
 */
package com.dormelio.net;

/**
 * The <code>NetDebug</code> class holds the trace switches of the network
 * classes.  Each switch is off unless its system property is set to
 * <code>true</code>.
 */
public class NetDebug
{
  /**
   * The SSL trace, switched on by the system property
   * <code>com.dormelio.net.debug.ssl</code>.
   */
  public static final NetDebug SSL = new NetDebug("com.dormelio.net.debug.ssl");

  private String property;

  private NetDebug(String property)
  {
    this.property = property;
  }

  /**
   * Determines whether or not the trace is switched on.
   */
  public boolean show()
  {
    return Boolean.getBoolean(property);
  }
}
