package com.wellebex.gmubase.Interface;

/**
 * RPC capability, looked up by GmuManager.getRpcManager(); no member is called through it.
 */
public interface IRpcMananger {
}
