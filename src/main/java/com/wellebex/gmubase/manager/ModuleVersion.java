package com.wellebex.gmubase.manager;

/**
 * Version of the GMU framework, returned by GmuManager.getGMUVersion().
 */
public class ModuleVersion {
    /**
     * A compile-time constant, so classes built against it keep the value they were compiled with.
     */
    public static final String version = "1.0.0";
}
