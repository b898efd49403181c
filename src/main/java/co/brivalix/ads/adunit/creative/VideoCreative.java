/*
 * Video creative that passes its AdUnit to the base class; every lifecycle hook has an empty body,
 * so calling one does nothing.
 */
package co.brivalix.ads.adunit.creative;

import co.brivalix.ads.AdUnit;

public class VideoCreative extends AdUnitCreative {
    public VideoCreative(AdUnit unit) {
        super(unit);
    }

    @Override
    void GetCreativeType() {

    }

    @Override
    void OnCreativeBegin() {

    }

    @Override
    void OnCreativeEnd() {

    }

    @Override
    void PreloadCreative() {

    }
}
