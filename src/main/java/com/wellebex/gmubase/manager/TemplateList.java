package com.wellebex.gmubase.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * The GMU templates this program holds, by template name (the authority of a gmu:// URL).
 * Classes are registered by name, so a template whose class is missing fails only when opened.
 */
public class TemplateList {
    private static TemplateList sInstance;
    private final Map<String, TemplateItem> mTemplates = new HashMap<String, TemplateItem>();

    private TemplateList() {
    }

    public static synchronized TemplateList getInstance() {
        if (sInstance == null) {
            sInstance = new TemplateList();
        }
        return sInstance;
    }

    /**
     * Calling again replaces the items under the same names; put keeps one item per name.
     */
    public synchronized void registeDefalutModules() {
        register("main", "com.wellebex.frameworkgmu.GMUActivity");
        register("jsnative", "com.wellebex.jsnative.CommonJsNativeFragment");
        // Shares the fragment class with "jsnative"; only the template name tells the two apart.
        register("jsnativeLandscape", "com.wellebex.jsnative.CommonJsNativeFragment");
        register("web", "com.wellebex.webgmu.WebGmuFragment");
        register("scanning", "com.wellebex.scanninggmu.ScanningGMUActivity");
    }

    private void register(String name, String classname) {
        mTemplates.put(name, new TemplateItem(classname));
    }

    /**
     * Null when no template has this name.
     */
    public synchronized TemplateItem getTemplate(String name) {
        // Names are case-sensitive: "Web" does not find "web".
        return name == null ? null : mTemplates.get(name);
    }
}
