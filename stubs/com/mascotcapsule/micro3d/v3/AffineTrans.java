// Stand-in for the MascotCapsule micro3d v3 renderer: a 3x4 affine matrix in fixed point,
// 4096 = 1.0, with an implied last row 0 0 0 1. Angles are in 4096ths of a turn.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans
{
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    public void set(int m00, int m01, int m02, int m03,
                    int m10, int m11, int m12, int m13,
                    int m20, int m21, int m22, int m23)
    {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    }

    /**
     * Becomes a rotation about the X axis.
     */
    public void rotationX(int angle)
    {
        int c = cos(angle);
        int s = sin(angle);
        set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
    }

    /**
     * Becomes a rotation about the Y axis.
     */
    public void rotationY(int angle)
    {
        int c = cos(angle);
        int s = sin(angle);
        set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
    }

    /**
     * this = this x a.
     */
    public void mul(AffineTrans a)
    {
        set(dot(m00, m01, m02, a.m00, a.m10, a.m20), dot(m00, m01, m02, a.m01, a.m11, a.m21),
            dot(m00, m01, m02, a.m02, a.m12, a.m22), dot(m00, m01, m02, a.m03, a.m13, a.m23) + m03,
            dot(m10, m11, m12, a.m00, a.m10, a.m20), dot(m10, m11, m12, a.m01, a.m11, a.m21),
            dot(m10, m11, m12, a.m02, a.m12, a.m22), dot(m10, m11, m12, a.m03, a.m13, a.m23) + m13,
            dot(m20, m21, m22, a.m00, a.m10, a.m20), dot(m20, m21, m22, a.m01, a.m11, a.m21),
            dot(m20, m21, m22, a.m02, a.m12, a.m22), dot(m20, m21, m22, a.m03, a.m13, a.m23) + m23);
    }

    /**
     * Becomes the view matrix of a camera at position looking along look: view X points right,
     * view Y up and view Z along look, so a point ahead of the camera has a positive Z.
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up)
    {
        double[] f = unit(look.x, look.y, look.z);
        double[] r = unit(f[1] * up.z - f[2] * up.y, f[2] * up.x - f[0] * up.z,
                          f[0] * up.y - f[1] * up.x);
        double[] u = {r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2],
                      r[0] * f[1] - r[1] * f[0]};
        set(fixed(r[0]), fixed(r[1]), fixed(r[2]), 0,
            fixed(u[0]), fixed(u[1]), fixed(u[2]), 0,
            fixed(f[0]), fixed(f[1]), fixed(f[2]), 0);
        m03 = -dot(m00, m01, m02, position.x, position.y, position.z);
        m13 = -dot(m10, m11, m12, position.x, position.y, position.z);
        m23 = -dot(m20, m21, m22, position.x, position.y, position.z);
    }

    /**
     * The row (a0 a1 a2) times the column (b0 b1 b2), back in the column's scale.
     */
    static int dot(int a0, int a1, int a2, int b0, int b1, int b2)
    {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }

    private static double[] unit(double x, double y, double z)
    {
        double length = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / length, y / length, z / length};
    }

    private static int fixed(double value)
    {
        return (int) Math.floor(value * 4096 + 0.5);
    }

    private static int cos(int angle)
    {
        return fixed(Math.cos(angle * Math.PI / 2048));
    }

    private static int sin(int angle)
    {
        return fixed(Math.sin(angle * Math.PI / 2048));
    }
}
