/*
 * Checks how milliseconds are shown as hours, minutes and seconds, dropping zero units.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StealthProgressFormatterTest {

    @Test
    void dropsZeroUnitsAndSubSecondsAndClampsNegatives() {
        // 3723999 ms is 3723 whole seconds, 1h 2m 3s, with 999 ms cut off.
        assertEquals("1h 2m 3s", StealthProgressFormatter.duration(3_723_999));
        assertEquals("1h", StealthProgressFormatter.duration(3_600_000));
        assertEquals("1m 5s", StealthProgressFormatter.duration(65_000));
        assertEquals("0s", StealthProgressFormatter.duration(999));
        assertEquals("0s", StealthProgressFormatter.duration(-5_000));
    }
}
