/*
 * Declares the operations an offline package updater offers: checking for all or named packs, full
 * and per-pack sync updates, unzipping, applying full or stream packs, registering an update
 * callback and listing finished widgets.
 */
package com.wellebex.gmubase.Interface;

import android.app.Activity;

import com.wellebex.update.IOfflinePackUpdateCallback;

import java.util.Map;

public interface IOfflineUpdateManager {
	
	public boolean checkOfflinePack() ;
	
	public boolean checkOfflinePack(String[] pack_name);

 	public void setOfflinePackUpdateCallback(IOfflinePackUpdateCallback callback);
	
	public void fullPackUpdate(Activity context);
	
	public void syncPackUpdate(Activity context,String pack_name);
	
	public boolean unzip();
	
	public void unzipStream();
	
	public void applyStreamPack(String pack_name,String pack_version,String target_name);
	
	public void applyFullPack(String pack_name);
	
	public Map<String,String> getUpdateFinishedWidget();

}
