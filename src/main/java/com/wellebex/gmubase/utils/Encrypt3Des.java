package com.wellebex.gmubase.utils;

/**
 * Holds the two 3DES keys the framework sets at start (GmuManager's static block).
 */
public class Encrypt3Des {
    /**
     * Both keys stay null until that start-up code runs.
     */
    public static String sEncryptKey1 = null;
    public static String sEncryptKey2 = null;
}
