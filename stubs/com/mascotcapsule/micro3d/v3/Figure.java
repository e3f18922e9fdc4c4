// Stand-in for the MascotCapsule micro3d v3 renderer. It does not parse MBAC or map textures: a
// figure is drawn as a marker with its three local axes, and the frame of its posture once one
// is set.
package com.mascotcapsule.micro3d.v3;

public class Figure
{
    int frame = -1;

    public Figure(byte[] data)
    {
    }

    public void setTexture(Texture texture)
    {
    }

    public void setPosture(ActionTable actionTable, int action, int frame)
    {
        this.frame = frame;
    }
}
