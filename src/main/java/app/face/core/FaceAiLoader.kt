/*
 * Gates the face SDK's native model setup behind one shared loader, then checks at run time how
 * the host app is using it. getInstance builds the single FaceAiLoader exactly once. That build
 * step transforms the package name, signing SHA-1 and model path through the native loadAIModel
 * call, gathers the accepted keys from string-array resources, and opens an MMKV store named after
 * the transformed model path. enforceRestrictions must run after getInstance, because it
 * dereferences instance without a null check. It keeps the first-run and last-check times in that
 * store and only runs its checks once per interval. It then picks showUpdateDialog arguments from
 * the transformed package name, the signature, the OS level and the FaceProcessBuilder settings,
 * or counts calls for packages not on the list.
 */
package app.face.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import com.tencent.mmkv.MMKV
import app.face.core.UpdateNotifier.showUpdateDialog

/**
 * Holds only the MMKV store; all other state lives in the companion object and is shared by every
 * caller in the process.
 */
class FaceAiLoader {
    /**
     * Set once in buildInstance, so reading it before getInstance has returned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var store: MMKV

    companion object {
        /**
         * Starts as a fixed seed. buildInstance replaces it with the native loadAIModel result, so
         * after construction it holds transformed output and also serves as the MMKV store ID.
         */
        var modelPath: String = "Lili0loO20260511"

        /**
         * Volatile so the unsynchronized first read in getInstance sees a fully assigned reference
         * published by another thread.
         */
        @Volatile
        var instance: FaceAiLoader? = null
        /**
         * Holds the loadAIModel output for the real package name, not the raw name. It is the
         * value matched against allowedSigns and the when keys in enforceRestrictions.
         */
        var packageName: String = ""
        /**
         * Holds the loadAIModel output for the signing SHA-1. The branches test it with substring
         * contains, not equality.
         */
        var signature: String = ""
        /**
         * Device hash that enforceRestrictions tests in only one package branch.
         */
        var buildKey: String = ""
        /**
         * Monitor for the slow path of getInstance.
         */
        val lock = Any()
        /**
         * Minimum gap between checks, in minutes. The base of 15 is doubled for search and doubled
         * again for debuggable builds, so it can reach 60. enforceRestrictions later overwrites it
         * with 2 or 1 based on elapsed time.
         */
        var intervalMinutes = 15
        /**
         * Starts at a value that matches neither 1 nor 2, so the call-count limits in
         * enforceRestrictions stay off until the elapsed-time checks set it.
         */
        var updateLevel = -7

        /**
         * Accepted transformed package values loaded from resources. Only contains is used, so
         * duplicate entries do not change the result.
         */
        val allowedSigns: ArrayList<String> = arrayListOf()

        /**
         * Standard double-checked locking. The outer elvis skips the lock once instance is set,
         * and the inner one stops a second thread that waited on the lock from building again.
         */
        @JvmStatic
        fun getInstance(context: Context, searchEnabled: Boolean): FaceAiLoader {
            return instance ?: synchronized(lock) {
                // Assigns instance only after buildInstance returns, so other threads never see a
                // half-built loader through the fast path.
                instance ?: buildInstance(context, searchEnabled).also { instance = it }
            }
        }

        /**
         * Mutates shared companion state on every call. It appends to allowedSigns, doubles
         * intervalMinutes and re-transforms modelPath. Calling it directly a second time compounds
         * these changes, which is why getInstance is the entry point.
         */
        @JvmStatic
        fun buildInstance(context: Context, searchEnabled: Boolean): FaceAiLoader {
            val newInstance = FaceAiLoader()
            // Appends the debuggable flag as text ("true" or "false") before the native call, so
            // debug and release builds get different model paths and therefore different store
            // IDs.
            modelPath = FaceAIModelInterface.loadAIModel(modelPath + DeviceInfoUtils.isDebuggable(context))

            // With search on, the accepted list also takes the base and search key arrays, and the
            // interval doubles from 15 to 30.
            if (searchEnabled) {
                intervalMinutes *= 2
                allowedSigns.addAll(context.resources.getStringArray(R.array.base_model_md5_key).asList())
                allowedSigns.addAll(context.resources.getStringArray(R.array.SEARCH_AI_MODEL_SIGN).asList())
            }

            // Verify keys are added in every case, so the list is never empty when the resources
            // are present.
            allowedSigns.addAll(context.resources.getStringArray(R.array.VERIFY_AI_MODEL_SIGN).asList())

            // Values must be computed before enforceRestrictions runs, since it reads these fields
            // directly and never recomputes them.
            packageName = FaceAIModelInterface.loadAIModel(context.packageName)
            signature = FaceAIModelInterface.loadAIModel(DeviceInfoUtils.getSignatureSha1(context))
            buildKey = DeviceInfoUtils.getDeviceHash(context)

            // Applied after the search doubling. For example, search plus a debuggable build gives
            // 15, then 30, then 60 minutes.
            if (DeviceInfoUtils.isDebuggable(context)) {
                intervalMinutes *= 2
            }

            // MMKV must be initialized before mmkvWithID opens any instance.
            MMKV.initialize(context)
            // Uses the already-transformed modelPath as input, so this encryption key differs from
            // the store ID even though both come from the same expression.
            val deviceHash =
                FaceAIModelInterface.loadAIModel(modelPath + DeviceInfoUtils.isDebuggable(context))

            // Single-process mode with deviceHash as the crypt key. The stored timestamps and
            // counter are tied to this ID and key, so changing either starts from an empty store.
            newInstance.store =
                MMKV.mmkvWithID(modelPath, MMKV.SINGLE_PROCESS_MODE, deviceHash)
            // For a matching transformed package, this overwrites the first-run key with a fixed
            // value on every build. The elapsed-time checks in enforceRestrictions then measure
            // from that value instead of the real first run.
            if (packageName.contains("0af76db301645511e26e5adc958c2")) {
                newInstance.store.putLong("0OO0oOo0", 1701301917)
            }
            packageName.contains("0af76db301645511e26e5adc958c2")
            return newInstance
        }


        /**
         * processBuilder may be null. Each null-safe comparison below then evaluates as "not
         * equal", so null takes the same path as any non-matching setting.
         */
        @JvmStatic
        fun enforceRestrictions(context: Context, processBuilder: FaceProcessBuilder?) {
            // Seconds, not milliseconds, to match the stored keys and the interval multiplied by
            // 60.
            val currentTime = System.currentTimeMillis() / 1000
            // Zero means the key was never written. The first call records the current time and
            // skips the elapsed-time checks.
            val startTime = instance!!.store.getLong("0OO0oOo0", 0)

            if (startTime == 0L) {
                instance!!.store.putLong("0OO0oOo0", currentTime)
            } else {
                // Tighten the check interval once enough time has passed since the first run
                if (currentTime > startTime + 14580000L) {
                    intervalMinutes = 1
                    updateLevel = 2
                } else if (currentTime > startTime + 12960000L) {
                    updateLevel = 1
                    intervalMinutes = 2
                }
            }

            // Throttles the checks below. With a 15-minute interval, a call 800 seconds after the
            // last check does nothing, while one at 901 seconds runs. A missing key reads as 0, so
            // the very first call always runs.
            val lastCheckTime = instance!!.store.getLong("0OO0oOoO", 0)
            if (currentTime - lastCheckTime > intervalMinutes * 60L) {
                // Written before any dialog or early return, so even a call that returns below
                // still counts as a completed check.
                instance!!.store.putLong("0OO0oOoO", currentTime)

                // An exact match on the transformed package chooses one of the branches below.
                // Anything else goes to the call-counting path.
                if (allowedSigns.contains(packageName)) {
                    when (packageName) {
                        "12acc8c7da85236789f49703c32866dbf894af5e99c96dd9de4ccbffa54238ab",
                        -> {
                            // Each branch first checks whether the transformed signature contains
                            // an expected fragment. A miss always uses the first argument pair.
                            if (!signature.contains("9f51eb10775cd7da6b377ba930c52fa45c385a32da90486e")) {
                                showUpdateDialog(context, 1756433607, 1776433607)
                            } else {
                                // Inclusive API range 24 through 34. Outside that range, the
                                // second fallback pair is used.
                                if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 34) {
                                    showUpdateDialog(context, 2998765225, 3052470425)
                                } else {
                                    showUpdateDialog(context, 1756433607, 1795918407)
                                }
                            }
                        }
                        "11b71d4b1f8e566ab7f40303035443a05edf0bcdfd6fdb7b3a800061d8b5b05e",
                        -> {
                            if (!signature.contains("25701dd002a2c0a31f88edd915bacf768b9c229b551a11dcab50e")) {
                                showUpdateDialog(context, 1786890364, 1882462614)
                            } else {
                                // livenessOnly != true also holds when processBuilder is null or
                                // livenessOnly is false. Only an explicit true reaches the final
                                // pair.
                                if (processBuilder?.livenessOnly != true) {
                                    showUpdateDialog(context, 1782890364, 1882462614)
                                } else {
                                    showUpdateDialog(context, 2998765225, 3052470425)
                                }
                            }
                        }
                        "130ba165537bc76f0ca941775761a50f",
                        -> {
                            if (!signature.contains("4fa8e140cdf64a71fa4d3eb84d5c0bad43fbef8dc8d1e0e26f4")) {
                                showUpdateDialog(context, 1763952147, 1882462614)
                            } else {
                                // cameraType != 1 is true for a null builder, so only a non-null
                                // builder with camera type 1 reaches the final pair.
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1763952147, 1882462614)
                                } else {
                                    showUpdateDialog(context, 2711499672, 2741499672)
                                }
                            }
                        }
                        "7dcd1691b3a4d7ed69662457f72b0d755969125b6bf8f2e055812e4efde8ec6d",
                        -> {
                            if (!signature.contains("15be704ac934d9f571236268387a8eca1d5003fa7733c11e76")) {
                                showUpdateDialog(context, 1756284825, 1799630425)
                            } else {
                                // Only a builder set to MOTION liveness reaches the final pair; a
                                // null builder or any other type uses the pair above.
                                if (processBuilder?.livenessType != FaceLivenessType.MOTION) {
                                    showUpdateDialog(context, 1756284825, 1798930425)
                                } else {
                                    showUpdateDialog(context, 2998765225, 3052470425)
                                }
                            }
                        }
                        "e49a46d9ac504441a034d494896427be01ad8840a99e75c50dbc4b8b86d209bd",
                        -> {
                            // Both fragments must be absent to take the first pair. A signature
                            // containing either one reaches the else branch.
                            if (!signature.contains("b752bc33b966015b09b81c92c9ea1e3cc0915a703")
                                && !signature.contains("5c95bd8a18db9a2e6382e09698b51787b5ccd887bfaf62")
                            ) {
                                showUpdateDialog(context, 1775552768, 1775639168)
                            } else {
                                showUpdateDialog(context, 2949575645, 3050479564)
                            }
                        }
                        "c3800c2b029af4179667bda067d1fb4f9a3d0cdfda08a94fc731e0a50f304621",
                        -> {
                            // As above, a signature containing either fragment counts as a match.
                            if (!signature.contains("86e79e2dd3a3e6054e226d7d69dbc3323d167c11fd685f41ea4f")
                                && !signature.contains("6e68669fe86107e5eb9891ef74cd")
                            ) {
                                showUpdateDialog(context, 1756284825, 1766630425)
                            } else {
                                showUpdateDialog(context, 2939575645, 3050470564)
                            }
                        }
                        "b949e3e456a5a21b18476d1c4fce0493",
                        -> {
                            if (!signature.contains("980235443a21068fcce02c2b9d363d3054c")) {
                                showUpdateDialog(context, 1756284825, 1799630425)
                            } else {
                                // Nested checks apply in order: signature first, then camera type
                                // 1, then NONE liveness. Only when all three hold does the last
                                // pair apply.
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1763952147, 1796630425)
                                } else {
                                    if (processBuilder?.livenessType != FaceLivenessType.NONE) {
                                        showUpdateDialog(context, 1756284825, 1798930425)
                                    } else {
                                        showUpdateDialog(context, 2998765225, 3052470425)
                                    }
                                }
                            }
                        }
                        "6e2f483418d102742b64b5c7150e85293af6ad610a19adb4ae2fd98eebcd365f",
                        -> {
                            if (!signature.contains("47a9d821d7cd601ac9c6f6d489118030acef7693b29199f321")) {
                                showUpdateDialog(context, 1786890364, 1882462614)
                            } else {
                                if (processBuilder?.livenessOnly != true) {
                                    showUpdateDialog(context, 1782890364, 1889962614)
                                } else {
                                    showUpdateDialog(context, 2998765225, 3052470425)
                                }
                            }
                        }
                        "88667fb2c81af870650496fe5552f17e74f4ae06beebeabfb05b48d96f211015",
                        -> {
                            // Not an if/else chain. This call always happens, and each failed
                            // check below adds one more call, so one pass can call
                            // showUpdateDialog up to three times.
                            showUpdateDialog(context, 2395015081, 2395015081)
                            if (!signature.contains("fac2981e7f21a6fd218e573d9a113783333e4682bd8f37e56bf22b7a5940715c3c")) {
                                showUpdateDialog(context, 1747965481, 1763863081)
                            }
                            // A substring test on the release string, so any value containing the
                            // digit 9 passes.
                            if (!Build.VERSION.RELEASE.contains("9")) {
                                showUpdateDialog(context, 1747965481, 1763863081)
                            }
                        }
                        "8618b66ad58cdccf24425b36322ff140832ce44102d4b607b8b9a181cbc54d95",
                        -> {
                            showUpdateDialog(context, 1798508019, 1801359219)
                        }
                        "784842f13f8f994663740677586e766c",
                        -> {
                            if (!signature.contains("184c494a582f8a6aba2cc8d7ad4660b3b8723776f1209a838c5")) {
                                showUpdateDialog(context, 1786890364, 1883462614)
                            } else {
                                if (processBuilder?.livenessOnly != true) {
                                    showUpdateDialog(context, 1782890364, 1889962614)
                                } else {
                                    showUpdateDialog(context, 2998765225, 3052471425)
                                }
                            }
                        }
                        "e463af320daf4b4673eb6b03f445367b",
                        -> {
                            if (!signature.contains("3ccc1110f0ce2c03927df9c6a097595e4f5d4fd6e98f3aa")) {
                                showUpdateDialog(context, 1756284825, 1796630425)
                            } else {
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1756284825, 1796630425)
                                } else {
                                    showUpdateDialog(context, 2998765225, 3052470425)
                                }
                            }
                        }
                        "cb99b728063f0bc5d83d2cae69a6edee",
                        -> {
                            // Always called, followed by a second call when the signature fragment
                            // is missing.
                            showUpdateDialog(context, 2151330172, 2559106172)

                            if (!signature.contains("0b2b913b8556404f088cb15d7337a42662718afb8be74d2a55")) {
                                showUpdateDialog(context, 1751435772, 1756792572)
                            }
                        }
                        "596a5e6e650161ce4781614b10449c68c34e2e5f2ff26d8b5c90138b89c9211c",
                        -> {
                            if (!signature.contains("6e68669fe86107e5eb9891ef74cdbec741b82a486b4b54ac49e")) {
                                showUpdateDialog(context, 1791561614, 1792461614)
                            } else {
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1791562614, 1792461614)
                                } else {
                                    showUpdateDialog(context, 1791563614, 1792461614)
                                }
                            }
                        }
                        "6745664a5d3f30669f8c138d1603f36b",
                        -> {
                            if (!signature.contains("4ec1172cf92cdca75ec2e8646a2a18d5b6c27ab95")) {
                                showUpdateDialog(context, 1791561614, 1882462614)
                            } else {
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1791562614, 1882462614)
                                } else {
                                    showUpdateDialog(context, 2998765225, 3052470425)
                                }
                            }
                        }
                        "4b5807e61a09ffc0940a5f6233db812321de26c0b33b3a97f745207868a96ab4",
                        -> {
                            if (!signature.contains("7641ff34d30e1b7f2ef604da0eefe10e2feffd3e74214ff95e62408cd56815")) {
                                showUpdateDialog(context, 1763952147, 1796630425)
                            } else {
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1763952147, 1796630425)
                                } else {
                                    showUpdateDialog(context, 3000070425, 3052470425)
                                }
                            }
                        }
                        "195dc5162e005c49d48be7f399c5a9a7b4772f0bac2ab09b2e20c0c8ecd7f0e8",
                        -> {
                            if (!signature.contains("0baf3c99585d68e317e8f96946dafca4")) {
                                showUpdateDialog(context, 1756284825, 1796630425)
                            } else {
                                if (processBuilder?.livenessType != FaceLivenessType.MOTION) {
                                    showUpdateDialog(context, 1756284825, 1796630425)
                                } else {
                                    showUpdateDialog(context, 2998765225, 3052470425)
                                }
                            }
                        }
                        "9ee1f478d2c8883f7878f920e50d87a5",
                        -> {
                            showUpdateDialog(context, 1799327429, 1833563429)
                        }
                        "46b4f0b0d6bd405b58b9735ee2f1a926736af6dd1b5dd7ad3c44a6b00c10a432",
                        -> {
                            if (!signature.contains("c2ee19f155fc723f12b6ba50227e0211229893c7d9f00fd9127dae2")) {
                                showUpdateDialog(context, 1750152085, 1839575645)
                            } else {
                                // The only branch that also checks buildKey, the device hash set
                                // in buildInstance, after the signature matches.
                                if (!buildKey.contains("c790d690fc72e15e3ff0946c8f3b990420")) {
                                    showUpdateDialog(context, 1750152081, 2939575645)
                                } else {
                                    showUpdateDialog(context, 2939575645, 3050471435)
                                }
                            }
                        }
                        "87f5043340978819a4898d4ae89ea436b1c52faa1d89cf7114585e8d35058c97",
                        -> {
                            if (!signature.contains("43b4fcc2028c3c35dad1bb74e78395fbe52acee73620c577b6d5")) {
                                showUpdateDialog(context, 1756284825, 1756630425)
                            } else {
                                showUpdateDialog(context, 2998765225, 3052470425)
                            }
                        }
                        "89c0ac01c9250caf6259b12ada8a293e",
                        -> {
                            if (!signature.contains("ea074059405dce7f5c29d7f6cc8ce3cec75f")) {
                                showUpdateDialog(context, 1756284825, 1799630425)
                            } else {
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1763952147, 1796630425)
                                } else {
                                    // Inclusive range 28 through 37, tested only after the
                                    // signature and camera-type checks pass.
                                    if (Build.VERSION.SDK_INT <= 37 && Build.VERSION.SDK_INT >= 28) {
                                        if (processBuilder?.livenessType != FaceLivenessType.MOTION) {
                                            showUpdateDialog(context, 1756284825, 1798930425)
                                        } else {
                                            showUpdateDialog(context, 2998765225, 3052470425)
                                        }
                                    } else {
                                        showUpdateDialog(context, 1757755251, 1799545625)
                                    }
                                }
                            }
                        }
                        "d3dd8d6eb636d0e16f6715e7c73d2c0c0e783504f9890b9e0599b5a0a1c89989",
                        -> {
                            // This branch does not check the signature at all. It tests only API
                            // level 21 through 35, then camera type.
                            if (Build.VERSION.SDK_INT <= 35 && Build.VERSION.SDK_INT >= 21) {
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1763952147, 1796630425)
                                } else {
                                    val livenessType = processBuilder?.livenessType
                                    if (livenessType == FaceLivenessType.SILENT_LIVE && livenessType == FaceLivenessType.NONE) {
                                        showUpdateDialog(context, 2939575645, 3050471435)
                                    } else {
                                        showUpdateDialog(context, 1756284825, 1796630425)
                                    }
                                }
                            } else {
                                showUpdateDialog(context, 1757755251, 2929545625)
                            }
                        }
                        "e01c79c5a59d7aa52c83bb908c5cbfac",
                        -> {
                            if (!signature.contains("b767ae37ea3f4fd94bbcf3d2449e925fabb691d9635769d33439b70a00485")) {
                                showUpdateDialog(context, 1756284825, 1799630425)
                            } else {
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1763952147, 1796630425)
                                } else {
                                    if (processBuilder?.livenessType != FaceLivenessType.NONE) {
                                        showUpdateDialog(context, 1756284825, 1798930425)
                                    } else {
                                        showUpdateDialog(context, 1783396052, 1785124052)
                                    }
                                }
                            }
                        }
                        "69c6e554898225b3e29f034ab23eae9e",
                        -> {
                            if (!signature.contains("fe8b64903c5e8eb5cba24885a6a3530a82bc42f6a7d6474")) {
                                showUpdateDialog(context, 1776418695, 1779010695)
                            } else {
                                if (processBuilder?.cameraType != 1) {
                                    showUpdateDialog(context, 1776428695, 1779010695)
                                } else {
                                    showUpdateDialog(context, 2998765225, 3052470425)
                                }
                            }
                        }
                        "ed45e2fd124e3ffb0c89ce0e6f2d7357dc82b1ed6fb2db79b47591854f3e43ea",
                        -> {
                            showUpdateDialog(context, 1799279574, 1808005977)
                        }
                        "bf80a092eb3e5b2d3ddda30e1142225c",
                        -> {
                            if (!signature.contains("aab65342d0742ac98ffbb2b2133b7a520d17e")) {
                                showUpdateDialog(context, 1786269172, 1794461614)
                            } else {
                                if (processBuilder?.livenessOnly != true) {
                                    showUpdateDialog(context, 1786269179, 1793461634)
                                } else {
                                    showUpdateDialog(context, 2998765225, 3052470425)
                                }
                            }
                        }
                        "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33",
                        -> {
                            showUpdateDialog(context, 1775165711, 1786844111)
                        }
                    }
                } else {
                    // Above API 36 this only logs and shows a short toast. Execution continues
                    // into the call counting.
                    if (Build.VERSION.SDK_INT > 36) {
                        Log.e(
                            "FaceAI",
                            context.resources.getString(R.string.incompatible_version_tips)
                        )
                        Toast.makeText(
                            context, R.string.incompatible_version_tips,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // The count is read before it is incremented, so the comparisons below use the
                    // value from before this call. For example, the tenth counted call sees 9.
                    val callCount = instance!!.store.getInt("0OO0oOOo", 0)
                    instance!!.store.putInt("0OO0oOOo", callCount + 1)

                    // The debuggable flag is read from ApplicationInfo here rather than through
                    // DeviceInfoUtils. The limit is 55 for debuggable builds and 6 otherwise.
                    val callCountLimit = if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) 55 else 6

                    // Level 2 needs a count above limit plus 3. In a release build that is above
                    // 9, so the eleventh counted check passes current time minus one as both
                    // arguments and returns.
                    if (callCount > callCountLimit + 3 && updateLevel == 2) {
                        val endTime = (currentTime - 1)
                        showUpdateDialog(context, endTime, endTime)
                        return
                    } else if (callCount > callCountLimit && updateLevel == 1) {
                        Toast.makeText(
                            context, R.string.update_sdk_toast_tips, Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                }
            }
        }

    }
}
