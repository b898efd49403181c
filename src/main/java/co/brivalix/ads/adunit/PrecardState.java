/*
 * Holds the precard passed in; the begin and end hooks query whether it is HTML and take no action
 * either way.
 */
package co.brivalix.ads.adunit;

import co.brivalix.ads.AdUnit;
import co.brivalix.vast.extensions.BrivalixPrecard;

public class PrecardState extends AdUnitState {
	//Fields
	private final BrivalixPrecard precard;
	
	//Constructor
	public PrecardState(final AdUnit adUnit, final BrivalixPrecard precard) {
		super(adUnit);
		
		// The precard must be non-null, since both hooks call GetIsHTML on it.
		this.precard = precard;
	}
	
	//Public Methods
	@Override public void OnStateBegin(){
		if(precard.GetIsHTML()){
			
		}
	}
	@Override public void OnStateEnd(){
		if(precard.GetIsHTML()){
			
		}
	}
}
