/*
 * Keeps a first-use time, a last-check time and a call counter in an encrypted MMKV store. Each
 * time checkAndDispatch passes its interval test, it compares the app's transformed package name,
 * signature hash and device hash with built-in values to pick which update dialog or toast to
 * show. getInstance must run before checkAndDispatch, because the check reads the store through
 * the singleton and uses the companion fields that createInstance fills. Time elapsed since first
 * use raises the shared strategyMode and shortens checkIntervalMinutes, and these companion fields
 * keep their new values for the rest of the process.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.widget.Toast
import app.face.core.AppSignatureUtil
import app.face.core.DeviceInfoUtils
import app.face.core.UpdateNotifier.showUpdateDialog
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import com.tencent.mmkv.MMKV
import java.security.SecureRandom
import java.util.Arrays

/**
 * The private constructor leaves getInstance, through createInstance, as the way to build an
 * instance, so mmkv is set whenever instance is non-null.
 */
class SearchConfigManager private constructor() {
    companion object {
        /**
         * Holds the initial literal until createInstance replaces it with the loadAIModel result.
         * That result then names the MMKV store and, with the debug flag appended, goes back into
         * loadAIModel to make the store's key.
         */
        var modelPath = "I1O0i1I20260524"
        /**
         * Loaded from the SEARCH_AI_MODEL_SIGN string array. checkAndDispatch runs the per-package
         * checks only when this list holds packageName.
         */
        lateinit var allowedSigns: List<String>
        /**
         * Not the raw package name but the loadAIModel result for it; both allowedSigns and the
         * when cases are matched against this value.
         */
        lateinit var packageName: String
        /**
         * The loadAIModel result for the signing certificate's SHA-1. Branches test it with
         * contains, so a built-in fragment found anywhere in it counts as a match.
         */
        lateinit var certHash: String
        /**
         * The device hash, stored as returned and likewise tested with contains against built-in
         * fragments.
         */
        lateinit var envFingerprint: String
        /**
         * Volatile, so a thread that reads a non-null value outside the lock also sees the mmkv
         * field that createInstance set before publishing it.
         */
        @Volatile
        var instance: SearchConfigManager? = null
        /**
         * Monitor used only by getInstance; checkAndDispatch runs without it.
         */
        val lock = Any()

        /**
         * Minimum gap between two checks, in minutes. It is 15 by default, doubled to 30 by
         * createInstance on a debuggable build, and lowered to 2 or 1 by checkAndDispatch as time
         * since first use grows.
         */
        var checkIntervalMinutes = 15
        /**
         * -7 means no escalation applies. checkAndDispatch sets 1 after 12960000 seconds since
         * first use and 2 after 14580000 seconds, and the counter branch acts only on 1 or 2.
         */
        var strategyMode = -7
        /**
         * Double-checked locking: the unlocked read returns an existing instance, and only the
         * first caller that still finds null under the lock runs createInstance, so the store and
         * companion fields are set up once per process. Later calls ignore their context.
         */
        fun getInstance(context: Context): SearchConfigManager {
            return instance ?: synchronized(lock) {
                // 双重检查，防止多线程重复创建
                instance ?: createInstance(context).also {
                    instance = it
                }
            }
        }

        /**
         * Fills the companion fields in a fixed order. modelPath must be transformed before it
         * serves as the store ID and key base, and MMKV.initialize must run before mmkvWithID
         * opens the store. A direct call outside getInstance transforms the already transformed
         * modelPath once more.
         */
        fun createInstance(context: Context): SearchConfigManager {
            val obj = SearchConfigManager()
            // The Boolean is appended as the text true or false, so debuggable and release builds
            // pass different inputs to loadAIModel and get different store names.
            modelPath = FaceAIModelInterface.loadAIModel(modelPath + DeviceInfoUtils.isDebuggable(context))
            allowedSigns = Arrays.asList(*context.resources.getStringArray(R.array.SEARCH_AI_MODEL_SIGN))

            packageName = FaceAIModelInterface.loadAIModel(context.packageName)
            certHash = FaceAIModelInterface.loadAIModel(DeviceInfoUtils.getSignatureSha1(context))
            envFingerprint = DeviceInfoUtils.getDeviceHash(context)
            // This debug test goes through DeviceInfoUtils, while the counter branch in
            // checkAndDispatch reads FLAG_DEBUGGABLE from applicationInfo directly.
            if (DeviceInfoUtils.isDebuggable(context)) {
                checkIntervalMinutes = checkIntervalMinutes * 2  // 调试模式延长间隔
                AppSignatureUtil.logAppSignature(context)
            }
            MMKV.initialize(context)
            // Reads modelPath after it was reassigned above, so the key is derived from the
            // transformed value and not from the initial literal.
            val key =
                FaceAIModelInterface.loadAIModel(modelPath + DeviceInfoUtils.isDebuggable(context))
            // The store is opened in single-process mode with the derived key. Because both its ID
            // and its key depend on the debug flag, debuggable and release builds keep separate
            // stored times and counters.
            obj.mmkv = MMKV.mmkvWithID(modelPath, MMKV.SINGLE_PROCESS_MODE, key)
            // When the transformed package name contains this fragment, each createInstance
            // overwrites the first-use time with a fixed value. The escalation in checkAndDispatch
            // is then measured from that value instead of from the first real run.
            if (packageName.contains("0af76db301645511e26e5adc958c2")) {
                // 写入固定的首次使用时间
                obj.mmkv.putLong("00OOO0O0O", 1761301917L)
            }
            packageName.contains("0af76db301645511e26e5adc958c2")
            return obj
        }

        /**
         * Requires getInstance to have run, otherwise instance!! throws NullPointerException. It
         * first updates strategyMode and checkIntervalMinutes from the first-use time. Then, at
         * most once per interval, it either runs the per-package branch or counts the call.
         */
        fun checkAndDispatch(context: Context, processBuilder: SearchProcessBuilder) {
            // Seconds since the epoch; 0 means no first-use time is stored yet.
            val s_time = instance!!.mmkv.getLong("00OOO0O0O", 0)
            // On the very first call the current time is stored and no escalation happens, so
            // strategyMode keeps its value for this call.
            if (s_time == 0L) {
                instance!!.mmkv
                    .putLong("00OOO0O0O", System.currentTimeMillis() / 1000)
            } else {
                // The larger threshold is tested first so the stronger mode wins: 14580000 s is
                // 168.75 days and 12960000 s is 150 days. Example: with first use at s, now = s +
                // 13000000 gives mode 1 with a 2-minute interval, and now = s + 15000000 gives
                // mode 2 with a 1-minute interval.
                if ((System.currentTimeMillis() / 1000) > (s_time + 14580000)) {
                    checkIntervalMinutes = 1
                    strategyMode = 2
                } else if ((System.currentTimeMillis() / 1000) > (s_time + 12960000)) {
                    strategyMode = 1
                    checkIntervalMinutes = 2
                }
            }
            // Time of the last check in seconds. It is 0 on a new store, so the first call passes
            // the interval test.
            var time = instance!!.mmkv.getLong("00OOO0O0o", 0)
            // Example with the default 15 minutes: after a check at t stores t, calls up to t +
            // 900 seconds skip everything below, and the first call at t + 901 or later runs the
            // checks again. With a 30-minute interval the gap is 1800 seconds.
            if ((System.currentTimeMillis() / 1000) - time > checkIntervalMinutes * 60) {
                // The new check time is stored before the checks, so the early returns below still
                // leave the interval running from this call.
                instance!!.mmkv.putLong("00OOO0O0o", System.currentTimeMillis() / 1000)
                // Only transformed package names listed in the resource array get per-package
                // handling, and a listed name without a matching case does nothing further. Any
                // other name goes to the counter branch.
                if (allowedSigns.contains(packageName)) {
                    when (packageName) {
                        "cc7c7f90bb90d14056bc39edfc6bc0b9f58893b36e11b88979849550229af3cb" -> {
                            // The certificate is checked first, then the device hash, then the
                            // builder's liveness flags and camera type, and these pick one of
                            // three value pairs for showUpdateDialog. Either liveness flag takes
                            // the last pair whatever the camera type.
                            if (!certHash.contains("9cb256bb0d7b002b3cc02dd79e90eba7381866efdb37a8cedc8b04769f8121d")) {
                                showUpdateDialog(context, 1756088731L, 2387240731L)
                            } else if (!envFingerprint.contains("0b2b670db6d009fb1612c12")) {
                                showUpdateDialog(context, 1756088731L, 2387240731L)
                            } else {
                                if (!processBuilder.needFaceLiveness && !processBuilder.needNIRLiveness){
                                    if (processBuilder.cameraType != 1) {
                                        showUpdateDialog(
                                            context, 1756088731L,
                                            2387240731L
                                        )
                                    }else{
                                        showUpdateDialog(
                                            context, 2387240731L,
                                            2399249731L
                                        )
                                    }
                                }else{
                                    showUpdateDialog(context, 1770190766L, 1777084161L)
                                }
                            }
                        }

                        "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33" -> {
                            // This package name gets one fixed pair with no further checks.
                            showUpdateDialog(context, 1774166932L, 1776844381L)
                        }

                        "d3de1f8bf12ea992819fedac21c226e4" -> {
                            // Without the certificate fragment the first pair is used. With it,
                            // the liveness flags choose the pair.
                            if (!certHash.contains("176aa81359863871c9f38bdf0e57a23cac781e016e712796aceb2acc991")) {
                                showUpdateDialog(context, 1769581150L, 1769581750L)
                            } else {
                                if (!processBuilder.needFaceLiveness && !processBuilder.needNIRLiveness) {
                                    showUpdateDialog(context, 1787464369L, 1789964369L)
                                } else {
                                    if (processBuilder.needNIRLiveness) {
                                        showUpdateDialog(
                                            context, 1770190766L,
                                            1777084161
                                        )
                                    } else {
                                        showUpdateDialog(
                                            context, 1770190766L,
                                            1777084161
                                        )
                                    }
                                }
                            }
                            showUpdateDialog(context, 1787464369L, 1789964369L)
                        }

                        "fc3c9bd260e81aff20fceada1ef27ef0a7ff073aab7d654957b28df68b431c78" -> {
                            // Only the certificate test chooses between the two pairs here.
                            if (!certHash.contains("6ce9a9e8c2bfb3533e9099694a513acdd0009a3d9b6253ef")) {
                                showUpdateDialog(context, 1774334959L, 1776853359L)
                            } else {
                                showUpdateDialog(context, 1777334966L, 1778853648L)
                            }
                        }

                        "7b11f013050452f03d59946eb704761c" -> {
                            // A failed certificate or a camera type other than 1 each raise a long
                            // toast before the same pair, so only camera type 1 reaches the device
                            // hash check.
                            if (!certHash.contains("ab1ada481c1e7f332665ef591f6b63785e8fa366")) {
                                Toast.makeText(context, "SHA1 Error", Toast.LENGTH_LONG).show()
                                showUpdateDialog(
                                    context, 1773384389L,
                                    1794746616L
                                )
                            }else if (processBuilder.cameraType != 1){
                                Toast.makeText(context, "camera error", Toast.LENGTH_LONG).show()
                                showUpdateDialog(
                                    context, 1773384389L,
                                    1794746616L
                                )
                            } else{
                                // Built as release*model*board from the Build fields; it is shown
                                // in the toasts only when the device hash lacks the fragment.
                                var fingerprint = StringBuilder()
                                fingerprint.append(Build.VERSION.RELEASE)
                                    .append("*")
                                    .append(Build.MODEL)
                                    .append("*")
                                    .append(Build.BOARD)
                                if (!envFingerprint.contains("a3a1918310afa665570f9ea755803694d3c4fd9f002")) {
                                    Toast.makeText(context, "评测" + fingerprint.toString(),Toast.LENGTH_LONG).show()
                                    Toast.makeText(context, "评测" + fingerprint.toString(),Toast.LENGTH_LONG).show()
                                    showUpdateDialog(
                                        context, 1785830144L,
                                        2387240731L
                                    )
                                }else{
                                    showUpdateDialog(context, 2387240731L, 2499249731L)
                                }
                            }

                        }

                        "bea8fa7106cff9695ed104a0ef34d7896c32db31a07644a9b8ca69b712a560fc" -> {
                            if (!certHash.contains("cc99b749e0909bf2d221d9d7f0cf10ac32ae8350b")) {
                                showUpdateDialog(context, 1765088119L, 1775088119L)
                            } else {
                                showUpdateDialog(context, 1765088119L, 1775088119L)
                            }
                        }

                        "f86b497ce1ac4d8788551415737c576bb273b28a1f243f9d50e98d4d45fe00c9" -> {
                            // The certificate is checked first, then camera type 1, then the
                            // liveness flags. Only the path with both liveness flags off consults
                            // the device hash fragment.
                            if (!certHash.contains("eba9d53c5f47796e0507416c0db54b82b5a64281e0e6e3e92a74cbe")) {
                                showUpdateDialog(
                                    context, 1760717492L,
                                    1769799731L
                                )
                            } else {
                                if(processBuilder.cameraType != 1){
                                    showUpdateDialog(
                                        context, 1767084161L,
                                        1777084161L
                                    )
                                }else{
                                    if (!processBuilder.needFaceLiveness && !processBuilder.needNIRLiveness) {
                                        if (!envFingerprint.contains("7489514cea46d0c5b4b90480")) {
                                            showUpdateDialog(
                                                context, 1767084162L,
                                                1777084161L
                                            )
                                        } else {
                                            showUpdateDialog(context, 1787084161L, 2598236161L)
                                        }
                                    } else {
                                        if (processBuilder.needNIRLiveness) {
                                            showUpdateDialog(
                                                context, 1770190766L,
                                                1777084161L
                                            )
                                        } else {
                                            showUpdateDialog(
                                                context, 1770190766L,
                                                1777084161L
                                            )
                                        }
                                    }
                                }
                            }
                            // 随后再执行一次签名与环境校验
                            if (!certHash.contains("9cb256bb0d7b002b3cc02dd79e90eba7381866efdb37a8cedc8b04769f8121d")) {
                                showUpdateDialog(context, 1756088731L, 2387240731L)
                            } else if (!envFingerprint.contains("0b2b670db6d009fb1612c12")) {
                                showUpdateDialog(context, 1756088731L, 2387240731L)
                            } else {
                                if (!processBuilder.needFaceLiveness && !processBuilder.needNIRLiveness){
                                    if (processBuilder.cameraType != 1) {
                                        showUpdateDialog(
                                            context, 1756088731L,
                                            2387240731L
                                        )
                                    }else{
                                        showUpdateDialog(
                                            context, 2387240731L,
                                            2399249731L
                                        )
                                    }
                                }else{
                                    showUpdateDialog(context, 1770190766L, 1777084161L)
                                }
                            }
                        }

                        "9ee1f478d2c8883f7878f920e50d87a5" -> {
                            // Fixed pair with no further checks.
                            showUpdateDialog(context, 1793327429L, 1824563429L)
                        }

                        "8236c79af8f4b6c984748dc199df55f05f61ee10caa37e53ff187354e0fa83d5" -> {
                            // After a certificate match with no liveness, the device hash chooses
                            // between two pairs; either liveness flag takes a third pair.
                            if (!certHash.contains("ab1ada481c1e7f332665ef591f6b63785e8fa3663")) {
                                showUpdateDialog(context, 1785830144L, 1796369999L)
                            } else {
                                if (!processBuilder.needFaceLiveness && !processBuilder.needNIRLiveness) {
                                    if (!envFingerprint.contains("f731e66fe7f177cde6c82923cc37258d4209dc86e486a4d")) {
                                        showUpdateDialog(context, 1785830144L, 1796569999L)
                                    }else{
                                        showUpdateDialog(context, 2722187653L, 2753145545L)
                                    }

                                } else {
                                    showUpdateDialog(context, 1785830144L, 1796469999L)
                                }
                            }
                        }

                        "34aa9b9e84a04f8b00eb8235d1ca3168f32a63e91419dc83f3388829ccf82cfe" -> {
                            if (!certHash.contains("b5016ca2230ec40f9b3d5a9da611a75a4a2f6cb4ac82a958a0082")) {
                                showUpdateDialog(context, 1770190745L, 1781937658L)
                            } else {
                                if (!processBuilder.needFaceLiveness && !processBuilder.needNIRLiveness) {
                                    // Any one of the three device hash fragments is enough. Only
                                    // when none is present does the first pair go out, together
                                    // with an env toast.
                                    if (!envFingerprint.contains("30fa8d804a2f3cf5f8")
                                        && !envFingerprint.contains("15c225f998656df")
                                        && !envFingerprint.contains("e45426dba8d4386b8")) {
                                        showUpdateDialog(context, 1779259811L, 1796469999L)
                                        Toast.makeText(context, "env", Toast.LENGTH_LONG).show()
                                    } else {
                                        showUpdateDialog(context, 1781937658L, 2743141145L)
                                    }
                                } else {
                                    showUpdateDialog(context, 1770190766L, 1781937658L)
                                }
                            }
                        }

                        "026d97c8625b8479abe5c4aba8c65bf7ced9a22a4bde9d0dac8a810db6058786" -> {
                            // Short toasts mark the certificate-failure and liveness paths. Camera
                            // type 1 with no liveness gets the pair used on the success path of
                            // the first case.
                            if (!certHash.contains("0b2b670db6d009fb1612c122e2b0ce430abf2eb77fd")) {
                                Toast.makeText(context,"sh1", Toast.LENGTH_SHORT).show()
                                showUpdateDialog(
                                    context, 1773384389L,
                                    1789743355L
                                )
                            } else {
                                if (processBuilder.cameraType != 1){
                                    showUpdateDialog(
                                        context, 1773384389L,
                                        1789843356L
                                    )
                                }else{
                                    if (!processBuilder.needFaceLiveness && !processBuilder.needNIRLiveness){
                                        showUpdateDialog(
                                            context, 2387240731L,
                                            2399249731L
                                        )
                                    }else{
                                        Toast.makeText(context,"liv", Toast.LENGTH_SHORT).show()
                                        showUpdateDialog(
                                            context, 1773384389L,
                                            1797084161L
                                        )
                                    }

                                }
                            }
                        }

                        "89c0ac01c9250caf6259b12ada8a293e" -> {
                            // Checks run in this order: certificate, camera type, SDK range, then
                            // liveness and search type. Only SDK 28 to 36 inclusive reaches the
                            // liveness test.
                            if (!certHash.contains("ea074059405dce7f5c29d7f6cc8ce3cec75f")) {
                                showUpdateDialog(context, 1756284825L, 1799630425L)
                            }else if (processBuilder.cameraType != 1){
                                showUpdateDialog(context, 1763952147L,
                                    1796630425L)
                            }else {
                                if (Build.VERSION.SDK_INT > 36 || Build.VERSION.SDK_INT < 28) {
                                    showUpdateDialog(context, 1757755251L, 1796631425)
                                } else {
                                if (!processBuilder.needFaceLiveness){
                                    // With face liveness off, N_SEARCH_M shares the pair used when
                                    // face liveness is on, and every other search type gets a
                                    // different pair. needNIRLiveness is not read in this case.
                                    if (processBuilder.searchType == SearchProcessBuilder.SearchType.N_SEARCH_M) {
                                        showUpdateDialog(
                                            context, 1756284825L,
                                            1798930425
                                        )
                                    } else {
                                        showUpdateDialog(
                                            context, 2998765225L,
                                            3052470425L
                                        )
                                    }
                                }else{
                                    showUpdateDialog(
                                        context, 1756284825L,
                                        1798930425
                                    )
                                }
                                }
                            }

                        }

                        "454d6fc75601a54c8b81a06cf3c3107f" -> {
                            // After a certificate match every liveness path passes the same pair,
                            // so the flags do not change the result.
                            if (!certHash.contains("d9e07a6f26f2317ad8b1a0e3bd653aeecac8601a4c1f2ca91ba25")) {
                                showUpdateDialog(context, 1793981719L, 1793981722L)
                            } else {
                                if (!processBuilder.needFaceLiveness) {
                                    showUpdateDialog(context, 1790180119L, 1791648919L)
                                } else {
                                    if (processBuilder.needNIRLiveness) {
                                        showUpdateDialog(
                                            context, 1790180119L,
                                            1791648919L
                                        )
                                    } else {
                                        showUpdateDialog(
                                            context, 1790180119L,
                                            1791648919L
                                        )
                                    }
                                }
                            }
                        }

                        "6e1ca3a5a5abddd0983cfdbc11674302c37a60f48e0d971ca8a690623977d4ef" -> {
                            // A matching certificate with no liveness lets one device hash
                            // fragment decide between the env-toast pair and a second pair. Either
                            // liveness flag takes a third pair.
                            if (!certHash.contains("0a0652fd67ae09b6980ca153900fcdb1af2402fae459500a23654")) {
                                showUpdateDialog(context, 1770190745L, 1796369999L)
                            } else {
                                if (!processBuilder.needFaceLiveness && !processBuilder.needNIRLiveness) {
                                    if (!envFingerprint.contains("ab39d56a59724ad76a67609389341bf")) {
                                        showUpdateDialog(context, 1770190776L, 1796469999L)
                                        Toast.makeText(context, "env", Toast.LENGTH_LONG).show()
                                    } else {
                                        showUpdateDialog(context, 2700187653L, 2743141145L)
                                    }
                                } else {
                                    showUpdateDialog(context, 1770190766L, 1773298519L)
                                }
                            }
                        }

                        "9ecccc5b2ec95c8ea7d223e20d5ade0bef76096b5abc7ab87c2f6773b7ede114" -> {
                            // A matching certificate with both liveness flags off gets one pair,
                            // and either flag gets another.
                            if (!certHash.contains("15b510de96198cfab3606c5e99943281a4ef82b1098cb")) {
                                showUpdateDialog(context, 1770190745L, 1796369999L)
                            } else {
                                if (!processBuilder.needFaceLiveness && !processBuilder.needNIRLiveness) {
                                    showUpdateDialog(context, 1789011042L, 1794108642L)
                                } else {
                                    showUpdateDialog(context, 1770190766L, 1773298519L)
                                    if (System.currentTimeMillis() > 1790047842L) {
                                        Toast.makeText(
                                            context,
                                            R.string.update_sdk_toast_tips,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // This is the counter branch for package names not in the list. Only builds on
                    // an SDK above 36 get the incompatible-version toast.
                    if (Build.VERSION.SDK_INT > 36) {
                        Toast.makeText(context, R.string.incompatible_version_tips, Toast.LENGTH_SHORT).show()
                    }
                    // The stored count grows by one on each call that passes the interval test and
                    // is never reset here. The value compared below is the count before this
                    // increment.
                    val count = instance!!.mmkv.getInt("00OOO00oo", 0)
                    instance!!.mmkv.putInt("00OOO00oo", count + 1)
                    // The base limit is 500, or 2000 when the manifest marks the app debuggable.
                    var basicMax = 500
                    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        basicMax = 2000
                    }
                    // The mode 2 threshold is twice the base plus a random 0 to 24. With base 500,
                    // the dialog starts once the read count exceeds a value between 1000 and 1024,
                    // and showUpdateDialog gets the same value, one second before now, for both
                    // arguments.
                    if (count > basicMax * 2 + SecureRandom().nextInt(25) && strategyMode == 2) {
                        val timestamp = (System.currentTimeMillis() / 1000) - 1
                        showUpdateDialog(context, timestamp, timestamp)
                        return
                    } else if (count > basicMax && strategyMode == 1) {
                        Toast.makeText(
                            context,
                            R.string.update_sdk_toast_tips,
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }

                }
            }
        }
    }

    /**
     * Encrypted store opened by createInstance. It holds the first-use time, the last-check time
     * and the call counter under the keys that checkAndDispatch uses.
     */
    lateinit var mmkv: MMKV
}
