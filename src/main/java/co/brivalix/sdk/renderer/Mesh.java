/*
 * Owns a GL vertex array object with one vertex buffer and one index buffer, built either from a
 * binary mesh blob or from plain position, UV and normal arrays. The blob path reads a header,
 * copies the vertex and index bytes that follow it, and sets up attributes from a flag mask
 * through the static attribute table. The array path interleaves the arrays itself. Each finished
 * mesh is recorded in a static list so DestroyAllMeshes can free its GL objects, and Draw issues
 * one indexed triangle draw. The Extract methods read back the CPU copies kept by the blob
 * constructor.
 */
package co.brivalix.sdk.renderer;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import talriVia.Vector2;
import talriVia.Vector3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class Mesh {
    private static final int FLAG_POSITION      = 1 << 0;
    private static final int FLAG_TEXCOORD0     = 1 << 1;
    private static final int FLAG_NORMAL        = 1 << 2;
    private static final int FLAG_TANGENT       = 1 << 3;
    private static final int FLAG_COLOR         = 1 << 4;
    private static final int FLAG_BONE_INDICES  = 1 << 5;
    private static final int FLAG_BONE_WEIGHTS  = 1 << 6;
    private static final int FLAG_TEXCOORD1     = 1 << 7;

    /**
     * Built once in the static block, in bit order. This order fixes the byte layout of each
     * vertex in blob meshes.
     */
    private static List<VertexAttributeEntry> attributeEntries;
    /**
     * Holds every mesh whose constructor finished setting up GL objects; this class never removes
     * entries.
     */
    private static List<Mesh> allMeshes;

    /**
     * Becomes true only once a constructor has created and filled the GL objects. Draw refuses
     * meshes where it is false, such as those made by the no-argument constructor.
     */
    private Boolean valid;

    static {
        CreateVertexAttributeEntries();
        allMeshes = new ArrayList<>();
    }

    private static void CreateVertexAttributeEntries() {
        attributeEntries = new ArrayList<>();
        // flag, stride, components, location, glType
        attributeEntries.add(new VertexAttributeEntry(FLAG_POSITION,        3 * 4, 3, 0, GLES20.GL_FLOAT));
        attributeEntries.add(new VertexAttributeEntry(FLAG_TEXCOORD0,       2 * 4, 2, 1, GLES20.GL_FLOAT));
        attributeEntries.add(new VertexAttributeEntry(FLAG_NORMAL,          3 * 4, 3, 2, GLES20.GL_FLOAT));
        attributeEntries.add(new VertexAttributeEntry(FLAG_TANGENT,         4 * 4, 4, 3, GLES20.GL_FLOAT));
        attributeEntries.add(new VertexAttributeEntry(FLAG_COLOR,           4 * 4, 4, 4, GLES20.GL_FLOAT));
        // Bone indices and bone weights each take 4 bytes per vertex: four GL_BYTE components of
        // one byte each.
        attributeEntries.add(new VertexAttributeEntry(FLAG_BONE_INDICES,    1 * 4, 4, 5, GLES20.GL_BYTE));
        attributeEntries.add(new VertexAttributeEntry(FLAG_BONE_WEIGHTS,    1 * 4, 4, 6, GLES20.GL_BYTE));
        attributeEntries.add(new VertexAttributeEntry(FLAG_TEXCOORD1,       2 * 4, 2, 7, GLES20.GL_FLOAT));
    }

    public static void DestroyAllMeshes() {
        for(Mesh mesh : allMeshes) {
            mesh.Release();
        }
    }

    class IMFHeader {
        public short version;
        public int vertexCount;
        public int attributeMask;

        public int triangleCount;
        public int indexFormat;

        public int vertexDataOffset;
        public int vertexDataSize;
        public int indexDataOffset;
        public int indexDataSize;

        /**
         * Fields are read in exactly this order, using the source buffer's own byte order. The
         * header is 31 bytes, or 35 when version 2 or later adds the float.
         */
        public IMFHeader(ByteBuffer reader) {
            version = reader.getShort(); //1
            vertexCount = reader.getInt(); //2
            attributeMask = reader.getInt(); //3

            triangleCount = reader.getInt(); //4
            // indexFormat takes one byte; the Mesh constructor picks 16-bit indices when it is 0.
            indexFormat = reader.get(); //5

            vertexDataOffset = reader.getInt(); //6
            vertexDataSize = reader.getInt(); //7
            indexDataOffset = reader.getInt(); //8
            indexDataSize = reader.getInt(); //9

            // IMFHeader is an inner class, so this assignment writes the enclosing Mesh's
            // boundsRadius field.
            if(version >= 2) boundsRadius = reader.getFloat();
            else boundsRadius = 5.0f; // Default
        }

    }

    private IMFHeader header;
    private ByteBuffer vertexData;
    private ByteBuffer indexData;
    public float boundsRadius;

    private int vertexArray;
    private int vertexBuffer;
    private int indexBuffer;

    private int triangleCount;
    private Boolean useShortIndices;

    public Mesh() {
        valid = false;
    }

    public Mesh(ByteBuffer source) {
        valid = false;

        header = new IMFHeader(source);

        // Vertex bytes are taken from the current source position, right after the header, and
        // index bytes right after those; the source position moves past both blocks.
        vertexData = ExtractBuffer(source, header.vertexDataSize);
        // The byte order only affects the getFloat, getShort and getInt reads in the Extract
        // methods; glBufferData uploads the raw bytes unchanged.
        vertexData.order(ByteOrder.LITTLE_ENDIAN);

        indexData = ExtractBuffer(source, header.indexDataSize);
        indexData.order(ByteOrder.LITTLE_ENDIAN);

        triangleCount = header.triangleCount;
        useShortIndices = header.indexFormat == 0;

        // Generate opengl buffers
        int[] tempGLIds = new int[3];

        // Slots 0 and 1 of the scratch array receive the two buffer names, and slot 2 receives the
        // vertex array name.
        GLES20.glGenBuffers(2, tempGLIds, 0);
        vertexBuffer = tempGLIds[0];
        indexBuffer = tempGLIds[1];

        GLES30.glGenVertexArrays(1, tempGLIds, 2);
        vertexArray = tempGLIds[2];

        // Bind Vao
        GLES30.glBindVertexArray(vertexArray);

        // Bind buffer
        GLES30.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);

        // Set vertex attribute properties
        int stride = header.vertexDataSize / header.vertexCount;
        // Per-vertex size is total bytes divided by vertex count. For example, 3200 bytes over 100
        // vertices gives 32, which fits position, UV and normal (12 + 8 + 12). The attribute
        // pointers are recorded in the bound VAO and refer to the bound array buffer.
        ProcessVertexAttributes(header.attributeMask, stride);

        // Bind buffers data
        GLES30.glBufferData(GLES20.GL_ARRAY_BUFFER, header.vertexDataSize, vertexData, GLES20.GL_STATIC_DRAW);

        // Bind index data

        // Bind buffer
        GLES30.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // Bind buffer data
        GLES30.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, header.indexDataSize, indexData, GLES20.GL_STATIC_DRAW);

        // Unbind Vao
        GLES30.glBindVertexArray(0);

        // Disable attributes
        for(int i = 0; i < 3; i++) {
            // With the VAO unbound, these disables change only the default vertex-array state, not
            // the setup saved in vertexArray.
            GLES30.glDisableVertexAttribArray(i);
        }

        // Registration comes after setup, so a constructor that throws never adds its mesh to the
        // list.
        allMeshes.add(this);
        valid = true;
    }

    /**
     * This constructor is meant to be used to construct simple flat quad based meshes.
     * Single call order: positions, uvs, normals, triangle indices (ccw)
     */
    public Mesh(float[] positions, float[] uvs, float[] normals, int[] triangleIndices) {
        valid = false;

        // Extract triangle data
        triangleCount = triangleIndices.length / 3;
        // The vertex count comes from positions alone, so uvs and normals must hold 2 and 3 floats
        // respectively for each of those vertices.
        int vertexCount = positions.length / 3;

        int compCount = 0;

        if(positions != null) {
            compCount += 3;
        }

        if(uvs != null) {
            compCount += 2;
        }

        if(normals != null) {
            compCount += 3;
        }

        // Each vertex is compCount floats, interleaved as position, then UV, then normal, with
        // null arrays left out. For example, positions plus UVs give 5 floats: a 20-byte stride
        // with UVs at byte offset 12.
        FloatBuffer vertexFloatBuffer = FloatBuffer.allocate(compCount * vertexCount);

        // Generate opengl buffers
        int[] tempGLIds = new int[3];

        GLES20.glGenBuffers(2, tempGLIds, 0);
        vertexBuffer = tempGLIds[0];
        indexBuffer = tempGLIds[1];

        GLES30.glGenVertexArrays(1, tempGLIds, 2);
        vertexArray = tempGLIds[2];

        // Bind Vao
        GLES30.glBindVertexArray(vertexArray);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);

        int componentOffset = 0;
        int stride = compCount;

        GLES20.glEnableVertexAttribArray(0);
        // Position always uses location 0 at offset 0. The pointer is recorded against
        // vertexBuffer before any data is uploaded, which GL allows.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride * 4, 0);

        int buffPos = 0;
        for (int i = 0; i < vertexCount; i++) {
            // Absolute puts leave the buffer position at 0, so glBufferData later reads from the
            // first float.
            vertexFloatBuffer.put(buffPos + 0, positions[i * 3 + 0]);
            vertexFloatBuffer.put(buffPos + 1, positions[i * 3 + 1]);
            vertexFloatBuffer.put(buffPos + 2, positions[i * 3 + 2]);
            buffPos += stride;
        }
        componentOffset += 3;

        if(uvs != null) {
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, stride * 4, componentOffset * 4);

            // Each later attribute starts at its component offset inside the vertex and steps
            // forward by the full stride.
            buffPos = componentOffset;
            for (int i = 0; i < vertexCount; i++) {
                vertexFloatBuffer.put(buffPos + 0, uvs[i * 2 + 0]);
                vertexFloatBuffer.put(buffPos + 1, uvs[i * 2 + 1]);
                buffPos += stride;
            }

            componentOffset += 2;
        } else {
            GLES20.glDisableVertexAttribArray(1);
        }

        if(normals != null) {
            GLES20.glEnableVertexAttribArray(2);
            GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, stride * 4, componentOffset * 4);

            buffPos = componentOffset;
            for (int i = 0; i < vertexCount; i++) {
                vertexFloatBuffer.put(buffPos + 0, normals[i * 3 + 0]);
                vertexFloatBuffer.put(buffPos + 1, normals[i * 3 + 1]);
                vertexFloatBuffer.put(buffPos + 2, normals[i * 3 + 2]);
                buffPos += stride;
            }

            componentOffset += 3;

        } else {
            GLES20.glDisableVertexAttribArray(2);
        }

        IntBuffer indexIntBuffer = IntBuffer.wrap(triangleIndices);
        // This constructor always uploads 32-bit indices, so Draw uses GL_UNSIGNED_INT for these
        // meshes.
        useShortIndices = false;

        // Size in bytes is vertices × floats per vertex × 4; for the fullscreen quad that is 4 × 5
        // × 4 = 80.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount * compCount * 4, vertexFloatBuffer, GLES20.GL_STATIC_DRAW);

        // Generate index buffer
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // Bind buffer data
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, triangleIndices.length * 4, indexIntBuffer, GLES20.GL_STATIC_DRAW);

        // Unbind Vao
        GLES30.glBindVertexArray(0);

        // Disable attributes
        for(int i = 0; i < 3; i++) {
            GLES20.glDisableVertexAttribArray(i);
        }

        allMeshes.add(this);
        valid = true;
    }

    private ByteBuffer ExtractBuffer(ByteBuffer source, int size) {
        // Copies exactly size bytes and advances source; if fewer bytes remain, get throws
        // BufferUnderflowException.
        byte[] data = new byte[size];
        source.get(data, 0, size);
        return ByteBuffer.wrap(data);
    }

    private void ProcessVertexAttributes(int attributeMask, int totalStride) {
        int currentOffset = 0;
        // Offsets grow only over enabled entries, in table order. For example, mask 0b111
        // (position, UV0, normal) gives offsets 0, 12 and 20, and every other location is
        // disabled.
        for(VertexAttributeEntry entry : attributeEntries) {
            currentOffset = entry.SetOpenGLAttribute(attributeMask, totalStride, currentOffset);
        }
    }

    public void Draw() {
        if(!valid) {
            Log.i("Brivalix.renderer.mesh", "Trying to draw invalid mesh");
            return;
        }

        GLES30.glBindVertexArray(vertexArray);
        // Draws triangleCount × 3 indices from the VAO's element buffer, starting at offset 0,
        // then unbinds the VAO so later GL calls cannot change it.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, triangleCount * 3, useShortIndices ? GLES30.GL_UNSIGNED_SHORT : GLES30.GL_UNSIGNED_INT, 0);
        GLES30.glBindVertexArray(0);
    }

    public Vector3[] ExtractPositions() {
        // Requires a mesh built from a ByteBuffer, since that is the only constructor that sets
        // header and vertexData. Positions are read from the first 12 bytes of each vertex.
        Vector3[] result = new Vector3[header.vertexCount];

        int stride = header.vertexDataSize / header.vertexCount;

        // Prepare to read file
        for(int i = 0; i < header.vertexCount; i++) {
            // Set current file position
            vertexData.position(i * stride);
            result[i] = new Vector3(vertexData.getFloat(), vertexData.getFloat(), vertexData.getFloat());
        }

        return result;
    }

    public Vector2[] ExtractUVs() {
        Vector2[] result = new Vector2[header.vertexCount];

        int stride = header.vertexDataSize / header.vertexCount;

        // Prepare to read file
        for(int i = 0; i < header.vertexCount; i++) {
            // Set current file position
            vertexData.position(i * stride + 12);
            // UVs are read at byte 12, right after the position; this matches the table layout
            // when both position and TEXCOORD0 are present.
            result[i] = new Vector2(vertexData.getFloat(), vertexData.getFloat());
        }

        return result;
    }

    public int[] ExtractTriangles() {
        int[] triangles = new int[triangleCount * 3];

        indexData.position(0);
        for(int i = 0; i < triangleCount * 3; i++) {
            if (useShortIndices) {
                // Masking treats the 16 bits as unsigned, so a stored 0xFFFF becomes 65535 rather
                // than -1.
                triangles[i] = indexData.getShort() & 0xFFFF;
            } else {
                triangles[i] = indexData.getInt();
            }
        }

        return triangles;
    }

    public void Release() {
        // Both buffer names go into one delete call; GL ignores any zero name in the array.
        if(vertexBuffer != 0 || indexBuffer != 0) {
            int[] buffers = new int[] { vertexBuffer, indexBuffer };
            GLES20.glDeleteBuffers(2, buffers, 0);
        }

        if(vertexArray != 0) {
            GLES30.glDeleteVertexArrays(1, new int[] {vertexArray}, 0);
        }

        // Null gpu resources IDs
        vertexBuffer = 0;
        // With the names zeroed, a second Release skips all GL calls.
        indexBuffer = 0;
        vertexArray = 0;
    }

    static class VertexAttributeEntry {
        public final int flag;
        public final int stride;
        public final int componentCount;
        public final int location;
        public final int glType;

        public VertexAttributeEntry(int flag, int stride, int componentCount, int location, int glType) {
            this.flag = flag;
            this.stride = stride;
            this.componentCount = componentCount;
            this.location = location;
            this.glType = glType;
        }

        public int SetOpenGLAttribute(int attributeFlagMask, int totalStride, int currentOffset) {
            // Enable or disable
            if((flag & attributeFlagMask) > 0) {
                // When the mask has this flag, the attribute is enabled at the current offset, and
                // the offset then advances by its byte size (TANGENT adds 16, for example).
                GLES30.glEnableVertexAttribArray(location);
                GLES30.glVertexAttribPointer(location, componentCount, glType, false, totalStride, currentOffset);
                currentOffset += stride;
            } else {
                GLES30.glDisableVertexAttribArray(location);
            }
            return currentOffset;
        }
    }
}
