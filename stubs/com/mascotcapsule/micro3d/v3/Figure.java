// Stand-in for the MascotCapsule micro3d v3 renderer. It does not parse MBAC: a figure is drawn
// as a marker with its three local axes, and the frame of its posture once one is set.
package com.mascotcapsule.micro3d.v3;

public class Figure
{
    byte[] data;
    Texture texture;
    ActionTable actionTable;
    int action;
    int frame = -1;

    public Figure(byte[] data)
    {
        this.data = data;
    }

    public void setTexture(Texture texture)
    {
        this.texture = texture;
    }

    public void setPosture(ActionTable actionTable, int action, int frame)
    {
        this.actionTable = actionTable;
        this.action = action;
        this.frame = frame;
    }
}
