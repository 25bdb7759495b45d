import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The title menu's jobs, driven by keys as a player drives them, in one running game: the pages, continue
 * without a save, the QQ entries, new game, pause, continue from a save, and exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest
{
    /** Menu positions (CharacterMenu.initMenus's coverMenuEntries). */
    static final int NEW = 0, CONTINUE = 1, HELP = 2, ABOUT = 3, SCORES = 4, CENTRE = 5, FORUM = 6, EXIT = 7;

    /** The highlighted entry; the menu keeps it while it runs. */
    static int pos;
    /** URLs the game handed to the phone. */
    static final Vector<String> urls = new Vector<>();

    @BeforeClass
    public static void start() throws Exception
    {
        // MicroEmulator's Headless keeps record stores in memory: no save yet
        Game.start();
        Message.addListener((level, title, text, t) -> {
            if (text.startsWith("MIDlet requests"))
            {
                urls.add(text.substring(text.indexOf("http")));
            }
        });
    }

    /** Moves the highlight down to the entry and confirms it. */
    static void choose(int entry) throws Throwable
    {
        while (pos != entry)
        {
            Game.key(Game.DOWN);
            pos = (pos + 1) % 8;
        }
        Game.key(Game.FIRE);
    }

    /** Whether the game thread is inside the method now. */
    static boolean in(String method)
    {
        return Game.stack().contains("." + method + " ");
    }

    /** Answers the scene's opening lines until its own loop runs. */
    static void play() throws Throwable
    {
        for (int i = 0; i < 20 && !roaming(); i++)
        {
            Game.key(Game.FIRE);
        }
        assertTrue(roaming());
    }

    static boolean roaming() throws InterruptedException
    {
        int f = Game.i("GameState.currentScene.frameCount");
        Thread.sleep(300);
        return Game.i("GameState.currentScene.frameCount") > f + 1;
    }

    static boolean inMenu() throws InterruptedException
    {
        return Game.until(() -> in("runCoverMenu") && !in("handleMenuAction"), 3000);
    }

    /** Number of pixels in the back buffer's rectangle that differ from the colour. */
    static int marks(int x, int y, int w, int h, int background)
    {
        return w * h - Game.pixels(x, y, w, h, background);
    }

    @Test
    public void a_helpIsLeftAlignedAboutIsCentredBackReturns() throws Throwable
    {
        assertTrue(inMenu());
        choose(HELP);
        assertTrue(Game.until(() -> in("drawTextPanel"), 2000));
        Thread.sleep(200);
        // first line "操作说明" at x 10; the panel's colour 0x505F3D elsewhere
        assertTrue(marks(10, 10, 30, 12, 0x505F3D) > 0);
        Game.keys(Game.FIRE, Game.DOWN);
        assertTrue(in("drawTextPanel"));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(inMenu());
        choose(ABOUT);
        assertTrue(Game.until(() -> in("drawTextPanel"), 2000));
        Thread.sleep(200);
        // "关于" centred: nothing at the left, text about x 120
        assertEquals(0, marks(10, 10, 60, 12, 0x505F3D));
        assertTrue(marks(100, 10, 40, 12, 0x505F3D) > 0);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(inMenu());
    }

    @Test
    public void b_continueWithoutASaveIsRefused() throws Throwable
    {
        Object party = Game.get("GameState.party");
        choose(CONTINUE);
        assertTrue(Game.until(() -> in("browseSlots"), 2000));
        // slot 0 is empty: "当前记录为空", and the slots again
        Game.key(Game.FIRE);
        assertTrue(Game.until(() -> in("showDialog"), 2000));
        Game.key(Game.FIRE);
        assertTrue(Game.until(() -> in("browseSlots"), 2000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(inMenu());
        assertNull(Game.get("GameState.currentScene"));
        assertEquals(-1, Game.i("GameState.nextScene"));
        assertSame(party, Game.get("GameState.party"));
        // the menu stayed on "继续游戏"
        Game.key(Game.FIRE);
        assertTrue(Game.until(() -> in("browseSlots"), 2000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(inMenu());
    }

    @Test
    public void c_scoreBoardAndForumReturnToTheMenu() throws Throwable
    {
        Game.set("ForumBattleScreen.rankRows", null);
        choose(SCORES);
        assertTrue(Game.until(() -> in("showRankBoard"), 3000));
        assertNotNull(Game.get("ForumBattleScreen.rankRows"));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(inMenu());
        Thread.sleep(1000);
        choose(FORUM);
        assertTrue(inMenu());
        assertFalse(Game.b("ForumBattleScreen.loggedIn"));
        // the input cooldown keeps the key that came back from also choosing an entry
        assertTrue(((Long) Game.get("GameScreen.inputCooldownUntil")) > System.currentTimeMillis());
        Thread.sleep(1000);
    }

    @Test
    public void d_gameCentreOpensItsUrlAndTheMenuStays() throws Throwable
    {
        urls.clear();
        choose(CENTRE);
        assertTrue(Game.until(() -> urls.size() > 0, 2000));
        assertEquals("http://127.0.0.1:8080/request", urls.get(0));
        assertTrue(inMenu());
        assertSame(Game.get("GameMIDlet.instance"), MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void e_newGameStartsTheFirstScene() throws Throwable
    {
        Game.set("GameState.party.gold", 777);
        choose(NEW);
        assertTrue(Game.until(() -> Game.get("GameState.currentScene") != null, 10000));
        assertEquals(1, Game.i("GameState.sceneId"));
        assertEquals(0, Game.i("GameState.party.gold"));
        assertTrue(Game.b("GameState.heroes[0].inLineup"));
        play();
    }

    @Test
    public void f_hideNotifyPausesOnlyTheRightSoftKeyResumes() throws Throwable
    {
        Game.call("GameScreen.instance", "hideNotify");
        assertTrue(Game.b("GameScreen.paused"));
        // the left soft key would open the mall: ignored while paused
        Game.keys(Game.LEFT_SOFT, Game.FIRE);
        assertTrue(Game.b("GameScreen.paused"));
        assertFalse(in("openMainMenu"));
        Game.key(Game.RIGHT_SOFT);
        assertFalse(Game.b("GameScreen.paused"));
        // the resuming key does not also open the character screen
        assertFalse(in("openSystemMenu"));
        assertTrue(roaming());
    }

    @Test
    public void g_continueLoadsTheSavedGame() throws Throwable
    {
        // a save point's save into slot 0, then back to the title through the character screen's system tab
        Game.set("GameState.party.gold", 4321);
        int x = Game.i("GameState.currentScene.player.posX"), y = Game.i("GameState.currentScene.player.posY");
        assertEquals(1, Game.call("GameState", "saveData", 1));
        Game.set("GameState.party.gold", 5);
        Game.keys(Game.RIGHT_SOFT, Game.LEFT, Game.FIRE, Game.UP, Game.FIRE);
        assertTrue(Game.until(() -> in("askYesNo"), 2000));
        Game.key(Game.FIRE);
        assertTrue(inMenu());
        pos = 0;
        Object party = Game.get("GameState.party");
        choose(CONTINUE);
        assertTrue(Game.until(() -> in("browseSlots"), 2000));
        // slot 0: "是否读取此记录？"
        Game.key(Game.FIRE);
        assertTrue(Game.until(() -> in("showScrollableMessage"), 2000));
        Game.key(Game.FIRE);
        assertTrue(Game.until(() -> Game.get("GameState.currentScene") != null, 10000));
        assertNotSame(party, Game.get("GameState.party"));
        assertEquals(4321, Game.i("GameState.party.gold"));
        assertEquals(1, Game.i("GameState.sceneId"));
        assertEquals(x, Game.i("GameState.currentScene.player.posX"));
        assertEquals(y, Game.i("GameState.currentScene.player.posY"));
    }

    @Test
    public void h_exitPassesTheFreeDownloadScreenAndEndsTheMidlet() throws Throwable
    {
        play();
        Game.keys(Game.RIGHT_SOFT, Game.LEFT, Game.FIRE, Game.UP, Game.FIRE, Game.FIRE);
        assertTrue(inMenu());
        pos = 0;
        Object midlet = Game.get("GameMIDlet.instance");
        choose(EXIT);
        assertTrue(Game.until(() -> in("runFreeDownloadScreen"), 2000));
        // "退出": then the portal question, declined
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.until(() -> in("showScrollableMessage"), 2000));
        Game.key(Game.RIGHT_SOFT);
        assertTrue(Game.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
        assertTrue(Game.until(() -> Game.stack().isEmpty(), 3000));
    }
}
