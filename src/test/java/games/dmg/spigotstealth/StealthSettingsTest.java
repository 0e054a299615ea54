/*
 * Checks that StealthSettings.from rejects bad values with an IllegalArgumentException whose
 * message names the key and the rule.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StealthSettingsTest {

    /**
     * Returns the rejection message, failing the test if nothing is thrown.
     */
    private static String rejection(Map<String, ?> values) {
        return assertThrows(IllegalArgumentException.class, () -> StealthSettings.from(values)).getMessage();
    }

    @Test
    void rejectsNonPositiveThresholdsBlankMessagesAndNonNumbers() {
        assertEquals("unlock-threshold-seconds must be positive", rejection(Map.of("unlock-threshold-seconds", -5)));
        assertEquals("messages.concealed must not be blank", rejection(Map.of("messages.concealed", " ")));
        assertEquals("unlock-threshold-seconds must be a number", rejection(Map.of("unlock-threshold-seconds", "ten")));
    }
}
