/*
 * A SceneFile whose CreateScene returns null without building anything.
 */
package co.brivalix.sdk.sceneformat;

import co.brivalix.sdk.renderer.Scene;

public class SceneFileV2 extends SceneFile {

	@Override
	public Scene CreateScene() {
		return null;
	}

}
