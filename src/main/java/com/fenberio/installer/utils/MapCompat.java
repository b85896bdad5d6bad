/*
 * Creates the map DlgManagerHelper keeps its dialog lists in; dialogs are added and removed from
 * several threads, so the map is a concurrent one.
 */
package com.fenberio.installer.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapCompat {

    public static <K, V> Map<K, V> getMap() {
        return new ConcurrentHashMap<K, V>();
    }
}
