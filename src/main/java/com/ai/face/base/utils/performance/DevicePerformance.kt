/*
 * Rates the device as low, middle or high by combining a memory score, a CPU score (core count
 * plus peak clock) and an Android version score into one weighted total. getDevicePerformance
 * returns the level stored in shared preferences when the stored cache version matches
 * CACHE_VERSION. Otherwise it evaluates the level and stores it. reEvaluatePerformance always
 * evaluates and overwrites the stored level. The peak CPU clock is read per core from sysfs, with
 * /proc/cpuinfo as the fallback. getGpuName reads the GL renderer string through an offscreen
 * surface and guesses from build strings if that throws.
 */
package com.ai.face.base.utils.performance

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES20
import android.os.Build
import androidx.annotation.Keep
import app.face.core.ConfigLoader
import app.face.core.EglPbufferSurface
import app.face.core.OffscreenSurface
import java.io.File

@Keep
object DevicePerformance {

    const val DEVICE_PERFORMANCE_UNKNOWN = -1
    const val DEVICE_PERFORMANCE_LOW = 0
    const val DEVICE_PERFORMANCE_MIDDLE = 1
    const val DEVICE_PERFORMANCE_HIGH = 2

    private const val TAG = "DevicePerformance"
    private const val SP_NAME = "device_performance_cache"
    private const val SP_KEY_LEVEL = "perf_level"
    private const val SP_KEY_VERSION = "cache_version"
    private const val CACHE_VERSION = 2

    private const val MEMORY_THRESHOLD_LOW = 2000L
    private const val MEMORY_THRESHOLD_MIDDLE = 4000L
    private const val MEMORY_THRESHOLD_HIGH = 6000L

    private const val CPU_FREQ_LOW = 1800
    private const val CPU_FREQ_MIDDLE = 2200
    private const val CPU_FREQ_HIGH = 2600

    private const val CPU_CORE_LOW = 4

    private fun evaluatePerformance(context: Context): Int {
        val memoryScore = getMemoryScore(context)
        val cpuScore = getCpuScore()
        val sdkScore = getSdkScore()
        // The total ranges from 0 to 3.8 (memory 4×0.4, CPU 4×0.5, SDK 2×0.1). For example, 4000
        // MB memory gives 1, 8 cores at 2400 MHz give 1+2=3, and API 29 gives 2, so
        // 0.4+1.5+0.2=2.1, which is middle.
        val totalScore = memoryScore * 0.4f + cpuScore * 0.5f + sdkScore * 0.1f
        return when {
            totalScore < 1.5f -> DEVICE_PERFORMANCE_LOW
            totalScore < 3.0f -> DEVICE_PERFORMANCE_MIDDLE
            else -> DEVICE_PERFORMANCE_HIGH
        }
    }

    private fun getMemoryScore(context: Context): Int {
        val totalMemory = getTotalMemory(context)
        return when {
            // Thresholds are in MB. A failed memory read returns -1, which lands in the lowest
            // band. The score skips 3 and jumps from 2 to 4 above 6000 MB.
            totalMemory <= MEMORY_THRESHOLD_LOW -> 0
            totalMemory <= MEMORY_THRESHOLD_MIDDLE -> 1
            totalMemory <= MEMORY_THRESHOLD_HIGH -> 2
            else -> 4
        }
    }

    private fun getCpuScore(): Int {
        val coreCount = getCpuCoreCount()
        val maxFreqMHz = getMaxCpuFreqMHz()
        // Only more than four cores adds a point, so the CPU score is at most 1+3=4.
        val coreScore = if (coreCount <= CPU_CORE_LOW) 0 else 1
        val freqScore = when {
            // Frequency unknown: assume a middle score
            maxFreqMHz <= 0 -> 1
            maxFreqMHz <= CPU_FREQ_LOW -> 0
            maxFreqMHz <= CPU_FREQ_MIDDLE -> 1
            maxFreqMHz <= CPU_FREQ_HIGH -> 2
            else -> 3
        }
        return coreScore + freqScore
    }

    private fun getSdkScore(): Int {
        val sdkInt = Build.VERSION.SDK_INT
        return when {
            sdkInt < Build.VERSION_CODES.O -> 0
            sdkInt < Build.VERSION_CODES.Q -> 1
            else -> 2
        }
    }

    private fun getMaxCpuFreqMHz(): Int {
        // Values are kept in kHz here, the unit sysfs reports, and converted to MHz at the end.
        var maxFreq = 0L
        try {
            val coreCount = getCpuCoreCount()
            for (i in 0 until coreCount) {
                val coreFreq = readCpuFreqFromSysfs(i)
                if (coreFreq > maxFreq) {
                    maxFreq = coreFreq
                }
            }
        } catch (_: Throwable) {
            // Falls back to /proc/cpuinfo below
        }
        if (maxFreq <= 0) {
            maxFreq = readMaxFreqFromCpuInfo()
        }
        // For example, 2400000 kHz becomes 2400 MHz. A result of 0 means no source gave a value,
        // and getCpuScore treats it as unknown.
        return (maxFreq / 1000).toInt()
    }

    private fun readCpuFreqFromSysfs(coreIndex: Int): Long {
        // scaling_max_freq is read only when cpuinfo_max_freq is missing, unreadable, non-numeric
        // or not positive.
        val paths = listOf(
            "/sys/devices/system/cpu/cpu$coreIndex/cpufreq/cpuinfo_max_freq",
            "/sys/devices/system/cpu/cpu$coreIndex/cpufreq/scaling_max_freq"
        )
        for (path in paths) {
            try {
                val file = File(path)
                if (!file.exists() || !file.canRead()) continue
                val content = file.readText().trim()
                val freq = content.toLongOrNull() ?: continue
                if (freq > 0) return freq
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    private fun readMaxFreqFromCpuInfo(): Long {
        return try {
            val cpuInfo = File("/proc/cpuinfo").readText()
            var maxFreq = 0L
            // Only the integer part of each MHz entry is captured. It is multiplied to kHz so the
            // result uses the same unit as the sysfs values.
            Regex("cpu MHz\\s*:\\s*(\\d+)").findAll(cpuInfo).forEach { match ->
                val freqMHz = match.groupValues[1].toLongOrNull() ?: 0L
                val freqKHz = freqMHz * 1000
                if (freqKHz > maxFreq) maxFreq = freqKHz
            }
            if (maxFreq == 0L) {
                // Rough estimate from BogoMIPS when no MHz entry is present
                Regex("BogoMIPS\\s*:\\s*([\\d.]+)").findAll(cpuInfo).forEach { match ->
                    val bogoMips = match.groupValues[1].toDoubleOrNull() ?: 0.0
                    // This yields kHz, so BogoMIPS 38.40 gives 19200 kHz, which later becomes 19
                    // MHz.
                    val estimatedFreq = (bogoMips * 500).toLong()
                    if (estimatedFreq > maxFreq) maxFreq = estimatedFreq
                }
            }
            maxFreq
        } catch (_: Throwable) {
            0L
        }
    }

    private fun inferGpuFromBuild(): String {
        val hardware = Build.HARDWARE.lowercase()
        val board = Build.BOARD.lowercase()
        val combined = "$hardware $board"
        return when {
            // The first matching branch wins. Because "sm" is a short substring, any string
            // reaching that branch that contains it is labelled Adreno. The result is empty when
            // nothing matches.
            combined.contains("mt6") && (combined.contains("mt6735") || combined.contains("mt6737") ||
                    combined.contains("mt6739") || combined.contains("mt6580")) -> "PowerVR Rogue (inferred)"
            combined.contains("exynos7") || combined.contains("s5e7") -> "Mali-G (inferred)"
            combined.contains("qcom") || combined.contains("msm") ||
                    combined.contains("sm") -> "Adreno (inferred)"
            combined.contains("kirin") -> "Mali (inferred)"
            else -> ""
        }
    }

    fun getDevicePerformance(context: Context): Int {
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        // -1 means nothing is stored. Changing CACHE_VERSION makes every stored level ignored and
        // recomputed once.
        val savedVersion = sp.getInt(SP_KEY_VERSION, -1)
        if (savedVersion == CACHE_VERSION) {
            return sp.getInt(SP_KEY_LEVEL, DEVICE_PERFORMANCE_MIDDLE)
        }
        val level = evaluatePerformance(context)
        // apply() writes in the background, so a crash right after this may lose the stored level
        // and it will be evaluated again.
        sp.edit()
            .putInt(SP_KEY_LEVEL, level)
            .putInt(SP_KEY_VERSION, CACHE_VERSION)
            .apply()
        return level
    }

    fun reEvaluatePerformance(context: Context): Int {
        val level = evaluatePerformance(context)
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
            .putInt(SP_KEY_LEVEL, level)
            .putInt(SP_KEY_VERSION, CACHE_VERSION)
            .apply()
        return level
    }

    fun getTotalMemory(context: Context): Long {
        return try {
            val memInfo = ActivityManager.MemoryInfo()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.getMemoryInfo(memInfo)
            // Bytes to MB
            memInfo.totalMem.ushr(20)
        } catch (_: Throwable) {
            -1L
        }
    }

    fun getCpuCoreCount(): Int {
        return try {
            val dir = File("/sys/devices/system/cpu/")
            // Counts only entries named cpu plus digits, such as cpu0 to cpu7, so siblings like
            // cpufreq and cpuidle are excluded. A null listing falls back to availableProcessors,
            // and the result is never below 1.
            val files = dir.listFiles { pathname ->
                Regex("cpu\\d+").matches(pathname.name)
            }
            val count = files?.size ?: Runtime.getRuntime().availableProcessors()
            if (count < 1) 1 else count
        } catch (_: Throwable) {
            Runtime.getRuntime().availableProcessors().let { if (it < 1) 1 else it }
        }
    }

    fun getGpuName(): String {
        var dummySurface: EglPbufferSurface? = null
        var configLoader: ConfigLoader? = null
        return try {
            dummySurface = OffscreenSurface()
            configLoader = ConfigLoader(dummySurface)
            // If glGetString returns null, the result is an empty string rather than the
            // build-based guess. Only an exception reaches inferGpuFromBuild.
            configLoader.core.attach(configLoader.eglConfig)
            GLES20.glGetString(GLES20.GL_RENDERER) ?: ""
        } catch (e: Exception) {
            inferGpuFromBuild()
        } finally {
            // Resources are released in reverse creation order, each inside its own try, so a
            // failure in one still lets the other run.
            try { configLoader?.release() } catch (_: Exception) {}
            try { dummySurface?.release() } catch (_: Exception) {}
        }
    }

    @Deprecated("Use getMaxCpuFreqMHz() instead", ReplaceWith("getMaxCpuFreqMHz().toLong() * 1000"))
    fun getMaxCpuFreq(): Long {
        // The round trip through MHz drops sub-MHz detail, so 1804800 kHz comes back as 1804000.
        return getMaxCpuFreqMHz().toLong() * 1000
    }
}
