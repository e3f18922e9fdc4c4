// Stand-in for the MascotCapsule micro3d v3 renderer: a texture keeps its BMP bytes unread; no
// texture mapping is done.
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Texture
{
    byte[] data;

    public Texture(byte[] data, boolean forModel)
    {
        this.data = data;
    }

    /**
     * Reads the packaged resource of that name; IOException when there is none.
     */
    public Texture(String name, boolean forModel) throws IOException
    {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null)
        {
            throw new IOException("No resource " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
        {
            bytes.write(b);
        }
        in.close();
        this.data = bytes.toByteArray();
    }
}
