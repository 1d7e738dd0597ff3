// Stand-in for Minecraft's CompoundTag: named values, missing ones read as zero or empty.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    public void putBoolean(String key, boolean v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, v); }
    /**
     * Copies the array here and on read, while Minecraft's tag keeps and returns the caller's
     * array itself.
     */
    public void putLongArray(String key, long[] v) { values.put(key, v.clone()); }
    public Tag put(String key, Tag v) { values.put(key, v); return v; }

    public boolean getBoolean(String key) { return values.get(key) instanceof Boolean b && b; }
    public int getInt(String key) { return values.get(key) instanceof Integer i ? i : 0; }
    public long getLong(String key) { return values.get(key) instanceof Long l ? l : 0L; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public long[] getLongArray(String key) { return values.get(key) instanceof long[] a ? a.clone() : new long[0]; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }

    @Override
    public String toString() { return values.toString(); }
}
