// Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves: a point or
// direction in fixed point, 4096 = 1.0.
package com.mascotcapsule.micro3d.v3;

public class Vector3D
{
    public int x;
    public int y;
    public int z;

    public Vector3D(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
