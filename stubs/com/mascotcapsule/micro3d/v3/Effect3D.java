// Stand-in for the MascotCapsule micro3d v3 renderer: only whether a light is set shows on
// screen (Graphics3D draws the marker white with a light, grey without).
package com.mascotcapsule.micro3d.v3;

public class Effect3D
{
    Light light;

    public Effect3D(Light light, int shading, boolean transparency, Texture texture)
    {
        this.light = light;
    }

    public void setLight(Light light)
    {
        this.light = light;
    }
}
