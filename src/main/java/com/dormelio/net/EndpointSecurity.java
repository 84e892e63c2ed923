/*
 * Wraps plain endpoints in SSL sockets by reaching the JSSE classes only through reflection, so
 * the class still loads when they are absent. setup() looks up every needed Method handle once,
 * under a lock, and stores them in shared static fields; the other operations call it, or depend
 * on it having run, before using those handles. isSecureCaller peeks at the first bytes of an
 * incoming connection and pushes them back, so the caller can decide whether to wrap it. The
 * secure methods pick either the default socket factory or one built from keystore and truststore
 * files, and doSecure creates and handshakes the SSL socket over the existing one. After the
 * handshake, verifyDestination checks the peer certificate's CN against the expected hostname.
 */
package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * The <code>EndpointSecurity</code> class provides methods to "wrap" a plain
 * endpoint with an encrypted SSL socket.  The SSL classes are accessed
 * through reflection, so if they are not available at runtime this class
 * will still load but will fail to do anything useful.
 */
public class EndpointSecurity
{
  /**
   * Localized message source for the text of the exceptions thrown here.
   */
  private static I18n i18n = new I18n(EndpointSecurity.class);

  // The constants defined below define the pseudo "bytes" used to construct
  // the handshake fingerprints for identifying an SSL caller.

  // Ignored -- matches any byte
  private static final int HS_IGNORE = -1;

  // Major version -- matches 2 or 3
  private static final int HS_MAJOR = -2;

  // Minor version -- matches 0 to 3
  private static final int HS_MINOR = -3;

  // Algorithm handshake fingerprint for SSL V3 handshake protocol
  private static final int[] V3HANDSHAKE =
    {
      22, 3, HS_MINOR , HS_IGNORE, HS_IGNORE, 1,
      HS_IGNORE, HS_IGNORE, HS_IGNORE, 3, HS_MINOR
    };

  // Algorithm handshake fingerprint for SSL V2 handshake protocol
  private static final int[] V2HANDSHAKE =
    {
      0x80, HS_IGNORE, 1, HS_MAJOR, HS_MINOR
    };

  /**
   * Volatile so setup() can test it outside the lock; once it is true, every Method field below is
   * non-null.
   */
  private static volatile boolean setupComplete = false;
  /**
   * Sticky: once a lookup has failed, setup() never tries again and every later call throws.
   */
  private static boolean setupFailed = false;

  /**
   * Reflective handles filled in by setup(); they stay null until setup completes.
   */
  private static Method getKeystoreInst = null;
  private static Method loadKeystore = null;
  private static Method getContextInst = null;
  private static Method initContext = null;
  private static Method getFactory = null;
  private static Method getKeyMgrAlgorithms = null;
  private static Method getKeyMgrInst = null;
  private static Method initKeyMgr = null;
  private static Method getKeyMgrs = null;
  private static Method getTrustMgrAlgorithms = null;
  private static Method getTrustMgrInst = null;
  private static Method initTrustMgr = null;
  private static Method getTrustMgrs = null;
  private static Method createSocket = null;
  private static Method getCiphers = null;
  /**
   * Default SSLSocketFactory, created once in setup; used when no store files are given and for
   * listing default cipher suites.
   */
  private static Object dftFactory = null;
  /**
   * Used with isInstance to tell sockets wrapped by doSecure apart from plain ones.
   */
  private static Class sslSocketCls = null;
  private static Method setCiphers = null;
  private static Method getSession = null;
  private static Method setClientMode = null;
  private static Method setClientAuth = null;
  private static Method startHandshake = null;
  private static Method getCipher = null;
  private static Method getCertChain = null;
  private static Method getSubjectDN = null;
  private static Method getIssuerDN = null;
  /**
   * Guards the one-time initialization in setup().
   */
  private static Object lock = new Object();

  // The field defined below names the security provider registered
  // during setup.
  private static String provider = "com.sun.net.ssl.internal.ssl.Provider";

  /**
   * Shared empty signature and argument arrays for the no-argument reflective calls.
   */
  private static Class[] emptySig = {};
  private static Object[] emptyArgs = {};
  /**
   * Returned by getCiphers when SSL is unavailable, so that callers never receive null.
   */
  private static String[] noCiphers = {};
  /**
   * When true, verifyDestination accepts a name mismatch without consulting the query.
   */
  private static boolean alwaysAccept = false;

  private EndpointSecurity()
  {
  }

  /**
   * Specifies whether or not the destination of SSL connections will
   * always be accepted when it cannot be verified against the certificate.
   */
  public static void setAlwaysAcceptValidation(boolean accept)
  {
    // Static, so it applies to every later verifyDestination call in the process.
    alwaysAccept = accept;
  }

  /**
   * Determines whether or not the <i>EndpointSecurity</i> facility is
   * actually accessible.
   */
  public static boolean isAvailable()
  {
    try
    {
      // The first call does the reflective lookup; it throws when the SSL classes cannot be
      // resolved.
      setup();
    }
    catch(EndpointSecurityException ex)
    {
      return false;
    }

    // Both flags are checked because a successful setup leaves setupComplete true and setupFailed
    // false.
    return (setupComplete && !setupFailed);
  }

  /**
   * Determines whether or not the endpoint is wrapped with an encrypted
   * socket.
   */
  public static boolean isSecure(Endpoint ep)
  {
    // Only a ProxyEndpoint exposes its underlying socket, so any other endpoint is reported as not
    // secure.
    if (!(ep instanceof ProxyEndpoint))
      return false;

    Socket s = ((ProxyEndpoint)ep).getRealSocket();

    try
    {
      setup();
      // Any failure, including SSL being unavailable, falls through to false.
      return sslSocketCls.isInstance(s);
    }
    catch(Throwable t) { }
    return false;
  }

  /**
   * Returns the negotiated cipher suite name, or null for a non-proxy endpoint, an unavailable SSL
   * facility or a plain socket (invoking getSession on one fails and is caught).
   */
  public static String getCipher(Endpoint ep)
  {
    Socket socket = null;
    Object session = null;

    if (!(ep instanceof ProxyEndpoint))
      return null;

    socket = ((ProxyEndpoint)ep).getRealSocket();
    try
    {
      setup();
      // On an SSLSocket, getSession starts the handshake first if it has not yet run.
      session = getSession.invoke(socket, emptyArgs);
      return (String)getCipher.invoke(session, emptyArgs);
    }
    catch(Throwable t) { }
    return null;
  }


  /**
   * Lists the default factory's cipher suites; returns an empty array, never null, on any failure.
   */
  public static String[] getCiphers()
  {
    try
    {
      setup();
      return (String[])getCiphers.invoke(dftFactory, emptyArgs);
    }
    catch(Throwable t) { }
    return noCiphers;
  }

  /**
   * Determines whether or not the remote client issued an SSL handshake
   * request for a secure channel.
   *
   * @param ep the endpoint to be checked for an SSL request.
   * @return <code>true</code> if the endpoint has an SSL request,
   * <code>false</code> if not.
   */
  public static boolean isSecureCaller(Endpoint ep) throws IOException 
  {
    // First check for a V2 handshake header
    if (isSecureCaller(ep, V2HANDSHAKE))
      return true;

    // Now, try a V3 header
    return isSecureCaller(ep, V3HANDSHAKE);
  }

  /**
   * Reads one byte at a time and compares it with the fingerprint, where negative entries are
   * wildcards. Example: for V2HANDSHAKE, the input 0x80, 0x2e, 1, 3, 1 matches 0x80 literally,
   * ignores 0x2e, matches 1 literally, accepts major 3 and minor 1, and returns true. Every byte
   * read is pushed back, so the next check or the SSL layer sees an unchanged stream.
   */
  private static boolean isSecureCaller(Endpoint ep, int[] handshake) 
    throws IOException
  {
    // Holds exactly the bytes consumed so far, so they can be unread even after an early mismatch.
    byte[] hdr = new byte[handshake.length];
    int len = 0;
    // Saved here and restored in the finally block.
    int timeout = ep.getSoTimeout();

    // The endpoint's stream must be a PushbackInputStream whose buffer holds at least
    // handshake.length bytes, or the unread in finally throws.
    PushbackInputStream in = (PushbackInputStream)ep.getInputStream();

    try
    {
      // A two-second limit keeps a client that sends nothing first from blocking the check; the
      // timeout surfaces as an exception and counts as no match.
      ep.setSoTimeout(2000);

      while(len < hdr.length)
      {
        int c = in.read();
        int h = handshake[len];

        // End of stream before the whole fingerprint has been read means not SSL; the bytes read
        // so far are still pushed back.
        if (c < 0)
          return false;

        // Stored before the comparison, so a mismatching byte is pushed back as well.
        hdr[len++] = (byte)c;

        switch (h)
        {
          case HS_MINOR:
            // read() returns 0 to 255, so only the upper bound needs checking.
            if (c > 3)
              return false;
            break;

          case HS_MAJOR:
            if (c != 2 && c != 3)
              return false;
            break;

          case HS_IGNORE:
            break;

          // Non-negative entries are literal values; comparing the int from read() means 0x80
          // matches without sign extension.
          default:
            if (c != h)
              return false;
            break;
        }
      }

      return true;
    } 
    catch (Throwable t)
    {
      // Any failure, including the timeout, is reported as "not SSL" rather than thrown.
      return false;
    }
    finally
    {
      // After this, the next read returns hdr[0] again, so the V3 check after a failed V2 check
      // sees the same bytes.
      if (len > 0)
        in.unread(hdr, 0, len);

      // Restores the caller's timeout whatever the outcome.
      ep.setSoTimeout(timeout);
    }
  }

  /**
   * Wraps a plain socket with an SSL socket in server mode suitable for
   * connecting to an SSL client.
   *
   * @param orig the plain socket to be wrapped with an SSL socket.
   * @return the wrapped socket
   * @throws java.io.IOException if an I/O failure is detected
   * @throws java.io.FileNotFoundException if <code>ksfile</code> or
   *    <code>tsfile</code> cannot be found
   * @throws EndpointSecurityException 
   */
  public static Endpoint secureServer( Endpoint orig, File ksfile, 
      char kspass[], File tsfile, char tspass[], boolean clientAuth)
    throws IOException, FileNotFoundException, EndpointSecurityException
  {
    // Server mode has no called host, so it passes null and port 0; clientAuth is passed through.
    return secure( orig, ksfile, kspass, tsfile, tspass, 
        null, 0, false, clientAuth);
  }

  /**
   * Wraps the specified plain socket with an SSL socket in client mode
   * suitable for connecting to an SSL server or client.
   *
   * @param orig the plain socket to be wrapped with an SSL socket.
   * @return the wrapped socket
   * @throws java.io.IOException if an I/O failure is detected
   * @throws com.dormelio.net.EndpointSecurityException 
   */
  public static Endpoint secureClient( Endpoint orig, 
      String calledName, int calledPort)
    throws EndpointSecurityException, IOException
  {
    // Uses the default factory; client mode never asks for client authentication.
    return secure( orig, calledName, calledPort, true, false);
  }

  /**
   * Wraps a plain socket with an SSL socket in client mode suitable for
   * connecting to an SSL server or client.
   *
   * @param orig the plain socket to be wrapped with an SSL socket.
   * @return the wrapped socket
   * @throws java.io.IOException if an I/O failure is detected
   * @throws java.io.FileNotFoundException if <code>ksfile</code> or
   *    <code>tsfile</code> cannot be found
   * @throws com.dormelio.net.EndpointSecurityException 
   */
  public static Endpoint secureClient( Endpoint orig, File ksfile, 
      char kspass[], File tsfile, char tspass[], 
      String calledName, int calledPort)
    throws IOException, FileNotFoundException, EndpointSecurityException
  {
    // Builds a new factory from the given stores; clientAuth is false because only server sockets
    // set it.
    return secure( orig, ksfile, kspass, tsfile, tspass, 
        calledName, calledPort, true, false);
  }

  /**
   * Wraps a plain socket with an SSL socket.
   *
   * @param orig the plain socket to be wrapped
   * @param isClient <code>true</code>, if the secure socket should be
   *    created in client mode; <code>false</code> otherwise.
   * @throws com.dormelio.net.EndpointSecurityException 
   * @throws java.io.IOException
   */
  public static Endpoint secure(Endpoint orig, String calledName, 
      int calledPort, boolean isClient, boolean clientAuth)
    throws IOException, EndpointSecurityException
  {
    // Must run before dftFactory is read; it throws when SSL is unavailable.
    setup();

    return doSecure(orig, dftFactory, calledName, calledPort, isClient, 
        clientAuth);
  }

  /**
   * Wraps a plain socket with an SSL socket.
   *
   * @param orig the plain endpoint to be wrapped with an SSL socket.
   * @param ksfile the file containing the SSL keystore.
   * @param kspass the password which controls access to the SSL keystore.
   * @param tsfile the file containing the SSL truststore.
   * @param tspass the password which controls access to the SSL truststore.
   * @param isClient <code>true</code>, if the secure socket should be
   *    created in client mode; <code>false</code> otherwise.
   * @return the wrapped socket
   * @throws java.io.IOException if an I/O failure is detected
   * @throws java.io.FileNotFoundException if <code>ksfile</code> or
   *    <code>tsfile</code> cannot be found
   * @throws EndpointSecurityException 
   */
  public static Endpoint secure( Endpoint orig, File ksfile, char kspass[], 
      File tsfile, char tspass[], 
      String calledName, int calledPort, boolean isClient,
      boolean clientAuth)
    throws IOException, FileNotFoundException, EndpointSecurityException
  {
    setup();

    // A fresh context is built on every call; a null ksfile or tsfile yields null managers, and
    // SSLContext.init then uses the installed defaults.
    Object factory = getFactory(ksfile, kspass, tsfile, tspass);

    return doSecure(orig, factory, calledName, calledPort, isClient, 
        clientAuth);
  }

  /**
   * Verifies that the destination of the SSL connection matches the
   * supplied hostname.
   *
   * @param ep the endpoint to be verified.
   * @param hostname the configured or previously learned hostname of the true
   *   destination of the connection.
   * @param query an optional query that will be issued if the hostname of
   *   the supplied endpoint does not verify against the supplied hostname.
   *   If <code>query</code> is supplied as <code>null</code>, the destination
   *   must match the certificate name.
   */
  public static void verifyDestination(Endpoint ep, String hostname,
      SSLTargetQuery query)
    throws EndpointSecurityException
  {
    // Non-proxy endpoints and plain sockets return without any check.
    if (!(ep instanceof ProxyEndpoint))
      return;

    Socket s = ((ProxyEndpoint)ep).getRealSocket();

    // Assumes setup has already succeeded, since sslSocketCls is null until then.
    if (!sslSocketCls.isInstance(s))
      return;

    try
    {
      Object session = getSession.invoke(s, emptyArgs);
      // Entry 0 is the peer's own certificate; getPeerCertificates throws when the peer was not
      // authenticated, which ends in the exception below.
      Object certChain[] = (Object[])getCertChain.invoke(session, emptyArgs);
      Principal subject = null;
      InetAddress sockAddr = s.getInetAddress();

      if (NetDebug.SSL.show())
      {
        String cipher = (String)getCipher.invoke(session, emptyArgs);

        Debug.message(EndpointSecurity.class, "verifyDestination",
            "Session encrypted using " + cipher);
      }

      // Subject and issuer of each certificate are collected so the query can inspect the whole
      // chain.
      CertPrincipals pChain[] = new CertPrincipals[certChain.length];
      for(int i = 0; i < certChain.length; i++)
      {
        subject = (Principal)getSubjectDN.invoke(certChain[i], emptyArgs);
        Principal issuer = 
          (Principal)getIssuerDN.invoke(certChain[i], emptyArgs);

        pChain[i] = new CertPrincipals(subject, issuer);
      }
      
      // Only the leaf certificate's subject is compared with the hostname.
      String DN = pChain[0].subject.getName();
      String CN;
      int idx;
      String cn;

      // Takes the text after the first "CN=" up to the next comma; for example, "CN=*.example.com,
      // O=Org" gives "*.example.com".
      if ((idx = DN.indexOf("CN=")) >= 0)
      {
        CN = DN.substring(idx + 3);

        if ((idx = CN.indexOf(',')) >= 0)
          CN = CN.substring(0, idx);

        // An exact, case-insensitive match is accepted at once.
        if (CN.equalsIgnoreCase(hostname))
          return;

        // Accept a host one label below a wildcard certificate's domain

        cn = CN.toLowerCase();
        // Example: hostname "db.example.com" gives idx 2, and substring ".example.com" equals
        // cn.substring(1), so it is accepted. "a.b.example.com" gives ".b.example.com" and is
        // rejected. A hostname without a dot, or starting with one, never matches.
        idx = hostname.indexOf('.');

        if (cn.startsWith("*.") && idx > 0
            && hostname.substring(idx).equalsIgnoreCase(cn.substring(1)))
          return;
      }
      else
      {
        // With no CN, an empty name is passed to the query.
        CN = "";
      }

      // Last resort: the global alwaysAccept flag, or approval by the query given the hostname,
      // the peer address, the CN and the chain.
      if (alwaysAccept || (null != query 
            && query.allowConnection(hostname, sockAddr, CN, pChain)))
        return;
    }
    catch(Exception ex) { }

    // Reached on a mismatch that was not approved and on any reflective or certificate error.
    throw new EndpointSecurityException(
        "Unable to verify target of SSL connections.");
  }

  /**
   * Layers an SSL socket over orig's socket and returns a new ProxyEndpoint around it; orig itself
   * is left as it was.
   */
  private static Endpoint doSecure( Endpoint orig, Object factory, 
      String calledName, int calledPort, boolean isClient,
      boolean clientAuth)
    throws IOException, EndpointSecurityException
  {
    Socket sOrig = orig.getSocket();
    Socket sSecure = null;
    ProxyEndpoint secure = null;

    try
    {
      // The port is boxed for the int parameter; autoClose TRUE makes closing the SSL socket also
      // close the underlying socket.
      Object[] createArgs =  {sOrig, calledName, new Integer(calledPort), 
        Boolean.TRUE};

      sSecure = (Socket)createSocket.invoke(factory, createArgs);
      // Applied before the handshake so the override governs negotiation.
      setCiphers(sSecure);
      Object clientModeArgs[] = {isClient ? Boolean.TRUE : Boolean.FALSE};
      setClientMode.invoke(sSecure, clientModeArgs);

      // Requiring client authentication only applies in server mode, so client sockets skip it.
      if (!isClient)
      {
        Object clientAuthArgs[] = {clientAuth ? Boolean.TRUE : Boolean.FALSE};
        setClientAuth.invoke(sSecure, clientAuthArgs);
      }

      // An explicit handshake makes failures surface here rather than on the first read or write.
      startHandshake.invoke(sSecure, emptyArgs);
    }
    catch(Throwable e)
    {
      Throwable t = e;

      // Reflective calls wrap the callee's exception; unwrapping lets an IOException reach the
      // caller unchanged, while anything else becomes an EndpointSecurityException carrying its
      // text.
      if (t instanceof InvocationTargetException)
        t = ((InvocationTargetException)t).getTargetException();

      if (t instanceof IOException)
        throw (IOException)t;

      throw new EndpointSecurityException(i18n.getString(
            "EndpointSecurity.secureFailed", t.toString()));
    }

    // Proxy settings and duplex mode are carried over from orig to the new endpoint.
    secure = new ProxyEndpoint(sSecure);
    secure.setProxy(orig.getProxyAddress(), orig.getProxyPort());
    secure.setFullDuplex(orig.isFullDuplex());

    return secure;
  }
  
  /**
   * Double-checked initialization: the volatile flag is the fast path, and the lock ensures only
   * one thread performs the lookups.
   */
  private static void setup() throws EndpointSecurityException
  {
    if (setupComplete)
      return;

    synchronized(lock)
    {
      // Testing setupFailed makes a failure permanent: later calls skip the lookup and fall
      // through to the throw.
      if (!setupComplete && !setupFailed)
      {
        try
        {
          Class keyStore = Class.forName("java.security.KeyStore");
          // If the provider class cannot be loaded or instantiated, the whole setup fails.
          Class providerCls = Class.forName(provider);
          Object providerObj = providerCls.newInstance();

          Class[] getInstSig = {String.class};
          Class[] kmfInitSig = {keyStore, char[].class};
          Class[] tmfInitSig = {keyStore};
          // The provider is registered with Security before any factory lookup.
          Security.addProvider((Provider)providerObj);

          getKeystoreInst = keyStore.getMethod("getInstance", getInstSig);
          Class[] loadSig = {InputStream.class, char[].class};
          loadKeystore = keyStore.getMethod("load", loadSig);

          Class keyMgrFactory = 
            Class.forName("javax.net.ssl.KeyManagerFactory");
          getKeyMgrAlgorithms = 
            keyMgrFactory.getMethod("getDefaultAlgorithm", emptySig);
          getKeyMgrInst = keyMgrFactory.getMethod("getInstance", getInstSig);
          initKeyMgr = keyMgrFactory.getMethod("init", kmfInitSig);
          getKeyMgrs = keyMgrFactory.getMethod("getKeyManagers", emptySig);
          Class keyManager = Class.forName("javax.net.ssl.KeyManager");

          Class trustMgrFactory = 
            Class.forName("javax.net.ssl.TrustManagerFactory");
          getTrustMgrAlgorithms = 
            trustMgrFactory.getMethod("getDefaultAlgorithm", emptySig);
          getTrustMgrInst = 
            trustMgrFactory.getMethod("getInstance", getInstSig);
          initTrustMgr = trustMgrFactory.getMethod("init", tmfInitSig);
          getTrustMgrs = 
            trustMgrFactory.getMethod("getTrustManagers", emptySig);
          Class trustManager = Class.forName("javax.net.ssl.TrustManager");

          Class contextCls = Class.forName("javax.net.ssl.SSLContext");
          getContextInst = contextCls.getMethod("getInstance", getInstSig);
          getFactory = contextCls.getMethod("getSocketFactory", emptySig);

          // Zero-length arrays supply the KeyManager[] and TrustManager[] classes needed for the
          // init signature, since the element types are only known reflectively.
          Class keyManagers = Array.newInstance(keyManager,0).getClass();
          Class trustManagers = Array.newInstance(trustManager,0).getClass();

          Class[] contextInitSig = {keyManagers, trustManagers, SecureRandom.class};
          initContext = contextCls.getMethod("init", contextInitSig);

          Class factoryCls = Class.forName("javax.net.ssl.SSLSocketFactory");
          Method getDefault = factoryCls.getMethod("getDefault", emptySig);
          getCiphers = factoryCls.getMethod("getDefaultCipherSuites", emptySig);
          // Created once and shared by every call that uses the default factory.
          dftFactory = getDefault.invoke(null, emptyArgs);

          Class[] createSig = {Socket.class, String.class, int.class, boolean.class};
          createSocket = factoryCls.getMethod("createSocket", createSig);

          sslSocketCls = Class.forName("javax.net.ssl.SSLSocket");
          Class[] setCipherSig = {String[].class};
          Class[] booleanSig = {boolean.class};
          setCiphers = sslSocketCls.getMethod("setEnabledCipherSuites", setCipherSig);
          setClientMode = sslSocketCls.getMethod("setUseClientMode", booleanSig);
          setClientAuth = sslSocketCls.getMethod("setNeedClientAuth", booleanSig);
          startHandshake = sslSocketCls.getMethod("startHandshake", emptySig);

          Class sslSessionCls = Class.forName("javax.net.ssl.SSLSession");
          Class x509Cert = Class.forName("java.security.cert.X509Certificate");

          getSession = sslSocketCls.getMethod("getSession", emptySig);

          getCertChain = sslSessionCls.getMethod("getPeerCertificates", 
              emptySig);

          getSubjectDN = x509Cert.getMethod("getSubjectDN", emptySig);
          getIssuerDN = x509Cert.getMethod("getIssuerDN", emptySig);
          getCipher = sslSessionCls.getMethod("getCipherSuite", emptySig);

          // Set last, so the fast path can never see a half-initialized set of handles.
          setupComplete = true;
        }
        catch (Throwable t)
        {
          // Catches any Throwable, including linkage errors from missing classes.
          setupFailed = true;
        }
      }
    }

    // Checked outside the lock, so both the failing call and every later call throw.
    if (setupFailed)
      throw new EndpointSecurityException(
          i18n.getString("EndpointSecurity.unavailable"));
  }

  /**
   * Loads the key and trust managers first, letting their exceptions pass through unchanged, then
   * builds an "SSL" context and returns its socket factory.
   */
  private static Object getFactory( File ks, char kp[], 
      File ts, char tp[])
    throws FileNotFoundException, EndpointSecurityException
  {
    Object keyManagers = getKeyManagers(ks, kp);
    Object trustManagers = getTrustManagers(ts, tp);
    Object context = null;
    Object factory = null;

    try
    {
      Object[] instArgs = {"SSL"};
      context = getContextInst.invoke(null, instArgs);
      // A null SecureRandom lets the context use its default source of randomness.
      Object[] initArgs = {keyManagers, trustManagers, null};
      initContext.invoke(context, initArgs);
      factory = getFactory.invoke(context, emptyArgs);
    }
    catch(Exception ex)
    {
      // Any reflective failure becomes the generic "unavailable" message.
      throw new EndpointSecurityException(
          i18n.getString("EndpointSecurity.unavailable"));
    }

    return factory;
  }

  /**
   * A null file returns null, so the context uses its defaults. The same password both opens the
   * store and unlocks its keys, so they must match.
   */
  private static Object getKeyManagers( File f, char pw[])
    throws FileNotFoundException, EndpointSecurityException
  {
    if (null == f)
      return null;

    Object keyManagers = null;
    Object keystore = getKeyStore(f, pw);

    try
    {
      // The platform's default KeyManagerFactory algorithm is used; it cannot be configured here.
      String algorithm = (String)getKeyMgrAlgorithms.invoke(null, emptyArgs);
      Object[] instArgs = {algorithm};
      Object factory = getKeyMgrInst.invoke(null, instArgs);
      Object[] initArgs = {keystore, pw};
      initKeyMgr.invoke(factory, initArgs);
      keyManagers = getKeyMgrs.invoke(factory, emptyArgs);
    }
    catch(Exception ex)
    {
      if (ex instanceof FileNotFoundException)
        throw (FileNotFoundException)ex;

      if (ex instanceof EndpointSecurityException)
        throw (EndpointSecurityException)ex;

      throw new EndpointSecurityException(
          i18n.getString("EndpointSecurity.unavailable"));
    }

    return keyManagers;
  }

  /**
   * Same pattern as getKeyManagers, except that the TrustManagerFactory is initialized with the
   * store alone and needs no password.
   */
  private static Object getTrustManagers( File f, char pw[])
    throws FileNotFoundException, EndpointSecurityException
  {
    if (null == f)
      return null;

    Object trustManagers = null;
    Object keystore = getKeyStore(f, pw);

    try
    {
      String algorithm = 
        (String)getTrustMgrAlgorithms.invoke(null, emptyArgs);
      Object[] instArgs = {algorithm};
      Object factory = getTrustMgrInst.invoke(null, instArgs);
      Object[] initArgs = {keystore};
      initTrustMgr.invoke(factory, initArgs);
      trustManagers = getTrustMgrs.invoke(factory, emptyArgs);
    }
    catch(Exception ex)
    {
      if (ex instanceof FileNotFoundException)
        throw (FileNotFoundException)ex;

      if (ex instanceof EndpointSecurityException)
        throw (EndpointSecurityException)ex;

      throw new EndpointSecurityException(
          i18n.getString("EndpointSecurity.unavailable"));
    }

    return trustManagers;
  }

  /**
   * Tries JKS first, then PKCS12, and returns the first store that loads. A missing file throws
   * FileNotFoundException directly from the stream constructor; a wrong password fails both types
   * and ends in the exception naming the path.
   */
  private static Object getKeyStore( File f, char pw[])
    throws EndpointSecurityException, FileNotFoundException
  {
    String[] types = {"JKS", "PKCS12"};

    for (int i = 0; i < types.length; i++)
    {
      // Each attempt opens a fresh stream, because a failed load may have read part of the
      // previous one.
      FileInputStream stream = new FileInputStream(f);
      Object[] loadArgs = {stream, pw};

      try
      {
        Object[] getArgs = {types[i]};
        Object ks = getKeystoreInst.invoke(null, getArgs);
        loadKeystore.invoke(ks, loadArgs);
        return ks;
      }
      catch(Exception ex)
      {
      }
      finally 
      { 
        try 
        { 
          // Closed after every attempt, including a successful one, since load has already
          // consumed the data.
          stream.close(); 
        } 
        catch (IOException ex) { } 
      }
    }

    throw new EndpointSecurityException(i18n.getString(
          "EndpointSecurity.cantLoadKeyStore", f.getPath()));
  }

  /**
   * Reads a comma-separated override from the system property and applies it to the socket; when
   * the property is unset, the provider's defaults stay in force.
   */
  private static void setCiphers(Socket s)
    throws IOException
  {
    String ciphers = System.getProperty("com.dormelio.net.SSLCipherSuites");

    if (null == ciphers)
      return;

    // StringTokenizer skips empty tokens: "A,,B" gives ["A","B"], and an empty property gives an
    // empty array.
    StringTokenizer parser = new StringTokenizer(ciphers, ",");
    LinkedList list = new LinkedList();

    while(parser.hasMoreTokens())
    {
      String token = parser.nextToken();
      list.add(token);
    }

    String[] sCiphers = new String[list.size()];
    sCiphers = (String[])list.toArray(sCiphers);

    try
    {
      Object[] args = { sCiphers };
      setCiphers.invoke(s, args);
    }
    catch(Throwable t)
    {
      if (t instanceof IOException)
        throw (IOException)t;
      else
        throw new IOException(i18n.getString(
              "EndpointSecurity.cantSetUserCiphers", ciphers));
    }
  }
}
