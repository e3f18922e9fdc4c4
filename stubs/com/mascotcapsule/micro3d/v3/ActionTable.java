// Stand-in for the MascotCapsule micro3d v3 renderer. It does not parse MTRA: the data's length
// is taken as the frame count of every action.
package com.mascotcapsule.micro3d.v3;

public class ActionTable
{
    byte[] data;

    public ActionTable(byte[] data)
    {
        this.data = data;
    }

    public int getNumFrames(int action)
    {
        return data.length;
    }
}
