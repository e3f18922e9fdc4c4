// Stand-in for the MascotCapsule micro3d v3 renderer: no shading is done, so a light only tells
// Graphics3D, through Effect3D, that the light is on.
package com.mascotcapsule.micro3d.v3;

public class Light
{
    public Light(Vector3D direction, int directionalIntensity, int ambientIntensity)
    {
    }
}
