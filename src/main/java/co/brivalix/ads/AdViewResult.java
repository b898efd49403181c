/*
 * Immutable record of how an ad view ended: whether it was payable, its EAdViewResult outcome, and
 * an optional message that stays null unless supplied.
 */
package co.brivalix.ads;

public class AdViewResult {
	public final boolean WasPayable;
	public final EAdViewResult Result;
	/** User supplied info, typically error message. */
	public final String Message;
	
	public AdViewResult(boolean wasPayable, EAdViewResult result){
		WasPayable = wasPayable;
		Result = result;
		Message = null;
	}
	
	public AdViewResult(boolean wasPayable, EAdViewResult result, String message){
		WasPayable = wasPayable;
		Result = result;
		Message = message;
	}
}
