package com.valtaren.recurrence;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the recurrence library's RRULE holder: the rule's parts in their order, with a
 * writable UNTIL.
 */
public class RRule {
    public String until;
    private final LinkedHashMap<String, String> parts = new LinkedHashMap<>();

    public void parse(String rule) {
        parts.clear();
        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) parts.put(part.substring(0, eq).toUpperCase(), part.substring(eq + 1));
        }
        until = parts.get("UNTIL");
    }

    // A set UNTIL replaces COUNT, which RFC 5545 does not allow next to it.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> part : parts.entrySet()) {
            String key = part.getKey();
            if (until != null && (key.equals("COUNT") || key.equals("UNTIL"))) continue;
            sb.append(sb.length() > 0 ? ";" : "").append(key).append('=').append(part.getValue());
        }
        if (until != null) sb.append(sb.length() > 0 ? ";" : "").append("UNTIL=").append(until);
        return sb.toString();
    }
}
