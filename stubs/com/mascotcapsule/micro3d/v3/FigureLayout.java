// Stand-in for the MascotCapsule micro3d v3 renderer: where and how Graphics3D projects a
// figure.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout
{
    AffineTrans affineTrans = new AffineTrans();
    int centerX;
    int centerY;
    boolean perspective;
    int near;
    int angle;
    int parallelWidth = 4096;
    int parallelHeight = 4096;

    public void setCenter(int x, int y)
    {
        centerX = x;
        centerY = y;
    }

    /**
     * angle is the field of view in 4096ths of a turn.
     */
    public void setPerspective(int near, int far, int angle)
    {
        this.perspective = true;
        this.near = near;
        this.angle = angle;
    }

    public void setParallelSize(int width, int height)
    {
        this.perspective = false;
        parallelWidth = width;
        parallelHeight = height;
    }

    public void setAffineTrans(AffineTrans affineTrans)
    {
        this.affineTrans = affineTrans;
    }
}
