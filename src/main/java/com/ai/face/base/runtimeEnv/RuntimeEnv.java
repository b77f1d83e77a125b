/*
 * Checks the runtime environment and answers each question with a boolean: root, emulator, HTTP
 * proxy, debugger and hooking. The root and hook checks each build a string of per-probe codes and
 * report a hit when any code is nonzero. The emulator check walks groups of probes in a fixed
 * order and stops at the first group whose flag count passes its threshold. The root and emulator
 * detectors are created on first use and kept in static instance fields, so later calls reuse
 * them. The emulator verdict is left in the detector's shared detected field.
 */
package com.ai.face.base.runtimeEnv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;

import core.BitCounter;
import app.face.core.DebugDetector;
import core.EmulatorDetector;
import app.face.core.InstalledPackageScanner;
import core.RootDetector;

public class RuntimeEnv {
    public static boolean isRoot(Context context) {
        // The detector is created on first use and reused by every later call through its static
        // instance field.
        if (RootDetector.instance == null) {
            RootDetector.instance = new RootDetector();
        }
        RootDetector detector = RootDetector.instance;
        StringBuilder result = new StringBuilder();

        // 已安装的 root 相关应用，每个包一位标记
        StringBuffer packageFlags = new StringBuffer();
        // One character per entry in rootPackages: 1 when a launcher activity resolved on the
        // device belongs to that package, otherwise 0. With three entries and only the second
        // installed, this appends 010.
        for (String packageName : detector.rootPackages) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
            String flag = "0";
            for (ResolveInfo info : activities) {
                if (info.activityInfo.packageName.equals(packageName)) {
                    flag = "1";
                    break;
                }
            }
            packageFlags.append(flag);
        }
        result.append(packageFlags.toString());

        // ro.secure 为 0 时视为已 root
        String secure = null;
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; any
            // failure leaves secure null, which maps to 0 below.
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "ro.secure");
            if (value != null) {
                secure = (String) value;
            }
        } catch (Throwable ignored) {
        }
        result.append("0".equals(secure) ? "1" : "0");

        // 常见的 su 路径
        String[] suPaths = new String[]{
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };
        StringBuffer pathFlags = new StringBuffer();
        for (String path : suPaths) {
            File file = new File(path);
            // Eight path flags follow, in the order of suPaths.
            pathFlags.append(file.exists() || file.isDirectory() ? "1" : "0");
        }
        result.append(pathFlags.toString());

        // which su 能找到可执行文件
        String whichFlag;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Only the first output line is read: any output from which counts as found, while
                // an empty stream yields 0.
                whichFlag = reader.readLine() != null ? "1" : "0";
            } finally {
                process.destroy();
            }
        } catch (Throwable e) {
            // A failure to start the process, for example when which is absent, also yields 0.
            whichFlag = "0";
        }
        // The final string is the package flags, the ro.secure flag, eight path flags and the
        // which flag; a single 1 anywhere makes the result true.
        return result.append(whichFlag).toString().contains("1");
    }

    public static boolean isEmulator(Context context) {
        if (EmulatorDetector.instance == null) {
            EmulatorDetector.instance = new EmulatorDetector();
        }
        EmulatorDetector detector = EmulatorDetector.instance;
        detector.collectEnvironmentFlags(context);
        // 依次检查各组特征，命中即判定为模拟器
        if (BitCounter.countFlags(EmulatorDetector.scanFiles(detector.primaryFiles) + "-"
                + InstalledPackageScanner.scanPackages(context, detector.primaryPackages)) > 2) {
            // The file and package results are joined with a hyphen into one string before
            // counting, and more than two counted flags is enough for this group. Each later
            // branch is tried only when every earlier group stayed at or below its threshold.
            detector.detected = true;
            // The scans are run again here and their return values are dropped; only detected
            // carries the verdict.
            EmulatorDetector.scanFiles(detector.primaryFiles);
            InstalledPackageScanner.scanPackages(context, detector.primaryPackages);
        } else if (BitCounter.countFlags(EmulatorDetector.scanFiles(detector.secondaryFiles) + "-"
                + InstalledPackageScanner.scanPackages(context, detector.secondaryPackages)) > 2) {
            detector.detected = true;
            EmulatorDetector.scanFiles(detector.secondaryFiles);
            InstalledPackageScanner.scanPackages(context, detector.secondaryPackages);
        } else if (BitCounter.countFlags(detector.collectDeviceFlags(context)) > 2) {
            if (BitCounter.countFlags(EmulatorDetector.scanFiles(detector.fallbackFiles)) > 0) {
                detector.detected = true;
                EmulatorDetector.scanFiles(detector.fallbackFiles);
            } else {
                detector.detected = true;
                detector.collectDeviceFlags(context);
            }
        } else if (BitCounter.countFlags(detector.collectBuildFlags(context)) > 2) {
            detector.detected = true;
            detector.collectBuildFlags(context);
        } else if (BitCounter.countFlags(detector.collectTelephonyFlags(context)) > 2) {
            // As with the device group, both outcomes set detected once the telephony group passes.
            if (BitCounter.countFlags(EmulatorDetector.scanFiles(detector.qemuFiles) + "-"
                    + InstalledPackageScanner.scanSystemPackages(context, detector.qemuPackages)) > 2) {
                detector.detected = true;
                EmulatorDetector.scanFiles(detector.qemuFiles);
                InstalledPackageScanner.scanSystemPackages(context, detector.qemuPackages);
            } else {
                detector.detected = true;
                detector.collectTelephonyFlags(context);
            }
        } else if (BitCounter.countFlags(detector.collectSystemFlags(context)) > 2) {
            detector.detected = true;
            detector.collectSystemFlags(context);
        } else if (BitCounter.countFlags(EmulatorDetector.scanFiles(detector.extraFiles) + "-"
                + InstalledPackageScanner.scanPackages(context, detector.extraPackages)) > 2) {
            detector.detected = true;
            EmulatorDetector.scanFiles(detector.extraFiles);
            InstalledPackageScanner.scanPackages(context, detector.extraPackages);
        } else if (BitCounter.countFlags(EmulatorDetector.scanFiles(detector.otherFiles) + "-"
                + InstalledPackageScanner.scanPackages(context, detector.otherPackages)) > 2) {
            detector.detected = true;
            EmulatorDetector.scanFiles(detector.otherFiles);
            InstalledPackageScanner.scanPackages(context, detector.otherPackages);
        } else if (BitCounter.countFlags(detector.collectPropertyFlags(context)) >= 2) {
            detector.detected = true;
            detector.collectPropertyFlags(context);
        } else if (BitCounter.countFlags(detector.collectEnvironmentFlags(context)) > 5) {
            detector.detected = true;
            detector.collectEnvironmentFlags(context);
        } else {
            // Set explicitly because detected lives on the shared singleton and would otherwise
            // keep a true from an earlier call.
            detector.detected = false;
        }
        return detector.detected;
    }
    /**
     * Reads the JVM-wide http.proxyHost and http.proxyPort properties rather than any network
     * setting, and the context is not used. A missing port becomes -1, so the result is true only
     * when the host is non-empty and the port is set, for example to 8080.
     */
    public static boolean isWifiProxy(Context context) {
        String proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        int proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        return (!TextUtils.isEmpty(proxyAddress)) && (proxyPort != -1);
    }

    public static boolean isMultipleApp(Context context) {
        return false;
    }

    public static boolean isDebug(Context context) {
        // Delegates entirely to the DebugDetector singleton.
        return DebugDetector.INSTANCE.isBeingDebugged(context);
    }

    /**
     * There are three slots: installed packages, libraries mapped into this process, and the call
     * stack. The result is true when any slot holds a nonzero code.
     */
    public static boolean isXposedExist(Context context) {
        StringBuilder result = new StringBuilder();

        // 已安装的 Xposed / Substrate 相关应用
        String packageFlag = "0";
        // Package slot codes are 1, 2 or 3 for the first listed package found while walking the
        // installed applications. The walk stops at that match, and a lookup failure leaves 0.
        try {
            List<ApplicationInfo> apps = context.getApplicationContext().getPackageManager()
                    .getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo info : apps) {
                if (info.packageName.equals("de.robv.android.xposed.installer")) {
                    packageFlag = "1";
                    break;
                }
                if (info.packageName.equals("com.saurik.substrate")) {
                    packageFlag = "2";
                    break;
                }
                if (info.packageName.equals("io.va.exposed")) {
                    packageFlag = "3";
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        result.append(packageFlag);

        // 当前进程加载的 so / jar
        HashSet<String> libraries = new HashSet<>();
        // This file lists each memory mapping of the current process, one per line, with the
        // mapped file path as the last space-separated field.
        String mapsPath = "/proc/" + android.os.Process.myPid() + "/maps";
        String mapsFlag = "0";
        try {
            BufferedReader reader = new BufferedReader(new FileReader(mapsPath));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only mappings of .so or .jar files are kept, and the set collapses the many
                    // lines that map the same file into one path.
                    if (line.endsWith(".so") || line.endsWith(".jar")) {
                        libraries.add(line.substring(line.lastIndexOf(" ") + 1));
                    }
                }
                // HashSet iteration order is unspecified, so when both names are present either 1
                // or 2 may be reported.
                for (String library : libraries) {
                    if (library.contains("com.saurik.substrate")) {
                        mapsFlag = "1";
                        break;
                    }
                    if (library.contains("XposedBridge.jar")) {
                        mapsFlag = "2";
                        break;
                    }
                }
            } finally {
                // Closed in finally so an I/O error during the read still releases the file; that
                // error is swallowed and leaves whatever mapsFlag was already set.
                reader.close();
            }
        } catch (Exception ignored) {
        }
        result.append(mapsFlag);

        // 调用栈中的 hook 框架痕迹
        String stackFlag = "0";
        try {
            // Throwing and catching a local exception captures the current thread's stack trace at
            // this point.
            throw new Exception("Deteck hook");
        } catch (Exception e) {
            int zygoteCount = 0;
            for (StackTraceElement element : e.getStackTrace()) {
                // ZygoteInit counts only on its second occurrence, so a normal stack with one
                // zygote frame stays 0. The counter increments only when the class name matches,
                // because && short-circuits.
                if (element.getClassName().equals("com.android.internal.os.ZygoteInit") && ++zygoteCount == 2) {
                    stackFlag = "1";
                    break;
                }
                if (element.getClassName().equals("com.saurik.substrate.MS$2")
                        && element.getMethodName().equals("invoke")) {
                    stackFlag = "2";
                    break;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge")
                        && element.getMethodName().equals("main")) {
                    stackFlag = "3";
                    break;
                }
                if (element.getClassName().equals("de.robv.android.xposed.XposedBridge")
                        && element.getMethodName().equals("handleHookedMethod")) {
                    stackFlag = "4";
                    break;
                }
            }
        }
        // Example: no matching package, a matching jar mapped and a stack with no match give 020,
        // which is not 000, so the method returns true.
        String flags = result.append(stackFlag).toString();
        try {
            // Any nonzero code in a slot is a hit.
            return !flags.equals("000");
        } catch (Throwable e) {
            return false;
        }
    }
}
