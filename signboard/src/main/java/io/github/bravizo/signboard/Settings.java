/*
 * Shared static settings that loadSettings fills from config.yml with defaults; updateConfig
 * writes them into a fresh config when the plugin version changes.
 */
package io.github.bravizo.signboard;

import java.util.ArrayList;

/** Holds settings from the configs */
public class Settings {
    
    // These are the settings loaded from config.yml
    public static String version;
    public static Integer viewDistance;    
    public static Integer entityViewDistance;
    /**
     * Each entity radius is clamped to 0.01–0.15 on load, so 0.2 becomes 0.15.
     */
    public static Double entity_small_viewradius;
    public static Double entity_medium_viewradius;
    public static Double entity_large_viewradius;
    public static String updates;
    public static Boolean consoleMsgsUseColor;
    public static Boolean showInGameUpdateMsg;
    /**
     * Entries are lowercased; an empty list gets four space-separated default lines.
     */
    public static ArrayList<String> reservedNames;   
    public static Boolean featherboard;
    public static String cmdBefore;
    public static String cmdAfter;
    /**
     * These stay null unless the FeatherBoard plugin is present.
     */
    public static String fbBefore; 
    public static String fbAfter; 
    
}
