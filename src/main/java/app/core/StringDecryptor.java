/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding. The key is derived on each call by
 * PBKDF2 with HMAC-SHA1 (65536 iterations, 256 bits) from a stored password and salt, both
 * rearranged and Base64-decoded first. It returns the plaintext, or null after reporting any
 * failure.
 */
package app.core;

import android.util.Base64;
import android.util.Log;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringDecryptor {
    private static String password = ("WciBKI9mqAcWzqKIXjEI6b" + "==");
    private static String salt = ("1c1VNaDZCdgOHJVSlJQSms" + "==");

    public static String decrypt(String strToDecrypt) {
        try {
            long startMs = System.currentTimeMillis();
            // Sixteen zero bytes, the AES block size, so the same input always decrypts to the
            // same output.
            IvParameterSpec ivspec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            // the stored values have their first two 11-character blocks swapped
            String _password = new String(Base64.decode(password.substring(11, 22) + password.substring(0, 11) + password.substring(password.length() - 2), 0));
            // The salt string's bytes use the default charset, and the full 65536-iteration
            // derivation runs on every call.
            Key key = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1").generateSecret(new PBEKeySpec(_password.toCharArray(), new String(Base64.decode(salt.substring(11, 22) + salt.substring(0, 11) + salt.substring(salt.length() - 2), 0)).getBytes(), 65536, 256));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, skeySpec, ivspec);
            // The logged time covers key derivation and cipher setup only, not the doFinal below.
            Log.wtf("GetHLSBackgroundKT", "Decode done: " + (System.currentTimeMillis() - startMs));
            // Bad Base64, wrong padding or a wrong key throws here; the plaintext is turned into a
            // string with the default charset.
            return new String(cipher.doFinal(Base64.decode(strToDecrypt, 0)));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return null;
        }
    }
}
