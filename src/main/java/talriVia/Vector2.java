package talriVia;

/**
 * Defines a vector with two components.
 */

public class Vector2 {
    /**
     * Every operation below returns a new Vector2, and neither operand is ever modified.
     */
    public float vector2X;
    public float vector2Y;

    /**
     * Initializes a new instance of the Vector2 class.
     */
    public Vector2() {
        this.vector2X = 0.0f;
        this.vector2Y = 0.0f;
    }

    /**
     * Initializes a new instance of the Vector2 class.
     * x The x-coordinate.
     * y The y-coordinate.
     */
    public Vector2(float x, float y) {
        this.vector2X = x;
        this.vector2Y = y;
    }

/**
     * Adds two vectors.
     * value1 The first vector to add.
     * value2 The second vector to add.
     * a new vector that is the sum of the two vectors.
     */
        public static Vector2 Add(Vector2 value1, Vector2 value2)
    {
        return new Vector2(value1.vector2X + value2.vector2X, value1.vector2Y + value2.vector2Y);
    }


    /**
     * Scales a vector by a specified value.
     * value The vector to scale.
     * scale The amount by which to scale the vector.
     * a new vector that is the result of scaling the specified vector.
     */
        public static Vector2 Scale(Vector2 value, float scale)
    {
        return new Vector2(value.vector2X * scale, value.vector2Y * scale);
    }


    /**
     * Adds two vectors.
     * vector The second vector to add.
     * a new vector that is the sum of the two vectors.
     */
                public Vector2 Add(Vector2 vector)
    {
        // Same result as the static Add(this, vector).
        return new Vector2(this.vector2X + vector.vector2X, this.vector2Y + vector.vector2Y);
    }


    /**
     * Scales this vector by a specified value.
     * scale The scale factor.
     * a new vector the is scaled by the specified value.
     */
                public Vector2 Scale(float scale)
    {
        // Same result as the static Scale(this, scale); this vector keeps its values.
        return new Vector2(this.vector2X * scale, this.vector2Y * scale);
    }

}
