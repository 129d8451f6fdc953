/*
 * Holds the content display mode (FRAME or LIST). The mode is loaded from the preferences manager
 * when the model is constructed, and each change is written back there and passed to registered
 * listeners. Listeners are held through weak references in a copy-on-write list. A listener that
 * is no longer strongly referenced elsewhere is skipped on notify and dropped on the next
 * removeListener call.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Class to handle current settings for content display mode and layout.
 * Models, that depend on this model should listen for it's events
 * 
 */
public class ContentSettingsModel {
	
	public interface ContentSettingsListener {
		public void onDisplayModeChanged(DisplayMode currentMode);
	}
	
	//keys to save current settings
	public static final String CONTENT_DISPLAY_MODE = "ContentSettingsModel.displayMode";
		
	public enum DisplayMode {FRAME, LIST}
	
	private DisplayMode displayMode;
	private PreferencesManager prefsManager = ManagersFactory.getPrefferencesmanager();
	
	private List<WeakReference<ContentSettingsListener>> listeners = 
			new CopyOnWriteArrayList<WeakReference<ContentSettingsListener>>();
	
	/**
	 * Package-private, so instances come from ModelsFactory, which keeps a single shared one.
	 */
	ContentSettingsModel() {
		restoreState();
	}
	
	public void addListener(ContentSettingsListener listener) {
		listeners.add(new WeakReference<ContentSettingsListener>(listener));
	}
	
	/**
	 * The loop walks a snapshot of the copy-on-write list, so removing entries inside it is
	 * allowed. Cleared references are pruned along the way.
	 */
	public void removeListener(ContentSettingsListener listener) {
		for(WeakReference<ContentSettingsListener> wl : listeners) {
			if(wl.get() == null || wl.get() == listener) {
				listeners.remove(wl);
			}
		}
	}
	
	public void setDisplayMode(DisplayMode displayMode) {
		// Setting the current mode again does nothing: there is no save and no notification.
		if(this.displayMode != displayMode) {
			this.displayMode = displayMode;
			saveDisplayMode(displayMode);
			notifyListeners(displayMode);
		}
	}
	
	public DisplayMode getDisplayMode() {
		return displayMode;
	}
	
	private void notifyListeners(DisplayMode displayMode) {
		for(WeakReference<ContentSettingsListener> wl : listeners) {
			ContentSettingsListener l = wl.get();
			if(l != null) {
				l.onDisplayModeChanged(displayMode);
			}
		}
	}
	
	private void restoreState() {
		displayMode = prefsManager.getContentDisplayMode();
	}
	
	private void saveDisplayMode(DisplayMode displayMode) {
		prefsManager.setContentDisplayMode(displayMode);
	}
}
