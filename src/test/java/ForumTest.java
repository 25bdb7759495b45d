import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online jobs of ForumBattleScreen over the MBox stand-in (stubs/com/tencent/mbox), inside MicroEmulator.
 * The game thread is held while it sleeps between title-menu frames, so this thread calls what the title menu
 * and the mall call; a helper presses fire until a reply has come and back after that. With
 * ResourceLoader.noAssets set the game's messages go to stderr instead of the screen, where the test reads them.
 */
public class ForumTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
        Game.hold(() -> ForumBattleScreen.replyMessage == null ? Canvas.KEY_NUM5 : -7);
    }

    @AfterClass
    public static void stop()
    {
        Game.release();
    }

    /** Runs the job and returns what it printed to stderr as messages. */
    static String messages(Runnable job) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(out, true, "UTF-8"));
        ResourceLoader.noAssets = true;
        try
        {
            job.run();
        }
        finally
        {
            ResourceLoader.noAssets = false;
            System.setErr(err);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void uploadIsRefusedAtZeroAndAnEarnedScoreTopsTheRankBoard() throws Exception
    {
        ForumBattleScreen.score = 0;
        ForumBattleScreen.replyMessage = null;
        // the mall's row 0: the score, then upload
        assertTrue(messages(new Runnable()
        {
            public void run()
            {
                assertFalse(ForumBattleScreen.runUploadLoop());
            }
        }).indexOf("showMessage: 积分为0,无法上传") >= 0);

        // scripts and achievements award points 10 at a time
        ForumBattleScreen.score += 10;
        assertTrue(messages(new Runnable()
        {
            public void run()
            {
                ForumBattleScreen.runUploadLoop();
            }
        }).indexOf("showMessage: 积分上传成功：10") >= 0);

        // the title menu's "QQ积分榜单": connect, the board, back
        ForumBattleScreen.connectAndFetchRank();
        assertEquals("10|本机玩家", ForumBattleScreen.rankRows[0]);
    }

    @Test
    public void theForumEntryReturnsAtOnceWithTheGameOnScreen()
    {
        long t = System.currentTimeMillis();
        ForumBattleScreen.enterForum();
        assertTrue(System.currentTimeMillis() - t < 1000);
        assertFalse(ForumBattleScreen.loggedIn);
        assertSame(GameScreen.instance, Display.getDisplay(GameMIDlet.instance).getCurrent());
        assertFalse(GameScreen.paused);
    }
}
