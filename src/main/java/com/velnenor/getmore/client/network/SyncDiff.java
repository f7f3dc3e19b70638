package com.velnenor.getmore.client.network;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class SyncDiff {
    // Puts incoming names that are new or have another version into changed, and existing
    // names missing from incoming into removed.
    public static void computeDiff(Map existing, Map incoming, Set changed, Set removed) {
        changed.clear();
        removed.clear();
        removed.addAll(existing.keySet());
        for (Map.Entry entry : (Set<Map.Entry>) incoming.entrySet()) {
            String name = (String) entry.getKey();
            byte[] version = (byte[]) entry.getValue();
            removed.remove(name);
            if (!existing.containsKey(name) || !Arrays.equals((byte[]) existing.get(name), version)) {
                changed.add(name);
            }
        }
    }
}
