/*
 * Finds a class by a char and two ints, joined into one key such as a:95:3; an unknown triple
 * gives null.
 */
package core;

import java.util.Map;

/** The project's own targets of reflective calls, by the key that their callers pass. */
public final class ReflectionHelper {
    private static final Map<String, Object> TARGETS = Map.of(key('\u33eb', 95, 3), VpnCore.class);

    private static String key(char tag, int offset, int length) {
        return tag + ":" + offset + ":" + length;
    }

    public static Object lookup(char tag, int offset, int length) {
        return TARGETS.get(key(tag, offset, length));
    }
}
