// Stand-in for the MascotCapsule micro3d v3 renderer: a light only kept, never shaded with.
package com.mascotcapsule.micro3d.v3;

public class Light
{
    Vector3D direction;
    int directionalIntensity;
    int ambientIntensity;

    public Light(Vector3D direction, int directionalIntensity, int ambientIntensity)
    {
        this.direction = direction;
        this.directionalIntensity = directionalIntensity;
        this.ambientIntensity = ambientIntensity;
    }
}
