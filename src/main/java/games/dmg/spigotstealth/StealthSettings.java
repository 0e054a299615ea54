/*
 * Holds a validated unlock threshold and four player-facing message templates, built by from out
 * of a flat map of configuration keys. Absent keys fall back to defaults. Present values go
 * through the same checks as direct construction: the threshold must be positive, and no message
 * may be null or blank.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;

public record StealthSettings(
    Duration unlockThreshold,
    String progressMessage,
    String unlockedMessage,
    String preparedMessage,
    String concealedMessage
) {
    /**
     * Eight hours, which the formatter shows as 8h.
     */
    private static final long DEFAULT_THRESHOLD_SECONDS = 28_800;

    public StealthSettings(
        Duration unlockThreshold,
        String progressMessage,
        String unlockedMessage,
        String preparedMessage,
        String concealedMessage
    ) {
        Objects.requireNonNull(unlockThreshold, "unlockThreshold");
        // A configured value of 0 or less fails here, even though the default is positive.
        if (unlockThreshold.isZero() || unlockThreshold.isNegative()) {
            throw new IllegalArgumentException("unlock-threshold-seconds must be positive");
        }
        // The parameters are checked and reassigned before the fields are set, so the record
        // stores only validated values.
        progressMessage = requireMessage(progressMessage, "messages.progress");
        unlockedMessage = requireMessage(unlockedMessage, "messages.unlocked");
        preparedMessage = requireMessage(preparedMessage, "messages.prepared");
        concealedMessage = requireMessage(concealedMessage, "messages.concealed");
        this.unlockThreshold = unlockThreshold;
        this.progressMessage = progressMessage;
        this.unlockedMessage = unlockedMessage;
        this.preparedMessage = preparedMessage;
        this.concealedMessage = concealedMessage;
    }

    public static StealthSettings from(Map<String, ?> values) {
        Objects.requireNonNull(values, "values");
        // The value is read in seconds, so 3600 becomes a one-hour Duration.
        long thresholdSeconds = longValue(values, "unlock-threshold-seconds", DEFAULT_THRESHOLD_SECONDS);
        return new StealthSettings(
            Duration.ofSeconds(thresholdSeconds),
            stringValue(
                values,
                "messages.progress",
                "Stealth progress: {progress} / {target} ({remaining} remaining)"
            ),
            stringValue(
                values,
                "messages.unlocked",
                "You unlocked Stealth! Drink an invisibility potion and log out while invisible."
            ),
            stringValue(values, "messages.prepared", "Your next login will be concealed."),
            stringValue(values, "messages.concealed", "Stealth is active for this session.")
        );
    }

    private static long longValue(Map<String, ?> values, String key, long fallback) {
        Object value = values.get(key);
        if (value == null) {
            return fallback;
        }
        // Any Number is accepted, and longValue truncates fractions, so 90.7 becomes 90.
        if (value instanceof Number number) {
            return number.longValue();
        }
        // A non-numeric value, such as the text "3600", is rejected rather than parsed.
        throw new IllegalArgumentException(key + " must be a number");
    }

    private static String stringValue(Map<String, ?> values, String key, String fallback) {
        Object value = values.get(key);
        // Non-string values are turned into text, so the number 5 becomes "5"; only an absent or
        // null value uses the fallback.
        return value == null ? fallback : String.valueOf(value);
    }

    private static String requireMessage(String value, String key) {
        Objects.requireNonNull(value, key);
        // Blank means empty or whitespace only, and the key names the setting in the error.
        if (value.isBlank()) {
            throw new IllegalArgumentException(key + " must not be blank");
        }
        return value;
    }
}
