// Stand-in for the MascotCapsule micro3d v3 renderer: no texture mapping is done, so a texture
// keeps nothing; only a missing packaged texture fails, as it would on the phone.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture
{
    public Texture(byte[] data, boolean forModel)
    {
    }

    /**
     * Finds the packaged resource of that name; IOException when there is none.
     */
    public Texture(String name, boolean forModel) throws IOException
    {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null)
        {
            throw new IOException("No resource " + name);
        }
        in.close();
    }
}
