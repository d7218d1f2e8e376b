/*
 * Stand-in for the game's NBT compound (intermediary name class_2487). The game is not rebuilt
 * here: this holds only the UUID members the cache, the example and the tests call, backed by a
 * plain map.
 */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the game's NBT compound, keeping UUIDs by key.
 */
public class class_2487 {
    private final Map<String, UUID> uuids = new HashMap<>();

    /**
     * Stores a UUID under the given key.
     */
    public void method_25927(String key, UUID value) {
        uuids.put(key, value);
    }

    /**
     * Says whether a UUID is stored under the given key.
     */
    public boolean method_25928(String key) {
        return uuids.containsKey(key);
    }

    /**
     * Returns the UUID stored under the given key.
     */
    public UUID method_25926(String key) {
        return uuids.get(key);
    }
}
