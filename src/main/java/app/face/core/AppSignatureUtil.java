/*
 * Computes a SHA-1 digest of the app's first signing certificate and formats it as uppercase hex
 * bytes joined by colons, then reads several device build properties. A failure while reading the
 * package or hashing is caught and its stack trace printed, and the build properties are still
 * read afterwards.
 */
package app.face.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

public abstract class AppSignatureUtil {


   public static void logAppSignature(Context context) {
      try {
         // GET_SIGNATURES returns the package's signing certificates; only index 0 is hashed.
         @SuppressLint("PackageManagerGetSignatures") Signature sig = context.getPackageManager().getPackageInfo(
                  context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];

         final byte[] cert =sig.toByteArray();

         MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
         byte[] publicKey = messageDigest.digest(cert);

         StringBuilder hexString = new StringBuilder();
         for (int i = 0; i < publicKey.length; i++) {
            // Masking with 0xFF turns a negative byte into 0–255 before hex conversion; a
            // single-digit result such as 0x0A gives "A", which is padded to "0A".
            String appendString = Integer.toHexString(0xFF & publicKey[i])
                     .toUpperCase(Locale.US);
            if (appendString.length() == 1)
               hexString.append("0");
            hexString.append(appendString);
            hexString.append(":");
         }
         String signatureString = hexString.toString();
         // Drops the trailing colon, so 20 digest bytes give 20 hex pairs with 19 separators.
         signatureString = signatureString.substring(0 , signatureString.length() - 1);
      } catch (Exception e) {
         e.printStackTrace();
      }

      String debugNote = Build.FINGERPRINT;
      String debugNote2=Build.BRAND;
      String debugNote3 = Build.MODEL;
      String debugNote4 = Build.VERSION.RELEASE;


   }
}
