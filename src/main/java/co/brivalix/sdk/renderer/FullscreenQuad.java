/*
 * Builds quad meshes from two triangles that share vertices 0 and 2, with UVs running from 0 to 1
 * corner to corner. The fullscreen quad spans clip space from -1 to 1 and is cached in a static
 * field. Each GenerateQuad call builds a new Mesh with its own GL buffers.
 */
package co.brivalix.sdk.renderer;

/**
 * Utility class for fullscreen-quad resources.
 */
public class FullscreenQuad {

    /**
     * Every caller of GenerateFullscreenQuad gets this same Mesh, so releasing it affects all of
     * them.
     */
    private static Mesh cachedQuad = null;

    public static void DestroyResources() {
        // Only drops the reference; the next GenerateFullscreenQuad call builds new GL buffers.
        cachedQuad = null;
    }

    public static Mesh GenerateFullscreenQuad() {
        if(cachedQuad != null) return cachedQuad;

        // Corners are ordered bottom-left, bottom-right, top-right, top-left, so indices 0,1,2 and
        // 0,2,3 wind counterclockwise when y points up.
        float[] positions = new float[] {
                -1f,-1f,0f,
                1f,-1f,0f,
                1f,1f,0f,
                -1f,1f,0f
        };

        float[] uvs = new float[] {
                0f,0f,
                1f,0f,
                1f,1f,
                0f,1f
        };

        cachedQuad = new Mesh(positions, uvs, null, new int[] {
                0, 1, 2, // Triangle 1
                0, 2, 3  // Triangle 2
        });

        return cachedQuad;
    }

    public static Mesh GenerateQuad(float width, float height) {
        // The quad is centred on the origin: width 2 and height 1 give x from -1 to 1 and y from
        // -0.5 to 0.5.
        float w = width * 0.5f;
        float h = height * 0.5f;
        float[] positions = new float[] {
                -1.0f * w,-1.0f * h,0.0f,
                1.0f * w,-1.0f * h,0.0f,
                1.0f * w,1.0f * h,0.0f,
                w * -1.0f,h * 1.0f,0.0f
        };

        float[] uvs = new float[] {
                0f,0f,
                1f,0f,
                1f,1f,
                0f,1f
        };

        return new Mesh(positions, uvs, null, new int[] {
                0, 1, 2, // Triangle 1
                0, 2, 3  // Triangle 2
        });
    }

    public static Mesh GenerateQuad(float left, float top, float right, float bottom) {
        // top becomes the y of vertices 2 and 3, so the winding is counterclockwise only when top
        // is greater than bottom.
        float[] positions = new float[] {
                left,bottom,0.0f,
                right,bottom,0.0f,
                right,top,0.0f,
                left,top,0.0f
        };

        float[] uvs = new float[] {
                0f,0f,
                1f,0f,
                1f,1f,
                0f,1f
        };

        return new Mesh(positions, uvs, null, new int[] {
                0, 1, 2, // Triangle 1
                0, 2, 3  // Triangle 2
        });
    }
}
