package talriVia;

/**
 * Mutable 3D vector with public components. All helpers return new instances and leave their
 * arguments unchanged.
 */
public class Vector3 {
    /** X */
    public float vector3X;

    /** Y */
    public float vector3Y;

    /** Z */
    public float vector3Z;


    /**
     * Returns the vector (0, 0, -1).
     *
     * @return The new Vector
     */
                public static Vector3 Backward()
    {
        return new Vector3(0.0f, 0.0f, -1.0f);
    }

    /**
     * Initializes a new instance of the Vector3 class.
     */
        public Vector3()
    {
        this.vector3X = 0.0f;
        this.vector3Y = 0.0f;
        this.vector3Z = 0.0f;
    }

    /**
     * Initializes a new instance of the Vector3 class.
     * @param x The x-coordinate.
     * @param y The y-coordinate.
     * @param z The z-coordinate.
     */
    public Vector3(float x, float y, float z)
    {
        this.vector3X = x;
        this.vector3Y = y;
        this.vector3Z = z;
    }


        public static Vector3 Add(Vector3 firstVector, Vector3 secondVector)
    {
        return new Vector3(firstVector.vector3X + secondVector.vector3X, firstVector.vector3Y + secondVector.vector3Y,
                firstVector.vector3Z + secondVector.vector3Z);
    }


    /**
     * Returns the cross product of two vectors.
     * @param firstVector The first vector.
     * @param secondVector The second vector.
     * @return The cross product of the two vectors.
     */
        public static Vector3 Cross(Vector3 firstVector, Vector3 secondVector)
    {
        final Vector3 result = new Vector3();
        // Right-handed cross product: Cross((1,0,0),(0,1,0)) = (0,0,1). Swapping the arguments
        // negates the result.
        result.vector3X = (firstVector.vector3Y * secondVector.vector3Z) - (firstVector.vector3Z * secondVector.vector3Y);
        result.vector3Y = (firstVector.vector3Z * secondVector.vector3X) - (firstVector.vector3X * secondVector.vector3Z);
        result.vector3Z = (firstVector.vector3X * secondVector.vector3Y) - (firstVector.vector3Y * secondVector.vector3X);
        return result;
    }


        public static float Dot(Vector3 firstVector, Vector3 secondVector)
    {
        return ((firstVector.vector3X * secondVector.vector3X) + (firstVector.vector3Y * secondVector.vector3Y)) + (firstVector.vector3Z * secondVector.vector3Z);
    }


                public static Vector3 Forward()
    {
        // Forward is +Z here and Backward is -Z.
        return new Vector3(0.0f, 0.0f, 1.0f);
    }


        public static float Length(Vector3 value)
    {
                // Squares are summed in float before widening, so components beyond about 1.8e19
                // give Infinity.
                double result = ((value.vector3X * value.vector3X) + (value.vector3Y * value.vector3Y)) + (value.vector3Z * value.vector3Z);
                return (float) Math.sqrt(result);
    }


                public static Vector3 One()
    {
        return new Vector3(1.0f, 1.0f, 1.0f);
    }


        public static Vector3 Scale(Vector3 value1, float scaleFactor)
    {
        return new Vector3(value1.vector3X * scaleFactor, value1.vector3Y * scaleFactor, value1.vector3Z * scaleFactor);
    }


    /**
     * Transforms a 3D vector by the given Matrix.
     * The result is divided by the transformed w; a w of zero is treated as 1.
     * @param vector The vector to transform.
     * @param matrix The transformation matrix.
     * @return The transformed vector.
     */
        public static Vector3 Transform(Vector3 vector, Matrix4x4 matrix)
    {
        final Vector3 result = new Vector3();
        // elements must hold at least 16 floats. The point is taken as (x,y,z,1), translation is
        // read from 12..14, and the projective column from 3, 7, 11 and 15.
        float[] data = matrix.elements;
        float w = ((vector.vector3X * data[(3)]) + (vector.vector3Y * data[(7)])) + (vector.vector3Z * data[(11)]) + data[(15)];
        if (w == 0.0f) {
            w = 1.0f;
        }
        // For an affine matrix w is 1 and the division changes nothing. Example: identity with
        // translation (5,0,0) maps (1,2,3) to (6,2,3).
        result.vector3X = (((vector.vector3X * data[(0)]) + (vector.vector3Y * data[(4)])) + (vector.vector3Z * data[(8)]) + data[(12)]) / w;
        result.vector3Y = (((vector.vector3X * data[(1)]) + (vector.vector3Y * data[(5)])) + (vector.vector3Z * data[(9)]) + data[(13)]) / w;
        result.vector3Z = (((vector.vector3X * data[(2)]) + (vector.vector3Y * data[(6)])) + (vector.vector3Z * data[(10)]) + data[(14)]) / w;
        return result;
    }


    /**
     * Rotates a vector by the given quaternion.
     * @param vec The vector to rotate.
     * @param rotation The rotation.
     * @return The rotated vector.
     */
        public static Vector3 Transform(Vector3 vec, Quaternion rotation)
    {
        // Computes q * v * conjugate(q), with v treated as a pure quaternion. A non-unit rotation
        // also scales the result by its squared length.
        float x = (rotation.quatW * vec.vector3X) + (rotation.quatY * vec.vector3Z) - (rotation.quatZ * vec.vector3Y);
        float y = (rotation.quatW * vec.vector3Y) + (rotation.quatZ * vec.vector3X) - (rotation.quatX * vec.vector3Z);
        float z = (rotation.quatW * vec.vector3Z) + (rotation.quatX * vec.vector3Y) - (rotation.quatY * vec.vector3X);
        float w = (-rotation.quatX * vec.vector3X) - (rotation.quatY * vec.vector3Y) - (rotation.quatZ * vec.vector3Z);

        // Example: q = (0,0,0.7071,0.7071), a 90 degree turn about Z, maps (1,0,0) to (0,1,0).
        float resultX = ((x * rotation.quatW) + (w * -rotation.quatX) + (y * -rotation.quatZ)) - (z * -rotation.quatY);
        float resultY = ((y * rotation.quatW) + (w * -rotation.quatY) + (z * -rotation.quatX)) - (x * -rotation.quatZ);
        float resultZ = ((z * rotation.quatW) + (w * -rotation.quatZ) + (x * -rotation.quatY)) - (y * -rotation.quatX);

        return new Vector3(resultX, resultY, resultZ);
    }


    /**
     * Transforms a 3D vector normal by the given Matrix.
     * @param normal The source vector.
     * @param matrix The transformation matrix.
     * @return The transformed vector.
     */
                public static Vector3 TransformNormal(Vector3 normal, Matrix4x4 matrix)
    {
        // Only the upper 3x3 part is used, so translation and the projective column are ignored.
        // The result is not renormalized, and under non-uniform scaling normals stay perpendicular
        // only if the inverse transpose is passed.
        final Vector3 result = new Vector3();
        float[] data = matrix.elements;
        result.vector3X = ((normal.vector3X * data[(0)]) + (normal.vector3Y * data[(4)])) + (normal.vector3Z * data[(8)]);
        result.vector3Y = ((normal.vector3X * data[(1)]) + (normal.vector3Y * data[(5)])) + (normal.vector3Z * data[(9)]);
        result.vector3Z = ((normal.vector3X * data[(2)]) + (normal.vector3Y * data[(6)])) + (normal.vector3Z * data[(10)]);
        return result;
    }

                public static Vector3 Up()
    {
        return new Vector3(0.0f, 1.0f, 0.0f);
    }

    /**
     * Adds two vectors.
     *  vector2 The vector to add to this vector.
     *  a new vector that is the result of adding the two vectors'.
     */
    public Vector3 Add(Vector3 vector2)
    {
        return new Vector3(this.vector3X + vector2.vector3X, this.vector3Y + vector2.vector3Y, this.vector3Z + vector2.vector3Z);
    }

    /**
     * Returns the dot product of this Vector3 and a specified Vector3.
     * vector2 The second Vector3.
     * dot product of this Vector3 and vector2.
     */
                public float Dot(Vector3 vector2)
    {
        return Vector3.Dot(this, vector2);
    }

    /**
     * Returns the length of this Vector3.
     * length of this Vector3.
     */
                 public float Length()
    {
        double result = (this.vector3X * this.vector3X) + (this.vector3Y * this.vector3Y) + (this.vector3Z * this.vector3Z);
        return (float)Math.sqrt(result);
    }

    /**
     * Scales this vector by a specified value.
     * scale The scale factor.
     * a new vector the is scaled by the specified value.
     */
    public Vector3 Scale(float scale)
    {
        return new Vector3(this.vector3X * scale, this.vector3Y * scale, this.vector3Z * scale);
    }

    /**
     *  other The second vector.
     *  a new vector that is the result of subtracting the two vectors.
     */
                public Vector3 Subtract(Vector3 other)
    {
        // Order matters: computes this - other.
        return new Vector3(this.vector3X - other.vector3X, this.vector3Y - other.vector3Y, this.vector3Z - other.vector3Z);
    }


    public static Vector3 Subtract(Vector3 firstVector, Vector3 secondVector)
    {
            // Computes firstVector - secondVector; swapping the arguments negates the result.
            return new Vector3(firstVector.vector3X - secondVector.vector3X, firstVector.vector3Y - secondVector.vector3Y,
            firstVector.vector3Z - secondVector.vector3Z);
    }


        public Vector3 Transform(Quaternion rotation)
    {
        return Vector3.Transform(this, rotation);
    }

    /**
     * Returns a String representation of this Vector3.
     * @return {x,y,z}
     */
                @Override
    public String toString()
    {
        return String.format("{%f,%f,%f}",this.vector3X, this.vector3Y, this.vector3Z);
    }


}
