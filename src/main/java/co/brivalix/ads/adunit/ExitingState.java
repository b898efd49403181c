/*
 * Every hook is empty, so while current this state adds no work.
 */
package co.brivalix.ads.adunit;

import co.brivalix.ads.AdUnit;

public class ExitingState extends AdUnitState {
	//Constructor
	public ExitingState(final AdUnit adUnit) {
		super(adUnit);
	}
	
	//Public Methods
	@Override public void OnStateBegin(){}
	@Override public void OnStateEnd(){}
}
