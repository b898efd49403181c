/*
 * Parses and builds version-1 scenes. The header holds the scene name, a compressed flag and two
 * counts. The body may be LZMA-compressed and holds scene objects, then the asset table, then data
 * chunks until the end. CreateScene turns assets into GPU resources keyed by asset id, then builds
 * scene objects, video screens and the camera from the parsed objects.
 */
package co.brivalix.sdk.sceneformat;

import android.util.Log;

import co.brivalix.sdk.renderer.Camera;
import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.MaterialTextureSlot;
import co.brivalix.sdk.renderer.Mesh;
import co.brivalix.sdk.renderer.MeshRenderer;
import co.brivalix.sdk.renderer.RasterizerStateFactory;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.SceneObject;
import co.brivalix.sdk.renderer.Shader;
import co.brivalix.sdk.renderer.Texture;
import co.brivalix.sdk.renderer.video.VideoScreen;
import co.brivalix.sdk.renderer.video.VideoScreenRenderer;
import co.brivalix.vast.VASTException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SceneFileV1 extends SceneFile {
	
	public String sceneName;
	public Boolean compressed;
	public int assetCount;
	public int sceneObjectCount;
	public short version;
	public ArrayList<FileSceneObject> sceneObjects;
	public ArrayList<DataChunk> dataChunks;
	public ArrayList<AssetObject> assetObjects;
	public TheaterSceneObject theater;
	
	static final String LOG_TAG = "SceneFile";
	
	/**
	 * Every call creates new textures, materials and meshes. For each asset it takes the first
	 * chunk whose id matches, and an asset with no chunk is logged and skipped.
	 */
	private Hashtable<Integer, Object> CreateGPUResourcesFromPackage() {
		Shader lit = Shader.GetShader("ScreenLitBasic");	
		Shader parallax = Shader.GetShader("ScreenShader");
		List<Material> materialsToBind = new ArrayList<Material>();
		Hashtable<Integer, Object> resources = new  Hashtable<Integer, Object>();
		
		for (int i = 0; i < assetCount; i++) {
			//Create GPU resource for single asset object. 
			AssetObject object = assetObjects.get(i);
			DataChunk chunk = null;
			
			//find chunk with data relating to the asset
			for (int j=0; j< dataChunks.size(); j++)
			{
				chunk = dataChunks.get(j);
				if (chunk.chunkId == object.assetId)
				{
					break;
				}
				
				chunk = null;
			}
			
			if (chunk == null) 
			{
				Log.e("SceneFile","Could not find data chunk for asset");
				continue;
			}
				
			
			// The chunk is rewound because an earlier CreateScene call may have left it partly
			// read.
			chunk.data.position(0);

			
			switch (EAssetObjectType.FromValue(object.type)) {
				case Texture2D:
					Texture t;
					// The KTX check may move the position, so both branches rewind before
					// decoding.
					if (Texture.IsFileKTXImage(chunk.data)) {
						chunk.data.position(0);
						t = Texture.FromCompressedStream(chunk.data);
					}
					else
					{
						chunk.data.position(0);
						t = Texture.FromImageStream(chunk.data);
					}
					resources.put(object.assetId,t);
					break;
				case Material:
					Shader shader;
					Material m;
					
					String name = SceneFileUtilities.ReadCSString(chunk.data);
			
					//pick the shader by material name
					if (name.equals("AdFrame3")) {
						shader = parallax; 
						m = Material.CreateMaterialFromShader(shader,name,RasterizerStateFactory.GetSimpleSolid());
					} else {
						shader = lit;
						m = Material.CreateMaterialFromShader(shader,name,RasterizerStateFactory.GetSimpleSolid());
					}

					//texture id, bound to the material once all assets are loaded
					int textureId = chunk.data.getInt();
					m.attributeLocations = new ArrayList<Integer>();
					m.attributeLocations.add(textureId);
				
					materialsToBind.add(m);

					resources.put(object.assetId,m);
					break;
				case Mesh:
					Mesh mesh = new Mesh(chunk.data);
					
					resources.put(object.assetId,mesh);
					break;
				default:
			}
		}

		// A missing texture or a shader without u_tex leaves the slot unset. The parked list is
		// cleared either way.
		for (Material m : materialsToBind) {
			if (m.attributeLocations.size() > 0) {
				Texture t = (Texture) resources.get(m.attributeLocations.get(0));
				if (t != null) {
					MaterialTextureSlot slot = m.FindTexture("u_tex");
					if (slot != null) {
						slot.texture = t;
					}
				}
			}
			
			m.attributeLocations = null;
		}
		return resources;
	}

	private ArrayList<AssetObject> LoadAssetObjects(ByteBuffer data) {
		int entries = data.getInt();
		ArrayList<AssetObject> assets = new ArrayList<AssetObject>();
		for (int i=0; i< entries; i++)
		{
			assets.add(new AssetObject(data));
		}
		
		return assets;
	}

	private ArrayList<DataChunk> LoadDataChunks(ByteBuffer data) {
		ArrayList<DataChunk> chunks = new ArrayList<DataChunk>();
		
		// Chunks are read until the position reaches capacity, which is the full array length for
		// wrapped arrays.
		while (data.position() < data.capacity())
		{
			DataChunk chunk = new DataChunk(data);
			chunks.add(chunk);
		}
		
		return chunks;
	}

	private ArrayList<FileSceneObject> LoadSceneObjects(ByteBuffer data) {
		int sceneObjectCount = data.getInt();
		ArrayList<FileSceneObject> objects = new ArrayList<FileSceneObject>();
		
		for (int i=0; i<sceneObjectCount; i++)
		{
			FileSceneObject obj = FileSceneObject.TypedObjectFromStream(data);
			objects.add(obj);
		}
		
		return objects;
	}
	
	public SceneFileV1(ByteBuffer buffer) throws VASTException {
		// The static version must be set before LoadSceneObjects, because FileSceneObject reads it
		// to pick the transform layout.
		FileSceneObject.version = 1;
		sceneName = SceneFileUtilities.ReadCSString(buffer);
		
		// Only a flag byte of exactly 1 means compressed. The name, flag and counts always stay
		// uncompressed ahead of the body.
		compressed = (buffer.get() == 1);
		
		assetCount=  buffer.getInt();
		sceneObjectCount = buffer.getInt();
		
		if(compressed){
			ByteArrayOutputStream decompressed = DecompressScene(buffer);
			
			//copy the decompressed bytes back into a ByteBuffer
			buffer = ByteBuffer.wrap(decompressed.toByteArray());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.position(0);
		}
		
		sceneObjects = LoadSceneObjects(buffer);
		// The header counts are replaced by the counts stored in the body, which the loaded lists
		// reflect.
		sceneObjectCount = sceneObjects.size();
		assetObjects = LoadAssetObjects(buffer);
		assetCount = assetObjects.size();
		dataChunks = LoadDataChunks(buffer);
	}

	@Override
	public Scene CreateScene() {
		Scene resultScene = new Scene();
		Hashtable<Integer, Object> resources = CreateGPUResourcesFromPackage();
		for (int i = 0; i < sceneObjects.size(); i++)
		{
			FileSceneObject obj = sceneObjects.get(i);
			if (obj.typeName.equals(RenderObject.TYPE_NAME)) {
				RenderObject rObject = (RenderObject)obj;		
				
				SceneObject mainObject = new SceneObject();
				MeshRenderer mainRenderer = new MeshRenderer();
				mainObject.name = obj.name;
				mainRenderer.mesh = (Mesh)resources.get(rObject.meshId);
				Material m = (Material)resources.get(rObject.materialId);
					
				//determine whether screen or normal based on the name
				if (m.name.equals("AdFrame3"))
				{
					VideoScreenRenderer vsr = new VideoScreenRenderer();		
	
					VideoScreen vs = new VideoScreen();
					vs.name = obj.name;
					mainObject = vs;
					
					vsr.mesh = mainRenderer.mesh;
					vsr.SetMaterial(m);
					vsr.SetIsVideoStereo(false);
					mainRenderer = vsr;
				} else {
					mainRenderer.SetMaterial(m);
				}
				
				mainObject.SetRenderer(mainRenderer);
				mainObject.position = rObject.position;
				mainObject.scale = rObject.scale;
				mainObject.rotation = rObject.rotation;
				// Position, scale and rotation are copied for reference, but the model matrix
				// comes from the parsed transform.
				mainObject.modelMatrix = rObject.transform;
			
				resultScene.CreateObject(mainObject);
			}
			else if (obj.typeName.equals(TheaterSceneObject.THEATER_TYPE))
			{
				TheaterSceneObject tObj = (TheaterSceneObject)obj;			
				Camera camera = new Camera();
				resultScene.CreateObject(camera);
				resultScene.camera = camera;
				camera.position = tObj.cameraPosition;
				// The camera uses the parsed vectors themselves, so negating z here also changes
				// the TheaterSceneObject, and a second CreateScene flips them back.
				camera.position.vector3Z *= -1;
				camera.lookAtTarget = tObj.direction;
				camera.lookAtTarget.vector3Z *= -1;
			}
		}

		return resultScene;
	}

	
	
}
