package core;

/**
 * Counts the hits in a probe result string, where each probe wrote "1" for a hit.
 */
public final class BitCounter {
    public static int countFlags(String flags) {
        int count = 0;
        if (flags == null) {
            return 0;
        }
        for (int i = 0; i < flags.length(); i++) {
            if (flags.charAt(i) == '1') {
                count++;
            }
        }
        return count;
    }
}
