/*
 * Base for objects read from the scene-object list. It decodes the object's transform into a
 * matrix, and TypedObjectFromStream picks a subclass from the stored type string.
 */
package co.brivalix.sdk.sceneformat;

import talriVia.Matrix4x4;
import talriVia.Quaternion;
import talriVia.Vector3;

import java.nio.ByteBuffer;

public class FileSceneObject {
	public Vector3 position;
	public float scale;
	public Quaternion rotation;
	public String typeName;
	public String name;
	public static int version;
	public int id;
	public Matrix4x4 transform;
	public float[] matrixValues;
	
	protected FileSceneObject(ByteBuffer data)
	{
		// The static version field chooses the layout and must be set before parsing. Version 1
		// stores 8 floats (32 bytes): position, scale and a quaternion. Later versions store 16
		// floats (64 bytes).
		if (FileSceneObject.version == 1) {
			position = new Vector3(data.getFloat(), data.getFloat(), data.getFloat());
			scale = data.getFloat();
			rotation = new Quaternion(data.getFloat(), data.getFloat(), data.getFloat(), data.getFloat());
			transform = Matrix4x4.RotationTranslation(rotation, position);
			Matrix4x4 correction = new Matrix4x4();
			correction.elements[10] = -1;
			transform = Matrix4x4.Multiply(correction, transform);
		} else {
			//later versions store an actual matrix
			float[] values = new float[16];
			for (int i=0; i<16; i++)
				values[i] = data.getFloat();
			transform = new Matrix4x4(values);
			
			//transform is stored in row major form
			transform.Transpose();
			//convert from right hand coordinate system
			Matrix4x4 correction = new Matrix4x4();
			correction.elements[10] = -1;
			transform = Matrix4x4.Multiply(correction, transform);
		}
	}
	
	public static FileSceneObject TypedObjectFromStream(ByteBuffer data)
	{
	
		// Stream order is name string, int id, type string, then the subclass body. The first
		// string ends up in name and the second in typeName.
		String typeName = SceneFileUtilities.ReadCSString(data);
		int id = data.getInt();
		
		FileSceneObject object = null;
		
		String type = SceneFileUtilities.ReadCSString(data);
		switch (type)
		{
		case RenderObject.TYPE_NAME :
			object = new RenderObject(data);
			break;
		case TheaterSceneObject.THEATER_TYPE :
			object = new TheaterSceneObject(data);
			break;
		}
		object.typeName = type;
		object.name = typeName;
		object.id = id;
		
		return object;
	}
}
