/*
 * Keeps per-module display state for the speaker screen in one process-wide registry, keyed by
 * module name. A module must be registered with addModule before its setters take effect. On an
 * unknown name, every getter and setter logs a warning or error; setters then do nothing and
 * getters return a fixed fallback instead of throwing. Separately, it tracks a set of collapsed
 * include ids that is checked against a device's composite ids, the selected module name, and a
 * persisted expand/collapse preference. clearAll drops module data and collapsed includes but
 * leaves the selected module as it was.
 */
package com.solrovia.playfi.speaker;

import android.graphics.Color;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.speaker.module.ModuleSource;

import java.util.HashMap;
import java.util.TreeSet;

public class ModuleRegistry {
    /**
     * Eagerly created single instance; because the constructor is private, getInstance is the only
     * way to reach the registry.
     */
    private static ModuleRegistry instance = new ModuleRegistry();

    public static ModuleRegistry getInstance() {
        return instance;
    }

    private ModuleRegistry() { }

    /**
     * Null until setSelectedModule is first called, and not reset by clearAll.
     */
    private String selectedModule;
    /**
     * Whether a key is present is all that hasModule and isInForeground report; values start at
     * the ModuleData field defaults.
     */
    private final HashMap<String, ModuleData> moduleDataMap = new HashMap<>(); // Maps module name to its ModuleData
    /**
     * Sorted and independent of moduleDataMap: renameModule and removeModule leave it untouched,
     * and only clearAll and clearCollapsedModules empty it.
     */
    private final TreeSet<String> collapsedModules = new TreeSet<>(); // Holds include name

    public void clearAll() {
        collapsedModules.clear();
        moduleDataMap.clear();
    }

    public void addModule(final String moduleName) {
        // Replaces any existing entry, so re-adding a name resets its mode, zone, source,
        // controller, status, expanded and hidden to defaults.
        moduleDataMap.put(moduleName, new ModuleData());
    }

    public void removeModule(final String moduleName) {
        moduleDataMap.remove(moduleName);
    }

    public boolean hasModule(final String moduleName) {
        return moduleDataMap.containsKey(moduleName);
    }

    /**
     * Whether the module is among those the speakers screen holds, paused or not (a closed zone's
     * module is not, nor any after clearAll). Unlike isHidden, a module switching speakers is.
     */
    boolean isInForeground(final String moduleName) {
        return hasModule(moduleName);
    }

    public int countZoneModules() {
        int sum = 0;
        // Checks only zone indices 0 to 3; a zone counts when a module named exactly "ZoneModule -
        // " plus that zone's value is registered. For example, if two of the four such names were
        // added, the result is 2.
        for(int i = 0; i < 4; i++) {
            if(hasModule("ZoneModule - " + ApplicationSingleton.getInstance().getZoneByIndex(i))) {
                sum++;
            }
        }
        return sum;
    }

    void setModuleMode(final ModuleMode mode, final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        // An unknown name is logged and the value dropped rather than creating an entry, so a set
        // call made before addModule is lost.
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            return;
        }

        moduleData.mode = mode;
    }

    ModuleMode getModuleMode(final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            // This fallback equals the ModuleData default, so by mode alone an unregistered module
            // looks the same as a freshly added one.
            return ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP;
        }

        return moduleData.mode;
    }

    void setZone(final ZoneModule.ZoneType zone, final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            return;
        }

        moduleData.zone = zone;
    }

    ZoneModule.ZoneType getZone(final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            // Same as the field default, as with mode.
            return ZoneModule.ZoneType.DEFAULT_ZONE;
        }

        return moduleData.zone;
    }

    void setSource(final ModuleSource source, final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            return;
        }

        moduleData.source = source;
    }

    ModuleSource getSource(final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            // Same as the field default, as with mode.
            return ModuleSource.NONE;
        }

        return moduleData.source;
    }

    void setController(final Device device, final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            return;
        }

        moduleData.controller = device;
    }

    Device getController(final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            // This null looks the same as a registered module whose controller was never set.
            return null;
        }

        return moduleData.controller;
    }

    public void setStatus(final PlayFiGroup status, final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            return;
        }

        moduleData.status = status;
    }

    public PlayFiGroup getStatus(final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.warn("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            return null;
        }

        return moduleData.status;
    }

    void setExpanded(final boolean expanded, final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            // Misses for expanded and hidden are logged at error level, unlike the warn level used
            // by the other accessors.
            AppLog.error("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            return;
        }

        moduleData.expanded = expanded;
    }

    boolean isExpanded(final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.error("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            // An unknown module reads as expanded, matching the default.
            return true;
        }

        return moduleData.expanded;
    }

    void setHidden(final boolean hidden, final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.error("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            return;
        }

        moduleData.hidden = hidden;
    }

    boolean isHidden(final String moduleName) {
        ModuleData moduleData = moduleDataMap.get(moduleName);
        if (moduleData == null) {
            AppLog.log("ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            AppLog.error("ModuleSingleton", "ModuleData for " + moduleName + " was NULL. Call addModuleData when creating new Modules");
            // An unknown module reads as hidden, unlike the false default for a registered one;
            // isInForeground reports false for it instead.
            return true;
        }

        return moduleData.hidden;
    }

    public boolean isExpandCollapseEnabled() {
        // Stored in app preferences rather than in the map, so it survives clearAll; it reads true
        // until first written.
        return ApplicationSingleton.getInstance().getBooleanPref("com.solrovia.playfi.preference.module_expand_collapse_enabled", true);
    }

    public void setExpandCollapseEnabled(final boolean enabled) {
        ApplicationSingleton.getInstance().putBooleanPref("com.solrovia.playfi.preference.module_expand_collapse_enabled", enabled);
    }

    public void expandAllModules() {
        // Only registered modules are touched, and collapsedModules is left as it is, so
        // containsCollapsedModule can still return true afterwards.
        for (ModuleData moduleData : moduleDataMap.values()) {
            if (moduleData != null) {
                moduleData.expanded = true;
            }
        }
    }

    // Some modules might contain multiple includes. If any of the includes for a module is collapsed, treat the entire module as collapsed.
    boolean containsCollapsedModule(final Device device) {
        // A null device, or one with no composite ids, counts as not collapsed.
        if(device != null) {
            for (String include: device.getCompositeIds()) {
                if(collapsedModules.contains(include)) {
                    return true;
                }
            }
        }
        return false;
    }

    void addCollapsedModule(final String include) {
        // Adding an include twice keeps one entry; a null include throws NullPointerException from
        // the TreeSet lookup.
        if(!collapsedModules.contains(include)) {
            collapsedModules.add(include);
        }
    }

    void removeCollapsedModule(final String include) {
        collapsedModules.remove(include);
    }

    void clearCollapsedModules() {
        collapsedModules.clear();
    }

    /**
     * Check if a color contains dark or light using the ITU-R BT.709 formula.
     * @param color The color to check.  Most commonly Color.RED, Color.BLUE, etc.  Can be obtained easily by Color.parseColor(ColorString).
     * @return Returns a boolean depicting if the color is dark (true) or light (false).
     */
    boolean isDarkColor(int color) {
        // Weighted sum of the 0-255 channels gives relative luminance on a 0-255 scale; alpha is
        // ignored.
        final double ITU_R_BT_709_CONSTANT = 0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color);
        // Inverted and normalised so white is 0 and black is 1. Pure red gives 1 - 54.2/255 =
        // 0.787 (dark); pure green gives 1 - 182.4/255 = 0.285 (light).
        final double luma = 1 - ITU_R_BT_709_CONSTANT / 255;
        AppLog.debug("temp3", "luma: " + luma + ", color: " + color);
        // Grey 128 on every channel gives 1 - 128/255 ≈ 0.498 and counts as light; grey 127 gives
        // ≈ 0.502 and counts as dark.
        return luma >= 0.5;
    }

    void renameModule(final String oldModuleName, final String newModuleName) {
        // Moves the same data object to the new key. If the old name is absent, nothing is added;
        // an entry already under the new name is overwritten. Collapsed includes and
        // selectedModule are not updated.
        ModuleData moduleData = moduleDataMap.remove(oldModuleName);
        if (moduleData != null) {
            moduleDataMap.put(newModuleName, moduleData);
        }
    }

    /**
     * Stored as given, with no check that the name is registered.
     */
    void setSelectedModule(final String selectedZone) {
        selectedModule = selectedZone;
    }

    String getSelectedModule() {
        return selectedModule;
    }

    /**
     * Inner mutable record of one module's state. Its field initialisers are the defaults that
     * addModule installs, and the getter fallbacks match them for every field except hidden, whose
     * fallback is true.
     */
    private class ModuleData {
        private ModuleMode mode = ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP;
        private ZoneModule.ZoneType zone = ZoneModule.ZoneType.DEFAULT_ZONE;
        private ModuleSource source = ModuleSource.NONE;
        private Device controller;

        /**
         * Null until setStatus is called; getStatus returns it unchanged.
         */
        private PlayFiGroup status;
        private boolean expanded = true;
        private boolean hidden = false;
    }
}
