package talriVia;

import java.nio.ByteBuffer;

/**
 * Defines a vector with four components.
 */

public class Vector4 {
    public float vector4X;
    public float vector4Y;
    public float vector4Z;
    public float vector4W;

    /**
     * Initializes a new instance of the Vector4 class.
     */
            public Vector4()
    {
        // Defaults to all zeros, including w, unlike Quaternion's identity.
        this.vector4X = 0.0f;
        this.vector4Y = 0.0f;
        this.vector4Z = 0.0f;
        this.vector4W = 0.0f;
    }

    /**
     * Initializes a new instance of the Vector4 class.
     * x The x-coordinate.
     * y The y-coordinate.
     * z The z-coordinate.
     * w The w-coordinate.
     */
            public Vector4(float x, float y, float z, float w)
    {
        this.vector4X = x;
        this.vector4Y = y;
        this.vector4Z = z;
        this.vector4W = w;
    }

    /**
     * Initializes a new instance of the Vector4 class.
     * vector4 The vector4 to copy.
     */
            public Vector4(Vector4 vector4)
    {
        this.vector4X = vector4.vector4X;
        this.vector4Y = vector4.vector4Y;
        this.vector4Z = vector4.vector4Z;
        this.vector4W = vector4.vector4W;
    }

        /**
         * Reads x, y, z, w in that order, because Java evaluates arguments left to right. Uses the
         * buffer's byte order and advances its position by 16 bytes. Fewer than 16 remaining bytes
         * throws BufferUnderflowException.
         */
        public static Vector4 ReadFrom(ByteBuffer buffer) {
            return new Vector4(buffer.getFloat(), buffer.getFloat(), buffer.getFloat(), buffer.getFloat());
        }


}
