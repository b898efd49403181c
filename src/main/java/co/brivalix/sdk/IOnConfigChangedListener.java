package co.brivalix.sdk;

/**
 * Fired by BrivalixSDK.OnNewConfig after the new configuration is already current.
 */
public interface IOnConfigChangedListener {
	public void OnConfigChanged();
}
