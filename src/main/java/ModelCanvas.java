import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Renders the figure into an off-screen image on its own thread about every 100 ms; paint only
 * copies that image. Keys move, rotate and scale the model.
 */
public final class ModelCanvas
        extends Canvas
        implements Runnable, CommandListener
{
    private Graphics3D renderer = null;
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    private Figure figure;
    private FigureLayout figureLayout;
    private Texture texture;
    private Effect3D effect;
    private AffineTrans worldTransform; // World transformation
    private AffineTrans rotationTransform; // Model rotation/scale
    private AffineTrans tempTransform; // Temporary rotation/scale component
    private int centerX; // Canvas center X
    private int centerY; // Canvas center Y
    public int textureIndex;
    // Camera settings - position the camera to view the model
    private static Vector3D cameraPosition = new Vector3D(0, 120, 500);
    private static Vector3D cameraTarget = new Vector3D(0, 0, -2000);
    /**
     * An up vector of length 4096, that is 1.0 in the same fixed point as the scale fields.
     */
    private static Vector3D cameraUp = new Vector3D(0, 4096, 0);
    private int offsetX = 0; // Horizontal model offset
    private int offsetY = 0; // Vertical model offset
    private int offsetZ = 0; // Depth model offset
    private int rotationXAngle = 0; // Model rotation X
    private int rotationYAngle = 0; // Model rotation Y
    /**
     * Set only by keyRepeated and cleared by the next keyPressed.
     */
    public static boolean fastKeyPressed = false;
    public static int moveStep;
    private int scaleX = 4096; // Scale X (4096 = 1x)
    private int scaleY = 4096; // Scale Y (4096 = 1x)
    private int scaleZ = 4096; // Scale Z (4096 = 1x)
    public static boolean fastRepeat = false;
    public static int zoomStep;
    public static int savedSelected;
    public static int savedScrollOffset;
    public static int savedVisibleEnd;
    public static int savedDirCount;
    public static int savedVisibleCount;
    public static String lastPath = null;
    private Light light; // Lighting
    public boolean animationsEnabled; // Whether animations are available
    private boolean lightOn; // Is lighting applied?
    private Vector3D lightDirection = new Vector3D( -3511, 731, 878);
    public static final Command animationCommand = new Command("Анимация",
            Command.OK, 2);
    public static final Command lightCommand = new Command("Свет", Command.EXIT,
            1);
    public static final Command exitCommand = new Command("Выход", Command.EXIT,
            2);
    public static final Command backCommand = new Command("Назад",
            Command.BACK, 2);
    public static final Command perspectiveCommand = new Command("Перспектива",
            Command.SCREEN, 1);
    public static final Command texturesCommand = new Command("Текстуры",
            Command.SCREEN, 1);
    /**
     * Shared by all canvases and built once.
     */
    public static List texturesList = new List("Текстуры", Choice.IMPLICIT);

    private boolean perspectiveOn; // Is perspective projection active?
    private boolean animating; // Automatically animates the action
    private ActionTable actionTable; // MTRA file defines animations
    private int frameIndex = 0; // Index of next frame to use; cycles
    private int backgroundColor = 0x333377;
    private FileBrowser menuScreen;
    private boolean running = true; // Cleared when another screen replaces this canvas

    // Creates the canvas for the currently selected model
    public ModelCanvas() throws IOException
    {
        setFullScreenMode(true);
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();

        // The list is empty on first use and after commandAction's deleteAll, so that new canvas
        // refills it; the canvas that shows the list becomes its listener.
        if (texturesList.size() > 0)
        {
            System.out.println();
        }
        else
        {
            texturesList.append("Deep: deep", null);
            texturesList.append("Deep: fx", null);
            texturesList.append("V-Rally: master_car", null);
            texturesList.append("V-Rally: skybox", null);
            texturesList.addCommand(backCommand);
            texturesList.setCommandListener(this);
        }

        // Load model and texture
        textureIndex = FileBrowser.textureIndex;
        animationsEnabled = FileBrowser.animReady;

        renderer = new Graphics3D(); // Initialize renderer
        figure = new Figure(FileBrowser.modelData); // Parse MBAC model
        if (FileBrowser.bitmapReady)
        {
            texture = new Texture(FileBrowser.bitmapData, true);
        }
        else
        {
            // Without a loaded bitmap the texture is a packaged resource numbered by textureIndex:
            // choosing "V-Rally: master_car", index 2, loads "/texture2.bmp".
            texture = new Texture("/texture" + textureIndex + ".bmp", true);
        }
        figure.setTexture(texture); // Apply texture to model

        effect = new Effect3D(null, 0, true, null);
        figureLayout = new FigureLayout();
        worldTransform = new AffineTrans();
        rotationTransform = new AffineTrans();
        tempTransform = new AffineTrans();
        light = new Light(lightDirection, 0x00001000, 0x00000800);

        addCommand(lightCommand);
        addCommand(perspectiveCommand);
        addCommand(texturesCommand);
        if (animationsEnabled)
        {
            addCommand(animationCommand);
        }
        addCommand(exitCommand);
        setCommandListener(this);

        if (animationsEnabled)
        {
            // Built only when animations are enabled; run() reads actionTable only under the same
            // flag.
            actionTable = new ActionTable(FileBrowser.animData);
        }

        // The centre is fixed at construction, after full-screen mode was requested.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

    }

    // Main loop; runs in separate thread
    public final void run()
    {
        // The loop ends once another screen has replaced this canvas.
        while (running)
        {
            setFullScreenMode(true);
            backGraphics.setColor(backgroundColor);
            backGraphics.fillRect(0, 0, getWidth(), getHeight());
            // Bound for this frame and released after flush.
            renderer.bind(backGraphics);

            // Prepare rendering parameters
            updateCamera();

            // Lighting (off by default)
            if (lightOn)
            {
                effect.setLight(light);
            }
            else
            {
                effect.setLight(null);
            }

            // Position model center at screen center
            figureLayout.setCenter(centerX, centerY);

            // Selects perspective or parallel projection
            if (perspectiveOn)
            {
                figureLayout.setPerspective(1, 0x00001000,
                                            0x000002AA);
            }
            else
            {
                figureLayout.setParallelSize(800, 800);
            }

            // Begin of matrix multiplication section
            // Rotate the model
            rotationTransform.rotationX(rotationXAngle);
            // Factors are multiplied in the order X rotation, Y rotation, scale. tempTransform is
            // reused for each factor, so it is reset before use.
            tempTransform.setIdentity();
            tempTransform.rotationY(rotationYAngle);
            rotationTransform.mul(tempTransform);
            tempTransform.set(scaleX, 0, 0, 0,
                              0, scaleY, 0, 0,
                              0, 0, scaleZ, 0);
            rotationTransform.mul(tempTransform);
            // Shift the model
            rotationTransform.m03 = offsetX;
            rotationTransform.m13 = offsetY;
            rotationTransform.m23 = offsetZ;
            // worldTransform was reset to the camera matrix in updateCamera this frame, so the
            // product does not build up from frame to frame.
            worldTransform.mul(rotationTransform);
            // End of matrix multiplication section

            // Apply the matrix to FigureLayout
            figureLayout.setAffineTrans(worldTransform);

            // Animation
            if (animationsEnabled)
            {
                if (animating)
                {
                    // Steps one tenth of the frame count per tick: with 40 frames, 0, 4, ..., 36,
                    // then back to 0, a cycle of 10 ticks. Fewer than 10 frames give a step of 0
                    // and a still pose.
                    frameIndex += actionTable.getNumFrames(0) / 10;
                    if (frameIndex >= actionTable.getNumFrames(0))
                    {
                        frameIndex = 0;
                    }
                }
                // Apply the pose to the model, given the current motion number and current frame
                figure.setPosture(actionTable, 0, frameIndex);
            }

            // Draw the model
            renderer.renderFigure(figure, 0, 0, figureLayout, effect);
            renderer.flush();
            renderer.release(backGraphics);
            // All 3D drawing happens on this thread; the repaint only shows the finished buffer.
            repaint();
            try
            {
                Thread.sleep(100); // Sleep 100ms between frames
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before the matrix section each frame: it resets worldTransform to the view matrix
     * and rotationTransform to identity.
     */
    private void updateCamera()
    {
        worldTransform.lookAt(cameraPosition, cameraTarget, cameraUp);
        rotationTransform.setIdentity();
    }

    // Process a keypress
    public final void keyPressed(int keyCode)
    {
        // The flags are cleared right after reading, so only the repeated event itself uses the
        // large steps.
        if (fastKeyPressed)
        {
            moveStep = 100;
        }
        else
        {
            moveStep = 20;
        }
        fastKeyPressed = false;

        if (fastRepeat)
        {
            zoomStep = 256;
        }
        else
        {
            zoomStep = 64;
        }
        fastRepeat = false;

        switch (keyCode)
        {
        case Canvas.KEY_STAR:
            rotationXAngle += moveStep;
            return;
        case Canvas.KEY_POUND:
            rotationXAngle -= moveStep;
            return;
        case Canvas.KEY_NUM7:
            scaleX += zoomStep;
            scaleY += zoomStep;
            scaleZ += zoomStep;
            return;
        case Canvas.KEY_NUM9:
            scaleX -= zoomStep;
            scaleY -= zoomStep;
            scaleZ -= zoomStep;
            return;
        case Canvas.KEY_NUM1:
            rotationYAngle -= moveStep;
            return;
        case Canvas.KEY_NUM3:
            rotationYAngle += moveStep;
            return;
        case Canvas.KEY_NUM4:
            offsetX -= 10;
            return;
        case Canvas.KEY_NUM6:
            offsetX += 10;
            return;
        case Canvas.KEY_NUM2:
            offsetY += 10;
            return;
        case Canvas.KEY_NUM8:
            offsetY -= 10;
            return;
        case Canvas.KEY_NUM0:
            // Saves the current back buffer as a numbered JPEG on its own thread, so file access
            // does not hold up key handling.
            new Thread(new Runnable()
            {
                public final void run()
                {
                    FileAccess.saveJpeg(backBuffer, 80,
                                        "c:/other/ftk_screen");
                }
            }).start();
            return;
        default:
            switch (getGameAction(keyCode))
            {
            case Canvas.UP:
                rotationXAngle -= moveStep;
                break;
            case Canvas.DOWN:
                rotationXAngle += moveStep;
                break;
            case Canvas.LEFT:
                rotationYAngle -= moveStep;
                break;
            case Canvas.RIGHT:
                rotationYAngle += moveStep;
                break;
            case Canvas.FIRE:
                // FIRE returns to the file browser.
                running = false;
                menuScreen = new FileBrowser(null, 0);
                FTK.display.setCurrent(menuScreen);
            }
        }

        // Keeps rotationXAngle in 0..4095. Only the game-action path reaches here: numbered keys,
        // star and pound return first, and rotationYAngle is never wrapped.
        while (rotationXAngle >= 0x00001000)
        {
            rotationXAngle -= 0x00001000;
        }

        while (rotationXAngle < 0)
        {
            rotationXAngle += 0x00001000;
        }
    }

    /**
     * Reuses keyPressed with both fast flags set, giving steps of 100 and 256.
     */
    public final void keyRepeated(int keyCode)
    {
        fastKeyPressed = true;
        fastRepeat = true;
        keyPressed(keyCode);
    }

    // Process a menu command
    public final void commandAction(Command command, Displayable source)
    {
        // The selected index becomes FileBrowser.textureIndex and bitmapReady is cleared, so the new canvas
        // takes its texture from the numbered resource.
        if (source == texturesList && command == List.SELECT_COMMAND)
        {
            textureIndex = texturesList.getSelectedIndex();
            running = false;
            FileBrowser.bitmapReady = false;
            FileBrowser.textureIndex = textureIndex;
            try
            {
                // Emptied first so the new canvas refills the list and registers itself as the
                // listener.
                texturesList.deleteAll();
                ModelCanvas canvas = new ModelCanvas();
                FTK.display.setCurrent(canvas);
                new Thread(canvas).start();
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        // Rebuilds the canvas the same way, keeping textureIndex and bitmapReady as they are.
        if (source == texturesList && command == backCommand)
        {
            running = false;
            try
            {
                texturesList.deleteAll();
                ModelCanvas canvas = new ModelCanvas();
                FTK.display.setCurrent(canvas);
                new Thread(canvas).start();
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }

        // The toggles take effect on the next frame drawn by run().
        if (command == lightCommand)
        {
            if (lightOn)
            {
                lightOn = false;
            }
            else
            {
                lightOn = true;
            }
        }
        else if (command == perspectiveCommand)
        {
            if (perspectiveOn)
            {
                perspectiveOn = false;
            }
            else
            {
                perspectiveOn = true;
            }
        }
        else if (command == animationCommand)
        {
            if (animating)
            {
                animating = false;
            }
            else
            {
                animating = true;
            }
        }
        else if (command == exitCommand)
        {
            running = false;
            menuScreen = new FileBrowser(null, 0);
            FTK.display.setCurrent(menuScreen);
        }
        else if (command == texturesCommand)
        {
            texturesList.setCommandListener(this);
            FTK.display.setCurrent(texturesList);
        }
    }

    // Draws the back buffer to the screen
    public final void paint(Graphics g)
    {
        setFullScreenMode(true);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
