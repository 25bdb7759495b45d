import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: one image cut into frames, and the animations that play them.
 * The sprite "name" is the resource "/name" (a leading '/' is added when missing) and its image "/name.png".
 * The resource is read with DataInputStream (big-endian):
 * <pre>
 * short frameCount
 *   frameCount x (short srcX, srcY, width, height, offsetX, offsetY)   region of the image; drawn at the
 *                                                                      actor position plus the offset
 * short animCount
 *   animCount x (short boxLeft, boxRight, boxTop, boxBottom,           box around the actor position
 *                short n, n x short word)                              word: frame id in bits 0-9, ticks in bits 10-15
 * </pre>
 * A mirrored frame is drawn on the other side of the actor position.
 */
public class ImageSet
{
    public short[][] animations;
    public short[] boxLeft;
    public short[] boxRight;
    public short[] boxTop;
    public short[] boxBottom;
    
    private String imagePath;
    private Image image;
    private short[][] frames;
    
    /**
     * The variant is not used by this format: every variant of a name reads the same file.
     * Without loadAll the image waits for prepare.
     */
    public ImageSet(String name, int variant, boolean loadAll) throws IOException
    {
        if (!name.startsWith("/"))
        {
            name = "/" + name;
        }
        imagePath = name + ".png";
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        frames = new short[in.readShort()][6];
        for (int i = 0; i < frames.length; ++i)
        {
            for (int j = 0; j < 6; ++j)
            {
                frames[i][j] = in.readShort();
            }
        }
        int count = in.readShort();
        animations = new short[count][];
        boxLeft = new short[count];
        boxRight = new short[count];
        boxTop = new short[count];
        boxBottom = new short[count];
        for (int i = 0; i < count; ++i)
        {
            boxLeft[i] = in.readShort();
            boxRight[i] = in.readShort();
            boxTop[i] = in.readShort();
            boxBottom[i] = in.readShort();
            animations[i] = new short[in.readShort()];
            for (int j = 0; j < animations[i].length; ++j)
            {
                animations[i][j] = in.readShort();
            }
        }
        in.close();
        if (loadAll)
        {
            prepare();
        }
    }
    
    /**
     * One set per sprite id: id n is the sprite "/sp" + n; a negative id gives null.
     */
    public static ImageSet[] load(long[] spriteIds) throws IOException
    {
        ImageSet[] sets = new ImageSet[spriteIds.length];
        for (int i = 0; i < spriteIds.length; ++i)
        {
            if (spriteIds[i] >= 0)
            {
                sets[i] = new ImageSet("/sp" + spriteIds[i], 0, true);
            }
        }
        return sets;
    }
    
    public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameId)
    {
        if (image == null)
        {
            return;
        }
        short[] f = frames[frameId];
        int drawX = flipX ? x - f[4] - f[2] : x + f[4];
        int drawY = flipY ? y - f[5] - f[3] : y + f[5];
        g.drawRegion(image, f[0], f[1], f[2], f[3], GameScreen.buildFlags(flipX, flipY), drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Drops the image; may be called again, and prepare loads it back.
     */
    public void dispose()
    {
        image = null;
    }
    
    public void prepare()
    {
        if (image == null)
        {
            image = ResourceLoader.loadImageUncached(imagePath);
        }
    }
}
