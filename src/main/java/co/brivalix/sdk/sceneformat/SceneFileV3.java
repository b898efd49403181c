/*
 * Parses a version-3 scene package from a byte buffer into scene objects, asset descriptors and
 * raw data chunks, then turns them into a live Scene on demand. The constructor reads a header,
 * may switch to a decompressed buffer, and reads the three sections in a fixed order. CreateScene
 * first builds a cache of meshes, textures and materials keyed by asset id and fills material
 * texture slots from that cache. Only then does it walk the scene objects, so render objects can
 * look up their mesh and material by id. Theater descriptions become the scene camera.
 */
package co.brivalix.sdk.sceneformat;

import android.util.Log;

import co.brivalix.sdk.BrivalixSDK;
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
import co.brivalix.sdk.renderer.uniforms.ShaderUniform;
import co.brivalix.sdk.renderer.uniforms.ShaderUniformFactory;
import co.brivalix.sdk.renderer.video.VideoScreen;
import co.brivalix.sdk.renderer.video.VideoScreenRenderer;
import co.brivalix.vast.VASTException;

import talriVia.Vector4;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SceneFileV3 extends SceneFile {

    final static String logTag = "SceneFile";

    public String sceneName;
    public Boolean compressed;
    public int assetCount, sceneObjectCount;
    public short headerFlags;

    public ArrayList<FileSceneObject> sceneObjects;
    public ArrayList<AssetObject> assets;
    public ArrayList<DataChunk> dataChunks;

    public TheaterSceneObject theaterDescription;

    /**
     * Header layout read here: scene name string, one compression byte (only the value 1 means
     * compressed), asset count, then scene-object count; both counts are later replaced by the
     * sizes actually read.
     */
    public SceneFileV3(ByteBuffer arrayBuffer) throws VASTException {
        // Set before anything is read from the stream, so it is already in place for every object
        // parsed below.
        FileSceneObject.version = 3;
        sceneName = SceneFileUtilities.ReadCSString(arrayBuffer);
        byte c = arrayBuffer.get();
        compressed = (c == 1);
        assetCount = arrayBuffer.getInt();
        sceneObjectCount = arrayBuffer.getInt();
        // Only the bytes after the header go through decompression; the header fields above always
        // come from the original buffer.
        if (compressed) {
            // The decompressed bytes are read little-endian from position 0, and the local
            // reference is swapped so all three section loaders read from the new buffer.
            ByteBuffer b = ByteBuffer.wrap(DecompressScene(arrayBuffer).toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            b.position(0);
            arrayBuffer = b;
        }
        // Sections must be read in this order: objects, then assets, then data chunks, which run
        // to the end of the buffer.
        sceneObjects = LoadSceneObjects(arrayBuffer);
        sceneObjectCount = sceneObjects.size();
        assets = LoadAssetObjects(arrayBuffer);
        assetCount = assets.size();
        dataChunks = LoadDataChunks(arrayBuffer);
    }

    /**
     * Builds the id-to-resource cache in two passes: first every asset is decoded from its chunk,
     * then material texture ids are resolved, so a material may reference a texture that appears
     * later in the asset list.
     */
    private Hashtable<Integer, Object> CreateGPUResourcesFromPackage() throws ShaderUniformFactory.UniformFactoryException {

        Hashtable<Integer, Object> cache = new Hashtable<Integer, Object>();
        List<Material> materialsRequiringSetup = new ArrayList<Material>();

        for (int i = 0; i < assetCount; i++) {
            AssetObject a = assets.get(i);
            // Find the data chunk belonging to this asset
            DataChunk data = null;
            // Linear search; if several chunks share an id, the first one wins.
            for (int j = 0; j < dataChunks.size(); j++) {
                DataChunk candidate = dataChunks.get(j);
                if (candidate.chunkId == a.assetId) {
                    data = candidate;
                    break;
                }
            }
            // An asset without a chunk is skipped, so later cache lookups of its id return null.
            if (data == null) {
                Log.e(logTag, "Could not find data chunk for asset");
                continue;
            }
            // Rewinds the chunk so decoding starts at its first byte even if the buffer was read
            // before.
            data.data.position(0);

            switch (EAssetObjectType.FromValue(a.type)) {
                case Mesh:
                    Mesh mesh = new Mesh(data.data);
                    cache.put(a.assetId, mesh);
                    break;
                case Texture2D:
                    Texture texture;
                    // The KTX check may move the position, so both branches rewind before handing
                    // the buffer to a loader.
                    if (Texture.IsFileKTXImage(data.data)) {
                        data.data.position(0);
                        texture = Texture.FromCompressedStream(data.data);
                    } else {
                        data.data.position(0);
                        texture = Texture.FromImageStream(data.data);
                    }
                    cache.put(a.assetId, texture);
                    break;
                // Material loaders put the material into the cache themselves; here it is also
                // queued for texture resolution below.
                case Material:
                    Material loaded = LoadMaterialFromFile(cache, a, data);
                    materialsRequiringSetup.add(loaded);
                    break;
                case MaterialWithSource:
                    Material loadedWithSource = LoadMaterialWithSourceFromFile(cache, a, data);
                    materialsRequiringSetup.add(loadedWithSource);
                    break;
                default:
                    break;
            }

        }

        // Resolve the texture ids of the loaded materials to their textures
        try {
            for (Material mat : materialsRequiringSetup) {
                // attributeLocations holds a texture asset id for the slot at the same index, e.g.
                // ids [7, 9] give slot 0 the texture cached under 7 and slot 1 the one under 9; an
                // id with no cached texture leaves that slot's texture null.
                for (int j = 0; j < mat.attributeLocations.size(); j++) {
                    Texture t = (Texture) cache.get(mat.attributeLocations.get(j));
                    if (t != null) {
                        mat.textureSlots.get(j).texture = t;
                    }
                }
                // The id list is dropped once its slots have been filled.
                mat.attributeLocations = null;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return cache;

    }

    /**
     * Builds one scene object from a render-object record, taking its mesh and material from the
     * cache by their ids.
     */
    private void CreateRenderObject(Scene scene, Hashtable<Integer, Object> cache, FileSceneObject fileObj) {
        RenderObject renderObj = (RenderObject) fileObj;

        SceneObject go = new SceneObject();
        MeshRenderer mr = new MeshRenderer();

        go.name = fileObj.name;
        mr.mesh = (Mesh) cache.get(renderObj.meshId);
        Material mat = (Material) cache.get(renderObj.materialId);
        BrivalixSDK.Log.v(String.format("Creating object %s with material %s", fileObj.name, mat.name));

        MeshRenderer r;
        // A material named ScreenShader is not used as loaded: the object becomes a VideoScreen
        // whose renderer reuses the mesh, gets a fresh material built from the ScreenShader shader
        // and is set to mono video.
        switch (mat.name) {
            case "ScreenShader":
                BrivalixSDK.Log.v("Found video screen shader, replacing");
                VideoScreen s = new VideoScreen();
                s.name = fileObj.name;
                VideoScreenRenderer vsr = new VideoScreenRenderer();
                r = vsr;
                vsr.mesh = mr.mesh;
                vsr.SetMaterial(Material.CreateMaterialFromShader(Shader.GetShader("ScreenShader"), "Screen", RasterizerStateFactory.GetSimpleSolid()));
                vsr.SetIsVideoStereo(false);
                go = s;
                break;
            default:
                mr.SetMaterial(mat);
                r = mr;
                break;
        }

        // The tint always comes from the file material, also for the video screen replacement.
        r.color = mat.tint;

        go.SetRenderer(r);
        // The transform read from the file becomes the model matrix.
        go.modelMatrix = renderObj.transform;
        scene.CreateObject(go);
    }

    /**
     * Creates a camera, registers it and makes it the scene camera; with several theater records,
     * the last one processed stays the camera.
     */
    private void CreateTheaterDescription(Scene scene, FileSceneObject fileObj) {

        TheaterSceneObject theaterObj = (TheaterSceneObject) fileObj;
        Camera camera = new Camera();
        scene.CreateObject(camera);
        scene.camera = camera;
        // Negate the Z components of both vectors
        camera.position = theaterObj.cameraPosition;
        camera.position.vector3Z *= -1;
        camera.lookAtTarget = theaterObj.direction;
        camera.lookAtTarget.vector3Z *= -1;

    }

    /**
     * Reads a count followed by that many asset records; a count of zero yields an empty list.
     */
    private ArrayList<AssetObject> LoadAssetObjects(ByteBuffer arrayBuffer) {

        int num = arrayBuffer.getInt();
        ArrayList<AssetObject> assetList = new ArrayList<AssetObject>();
        for (int i = 0; i < num; i++) {
            assetList.add(new AssetObject(arrayBuffer));
        }
        return assetList;
    }

    /**
     * No count is stored for chunks: records are read until the position reaches the buffer's
     * capacity, so chunks must be the last section.
     */
    private ArrayList<DataChunk> LoadDataChunks(ByteBuffer arrayBuffer) {

        ArrayList<DataChunk> chunkList = new ArrayList<DataChunk>();

        while (arrayBuffer.position() < arrayBuffer.capacity()) {
            chunkList.add(new DataChunk(arrayBuffer));
        }
        return chunkList;
    }

    /**
     * Decodes a material chunk: a name string, which also selects the shader with Diffuse as
     * fallback, then a texture count with per-texture records, then a uniform count with that many
     * uniforms.
     */
    private Material LoadMaterialFromFile(Hashtable<Integer, Object> cache, AssetObject a, DataChunk data) throws ShaderUniformFactory.UniformFactoryException {
        Material mat = new Material();

        mat.name = SceneFileUtilities.ReadCSString(data.data);
        mat.shader = Shader.GetShader(mat.name);
        if (mat.shader == null) {
            mat.shader = Shader.GetShader("Diffuse");
        }

        List<Integer> ids = new ArrayList<Integer>();
        List<MaterialTextureSlot> textureSlots = new ArrayList<MaterialTextureSlot>();
        int textureCount = data.data.getInt();
        // Each texture record is a property name, a texture asset id and four tint floats; the
        // slot index is the record's position, and the texture itself is filled in later from the
        // cache.
        for (int i = 0; i < textureCount; i++) {
            String propertyName = SceneFileUtilities.ReadCSString(data.data);
            int texId = data.data.getInt();
            Vector4 tint = new Vector4(data.data.getFloat(), data.data.getFloat(), data.data.getFloat(), data.data.getFloat());
            ids.add(texId);
            // Only the _MainTex record sets the material tint and render queue; the tints of other
            // records are read and dropped.
            if (propertyName.equals("_MainTex")) {
                mat.tint = tint;
                mat.renderQueue = texId;
            }
            textureSlots.add(new MaterialTextureSlot(propertyName, i, null));
        }

        mat.textureSlots = textureSlots;
        mat.attributeLocations = ids;


        List<ShaderUniform> uniforms = new ArrayList<ShaderUniform>();
        int uniformCount = data.data.getInt();
        for (int i = 0; i < uniformCount; i++) {
            uniforms.add(ShaderUniformFactory.CreateUniformFromByteBuffer(data.data));
        }

        mat.uniforms = uniforms.toArray(new ShaderUniform[uniforms.size()]);
        // Compiled after the uniform array is assigned, as the last step before caching.
        mat.CompileUniforms();

        cache.put(a.assetId, mat);
        return mat;
    }

    /**
     * Same layout as a plain material chunk, but preceded by four strings: shader name, vertex
     * source, fragment source and rasterizer state JSON.
     */
    private Material LoadMaterialWithSourceFromFile(Hashtable<Integer, Object> cache, AssetObject a, DataChunk data) throws ShaderUniformFactory.UniformFactoryException {
        Material mat = new Material();

        String shaderName = SceneFileUtilities.ReadCSString(data.data);
        String vertexSource = SceneFileUtilities.ReadCSString(data.data);
        String fragmentSource = SceneFileUtilities.ReadCSString(data.data);
        String rasterizerState = SceneFileUtilities.ReadCSString(data.data);
        // Shader priority: compiled from the embedded sources, else looked up by name, else
        // Diffuse.
        Shader shader = Shader.GetShaderFromSource(vertexSource, fragmentSource);
        if (shader != null) {
            mat.shader = shader;
        }
        else {
            mat.shader = Shader.GetShader(shaderName);
            if (mat.shader == null) {
                mat.shader = Shader.GetShader("Diffuse");
            }
        }
        mat.rasterizerState = RasterizerStateFactory.FromJson(rasterizerState);

        List<Integer> ids = new ArrayList<Integer>();
        List<MaterialTextureSlot> textureSlots = new ArrayList<MaterialTextureSlot>();
        int textureCount = data.data.getInt();
        for (int i = 0; i < textureCount; i++) {
            String propertyName = SceneFileUtilities.ReadCSString(data.data);
            int texId = data.data.getInt();
            Vector4 tint = new Vector4(data.data.getFloat(), data.data.getFloat(), data.data.getFloat(), data.data.getFloat());
            ids.add(texId);
            if (propertyName.equals("_MainTex")) {
                mat.tint = tint;
                mat.renderQueue = texId;
            }
            textureSlots.add(new MaterialTextureSlot(propertyName, i, null));
        }

        mat.textureSlots = textureSlots;
        mat.attributeLocations = ids;


        List<ShaderUniform> uniforms = new ArrayList<ShaderUniform>();
        int uniformCount = data.data.getInt();
        for (int i = 0; i < uniformCount; i++) {
            uniforms.add(ShaderUniformFactory.CreateUniformFromByteBuffer(data.data));
        }

        mat.uniforms = uniforms.toArray(new ShaderUniform[uniforms.size()]);
        mat.CompileUniforms();

        cache.put(a.assetId, mat);
        return mat;
    }

    /**
     * Reads a count followed by that many typed scene objects, each decoded by FileSceneObject
     * according to its own type.
     */
    private ArrayList<FileSceneObject> LoadSceneObjects(ByteBuffer arrayBuffer) {

        int num = arrayBuffer.getInt();
        ArrayList<FileSceneObject> objectList = new ArrayList<FileSceneObject>();

        for (int i = 0; i < num; i++) {

            FileSceneObject obj = FileSceneObject.TypedObjectFromStream(arrayBuffer);
            objectList.add(obj);
        }
        return objectList;
    }

    @Override
    public Scene CreateScene() throws ShaderUniformFactory.UniformFactoryException {
        Scene scene = new Scene();
        Hashtable<Integer, Object> cache = CreateGPUResourcesFromPackage();
        for (int i = 0; i < sceneObjects.size(); i++) {
            FileSceneObject fileObj = sceneObjects.get(i);
            switch (fileObj.typeName) {
                case TheaterSceneObject.THEATER_TYPE:
                    CreateTheaterDescription(scene, fileObj);
                    break;
                case RenderObject.TYPE_NAME:
                    CreateRenderObject(scene, cache, fileObj);
                    break;
                default:
                    break;
            }
        }
        return scene;
    }
}
