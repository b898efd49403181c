/*
 * Every hook is empty, so while current this state draws and updates nothing.
 */
package co.brivalix.ads.adunit;

import co.brivalix.ads.AdUnit;

public class PreVideoState extends AdUnitState {
	//Constructor
	public PreVideoState(final AdUnit adUnit) {
		super(adUnit);
	}
	
	//Public Methods
	@Override public void OnStateBegin(){}
	@Override public void OnStateEnd(){}
}
