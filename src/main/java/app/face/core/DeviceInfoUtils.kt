/*
 * Device and package helpers. One joins the OS release, model and board, hashes them with MD5 into
 * 32 hex digits and returns whatever the native model loader gives back for that string. The
 * others read the debuggable flag and the SHA-1 of the first signing certificate.
 */
package app.face.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.ndk.face.FaceAIModelInterface
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object DeviceInfoUtils {
    fun getDeviceHash(mContext: Context): String {
        val mSystemVersion = Build.VERSION.RELEASE
        val mPhoneModel = Build.MODEL
        val mHardwordmode = Build.BOARD
        val strSystemVersion = "$mSystemVersion*$mPhoneModel*$mHardwordmode"
        val isApkDebuggable = mContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(strSystemVersion.toByteArray())
        // Signum 1 makes the digest a positive number, but toString(16) drops leading zero digits,
        // so padStart restores the 32 hex characters of a 16-byte MD5.
        val messageDigest = BigInteger(1, bytes)
        var md5Str = messageDigest.toString(16)
        md5Str = md5Str.padStart(32, '0')
        val dl = FaceAIModelInterface.loadAIModel(md5Str)
        return dl
    }

    fun isDebuggable(context: Context): Boolean {
        return context.applicationInfo.flags and 2 != 0
    }

    /**
     * Returns the first signing certificate's SHA-1 as uppercase colon-separated hex, e.g.
     * "0A:1B:…", or null if the package, its signature or the algorithm is not found.
     */
    fun getSignatureSha1(context: Context): String? {
        var signaturedigest: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            // If the signatures array is null, the method returns null before any hashing.
            val signature: ByteArray = packageInfo.signatures?.get(0)?.toByteArray() ?: return null
            val md: MessageDigest = MessageDigest.getInstance("SHA1")
            val digest: ByteArray = md.digest(signature)
            val hexstr = StringBuilder()
            var str: String
            for (i in digest.indices) {
                // Masking with 0xFF turns negative bytes positive, so -1 becomes ff. One-digit
                // values get a leading 0, so each byte adds two uppercase digits and a colon.
                str = Integer.toHexString(digest[i].toInt() and 0xFF)
                if (str.length == 1) {
                    hexstr.append("0")
                }
                hexstr.append(str.uppercase(Locale.ROOT))
                hexstr.append(":")
            }
            signaturedigest = hexstr.toString()
            // Drops the trailing colon that the loop leaves.
            signaturedigest = signaturedigest.substring(0, signaturedigest.length - 1)

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return signaturedigest
    }
}
