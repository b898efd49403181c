/*
 * Reads a theater description record: the common scene-object fields first, then a camera position
 * and a direction, each stored as three consecutive floats.
 */
package co.brivalix.sdk.sceneformat;

import talriVia.Vector3;

import java.nio.ByteBuffer;

public class TheaterSceneObject extends FileSceneObject {

    public static final String THEATER_TYPE = "TheaterDescription";

    public int theaterIndex;
    public Vector3 cameraPosition, direction;

    public TheaterSceneObject(ByteBuffer arrayBuffer)
    {
        super(arrayBuffer);
        cameraPosition = new Vector3(arrayBuffer.getFloat(), arrayBuffer.getFloat(), arrayBuffer.getFloat());
        direction = new Vector3(arrayBuffer.getFloat(), arrayBuffer.getFloat(), arrayBuffer.getFloat());
    }
}
