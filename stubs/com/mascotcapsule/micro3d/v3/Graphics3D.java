// Stand-in for the MascotCapsule micro3d v3 renderer. It draws no model: a figure shows as a
// marker at its origin with a short line for each of its three local axes, put through the
// layout's matrix and projected about the layout's centre; white when the effect has a light,
// grey when not; and, once a posture is set, the frame number as text.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
    private static final int AXIS_LENGTH = 200;
    private Graphics graphics;

    public void bind(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect)
    {
        Graphics g = graphics;
        g.setColor(effect.light != null ? 0xFFFFFF : 0x808080);
        int[] origin = project(layout, 0, 0, 0, x, y);
        if (origin == null)
        {
            return;
        }
        int[][] axes = {project(layout, AXIS_LENGTH, 0, 0, x, y),
                        project(layout, 0, AXIS_LENGTH, 0, x, y),
                        project(layout, 0, 0, AXIS_LENGTH, x, y)};
        for (int i = 0; i < axes.length; i++)
        {
            if (axes[i] != null)
            {
                g.drawLine(origin[0], origin[1], axes[i][0], axes[i][1]);
            }
        }
        g.fillRect(origin[0] - 3, origin[1] - 3, 7, 7);
        if (figure.frame >= 0)
        {
            g.drawString(Integer.toString(figure.frame), origin[0] + 5, origin[1] + 5,
                         Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Screen point of the figure's local point (px, py, pz), or null when it lies behind the
     * near plane of a perspective layout.
     */
    private int[] project(FigureLayout layout, int px, int py, int pz, int x, int y)
    {
        AffineTrans t = layout.affineTrans;
        int vx = AffineTrans.dot(t.m00, t.m01, t.m02, px, py, pz) + t.m03;
        int vy = AffineTrans.dot(t.m10, t.m11, t.m12, px, py, pz) + t.m13;
        int vz = AffineTrans.dot(t.m20, t.m21, t.m22, px, py, pz) + t.m23;
        int width = graphics.getClipWidth();
        double sx;
        double sy;
        if (layout.perspective)
        {
            if (vz <= layout.near)
            {
                return null;
            }
            double focal = width / 2.0 / Math.tan(layout.angle * Math.PI / 4096);
            sx = vx * focal / vz;
            sy = vy * focal / vz;
        }
        else
        {
            sx = (double) vx * width / layout.parallelWidth;
            sy = (double) vy * graphics.getClipHeight() / layout.parallelHeight;
        }
        return new int[] {layout.centerX + x + (int) sx, layout.centerY + y - (int) sy};
    }

    /**
     * Everything is drawn by renderFigure already.
     */
    public void flush()
    {
    }

    public void release(Graphics graphics)
    {
        this.graphics = null;
    }
}
