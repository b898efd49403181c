package talriVia;

/**
 * Mutable rotation value with public components; the default instance is the identity (0,0,0,1),
 * not all zeros.
 */
public class Quaternion {
    public float quatX;
    public float quatY;
    public float quatZ;
    public float quatW;

    public Quaternion() {
        this.quatX = 0.0f;
        this.quatY = 0.0f;
        this.quatZ = 0.0f;
        this.quatW = 1.0f;
    }

    public Quaternion(float x, float y, float z, float w) {
        this.quatX = x;
        this.quatY = y;
        this.quatZ = z;
        this.quatW = w;
    }

    /**
     * Initializes a new instance of the Quaternion class.
     *  copyFrom The quaternion being copied.
     */
    public Quaternion(Quaternion copyFrom) {
        this.quatX = copyFrom.quatX;
        this.quatY = copyFrom.quatY;
        this.quatZ = copyFrom.quatZ;
        this.quatW = copyFrom.quatW;
    }

    /**
     * Combines two quaternions by multiplying them.
     *  quaternion1 The first quaternion.
     *  quaternion2 The second quaternion.
     *  a new quaternion containing the product of the two quaternions.
     */
    public static Quaternion Add(Quaternion quaternion1, Quaternion quaternion2) {
        final Quaternion result = new Quaternion();

        // Despite the name, this is the Hamilton product quaternion1 * quaternion2, not a sum.
        // Swapping the operands changes the result because the product is not commutative.
        result.quatX = quaternion1.quatX * quaternion2.quatW + quaternion1.quatW * quaternion2.quatX
                + quaternion1.quatY * quaternion2.quatZ - quaternion1.quatZ * quaternion2.quatY;
        result.quatY = quaternion1.quatY * quaternion2.quatW + quaternion1.quatW * quaternion2.quatY
                + quaternion1.quatZ * quaternion2.quatX - quaternion1.quatX * quaternion2.quatZ;
        result.quatZ = quaternion1.quatZ * quaternion2.quatW + quaternion1.quatW * quaternion2.quatZ
                + quaternion1.quatX * quaternion2.quatY - quaternion1.quatY * quaternion2.quatX;
        result.quatW = quaternion1.quatW * quaternion2.quatW - quaternion1.quatX * quaternion2.quatX
                - quaternion1.quatY * quaternion2.quatY - quaternion1.quatZ * quaternion2.quatZ;

        return result;
    }

    /**
     * Returns the conjugate of a specified quaternion.
     *  value The quaternion.
     *  a new quaternion that is the conjugate of the specified quaternion.
     */
    public static Quaternion Conjugate(Quaternion value) {
        // Only equals the inverse when value has unit length; Invert handles other lengths.
        final Quaternion result = new Quaternion();

        result.quatX = -value.quatX;
        result.quatY = -value.quatY;
        result.quatZ = -value.quatZ;
        result.quatW = value.quatW;

        return result;
    }

    /**
     * Calculates the dot product of two quaternions.
     *  quaternion1 The first quaternion.
     *  quaternion2 The second quaternion.
     *  the dot product of the two quaternions.
     */
    public static float Dot(Quaternion quaternion1, Quaternion quaternion2) {
        return quaternion1.quatX * quaternion2.quatX + quaternion1.quatY * quaternion2.quatY
                + quaternion1.quatZ * quaternion2.quatZ + quaternion1.quatW * quaternion2.quatW;
    }

    /**
     * Gets a quaternion that represents no rotation.
     * a quaternion with no rotation.
     */
    public static Quaternion Identity() {
        return new Quaternion();
    }

    /**
     * Creates a quaternion that is the inverse of a specifed quaternion.
     *  value The quaternion for which to create the inverse.
     * a quaternion that is the inverse of the specified quaternion.
     */
    public static Quaternion Invert(Quaternion value) {
        // The inverse is the conjugate divided by the squared length, e.g. (0,0,0,2) has lengthSq
        // 4 and inverts to (0,0,0,0.5).
        float lengthSq = Dot(value, value);
        // A zero quaternion gives a zero result instead of infinities or NaN.
        final float lengthSqReciprocal = (lengthSq != 0.0f) ? (1.0f / lengthSq) : 0.0f;
        final Quaternion result = new Quaternion();

        result.quatX = -value.quatX * lengthSqReciprocal;
        result.quatY = -value.quatY * lengthSqReciprocal;
        result.quatZ = -value.quatZ * lengthSqReciprocal;
        result.quatW = value.quatW * lengthSqReciprocal;

        return result;
    }

    /**
     * Converts the quaternion into a unit quaternion.
     *  value The quaternion to normalize.
     *  a new quaternion that is the unit quaternion of the specified quaternion.
     */
    public static Quaternion Normalize(Quaternion value) {
        // Works on a copy, so value itself is left unchanged.
        Quaternion result = new Quaternion(value);
        result.Normalize();
        return result;
    }

    /**
     * Interpolates between two quaternions, using spherical linear interpolation.
     *  quaternion1 The first quaternion.
     *  quaternion2 The second quaternion.
     *  amount The relative weight of the second quaternion in the interpolation.
     * a new quaternion that is the result of the spherical linear interpolation.
     */
    public static Quaternion Slerp(Quaternion quaternion1, Quaternion quaternion2, float amount) {
        // A copy lets the second quaternion be negated below without touching the caller's object.
        Quaternion endQuaternion = new Quaternion(quaternion2);
        // Cosine of the angle between the inputs; it is only a true cosine when both have unit
        // length. The sum is done in float, then widened.
        double cosVal = quaternion1.quatX * quaternion2.quatX + quaternion1.quatY * quaternion2.quatY
                + quaternion1.quatZ * quaternion2.quatZ + quaternion1.quatW * quaternion2.quatW;

        // q and -q are the same rotation, so negating one keeps the path on the shorter arc.
        if (cosVal < 0.0) {
            cosVal = -cosVal;
            endQuaternion.quatX = -quaternion2.quatX;
            endQuaternion.quatY = -quaternion2.quatY;
            endQuaternion.quatZ = -quaternion2.quatZ;
            endQuaternion.quatW = -quaternion2.quatW;
        }

        final double delta1;
        final double delta2;

        // Near-parallel inputs make sin(angle) close to zero and the division unstable. Plain
        // linear weights are used then, and that branch's result is not renormalized.
        if ((1.0 - cosVal) > 1e-6) {
            final double angle = Math.acos(cosVal);

            final double sinval = Math.sin(angle);

            // Example: cosVal 0 gives angle pi/2, so amount 0.5 makes both weights sin(pi/4) =
            // 0.7071. An amount of 0 returns quaternion1 and 1 returns the possibly negated
            // quaternion2.
            delta1 = Math.sin((1.0 - amount) * angle) / sinval;
            delta2 = Math.sin(amount * angle) / sinval;
        } else {
            delta1 = 1.0 - amount;
            delta2 = amount;
        }

        final Quaternion result = new Quaternion();
        float delta1F = (float) delta1;
        float delta2F = (float) delta2;

        result.quatX = quaternion1.quatX * delta1F + endQuaternion.quatX * delta2F;
        result.quatY = quaternion1.quatY * delta1F + endQuaternion.quatY * delta2F;
        result.quatZ = quaternion1.quatZ * delta1F + endQuaternion.quatZ * delta2F;
        result.quatW = quaternion1.quatW * delta1F + endQuaternion.quatW * delta2F;

        return result;
    }

    /**
     * Copies the contents of the Quaternion to the specified Quaternion.
     *  destination The quaternion to which to copy.
     */
    public void CopyTo(Quaternion destination) {
        // Overwrites all four components of destination, which must not be null.
        destination.quatX = this.quatX;
        destination.quatY = this.quatY;
        destination.quatZ = this.quatZ;
        destination.quatW = this.quatW;
    }

    /**
     * Converts this quaternion into a unit quaternion.
     */
    public void Normalize() {
        // This holds the squared length, not the length. Example: (0,0,3,4) gives 25, inverse 0.2,
        // result (0,0,0.6,0.8).
        float length = this.quatX * this.quatX + this.quatY * this.quatY + this.quatZ * this.quatZ
                + this.quatW * this.quatW;

        // A zero quaternion is left as is rather than becoming NaN.
        if (length > 0.0f) {
            float inverse = 1.0f / (float) (Math.sqrt(length));
            this.quatX *= inverse;
            this.quatY *= inverse;
            this.quatZ *= inverse;
            this.quatW *= inverse;
        }
    }

    /**
     * Returns a String representation of this Quaternion.
     * @return Quaternion(x,y,z,w)
     */
    @Override
    public String toString() {
        // %f prints six decimals with the default locale's decimal separator.
        return String.format("Quaternion(%f,%f,%f,%f)", this.quatX, this.quatY, this.quatZ, this.quatW);
    }
}
