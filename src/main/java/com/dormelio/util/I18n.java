/*
 * Each instance loads one resource bundle for the default locale, named after the class's package
 * plus .Messages, and returns a message either as stored or with one argument formatted in.
 */
package com.dormelio.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The <code>I18n</code> class looks up the localized messages of a class in
 * the message bundle (<code>Messages.properties</code>) of its package.
 */
public class I18n
{
  private ResourceBundle bundle;

  /**
   * Creates the message source for the package of the supplied class.
   *
   * @param cls the class whose package holds the message bundle.
   */
  public I18n(Class cls)
  {
    // getBundle throws MissingResourceException when no such bundle exists, so a missing Messages
    // file fails here rather than at lookup.
    bundle = ResourceBundle.getBundle(cls.getPackageName() + ".Messages");
  }

  /**
   * Returns the message stored under the supplied key.
   *
   * @param key the key of the message.
   * @return the message
   */
  public String getString(String key)
  {
    // An unknown key throws MissingResourceException.
    return bundle.getString(key);
  }

  /**
   * Returns the message stored under the supplied key, with the supplied
   * argument put in its <code>{0}</code>.
   *
   * @param key the key of the message.
   * @param arg the argument of the message.
   * @return the message
   */
  public String getString(String key, String arg)
  {
    // MessageFormat fills only {0} and treats single quotes as quoting, so a lone apostrophe in a
    // message disappears; for example "Bad store {0}" with x gives "Bad store x".
    return MessageFormat.format(bundle.getString(key), arg);
  }
}
