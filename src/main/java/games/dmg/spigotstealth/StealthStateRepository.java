/*
 * Loads and saves the whole persistent stealth state; either call may throw IOException.
 */
package games.dmg.spigotstealth;

import java.io.IOException;

public interface StealthStateRepository {
    PersistentStealthState load() throws IOException;

    void save(PersistentStealthState state) throws IOException;
}
