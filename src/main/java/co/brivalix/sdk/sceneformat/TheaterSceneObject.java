package co.brivalix.sdk.sceneformat;

import talriVia.Vector3;

import java.nio.ByteBuffer;

public class TheaterSceneObject extends FileSceneObject {

    public static final String THEATER_TYPE = "TheaterDescription";

    public int theaterIndex;
    public Vector3 position3, direction;

    public TheaterSceneObject(ByteBuffer arrayBuffer)
    {
        super(arrayBuffer);
        position3 = new Vector3(arrayBuffer.getFloat(), arrayBuffer.getFloat(), arrayBuffer.getFloat());
        direction = new Vector3(arrayBuffer.getFloat(), arrayBuffer.getFloat(), arrayBuffer.getFloat());
    }
}
