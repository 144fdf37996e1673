/*
 * Picks, from calls grouped under string keys, the group holding the most calls and returns its
 * first call to stand for that group. Both methods run the same scan. A strict greater-than
 * comparison keeps the first-seen group on ties, so the winner depends on the map's iteration
 * order. An empty map, or one holding only empty lists, yields null.
 */
package me.welrobex.james.callLogExporter.helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import me.welrobex.james.callLogExporter.models.CallModel;

public class StatisticsUtil {

    public static CallModel getFavoriteContact(
            Map<String, ArrayList<CallModel>> callLogMap) {
        Iterator<Entry<String, ArrayList<CallModel>>> iterator = callLogMap
                .entrySet().iterator();
        int largestGroupSize = 0;
        CallModel firstCallOfLargestGroup = null;
        // Decide the group with most calls made
        while (iterator.hasNext()) {
            Entry<String, ArrayList<CallModel>> entry = iterator.next();
            // Example: with list sizes 3, 5, 5 in iteration order, the first 5-call group wins,
            // because 5 < 5 is false for the second.
            if (largestGroupSize < entry.getValue().size()) {
                largestGroupSize = entry.getValue().size();
                // Never reached for an empty list, since its size must exceed largestGroupSize,
                // which is at least 0.
                firstCallOfLargestGroup = entry.getValue().get(0);
            }

        }
        return firstCallOfLargestGroup;
    }

    /**
     * Same logic as getFavoriteContact. Which grouping it measures depends only on how the caller
     * keyed the map.
     */
    public static CallModel getMostCallsMadeDay(
            Map<String, ArrayList<CallModel>> callLogMap) {
        Iterator<Entry<String, ArrayList<CallModel>>> iterator = callLogMap
                .entrySet().iterator();
        int largestGroupSize = 0;
        CallModel firstCallOfLargestGroup = null;
        // Decide the group with most calls made
        while (iterator.hasNext()) {
            Entry<String, ArrayList<CallModel>> entry = iterator.next();
            if (largestGroupSize < entry.getValue().size()) {
                largestGroupSize = entry.getValue().size();
                firstCallOfLargestGroup = entry.getValue().get(0);
            }

        }
        return firstCallOfLargestGroup;
    }
}
