import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Drives the game inside MicroEmulator as the README's start runs it: the MIDlet and every class of the game are loaded
 * by MicroEmulator's MIDlet class loader, so the tests reach them by name. Keys go to the GameScreen, which the game
 * thread polls.
 */
final class Game
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static ClassLoader loader;

    /** Starts the game once per test JVM and waits for its screen. */
    static synchronized void start() throws Exception
    {
        if (loader == null)
        {
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", "game.jad", "GameMIDlet"});
            until(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            loader = midlet.getClass().getClassLoader();
            until(() -> get("GameMIDlet.instance") != null, 10000);
            until(() -> get("GameScreen.instance") != null && b("GameScreen.instance.isShown()"), 10000);
        }
    }

    /**
     * For tests of the rules that call the game's classes directly: starts the MIDlet with the test's own class loader
     * (scene packs then can't load, since Scene reads them through a system class).
     */
    static synchronized void startDirect() throws Exception
    {
        if (GameMIDlet.instance == null)
        {
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", "game.jad", "--appclassloader", "system", "GameMIDlet"});
        }
        until(() -> GameMIDlet.instance != null && GameScreen.instance != null && GameScreen.instance.isShown(), 10000);
    }

    static Class<?> type(String name)
    {
        try
        {
            return Class.forName(name, true, loader != null ? loader : Game.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException(name);
        }
    }

    /** Reads a path such as "GameState.party.members[0].hp": a class, then fields, array indexes and no-argument calls "x()". */
    static Object get(String path)
    {
        String[] parts = path.split("\\.");
        Object value = null;
        Class<?> owner = type(parts[0]);
        for (int i = 1; i < parts.length; i++)
        {
            String part = parts[i];
            int index = -1;
            if (part.endsWith("]"))
            {
                index = Integer.parseInt(part.substring(part.indexOf('[') + 1, part.length() - 1));
                part = part.substring(0, part.indexOf('['));
            }
            value = part.endsWith("()") ? call(owner, value, part.substring(0, part.length() - 2)) : read(find(owner, part), value);
            if (index >= 0)
            {
                value = Array.get(value, index);
            }
            if (value == null)
            {
                return null;
            }
            owner = value.getClass();
        }
        return value;
    }

    static int i(String path)
    {
        return ((Number) get(path)).intValue();
    }

    static boolean b(String path)
    {
        return (Boolean) get(path);
    }

    /** Sets the field a path ends in. */
    static void set(String path, Object value)
    {
        int dot = path.lastIndexOf('.');
        Object target = dot == path.indexOf('.') ? null : get(path.substring(0, dot));
        Class<?> owner = target == null ? type(path.substring(0, dot)) : target.getClass();
        try
        {
            Field f = find(owner, path.substring(dot + 1));
            if (f.getType() == byte.class) value = ((Number) value).byteValue();
            if (f.getType() == short.class) value = ((Number) value).shortValue();
            f.set(target, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method by name on the object a path reads, or a static method of a class ("Party"). */
    static Object call(String path, String method, Object... args)
    {
        Object target = path.indexOf('.') < 0 ? null : get(path);
        return call(target == null ? type(path) : target.getClass(), target, method, args);
    }

    private static Object call(Class<?> owner, Object target, String method, Object... args)
    {
        for (Class<?> c = owner; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(method) && m.getParameterCount() == args.length)
                {
                    try
                    {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                    catch (Exception e)
                    {
                        throw new IllegalStateException(method, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    private static Object read(Field f, Object target)
    {
        try
        {
            return f.get(target);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Field find(Class<?> owner, String name)
    {
        for (Class<?> c = owner; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new IllegalArgumentException(owner.getName() + "." + name);
    }

    /** Presses and releases one key, a frame apart, as a player does. */
    static void key(int code) throws InterruptedException
    {
        call("GameScreen.instance", "keyPressed", code);
        Thread.sleep(150);
        call("GameScreen.instance", "keyReleased", code);
        Thread.sleep(150);
    }

    static void keys(int... codes) throws InterruptedException
    {
        for (int code : codes)
        {
            key(code);
        }
    }

    /** Waits until the condition holds; false when the time runs out. */
    static boolean until(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** New game from the title menu (its first entry), fire through the village's opening until it sets variable 10. */
    static void newGame() throws Exception
    {
        start();
        key(FIRE);
        until(() -> get("GameState.currentScene") != null, 10000);
        for (int i = 0; i < 60 && i("GameState.vars[10]") == 0; i++)
        {
            key(FIRE);
        }
    }

    /** The game thread's calls, innermost first, as "Class.method " words; "" once it has ended. */
    static String stack()
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            StringBuilder b = new StringBuilder();
            for (StackTraceElement e : t.getStackTrace())
            {
                b.append(e.getClassName()).append('.').append(e.getMethodName()).append(' ');
            }
            if (b.indexOf("GameState.run ") >= 0)
            {
                return b.toString();
            }
        }
        return "";
    }

    /** The back buffer's pixels. */
    static int[] screen()
    {
        Image img = (Image) get("GameScreen.instance.backBuffer");
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    /** Number of pixels of the colour in the back buffer's rectangle. */
    static int pixels(int x, int y, int w, int h, int colour)
    {
        return pixels((Image) get("GameScreen.instance.backBuffer"), x, y, w, h, colour);
    }

    /** Number of pixels of the colour in the image's rectangle. */
    static int pixels(Image image, int x, int y, int w, int h, int colour)
    {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int p : rgb)
        {
            n += (p & 0xffffff) == colour ? 1 : 0;
        }
        return n;
    }

    static Thread game;
    static volatile boolean pressing;

    /**
     * For the tests of rules after startDirect(): holds the game thread (the party made) while it sleeps between
     * title-menu frames, so the test's thread owns the screen, and presses and releases the key code gives, again and
     * again on a thread of its own, to close the messages the rules show.
     */
    static void hold(IntSupplier code) throws InterruptedException
    {
        while (game == null)
        {
            Thread.sleep(50);
            for (Thread t : Thread.getAllStackTraces().keySet())
            {
                for (StackTraceElement e : t.getStackTrace())
                {
                    if ("GameState".equals(e.getClassName()) && "run".equals(e.getMethodName()) && GameState.party != null)
                    {
                        game = t;
                    }
                }
            }
        }
        while (true)
        {
            game.suspend();
            if (game.getStackTrace()[0].getMethodName().startsWith("sleep"))
            {
                break;
            }
            game.resume();
            Thread.sleep(7);
        }
        pressing = true;
        new Thread(() ->
        {
            while (pressing)
            {
                int c = code.getAsInt();
                GameScreen.instance.keyPressed(c);
                GameState.sleep(90);
                GameScreen.instance.keyReleased(c);
                GameState.sleep(90);
            }
        }).start();
    }

    /** Stops the key presses and lets the game thread run again. */
    static void release()
    {
        pressing = false;
        game.resume();
    }

    /** For direct tests: a unit with the sprites a blow animates. */
    static <T extends BattleUnit> T fighter(T unit)
    {
        unit.sprite = new Actor(unit.spriteName, unit.spriteId, true);
        unit.effectSprite = new Actor("a_effect", 0, true);
        unit.cursorSprite = new Actor("a_xiaojian", 0, true);
        return unit;
    }

    /** For direct tests: enemy profile id as Battle fields it, stats from its base, full hp. */
    static Combatant enemy(int id)
    {
        Combatant c = fighter(new Combatant(ResourceLoader.loadProfiles(new short[] {(short) id}, true)[id]));
        c.clearBuffs();
        c.hp = c.maxHp;
        return c;
    }
}
