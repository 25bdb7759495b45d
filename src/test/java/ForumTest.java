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

    /** The thresholds 1000, 3000 and 6000 give the items 1, 2 and 3, each once, when an opponent above it is beaten. */
    @Test
    public void aBeatenOpponentEarnsTheRewardOfEachThresholdItsScorePasses() throws Exception
    {
        Party party = GameState.party;
        int[] had = {party.getCount(1, 1), party.getCount(1, 2), party.getCount(1, 3)};
        GameState.nextRewardScore = 0;
        ForumBattleScreen.opponentScore = 2000;
        messages(ForumBattleScreen::rewardForWins);
        assertEquals(had[0] + 1, party.getCount(1, 1));
        assertEquals(had[1], party.getCount(1, 2));
        ForumBattleScreen.opponentScore = 7000;
        messages(ForumBattleScreen::rewardForWins);
        assertEquals(had[1] + 1, party.getCount(1, 2));
        assertEquals(had[2] + 1, party.getCount(1, 3));
        assertEquals(6001, GameState.nextRewardScore);
    }

    /** The challenge is one battle: a hero who fells a foe at each blow wins it. */
    @Test
    public void aChallengeIsFoughtOnce() throws Exception
    {
        ForumBattleScreen.enterForum();
        ForumBattleScreen.hasOpponent = true;
        ForumBattleScreen.opponentScore = 10;
        ForumBattleScreen.score = 10;
        ForumBattleScreen.replyMessage = null;
        Hero hero = GameState.party.members[0];
        hero.baseAttack = hero.baseMaxAttack = 9999;
        int battles = GameState.battleCount;
        try
        {
            messages(ForumBattleScreen::runBattle);
            assertEquals(battles + 1, GameState.battleCount);
            assertTrue(ForumBattleScreen.battleWon);
        }
        finally
        {
            GameState.resetGame();
        }
    }

    /** The choice row's icons: 装备 is a 20x20 cell of /u_19 (2 columns, 4 rows), 苏樱 a 70x7 row of /u_12 (3 rows). */
    @Test
    public void theChoiceRowCutsEachIconFromItsOwnSheet()
    {
        assertEquals(400, choiceRow("装备", 0xCF5346));
        assertEquals(490, choiceRow("苏樱", 0x5F6257));
    }

    /** Pixels of the colour on a cleared screen after a one-key choice row, the key selected. */
    static int choiceRow(String key, int colour)
    {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        ForumBattleScreen.drawChoiceRows(GameState.graphics, new String[] {key}, 0, 40, 100, 200);
        return Game.pixels(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, colour);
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
