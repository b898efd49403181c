/*
 * A scene object that pairs a mesh asset with a material asset.
 */
package co.brivalix.sdk.sceneformat;

import java.nio.ByteBuffer;

public class RenderObject extends FileSceneObject {
	public int meshId;
	public int materialId;
	public static final String TYPE_NAME = "RenderObject";
	
	public RenderObject(ByteBuffer data) {
		super(data);
		// Both ids come after the base transform and are asset ids, used as keys into the table of
		// created GPU resources.
		meshId = data.getInt();
		materialId = data.getInt();
	}

}
