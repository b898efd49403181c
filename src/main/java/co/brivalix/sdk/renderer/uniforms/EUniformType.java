/*
 * Maps the numeric uniform type codes read from scene data to uniform kinds. FromInt accepts 0 to
 * 5 and returns INVALID for any other code, so 7 or -1 both give INVALID.
 */
package co.brivalix.sdk.renderer.uniforms;

public enum EUniformType {
	INVALID(-1),
	Float(0),
	Vector4(1),
	Texture2D(2),
	Vector2(3),
	Vector3(4),
	Matrix4x4(5);
	
	private int value;
	private EUniformType(int value){
		this.value = value;
	}
	
	public int Value()
	{
		return value;
	}
	
	public static EUniformType FromInt(int value)
	{
		EUniformType type;
		switch (value)
		{
		case 0:
			type = EUniformType.Float;
			break;
		case 1:
			type = EUniformType.Vector4;
			break;
		case 2:
			type = EUniformType.Texture2D;
			break;
		case 3:
			type = EUniformType.Vector2;
			break;
		case 4:
			type = EUniformType.Vector3;
			break;
		case 5:
			type = EUniformType.Matrix4x4;
			break;
		default:
			type = EUniformType.INVALID;
			break;
		}
		return type;
	}
}
