/*
 * Turns a millisecond count into compact text such as 1h 2m 5s, leaving out units that are zero.
 */
package games.dmg.spigotstealth;

public final class StealthProgressFormatter {
    private StealthProgressFormatter() {}

    public static String duration(long milliseconds) {
        // Negative input counts as zero and leftover milliseconds are dropped: 3,725,999 ms gives
        // 3725 s, which formats as 1h 2m 5s.
        long totalSeconds = Math.max(0, milliseconds) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder formatted = new StringBuilder();
        if (hours > 0) {
            formatted.append(hours).append('h');
        }
        if (minutes > 0) {
            appendSpace(formatted);
            formatted.append(minutes).append('m');
        }
        // Seconds are also written when nothing else was, so 0 ms and 999 ms both give 0s.
        if (seconds > 0 || formatted.length() == 0) {
            appendSpace(formatted);
            formatted.append(seconds).append('s');
        }
        return formatted.toString();
    }

    private static void appendSpace(StringBuilder value) {
        if (value.length() > 0) {
            value.append(' ');
        }
    }
}
