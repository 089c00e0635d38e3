/*
 * Static helpers that hash files and strings to lowercase hex and encrypt strings with triple DES
 * as Base64 text. sha256FileHex reads the whole file through readFileBytes and passes the bytes to
 * sha256Hex, while sha1Hex formats its digest through toHex. Only readFileBytes throws to its
 * callers. The other methods log failures under the shared tag and return null, except sha256Hex,
 * which returns an empty string.
 */
package com.lanralor.mobile.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class CryptoUtil {
  private static final String TAG = "AppCrypto";
      
  /**
   * Returns null if the file cannot be read fully or does not fit in memory, since the whole file
   * is loaded before hashing.
   */
  public static String sha256FileHex(File f) {
    String sha = null;
    try {
      final byte[] readBytes = CryptoUtil.readFileBytes(f);
      sha = CryptoUtil.sha256Hex(readBytes);
    } catch (IOException e) {
      Log.e(TAG,
          TAG + ".sha256 IOException reading file: "+f.toString()+" exception: "+e);
    } catch (OutOfMemoryError e) {
      // reading a large file into memory can induce OOME
      Log.e(TAG,
          TAG + ".sha256 OutOfMemoryError reading file: "+f.toString()+" exception: "+e);
    }
    return sha;
  }

  public static String sha1Hex(String password) {
    String sha = null;
    try {
      // getBytes() uses the platform default charset, so the same password can hash differently
      // where that charset differs.
      final byte[] passbytes = password.getBytes();
      final MessageDigest digest = MessageDigest.getInstance("SHA1");
      
      final ByteArrayInputStream inStream = 
          new ByteArrayInputStream(passbytes);          
      final DigestInputStream din = new DigestInputStream(inStream, digest);
      // Reading the stream to its end is what feeds every byte into the digest; the bytes read are
      // discarded.
      boolean on = true;
      while(on) {
        on = (din.read() != -1);
      }
      byte[] array = digest.digest();
      sha = CryptoUtil.toHex(array);
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG,
          TAG + ".encryptPW NoSuchAlgorithmException: "+e);
    } catch (IOException e) {
      Log.e(TAG,
          TAG + ".encryptPW IOException: "+e);
    }
    return sha;
  }
  
  public static String encryptDESede(String key, String plain) {
    String cipherText = null;
    try {
      // The key's default-charset bytes are used as the key material unchanged. A length the
      // cipher rejects fails at init with InvalidKeyException and yields null.
      final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DESede");
      final Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, keySpec);
      cipherText = 
        new String(Base64.encodeBase64(cipher.doFinal(plain.getBytes())));
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG,
          TAG + ".encrypt NoSuchAlgorithmException: "+e);
    } catch (NoSuchPaddingException e) {
      Log.e(TAG,
          TAG + ".encrypt NoSuchPaddingException: "+e);
    } catch (InvalidKeyException e) {
      Log.e(TAG,
          TAG + ".encrypt InvalidKeyException: "+e);
    } catch (IllegalBlockSizeException e) {
      Log.e(TAG,
          TAG + ".encrypt IllegalBlockSizeException: "+e);
    } catch (BadPaddingException e) {
      Log.e(TAG,
          TAG + ".encrypt AppCrypto: "+e);
    }
    return cipherText;
  }



  public static String sha256Hex(final byte[] base) {
    try{
        final MessageDigest digest = MessageDigest.getInstance("SHA256");
        digest.update(base);
        final byte[] hash = digest.digest();

        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // %02x prints a byte as its unsigned two-digit value, so -1 becomes ff and 10 becomes
            // 0a; a 32-byte hash yields 64 characters.
            final String hex = String.format("%02x", hash[i]);
            hexString.append(hex);
        }

        return hexString.toString();
    } catch(final NoSuchAlgorithmException ex){
        ex.printStackTrace();
        return "";
    }
  }
  
  private static String toHex(final byte[] buffer) {
    final Formatter formatter = new Formatter();
    for (final byte b : buffer) {
      formatter.format("%02x", b);
    }
    final String hex = formatter.toString();
    formatter.close();
    return hex;
  }
      
  public static byte[] readFileBytes(File f) throws IOException {
    final InputStream in = new FileInputStream(f);
    // The array is sized from f.length() before reading, so an empty file returns an empty array
    // without any read.
    final byte[] b  = new byte[(int)f.length()];
    int len = b.length;
    int total = 0;

    while (total < b.length) {
       // Each read fills from offset total and asks only for the len bytes still missing, e.g.
       // 4096 of 10000 leaves total 4096 and len 5904 for the next pass.
       int result = in.read(b, total, len);
       if (result != -1) {
          total += result;
          len -= result;
       } else {
         // ended prematurely
         break;
       }
    }
    // Fewer bytes than the length reported up front means the stream ended early, which is raised
    // as an IOException instead of returning a partly zero array.
    if (total < b.length) {
      in.close();
      throw new IOException("Could not completely read file "+f.getName());
    }
    in.close();
    return b;
  }
  
}
