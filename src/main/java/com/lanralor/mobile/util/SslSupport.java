/*
 * Supplies the device serial and a process-wide SSL socket factory that trusts only the
 * certificates in a keystore bundled as a raw resource. getSslSocketFactory builds the factory on
 * its first call and caches it in a static field. Every later call then returns that same
 * instance.
 */
package com.lanralor.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.conn.ssl.SSLSocketFactory;

import com.lanralor.mobile.model.ConfigKey;
import com.lanralor.mobile.resources.ResourceRaws;

public final class SslSupport {
  private static SSLSocketFactory socketFactory;

  public static final String getDeviceSerial() {
    String serial = null;
    try {
       // Reads the ro.serialno system property by reflection; any reflection failure leaves the
       // result null.
       Class<?> c = Class.forName("android.os.SystemProperties");
       Method get = c.getMethod("get", String.class, String.class );
       serial = (String) (get.invoke(c, "ro.serialno", null));
    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        // ignore, not available
    }
    return serial;
  }
  
  /**
   * Provides a shared SSLSocketFactory that checks server certs against the bundled truststore.
   */
  public static final SSLSocketFactory getSslSocketFactory(Context context) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The flag is read on every call, but only the first call's value picks the keystore, because
    // the cached factory is returned from then on.
    final boolean useDevTruststore = prefs.getBoolean(ConfigKey.use_dev_ssl_truststore.toString(), false);
    if (null != SslSupport.socketFactory)
      return SslSupport.socketFactory;

    try {        
      final KeyStore trustStore = KeyStore.getInstance("BKS");
      // The flag picks both the keystore resource and the password that must match it.
      final InputStream storeStream = (useDevTruststore)?
          context.getResources().openRawResource(ResourceRaws.srvkeystore) :
          context.getResources().openRawResource(ResourceRaws.prodtruststore);
      try { 
        if (useDevTruststore)
          trustStore.load(storeStream, "DEV_TRUSTSTORE_PASSWORD".toCharArray());
        else
          trustStore.load(storeStream, "PROD_TRUSTSTORE_PASSWORD".toCharArray());
      } catch (NoSuchAlgorithmException e) {
        // Checked failures are rethrown as AssertionError, so callers handle no checked exceptions
        // and a broken keystore surfaces as an Error.
        throw new AssertionError(e);
      } catch (CertificateException e) {
        throw new AssertionError(e);
      } catch (IOException e) {
        throw new AssertionError(e);
      } finally {
        // The resource stream is closed whether or not loading succeeded, and a failed close is
        // ignored.
        try { storeStream.close(); } catch (IOException unimportant) { }
      }
      
      SslSupport.socketFactory = new SSLSocketFactory(trustStore);
      final SSLSocketFactory socketFactory = SslSupport.socketFactory;
      // Strict verification requires the server host name to match its certificate, and it is
      // applied once to the shared instance.
      socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
      return socketFactory;

    } catch (Resources.NotFoundException e) {
      throw new AssertionError(e);
    } catch (KeyStoreException e) {
      throw new AssertionError(e);
    } catch (KeyManagementException e) {
      throw new AssertionError(e);
    } catch (UnrecoverableKeyException e) {
      throw new AssertionError(e);
    } catch (NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    }
  }
}
