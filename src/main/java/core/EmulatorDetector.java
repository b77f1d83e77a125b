/*
 * Probes the device for emulator traces and reports each check as one character, "1" for a hit and
 * "0" for a miss. The path arrays feed scanFiles, which gives one flag per entry in array order,
 * while the package arrays are only held here. Each collect method reads one source and joins a
 * fixed number of flags, so a position in its string always stands for the same check: sensors and
 * features, Build identity, build details, telephony, /proc files, or system properties. The
 * private helpers catch every Throwable and return null or an empty string, and each flag check
 * scores either of those as a miss.
 */
package core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Scanner;

/**
 * Emulator traces grouped by emulator family. Every probe writes one character, "1" for a hit and
 * "0" otherwise, and RuntimeEnv counts the hits of each group with BitCounter.
 */
public final class EmulatorDetector {
    public static EmulatorDetector instance;

    public boolean detected = false;

    // BlueStacks
    public final String[] primaryFiles = {
            "/data/bluestacks.prop", "/system/bin/bstfolder", "/system/bin/bstshutdown",
            "/sdcard/windows/BstSharedFolder"
    };
    public final String[] primaryPackages = {
            "com.bluestacks.appmart", "com.bluestacks.home", "com.bluestacks.settings",
            "com.bluestacks.BstCommandProcessor"
    };
    // Nox
    public final String[] secondaryFiles = {
            "/system/bin/nox-prop", "/system/bin/nox-vbox-sf", "/system/lib/libnoxspeedup.so",
            "/fstab.nox", "/init.nox.rc", "/ueventd.nox.rc"
    };
    public final String[] secondaryPackages = {"com.bignox.app", "com.bignox.appcenter", "com.vphone.launcher"};
    // x86 virtual machine images, checked once the device identity already looks emulated
    public final String[] fallbackFiles = {
            "/ueventd.android_x86.rc", "/x86.prop", "/ueventd.ttVM_x86.rc", "/init.ttVM_x86.rc",
            "/fstab.ttVM_x86", "/fstab.vbox86", "/init.vbox86.rc", "/ueventd.vbox86.rc"
    };
    // The SDK emulator (QEMU / goldfish); its packages count only as system apps
    public final String[] qemuFiles = {
            "/dev/socket/qemud", "/dev/qemu_pipe", "/dev/goldfish_pipe", "/sys/qemu_trace",
            "/system/bin/qemu-props", "/system/lib/libc_malloc_debug_qemu.so"
    };
    public final String[] qemuPackages = {
            "com.android.emulator.multidisplay", "com.android.emulator.radio.config",
            "com.android.emulator.smoketests"
    };
    // MEmu and MuMu
    public final String[] extraFiles = {
            "/system/bin/microvirt-prop", "/system/bin/microvirtd", "/system/bin/nemuVM-prop",
            "/system/lib/libnemuVMprop.so"
    };
    public final String[] extraPackages = {
            "com.microvirt.tools", "com.microvirt.download", "com.microvirt.launcher",
            "com.mumu.launcher", "com.mumu.store"
    };
    // Genymotion, LDPlayer and Andy
    public final String[] otherFiles = {
            "/dev/socket/genyd", "/dev/socket/baseband_genyd", "/system/bin/ldinit",
            "/system/bin/ldmountsf", "/fstab.andy", "/ueventd.andy.rc"
    };
    public final String[] otherPackages = {
            "com.genymotion.superuser", "com.ldmnq.launcher3", "com.android.flysilkworm"
    };

    /**
     * Only File.exists is tested, so a path that exists but can't be read still counts. For
     * example, {"/x86.prop", "/fstab.vbox86"} with only the second present gives "01", and an
     * empty array gives an empty string.
     */
    public static String scanFiles(String[] files) {
        StringBuilder flags = new StringBuilder();
        for (String path : files) {
            flags.append(new File(path).exists() ? "1" : "0");
        }
        return flags.toString();
    }

    /**
     * Missing sensors and radios, which emulators seldom provide.
     */
    public String collectEnvironmentFlags(Context context) {
        // Eight flags, in this order: light, accelerometer and gyroscope sensors, then camera,
        // Bluetooth, operator name, kernel version and one image file.
        StringBuilder flags = new StringBuilder();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            // A missing SensorManager scores all three sensor flags as hits, the same as a device
            // that lacks each sensor.
            flags.append(sensors == null || sensors.getDefaultSensor(type) == null ? "1" : "0");
        }
        PackageManager pm = context.getPackageManager();
        // The result is inverted, so a device that reports no camera of any facing scores a hit.
        flags.append(flag(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)));
        flags.append(flag(context.getSystemService(Context.BLUETOOTH_SERVICE) == null));
        // networkOperator returns null when telephony is missing or throws, and
        // equalsIgnoreCase(null) is false, so that case scores a miss.
        flags.append(flag("android".equalsIgnoreCase(networkOperator(context))));
        // String.valueOf turns a missing os.version into the text "null" instead of throwing, and
        // that text scores a miss.
        flags.append(flag(String.valueOf(System.getProperty("os.version")).contains("qemu")));
        flags.append(flag(new File("/system/bin/androVM-prop").exists()));
        return flags.toString();
    }

    /**
     * The identity the build reports.
     */
    public String collectDeviceFlags(Context context) {
        // Six flags. Each one ORs its own prefixes or substrings, except the brand flag, which
        // needs both BRAND and DEVICE to start with "generic".
        return flag(Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown"))
                + flag(Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for"))
                + flag(Build.MANUFACTURER.contains("Genymotion"))
                + flag(Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                + flag(Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.startsWith("sdk_") || Build.PRODUCT.contains("vbox86"))
                + flag(oneOf(Build.HARDWARE, "goldfish", "ranchu", "vbox86", "nox", "ttVM_x86"));
    }

    /**
     * Build details of emulator images: test keys, emulator boards and x86 ABIs.
     */
    public String collectBuildFlags(Context context) {
        // The loop ORs across every ABI instead of stopping early. A device that lists both ARM
        // and x86 ABIs still scores a hit.
        boolean x86 = false;
        for (String abi : Build.SUPPORTED_ABIS) {
            x86 |= abi.startsWith("x86");
        }
        // Only BOARD is lower-cased, so its goldfish/ranchu test ignores case while the DEVICE,
        // DISPLAY and HOST tests are case-sensitive.
        String board = Build.BOARD.toLowerCase();
        return flag(Build.TAGS != null && Build.TAGS.contains("test-keys"))
                + flag(board.contains("goldfish") || board.contains("ranchu"))
                + flag(x86)
                + flag(Build.DEVICE.contains("vbox") || Build.DEVICE.startsWith("generic_x86"))
                + flag(Build.DISPLAY.contains("sdk_") || Build.HOST.startsWith("Genymotion"));
    }

    /**
     * The telephony values the SDK emulator ships with.
     */
    public String collectTelephonyFlags(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = null;
        String line1 = null;
        String voiceMail = null;
        // If the telephony service is missing, tm is null and the first call throws. The catch
        // then leaves all three values null, and each later check scores them as a miss.
        try {
            simOperator = tm.getSimOperatorName();
            // Both numbers need READ_PHONE_STATE; without it they stay null.
            line1 = tm.getLine1Number();
            voiceMail = tm.getVoiceMailNumber();
        } catch (Throwable ignored) {
        }
        // Four flags. The first repeats the operator check of collectEnvironmentFlags, so that hit
        // appears in both strings.
        return flag("android".equalsIgnoreCase(networkOperator(context)))
                + flag("android".equalsIgnoreCase(simOperator))
                + flag(line1 != null && line1.startsWith("155552155"))
                + flag("15552175049".equals(voiceMail));
    }

    /**
     * Kernel traces of QEMU and VirtualBox under /proc.
     */
    public String collectSystemFlags(Context context) {
        // Four flags. /proc/modules is read once because two module names are tested in it. A
        // missing or unreadable file reads as empty, so its checks miss.
        String modules = read("/proc/modules");
        return flag(read("/proc/tty/drivers").contains("goldfish"))
                + flag(read("/proc/cpuinfo").contains("Goldfish"))
                + flag(read("/proc/self/mounts").contains("vboxsf"))
                + flag(modules.contains("vboxguest") || modules.contains("vboxsf"));
    }

    /**
     * System properties set by emulator images.
     */
    public String collectPropertyFlags(Context context) {
        // Seven flags. property never returns null, so contains, startsWith and isEmpty chain
        // directly. An unset key reads as an empty string and misses, while the last two flags hit
        // on any non-empty value.
        return flag("1".equals(property("ro.kernel.qemu")))
                + flag("1".equals(property("ro.boot.qemu")))
                + flag(oneOf(property("ro.hardware"), "goldfish", "ranchu", "vbox86"))
                + flag(property("ro.product.model").contains("sdk"))
                + flag(property("ro.product.device").startsWith("generic"))
                + flag(!property("init.svc.qemud").isEmpty())
                + flag(!property("qemu.hw.mainkeys").isEmpty());
    }

    private static String flag(boolean hit) {
        return hit ? "1" : "0";
    }

    /**
     * The code calls candidate.equals(value), so a null value returns false instead of throwing.
     */
    private static boolean oneOf(String value, String... candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String networkOperator(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) by reflection. A missing class or
     * method, a refused call and a null result all give an empty string.
     */
    private static String property(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, key);
            return value != null ? (String) value : "";
        } catch (Throwable e) {
            return "";
        }
    }

    private static String read(String path) {
        // The \\A delimiter matches only at the start of input, so next() returns the whole file
        // as one token. An empty file has no token and gives "". try-with-resources closes the
        // Scanner and its file.
        try (Scanner scanner = new Scanner(new File(path)).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Throwable e) {
            return "";
        }
    }
}
