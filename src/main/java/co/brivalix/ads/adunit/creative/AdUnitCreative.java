/*
 * Abstract base for ad unit creatives: it holds the owning AdUnit and declares four lifecycle
 * hooks that subclasses in this package must implement.
 */
package co.brivalix.ads.adunit.creative;

import co.brivalix.ads.AdUnit;

public abstract class AdUnitCreative {
    private final AdUnit adUnit;

    public AdUnitCreative(AdUnit unit) {
        adUnit = unit;
    }

    abstract void GetCreativeType();

    abstract void OnCreativeBegin();

    abstract void OnCreativeEnd();

    abstract void PreloadCreative();

}
