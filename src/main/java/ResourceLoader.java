import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loads the game's resources (images, music, texts) and holds the small helpers shared by every screen.
 * Music track n is the file "/m" + n + ".mid"; sound n is "/sound" + n + ".wav".
 */
public class ResourceLoader
{
    /** Music enabled setting. */
    public static boolean musicOn = true;
    
    /** The last requested track and its loop flag, kept while the music is stopped. */
    public static int musicId;
    public static boolean musicLoop;
    
    private static Player musicPlayer;
    private static Player soundPlayer;
    private static Hashtable imageCache = new Hashtable();
    private static Random random = new Random();
    
    /** Scene loading sets 1, the cover menu 0; nothing reads it back. */
    public static int mode;
    
    /** Set to 100 at scene load and after the speed lines; nothing reads it back. */
    public static int delay;
    
    /** When set, dialog and message text is not shown. */
    public static boolean noAssets;
    
    /** When set, cut-scenes play without the letterbox bars. */
    public static boolean skipFades;
    
    /** When set, the cover menu offers no portal link. */
    public static boolean wapBlocked;
    
    /**
     * Cached by path. A missing file gives null and is not cached.
     */
    public static Image loadImage(String path)
    {
        Image image = (Image) imageCache.get(path);
        if (image == null)
        {
            try
            {
                image = Image.createImage(path);
                imageCache.put(path, image);
            }
            catch (Exception ex)
            {
                logError(path, ex);
            }
        }
        return image;
    }
    
    /**
     * Bypasses the cache: the caller alone holds the image. A missing file gives null.
     */
    public static Image loadImageUncached(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception ex)
        {
            logError(path, ex);
            return null;
        }
    }
    
    /**
     * Drops these images from the cache; null is allowed.
     */
    public static void releaseImages(Image[] images)
    {
        if (images == null)
        {
            return;
        }
        for (Enumeration e = imageCache.keys(); e.hasMoreElements(); )
        {
            Object key = e.nextElement();
            for (int i = 0; i < images.length; ++i)
            {
                if (imageCache.get(key) == images[i])
                {
                    imageCache.remove(key);
                }
            }
        }
    }
    
    /**
     * Empties the image cache, then collects garbage.
     */
    public static void collectGarbage(int n)
    {
        imageCache.clear();
        System.gc();
    }
    
    /**
     * Releases each unit's sprite; the next battle builds new ones.
     */
    public static void releaseUnits(BattleUnit[] units)
    {
        for (int i = 0; i < units.length; ++i)
        {
            if (units[i] != null && units[i].sprite != null)
            {
                units[i].sprite.release();
                units[i].sprite = null;
            }
        }
    }
    
    /**
     * The profile of each listed id, once per id, read by Combatant.load from "/e" + id; the
     * result is indexed by id and holds at least one slot per member, as Battle clears that many.
     * The flag is not used.
     */
    public static Combatant[] loadProfiles(short[] ids, boolean distinct)
    {
        int max = 0;
        for (int i = 0; i < ids.length; ++i)
        {
            max = Math.max(max, ids[i]);
        }
        Combatant[] profiles = new Combatant[Math.max(max + 1, ids.length)];
        for (int i = 0; i < ids.length; ++i)
        {
            if (profiles[ids[i]] == null)
            {
                profiles[ids[i]] = new Combatant();
                profiles[ids[i]].load(new DataInputStream(ResourceLoader.class.getResourceAsStream("/e" + ids[i])));
            }
        }
        return profiles;
    }
    
    /**
     * Line id of the UTF-8 file "/text.txt" (the first line is entry 0), or null past its end.
     */
    public static String getText(byte id)
    {
        try
        {
            InputStream in = ResourceLoader.class.getResourceAsStream("/text.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read())
            {
                out.write(b);
            }
            in.close();
            String[] lines = splitText(new String(out.toByteArray(), "UTF-8"), "\n", 0);
            return id < lines.length ? lines[id] : null;
        }
        catch (IOException ex)
        {
            return null;
        }
    }
    
    /**
     * names is indexed by level; a level past its end has no text (null).
     */
    public static String getLevelName(int level, String[] names)
    {
        return level < names.length ? names[level] : null;
    }
    
    /**
     * Remembers track and loop flag always; plays only while music is on.
     */
    public static void playMusic(int track, boolean loop)
    {
        stopMusic();
        musicId = track;
        musicLoop = loop;
        if (!musicOn)
        {
            return;
        }
        musicPlayer = startPlayer("/m" + track + ".mid", "audio/midi", loop);
    }
    
    /**
     * Stops and closes the player; musicId and musicLoop stay for a later playMusic.
     */
    public static void stopMusic()
    {
        if (musicPlayer != null)
        {
            musicPlayer.close();
            musicPlayer = null;
        }
    }
    
    /**
     * One-shot sound; plays only while music is on.
     */
    public static void playSound(int id)
    {
        if (soundPlayer != null)
        {
            soundPlayer.close();
        }
        soundPlayer = musicOn ? startPlayer("/sound" + id + ".wav", "audio/x-wav", false) : null;
    }
    
    private static Player startPlayer(String path, String type, boolean loop)
    {
        try
        {
            Player player = Manager.createPlayer(ResourceLoader.class.getResourceAsStream(path), type);
            player.realize();
            player.prefetch();
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            return player;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    /**
     * Breaks text at sep, then each piece where the next character would pass width pixels of
     * GameScreen.smallFont. A colour tag ('#' and 6 hex digits, or '#' and one character) takes no
     * width and is never broken. Null text gives null, empty text no lines.
     */
    public static String[] splitText(String text, char sep, int width)
    {
        if (text == null)
        {
            return null;
        }
        String[] pieces = splitText(text, String.valueOf(sep), 0);
        Vector lines = new Vector();
        for (int p = 0; p < pieces.length; ++p)
        {
            String piece = pieces[p];
            int start = 0;
            int lineWidth = 0;
            for (int i = 0; i < piece.length(); ++i)
            {
                if (piece.charAt(i) == '#')
                {
                    int hex = 0;
                    while (hex < 6 && i + 1 + hex < piece.length() && Character.digit(piece.charAt(i + 1 + hex), 16) >= 0)
                    {
                        ++hex;
                    }
                    i += hex == 6 ? 6 : 1;
                    continue;
                }
                int charWidth = GameScreen.smallFont.charWidth(piece.charAt(i));
                if (lineWidth + charWidth > width && i > start)
                {
                    lines.addElement(piece.substring(start, i));
                    start = i;
                    lineWidth = 0;
                }
                lineWidth += charWidth;
            }
            lines.addElement(piece.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    /**
     * Splits at every sep, by width or count never (n is not used). Empty text gives no pieces.
     */
    public static String[] splitText(String text, String sep, int n)
    {
        Vector pieces = new Vector();
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf(sep, start);
            if (end < 0)
            {
                end = text.length();
            }
            pieces.addElement(text.substring(start, end));
            start = end + sep.length();
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
    
    /**
     * Limits v to the range between lo and hi, given in either order.
     */
    public static int clamp(int v, int lo, int hi)
    {
        return Math.max(Math.min(lo, hi), Math.min(Math.max(lo, hi), v));
    }
    
    /**
     * Below lo gives hi, above hi gives lo; hi below lo gives lo.
     */
    public static int wrapIndex(int v, int lo, int hi)
    {
        if (hi < lo || v > hi)
        {
            return lo;
        }
        return v < lo ? hi : v;
    }
    
    /**
     * 0 to n inclusive.
     */
    public static int random(int n)
    {
        return random.nextInt(n + 1);
    }
    
    /**
     * a to b inclusive, in either order.
     */
    public static int randomRange(int a, int b)
    {
        return Math.min(a, b) + random(Math.abs(b - a));
    }
    
    /**
     * Degrees, clockwise from east on the screen, of the way from (bx, by) to (ax, ay); within
     * 5 degrees.
     */
    public static int angleOf(int ax, int ay, int bx, int by)
    {
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        if (dx == 0 && dy == 0)
        {
            return 0;
        }
        int angle = dx >= dy ? 45 * dy / dx : 90 - 45 * dx / dy;
        if (ax < bx)
        {
            angle = 180 - angle;
        }
        return ay < by ? (360 - angle) % 360 : angle;
    }
    
    /**
     * 0 east, then clockwise in steps of 45 degrees up to 7.
     */
    public static int directionIndex(int angle)
    {
        return (angle + 22) / 45 % 8;
    }
    
    /**
     * Sine of deg degrees, times 256.
     */
    public static int sinFixed(int deg)
    {
        return (int) (Math.sin(Math.toRadians(deg)) * 256);
    }
    
    public static int cosFixed(int deg)
    {
        return sinFixed(deg + 90);
    }
    
    /**
     * Copies the ARGB block src (row width srcWidth) into dst (row width dstWidth) at (dx, dy),
     * clipped to dst. With skipZero, transparent (0) pixels leave dst unchanged.
     */
    public static void copyPixels(int[] dst, int dstWidth, int[] src, int srcWidth, int dx, int dy, boolean skipZero)
    {
        int dstHeight = dst.length / dstWidth;
        for (int i = 0; i < src.length; ++i)
        {
            int x = dx + i % srcWidth;
            int y = dy + i / srcWidth;
            if (x >= 0 && x < dstWidth && y >= 0 && y < dstHeight && !(skipZero && src[i] == 0))
            {
                dst[x + y * dstWidth] = src[i];
            }
        }
    }
    
    /**
     * The colour at pos of length on the way from c0 to c1, alpha included.
     */
    public static int gradientColor(int pos, int length, int c0, int c1)
    {
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int a = c0 >>> shift & 255;
            color |= (a + ((c1 >>> shift & 255) - a) * pos / length) << shift;
        }
        return color;
    }
    
    public static short[] cloneShorts(short[] array)
    {
        short[] copy = new short[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }
    
    /**
     * Copies what both arrays hold of the range; positions before 0 are skipped.
     */
    public static void copyRange(String[] src, int srcPos, String[] dst, int dstPos, int length)
    {
        for (int i = 0; i < length && srcPos + i < src.length && dstPos + i < dst.length; ++i)
        {
            if (srcPos + i >= 0)
            {
                dst[dstPos + i] = src[srcPos + i];
            }
        }
    }
    
    /**
     * With unique, each value once; otherwise a copy of every element.
     */
    public static short[] distinctShorts(short[] array, boolean unique)
    {
        if (!unique)
        {
            return cloneShorts(array);
        }
        short[] values = new short[array.length];
        int count = 0;
        for (int i = 0; i < array.length; ++i)
        {
            if (!contains(array[i], values, count))
            {
                values[count++] = array[i];
            }
        }
        short[] result = new short[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }
    
    /**
     * The first position of value in array, or -1.
     */
    public static int indexOf(int value, int[] array)
    {
        for (int i = 0; i < array.length; ++i)
        {
            if (array[i] == value)
            {
                return i;
            }
        }
        return -1;
    }
    
    public static boolean contains(int value, int[] array)
    {
        return indexOf(value, array) >= 0;
    }
    
    public static boolean contains(int value, short[] array)
    {
        return contains(value, array, array.length);
    }
    
    private static boolean contains(int value, short[] array, int count)
    {
        for (int i = 0; i < count; ++i)
        {
            if (array[i] == value)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The numbers of a comma separated list such as "1,5,12".
     */
    public static int[] parseCode(String code)
    {
        String[] parts = splitText(code, ",", 0);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; ++i)
        {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }
    
    /**
     * A phone cannot tell; the portal link is always offered.
     */
    public static boolean isNetworkAvailable()
    {
        return true;
    }
    
    public static void logError(String message, Throwable t)
    {
        System.err.println(message);
        t.printStackTrace();
    }
    
    public static void pause(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
        {
        }
    }
    
    public static void setDelay(int ms)
    {
        delay = ms;
    }
    
    public static void setMode(int value)
    {
        mode = value;
    }
    
    /**
     * The flag is not used.
     */
    public static void setScreenMode(int value, boolean flag)
    {
        mode = value;
    }
}
