package co.brivalix.sdk.renderer;

import talriVia.Vector3;

import java.util.ArrayList;
import java.util.HashMap;

// this class handles generating a sphere with the specified tessellation level
// for the marker.
public class SphereMesh
{
    // static data
    private static final float GOLDEN_RATIO = 1.618034F;
    /**
     * Icosahedron corners built from the golden ratio; they are not unit length until addVertex
     * normalises them.
     */
    private static final float[][] ICOSAHEDRON_VERTICES = {{-1, GOLDEN_RATIO, 0}, {1, GOLDEN_RATIO, 0},
                                          {-1, -GOLDEN_RATIO, 0}, {1, -GOLDEN_RATIO, 0},
                                          {0, -1, GOLDEN_RATIO}, {0, 1, GOLDEN_RATIO},
                                          {0, -1, -GOLDEN_RATIO}, {0, 1, -GOLDEN_RATIO},
                                          {GOLDEN_RATIO, 0, -1}, {GOLDEN_RATIO, 0, 1},
                                          {-GOLDEN_RATIO, 0, -1}, {-GOLDEN_RATIO, 0, 1}};

    /**
     * Twenty faces indexing ICOSAHEDRON_VERTICES, all with the same winding.
     */
    private static final int[][] ICOSAHEDRON_TRIANGLES = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7},
                                        {0, 7, 10}, {0, 10, 11}, {1, 5, 9},
                                        {5, 11, 4}, {11, 10, 2}, {10, 7, 6},
                                        {7, 1, 8}, {3, 9, 4}, {3, 4, 2},
                                        {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
                                        {4, 9, 5}, {2, 4, 11}, {6, 2, 10},
                                        {8, 6, 7}, {9, 8, 1}};

    // static cache of generated spheres with certain tessellation levels
    private static HashMap<Integer, Mesh> sMeshCache = new HashMap<Integer, Mesh>();

    // variables used during tesselation of the base icosahedron
    private HashMap<Long, Integer> mMiddlePointCache;
    private ArrayList<Vector3> mVertices;

    // default constructor
    public SphereMesh()
    {
        // set up the initial tessellation data
        mMiddlePointCache = new HashMap<Long, Integer>();
        mVertices = new ArrayList<Vector3>();
    }

    //======================[private methods]==========================//
    // add a vertex to the geometry
    private int addVertex(Vector3 p)
    {
        // get the magnitude of this point
        float length = (float) Math.sqrt(p.vector3X * p.vector3X +
                p.vector3Y * p.vector3Y + p.vector3Z * p.vector3Z);

        // return the new vertex number
        mVertices.add(new Vector3(p.vector3X / length, p.vector3Y / length, p.vector3Z / length));
        // Index of the vertex just added.
        return mVertices.size() - 1;
    }

    // In: two vertex numbers
    // Return: The vertex number of the middle of these vertices.
    // Return a vertex point of the midpoint along the two vertices provided
    private int getMiddlePoint(int p1, int p2)
    {
        // first check if we have it already
        boolean firstIsSmaller = p1 < p2;
        long smallerIndex = firstIsSmaller ? p1 : p2;
        long greaterIndex = firstIsSmaller ? p2 : p1;
        // Ordering the pair makes the key the same for both directions of a shared edge, so
        // neighbours reuse one midpoint: (11,5) and (5,11) both give 5*2^32 + 11.
        long key = (smallerIndex << 32) + greaterIndex;

        Integer ret = mMiddlePointCache.get(key);
        if (ret != null)
        {
            return ret;
        }

        // not in cache, calculate it
        Vector3 point1 = mVertices.get(p1);
        Vector3 point2 = mVertices.get(p2);
        Vector3 middle = new Vector3((point1.vector3X + point2.vector3X) / 2.0f,
                (point1.vector3Y + point2.vector3Y) / 2.0f,
                (point1.vector3Z + point2.vector3Z) / 2.0f);

        // add vertex makes sure point is on unit sphere
        int i = addVertex(middle);

        // store it, return index
        mMiddlePointCache.put(key, i);
        return i;
    }

    //======================[member methods]===========================//
    // Generates a mesh for a sphere with the specified tessellation level.
    // Tessellation level is clamped to between 0 and 6.
    public Mesh GenerateMesh(int tessellationLevel)
    {
        // make sure tessellation level is in range
        if (tessellationLevel < 0)
        {
            tessellationLevel = 0;
        }
        else if (tessellationLevel > 6)
        {
            // Each level multiplies the triangle count by four: level n gives 20*4^n triangles and
            // 10*4^n + 2 vertices, so level 6 is 81920 triangles and 40962 vertices.
            tessellationLevel = 6;
        }

        // see if the sphere is in the cache
        Mesh retVal = sMeshCache.get(tessellationLevel);
        if (retVal == null)   // not in cache, generate
        {
            // get the icosahedron vertex, triangles
            ArrayList<Vector3> vertexList = mVertices;
            ArrayList<int[]> triangleList = new ArrayList<int[]>();

            // start from an empty vertex list and midpoint cache
            vertexList.clear();
            mMiddlePointCache.clear();

            // get the initial icos vertices and triangle data
            for (int i = 0; i < ICOSAHEDRON_VERTICES.length; i++)
            {
                addVertex(new Vector3(ICOSAHEDRON_VERTICES[i][0], ICOSAHEDRON_VERTICES[i][1], ICOSAHEDRON_VERTICES[i][2]));
            }
            for (int i = 0; i < ICOSAHEDRON_TRIANGLES.length; i++)
            {
                triangleList.add(ICOSAHEDRON_TRIANGLES[i]);
            }

            // tesselate them as needed
            for (int i = 0; i < tessellationLevel; i++)
            {
                ArrayList<int[]> subdividedTriangles = new ArrayList<int[]>();
                for (int[] tri : triangleList)
                {
                    // get the midpoints of this triangle
                    int mid01 = getMiddlePoint(tri[0], tri[1]);
                    int mid12 = getMiddlePoint(tri[1], tri[2]);
                    int mid20 = getMiddlePoint(tri[2], tri[0]);

                    // produce four triangles
                    subdividedTriangles.add(new int[]{tri[0], mid01, mid20});
                    subdividedTriangles.add(new int[]{tri[1], mid12, mid01});
                    subdividedTriangles.add(new int[]{tri[2], mid20, mid12});
                    subdividedTriangles.add(new int[]{mid01, mid12, mid20});
                }
                triangleList = subdividedTriangles;
            }

            // create arrays for the mesh data
            float vertexData[] = new float[vertexList.size() * 3];
            for (int i = 0; i < vertexList.size(); i++)
            {
                Vector3 v = vertexList.get(i);
                vertexData[(i * 3) + 0] = v.vector3X;
                vertexData[(i * 3) + 1] = v.vector3Y;
                vertexData[(i * 3) + 2] = v.vector3Z;
            }

            int indexData[] = new int[triangleList.size() * 3];
            for (int i = 0; i < triangleList.size(); i++)
            {
                int[] tri = triangleList.get(i);
                indexData[(i * 3) + 0] = tri[0];
                indexData[(i * 3) + 1] = tri[1];
                indexData[(i * 3) + 2] = tri[2];
            }

            // create a mesh from this data
            retVal = new Mesh(vertexData, null, null, indexData);

            // cache for later use
            sMeshCache.put(tessellationLevel, retVal);
        }

        return retVal;
    }
}
