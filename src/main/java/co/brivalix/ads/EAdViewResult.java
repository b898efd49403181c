/*
 * Ad view outcomes, each carrying a fixed integer code 0 to 3.
 */
package co.brivalix.ads;

public enum EAdViewResult {
	AD_SKIPPED(0), AD_FINISHED(1), AD_LIKED(2), AD_ERROR(3);
	
	public final int value;
	
	EAdViewResult(int v){
		value = v;
	}
}
