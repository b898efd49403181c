/*
 * Stores a 4x4 float matrix in column-major order (index = column*4 + row, translation in entries
 * 12 to 14) and builds and changes transforms for 3D rendering. Static factories create identity,
 * scale, translation, quaternion rotation and look-at view matrices, and Multiply composes them.
 * The static Invert, Scale, Translate and Transpose copy their input and then call the instance
 * method of the same name, so the argument is left alone. The instance methods change this matrix
 * in place. Vector3 and Quaternion supply only their component fields.
 */
package talriVia;

public class Matrix4x4
{
	/**
	 * Tolerance used only by LookAt, to treat eye and target as the same point.
	 */
	static final float EPSILON = 1e-6f;
	/**
	 * Invert and Transpose assign a new array here rather than writing into the old one, so a
	 * reference kept to the previous array keeps the old values.
	 */
	public float[] elements;
	
	/**
	 * Starts as the identity; the other 12 entries keep Java's default of zero.
	 */
	public Matrix4x4()
	{
		elements = new float[16];
		elements[0] = 1;
		elements[5] = 1;
		elements[10] = 1;
		elements[15] = 1;
	}
	public Matrix4x4(Matrix4x4 copyMatrix)
	{
		elements = new float[16];
		for(int i = 0; i < 16; i++)
			elements[i] = copyMatrix.elements[i];
	}
	/**
	 * Throws UnsupportedOperationException unless there are exactly 16 values. The array is
	 * cloned, so later writes to mArray do not reach this matrix.
	 */
	public Matrix4x4(float[] mArray)
	{
		if(mArray.length != 16)
			throw new UnsupportedOperationException("Float array is not of size 16");
		elements = mArray.clone();
	}
	/**
	 * Writes into outMatrix's existing array element by element, so the two objects never share an
	 * array, and passing the same object twice changes nothing.
	 */
	public static void Copy(Matrix4x4 inMatrix, Matrix4x4 outMatrix)
	{
		for(int i = 0; i < 16; i++)
			outMatrix.elements[i] = inMatrix.elements[i];
	}
	/**
	 * A singular m1 gives back an unchanged copy, because the instance Invert skips the update
	 * when the determinant is zero.
	 */
	public static Matrix4x4 Invert(Matrix4x4 m1)
	{
		Matrix4x4 result = new Matrix4x4(m1);
		result.Invert();
		return result;
	}
	/**
	 * Builds a view matrix from forward f = normalized (pos - target), side s = world_up x f and
	 * up u = f x s. For example, pos (0,0,5), target at the origin and up (0,1,0) give f (0,0,1),
	 * s (1,0,0), u (0,1,0) and entry 14 = -5.
	 */
	public static Matrix4x4 LookAt(Vector3 pos, Vector3 target, Vector3 world_up)
	{
		Matrix4x4 lookat_matrix = new Matrix4x4();
		float fx, fy, fz, upx, upy, upz, rlf, sx, sy, sz, mag,ux, uy, uz, px, py, pz, targetx, targety, targetz;
		fx = pos.vector3X - target.vector3X;
		fy = pos.vector3Y - target.vector3Y;
		fz = pos.vector3Z - target.vector3Z;
		upx = world_up.vector3X;
		upy = world_up.vector3Y;
		upz = world_up.vector3Z; 
		px = pos.vector3X;
		py = pos.vector3Y;
		pz = pos.vector3Z;
		targetx = target.vector3X;
		targety = target.vector3Y;
		targetz = target.vector3Z;
		// Coincident points would make the length zero and rlf infinite, so the identity is
		// returned instead.
		if((Math.abs(px - targetx)<EPSILON)
				&&(Math.abs(py - targety) < EPSILON)
				&&(Math.abs(pz - targetz)< EPSILON)) 
		{
			return lookat_matrix;
		}
		rlf = 1.0f/(float)Math.sqrt(fx*fx + fy * fy + fz * fz);//reciprocal of the length
		fx *= rlf;
		fy *= rlf;
		fz *= rlf;
		// s is world_up crossed with f. When world_up is parallel to f, its length is zero and s
		// and u both stay zero vectors.
		sx = upy * fz - upz * fy;
		sy = upz * fx - upx * fz;
		sz = upx * fy - upy * fx;
		mag = (float)Math.sqrt(sx * sx +sy * sy + sz * sz);
		if(mag == 0)
		{
			sx = 0;
			sy = 0;
			sz = 0;
		}
		else
		{
			float l =1.0f/mag;
			sx *= l;
			sy *= l;
			sz *= l;
		}
		//start calculating u vector
		ux = fy * sz - fz * sy;
		uy = fz * sx -fx*sz;
		uz = fx*sy - fy * sx;
		mag = (float)Math.sqrt(ux*ux + uy * uy + uz * uz);
		if(mag == 0)
		{
			ux = 0;
			uy = 0;
			uz = 0;
		}
		else
		{
			float l = 1.0f/mag;
			ux *= l;
			uy *= l;
			uz *= l;
		}
		// s, u and f become rows 0, 1 and 2 of the rotation part, so the matrix is the transpose
		// of the camera's basis.
		lookat_matrix.elements[0] = sx;
		lookat_matrix.elements[4] = sy;   lookat_matrix.elements[8] = sz;
		lookat_matrix.elements[1] = ux;   lookat_matrix.elements[5] = uy;	  lookat_matrix.elements[9] = uz;
		lookat_matrix.elements[2] = fx;   lookat_matrix.elements[6] = fy;	  lookat_matrix.elements[10] = fz;
		lookat_matrix.elements[3] = 0;    lookat_matrix.elements[7] = 0;	  lookat_matrix.elements[11] = 0;
		//combined rotation and translation
		lookat_matrix.elements[12] = -(sx * px + sy * py + sz * pz);
		// Each translation entry is minus the dot product of one basis vector with pos, so the
		// point pos lands at the origin.
		lookat_matrix.elements[13] = -(ux * px + uy * py + uz * pz);
		lookat_matrix.elements[14] = -(fx *px + fy *py + fz * pz);
		return lookat_matrix;	
	}
	
	/**
	 * Returns m1 times m2 in column-major form, so a point is transformed by m2 and then by m1.
	 * For example, Multiply(TranslationMatrix(t), ScaleMatrix(s)) has s on the diagonal and t in
	 * entries 12 to 14.
	 */
	public static Matrix4x4 Multiply(Matrix4x4 m1, Matrix4x4 m2)
	{
		Matrix4x4 mOut = new Matrix4x4();
		float l0, l1, l2, l3, l4, l5, l6, l7, l8, l9, l10, l11, l12, l13, l14, l15, r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12, r13, r14, r15;
		l0 = m1.elements[0];
		l1 = m1.elements[1]; 
		l2 = m1.elements[2]; 
		l3 = m1.elements[3]; 
		l4 = m1.elements[4]; 
		l5 = m1.elements[5]; 
		l6 = m1.elements[6]; 
		l7 = m1.elements[7]; 
		l8 = m1.elements[8]; 
		l9 = m1.elements[9]; 
		l10 = m1.elements[10]; 
		l11 = m1.elements[11]; 
		l12 = m1.elements[12];
		l13 = m1.elements[13]; 
		l14 = m1.elements[14]; 
		l15 = m1.elements[15]; 
		r0 = m2.elements[0];
		r1 = m2.elements[1]; 
		r2 = m2.elements[2]; 
		r3 = m2.elements[3];
		mOut.elements[0] = r0 * l0 + r1 * l4 + r2 * l8 + r3 * l12;
		mOut.elements[1] = r0 * l1 + r1 * l5 + r2 * l9 + r3 * l13;
		mOut.elements[2] = r0 * l2 + r1 * l6 + r2 * l10 + r3 * l14;
		mOut.elements[3] = r0 * l3 + r1 * l7 + r2 * l11 + r3 * l15;
		r4 = m2.elements[4]; 
		r5 = m2.elements[5]; 
		r6 = m2.elements[6]; 
		r7 = m2.elements[7];
		mOut.elements[4] = r4 * l0 + r5 * l4 + r6 * l8 + r7 * l12;
		mOut.elements[5] = r4 * l1 + r5 * l5 + r6 * l9 + r7 * l13;
		mOut.elements[6] = r4 * l2 + r5 * l6 + r6 * l10 + r7 * l14;
		mOut.elements[7] = r4 * l3 + r5 * l7 + r6 * l11 + r7 * l15;
		r8 = m2.elements[8]; 
		r9 = m2.elements[9]; 
		r10 = m2.elements[10]; 
		r11 = m2.elements[11];
        mOut.elements[8] = r8 * l0 + r9 * l4 + r10 * l8 + r11 * l12;
        mOut.elements[9] = r8 * l1 + r9 * l5 + r10 * l9 + r11 * l13;
        mOut.elements[10] = r8 * l2 + r9 * l6 + r10 * l10 + r11 * l14;
        mOut.elements[11] = r8 * l3 + r9 * l7 + r10 * l11 + r11 * l15;
        r12 = m2.elements[12]; 
        r13 = m2.elements[13]; 
        r14 = m2.elements[14]; 
        r15 = m2.elements[15];
        // The terms in this last column are written in a different order, but the formula matches
        // the three columns above.
        mOut.elements[12] = l0 * r12 + l4 * r13 + r14 * l8 + r15 * l12;
        mOut.elements[13] = l1 * r12 + r13 * l5 + r14 * l9 + r15 * l13;
        mOut.elements[14] = r12 * l2 + r13 * l6 + r14 * l10 + r15 * l14;
        mOut.elements[15] = r12 * l3 + r13 * l7 + r14 * l11 + r15 * l15;
        return mOut;
	}
	
	/**
	 * Turns q into a rotation in the upper 3x3 block; entries 3, 7, 11 and 12 to 15 keep their
	 * identity values. The result is a pure rotation only when q has unit length, and q is not
	 * normalized here.
	 */
	public static Matrix4x4 Rotation(Quaternion q)
    {
        Matrix4x4 m = new Matrix4x4();
        float quatX, quatY, quatZ, quatW, quaternionXP2, quaternionYP2, quaternionZP2, quaternionXX2, quaternionXY2, quaternionYY2, quaternionXZ2, quaternionYZ2, quaternionZZ2, quaternionWX2, quaternionWY2, quaternionWZ2;
        quatX = q.quatX;
        quatY = q.quatY;
        quatZ = q.quatZ;
        quatW = q.quatW;

        // Doubled components let every product below equal 2ab without a separate multiply by two.
        quaternionXP2 = quatX + quatX;
        quaternionYP2 = quatY + quatY;
        quaternionZP2 = quatZ + quatZ;
        quaternionXX2 = quatX * quaternionXP2;
        quaternionXY2 = quatY * quaternionXP2;
        quaternionYY2 = quatY * quaternionYP2;
        quaternionXZ2 = quatZ * quaternionXP2;
        quaternionYZ2 = quatZ * quaternionYP2;
        quaternionZZ2 = quatZ * quaternionZP2;
        quaternionWX2 = quaternionXP2 * quatW;
        quaternionWY2 = quaternionYP2 * quatW;
        quaternionWZ2 = quatW * quaternionZP2;
        // Example: q = (0, 0, 0.7071, 0.7071), a 90 degree turn about z, gives zz2 = 1 and wz2 =
        // 1. Column 0 becomes (0,1,0), so the x axis maps to y.
        m.elements[0] = 1f - quaternionYY2 - quaternionZZ2; m.elements[1] = quaternionXY2 + quaternionWZ2; m.elements[2] = quaternionXZ2 - quaternionWY2;
        m.elements[4] = quaternionXY2 - quaternionWZ2; m.elements[5] = 1f - quaternionXX2 - quaternionZZ2; m.elements[6] = quaternionYZ2 + quaternionWX2;
        m.elements[8] = quaternionXZ2 + quaternionWY2; m.elements[9] = quaternionYZ2 - quaternionWX2; m.elements[10] = 1f - quaternionXX2 - quaternionYY2;

        return m;

    }
	
	/**
	 * Uses the same rotation as Rotation, then places v in entries 12 to 14. The result equals
	 * TranslationMatrix(v) times Rotation(q): rotate first, then move.
	 */
	public static Matrix4x4 RotationTranslation(Quaternion q, Vector3 v)
	{
        Matrix4x4 m = new Matrix4x4();

        float quatX, quatY, quatZ, quatW, quaternionXP2, quaternionYP2, quaternionZP2, quaternionXX2, quaternionXY2, quaternionXZ2, 
        		quaternionYY2, quaternionYZ2, quaternionZZ2, quaternionWX2, quaternionWY2, quaternionWZ2;
        quatX = q.quatX;
        quatY = q.quatY;
        quatZ = q.quatZ;
        quatW = q.quatW;

        quaternionXP2 = quatX + quatX;
        quaternionYP2 = quatY + quatY;
        quaternionZP2 = quatZ + quatZ;
        quaternionXX2 = quatX * quaternionXP2;
        quaternionXY2 = quatX * quaternionYP2;
        quaternionXZ2 = quatX * quaternionZP2;
        quaternionYY2 = quatY * quaternionYP2;
        quaternionYZ2 = quatY * quaternionZP2;
        quaternionZZ2 = quatZ * quaternionZP2;
        quaternionWX2 = quaternionXP2 * quatW;
        quaternionWY2 = quaternionYP2 * quatW;
        quaternionWZ2 = quatW * quaternionZP2;
        m.elements[0] = 1f - (quaternionYY2 + quaternionZZ2); m.elements[1] = quaternionXY2 + quaternionWZ2; m.elements[2] = quaternionXZ2 - quaternionWY2;
        m.elements[4] = quaternionXY2 - quaternionWZ2; m.elements[5] = 1f - (quaternionZZ2 + quaternionXX2); m.elements[6] = quaternionYZ2 + quaternionWX2;
        m.elements[8] = quaternionXZ2 + quaternionWY2; m.elements[9] = quaternionYZ2 - quaternionWX2; m.elements[10] = 1f - (quaternionXX2 + quaternionYY2);
        m.elements[12] = v.vector3X; m.elements[13] = v.vector3Y; m.elements[14] = v.vector3Z;

        return m;
	}
	
	/**
	 * Equivalent to Multiply(inMatrix, ScaleMatrix(scale)).
	 */
	public static Matrix4x4 Scale(Matrix4x4 inMatrix, Vector3 scale)
	{
		Matrix4x4 mOut = new Matrix4x4(inMatrix);
		mOut.Scale(scale);
		return mOut;
	}
	
	/**
	 * Puts the factors on the diagonal. For example, (2,3,4) gives entries 0, 5 and 10 equal to 2,
	 * 3 and 4.
	 */
	public static Matrix4x4 ScaleMatrix(Vector3 scalar)
	{
		 Matrix4x4 mOut = new Matrix4x4();
		 mOut.elements[0] = scalar.vector3X;  
		 mOut.elements[5] = scalar.vector3Y;
		 mOut.elements[10] = scalar.vector3Z;
		 return mOut;
	}
	
	/**
	 * Equivalent to Multiply(inMatrix, TranslationMatrix(translation)).
	 */
	public static Matrix4x4 Translate(Matrix4x4 inMatrix, Vector3 translation)
	{
		Matrix4x4 mOut = new Matrix4x4(inMatrix);
		mOut.Translate(translation);
		return mOut;
	}
	
	/**
	 * For example, (1,2,3) gives entries 12, 13 and 14 equal to 1, 2 and 3, and the rest stay
	 * identity.
	 */
	public static Matrix4x4 TranslationMatrix(Vector3 translation)
	{
		Matrix4x4 mOut = new Matrix4x4();
		mOut.elements [12] = translation.vector3X;
		mOut.elements [13] = translation.vector3Y;
		mOut.elements [14] = translation.vector3Z;
		return mOut;
	}
	
	public static Matrix4x4 Transpose(Matrix4x4 inMatrix)
	{
		Matrix4x4 result = new Matrix4x4(inMatrix);
		result.Transpose();
		return result;
	}
	
	/**
	 * Inverts in place from the determinant and the adjugate. When the determinant is exactly zero
	 * the matrix is left as it was, and callers get no signal.
	 */
	public void Invert()
	{
		 float i0, i1, i2, i3, i4, i5, i6, i7, i8, i9, i10, i11, i12, i13, i14, i15;
		 i0 = elements[0];
		 i1 = elements[1]; 
		 i2 = elements[2]; 
		 i3 = elements[3]; 
		 i4 = elements[4]; 
		 i5 = elements[5]; 
		 i6 = elements[6]; 
		 i7 = elements[7]; 
		 i8 = elements[8]; 
		 i9 = elements[9]; 
		 i10 = elements[10]; 
		 i11 = elements[11]; 
		 i12 = elements[12];
		 i13 = elements[13]; 
		 i14 = elements[14]; 
		 i15 = elements[15]; 
		 // The a values are 2x2 minors of columns 0 and 1, and the b values are minors of columns
		 // 2 and 3. Six of each are enough to build the determinant and every cofactor.
		 float a0 = elements[ 0] * elements[ 5] - elements[ 1] * elements[ 4];
		 float a1 = elements[ 0] * elements[ 6] - elements[ 2] * elements[ 4];
		 float a2 = elements[ 0] * elements[ 7] - elements[ 3] * elements[ 4];
		 float a3 = elements[ 1] * elements[ 6] - elements[ 2] * elements[ 5];
		 float a4 = elements[ 1] * elements[ 7] - elements[ 3] * elements[ 5];
		 float a5 = elements[ 2] * elements[ 7] - elements[ 3] * elements[ 6];
		 float b0 = elements[ 8] * elements[13] - elements[ 9] * elements[12];
		 float b1 = elements[ 8] * elements[14] - elements[10] * elements[12];
		 float b2 = elements[ 8] * elements[15] - elements[11] * elements[12];
		 float b3 = elements[ 9] * elements[14] - elements[10] * elements[13];
		 float b4 = elements[ 9] * elements[15] - elements[11] * elements[13];
		 float b5 = elements[10] * elements[15] - elements[11] * elements[14];

		 // Calculate the determinant
		 float det = a0 * b5 - a1 * b4 + a2 * b3 + a3 * b2 - a4 * b1 + a5 * b0;
		 // The test is for exact zero only, so a nearly singular matrix is still inverted and can
		 // give very large values.
		 if(det != 0)
		 {
			 float inv_det = 1/det;
			 // The i values were read before this assignment because the old array is replaced as
			 // a whole.
			 elements = new float[] {
				 // row1
				 ( i5 * b5 - i6 * b4 + i7 * b3) * inv_det,
				 (-i1 * b5 + i2 * b4 - i3 * b3) * inv_det,
				 ( i13 * a5 - i14 * a4 + i15 * a3) * inv_det,
				 (-i9 * a5 + i10 * a4 - i11 * a3) * inv_det,
	
				 // row2
				 (-i4 * b5 + i6 * b2 - i7 * b1) * inv_det,
				 ( i0 * b5 - i2 * b2 + i3 * b1) * inv_det,
				 (-i12 * a5 + i14 * a2 - i15 * a1) * inv_det,
				 ( i8 * a5 - i10 * a2 + i11 * a1) * inv_det,
	
				 // row3
				 ( i4 * b4 - i5 * b2 + i7 * b0) * inv_det,
				 (-i0 * b4 + i1 * b2 - i3 * b0) * inv_det,
				 ( i12 * a4 - i13 * a2 + i15 * a0) * inv_det,
				 (-i8 * a4 + i9 * a2 - i11 * a0) * inv_det,
	
				 // row4
				 (-i4 * b3 + i5 * b1 - i6 * b0) * inv_det,
				 ( i0 * b3 - i1 * b1 + i2 * b0) * inv_det,
				 (-i12 * a3 + i13 * a1 - i14 * a0) * inv_det,
				 ( i8 * a3 - i9 * a1 + i10 * a0) * inv_det
			 };
		 }
	}
	
	/**
	 * Multiplies column 0 by x, column 1 by y and column 2 by z, which equals this times
	 * ScaleMatrix(scalar). The translation column is untouched, so existing translation is not
	 * scaled.
	 */
	public void Scale(Vector3 scalar)
	{
		elements[0] *= scalar.vector3X;
		elements[1] *= scalar.vector3X;
		elements[2] *= scalar.vector3X;
		elements[3] *= scalar.vector3X;
		elements[4] *= scalar.vector3Y;
		elements[5] *= scalar.vector3Y;
		elements[6] *= scalar.vector3Y;
		elements[7] *= scalar.vector3Y;
		elements[8] *= scalar.vector3Z;
		elements[9] *= scalar.vector3Z;
		elements[10] *= scalar.vector3Z;
		elements[11] *= scalar.vector3Z;

	}
	
	/**
	 * Sets column 3 to this matrix applied to (v, 1), which equals this times
	 * TranslationMatrix(v). For example, on TranslationMatrix((1,2,3)), Translate((1,0,0)) makes
	 * entry 12 equal to 2.
	 */
	public void Translate(Vector3 v)
	{
		elements[12] = elements[0] * v.vector3X + elements[4] * v.vector3Y + elements[8] * v.vector3Z + elements[12];
        elements[13] = elements[1] * v.vector3X + elements[5] * v.vector3Y + elements[9] * v.vector3Z + elements[13];
        elements[14] = elements[2] * v.vector3X + elements[6] * v.vector3Y + elements[10] * v.vector3Z + elements[14];
        // Entry 15 is updated too, so rows whose last entries are not (0,0,0,1) are still handled
        // correctly.
        elements[15] = elements[3] * v.vector3X + elements[7] * v.vector3Y + elements[11] * v.vector3Z + elements[15];
	}
	
	/**
	 * Swaps rows and columns by building a new array in which element j*4+i takes old element
	 * i*4+j.
	 */
	public void Transpose()
	{
		elements = new float[]{elements[0], elements[4], elements[8], elements[12], elements[1], elements[5], elements[9], elements[13], elements[2], elements[6], elements[10], elements[14], elements[3], elements[7], elements[11], elements[15]};
	}
	
	@Override
	public String toString()
	{
		// Each bracket prints four consecutive stored values, which is one column in this layout,
		// not one row.
		return String.format("Matrix4x4\n[%f,%f,%f,%f][%f,%f,%f,%f][%f,%f,%f,%f][%f,%f,%f,%f]", elements[0],elements[1], elements[2], elements[3],
				elements[4],elements[5], elements[6], elements[7],elements[8],elements[9], elements[10], elements[11],elements[12],elements[13], elements[14], elements[15]);
	}
	
	
}
