import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of Scene's bytecode interpreter, run on a scene built here (no pack): conditions, if/else, label blocks,
 * the end and jump-back opcodes, game over, which play can't reach in the trial, and the text of a dialog and of a question. Instructions are a length word
 * then the opcode and its operands; an operand is a type (0 literal, 1 register, 2 variable) and a value. The game thread is held on the title menu while this thread runs them.
 */
public class ScriptRulesTest
{
    static Scene scene = new Scene();

    @BeforeClass
    public static void start() throws Exception
    {
        Game.startDirect();
        Game.hold(() -> Canvas.KEY_NUM5);
    }

    @AfterClass
    public static void stop()
    {
        Game.release();
    }

    /** One instruction: its length word, the opcode, then the words. */
    static short[] ins(int op, int... words)
    {
        short[] s = new short[words.length + 2];
        s[0] = (short) (2 * (words.length + 2) - 1);
        s[1] = (short) op;
        for (int i = 0; i < words.length; i++)
            s[i + 2] = (short) words[i];
        return s;
    }

    static short[] cat(short[]... parts)
    {
        int n = 0;
        for (short[] p : parts)
            n += p.length;
        short[] all = new short[n];
        n = 0;
        for (short[] p : parts)
        {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    static short[] words(int... w)
    {
        short[] s = new short[w.length];
        for (int i = 0; i < w.length; i++)
            s[i] = (short) w[i];
        return s;
    }

    /** vars[i] = literal v (opcode 1). */
    static short[] set(int i, int v)
    {
        return ins(1, 2, i, 0, v);
    }

    /** A label block: condition, count, instructions. */
    static short[] block(short[] cond, short[]... instrs)
    {
        return cat(cond, words(instrs.length), cat(instrs));
    }

    static final short[] TRUE = words(0, 0, 1, 0, 0, 1), FALSE = words(0, 0, 1, 0, 0, 2);

    static boolean eval(short[] cond)
    {
        scene.code = cond;
        scene.pc = 0;
        boolean ok = scene.evalCondition();
        assertEquals("every operand read", cond.length, scene.pc);
        return ok;
    }

    @Test
    public void conditionsCompareCombineAndReadTheirOperands()
    {
        // 5 against 7 with ==, !=, <, >, <=, >=, and an unknown comparison (false)
        boolean[] expected = {false, true, true, false, true, false, false};
        for (int cmp = 0; cmp < expected.length; cmp++)
            assertEquals("cmp " + cmp, expected[cmp], eval(words(0, 0, 5, cmp, 0, 7)));
        GameState.vars[200] = 7;
        assertTrue(eval(words(0, 2, 200, 0, 0, 7)));
        // registers: 24 the screen width, 2 the touched actor, an unknown number itself
        assertTrue(eval(words(0, 1, 24, 0, 0, GameScreen.screenWidth)));
        scene.eventIndex = 12;
        assertTrue(eval(words(0, 1, 2, 0, 0, 12)));
        assertTrue(eval(words(0, 1, 99, 0, 0, 99)));
        // AND (mode 1) and OR (any other mode) read every sub-condition, even after the answer is known
        assertFalse(eval(cat(words(1, 2), FALSE, TRUE)));
        assertTrue(eval(cat(words(1, 2), TRUE, TRUE)));
        assertTrue(eval(cat(words(2, 3), TRUE, FALSE, FALSE)));
        assertFalse(eval(cat(words(3, 2), FALSE, FALSE)));
        assertTrue(eval(cat(words(1, 2), TRUE, cat(words(2, 2), FALSE, TRUE))));
    }

    @Test
    public void ifElseRunsOneBranchAndTheBlockGoesOnAfterIt()
    {
        // if (vars[200] == 1) vars[201] = 10 else { vars[201] = 20; vars[203] = 1 }; vars[202] = 1
        short[] yes = set(201, 10), no = cat(set(201, 20), set(203, 1));
        short[] ifElse = cat(words(0), words(0, 2, 200, 0, 0, 1), words(0, 1), yes, words(0, 2), no);
        short[] ifElseIns = cat(words(2 * (ifElse.length + 2) - 1, 4), ifElse);
        scene.labels = new byte[][] {{4}};
        scene.labelCodes = new short[][] {block(TRUE, ifElseIns, set(202, 1))};
        for (int v = 0; v < 2; v++)
        {
            GameState.vars[200] = v;
            GameState.vars[202] = GameState.vars[203] = 0;
            scene.jumpToLabel(4);
            assertEquals(v == 1 ? 10 : 20, GameState.vars[201]);
            assertEquals(v == 1 ? 0 : 1, GameState.vars[203]);
            assertEquals(1, GameState.vars[202]);
        }
    }

    @Test
    public void labelRunsEveryTrueBlockWithItsIdAndReturnsToTheCaller()
    {
        scene.labels = new byte[][] {{4}, {9, 4}, {-128, 4}};
        scene.labelCodes = new short[][] {
                // opcode 36 ends its block after itself
                block(TRUE, set(210, 1), ins(36, 0, 0), set(211, 1)),
                block(FALSE, set(212, 1)),
                block(TRUE, set(213, 1))};
        short[] caller = words(7, 7, 7);
        scene.code = caller;
        scene.pc = 2;
        scene.jumpToLabel(4);
        assertEquals(1, GameState.vars[210]);
        assertEquals(0, GameState.vars[211]);
        assertEquals(0, GameState.vars[212]);
        assertEquals(1, GameState.vars[213]);
        assertSame(caller, scene.code);
        assertEquals(2, scene.pc);
        assertEquals(0, scene.stackTop);
        GameState.vars[213] = 0;
        scene.jumpToLabel(-128);
        assertEquals(1, GameState.vars[213]);
        // a label no block lists runs nothing
        GameState.vars[213] = 0;
        scene.jumpToLabel(5);
        assertEquals(0, GameState.vars[213]);
    }

    @Test
    public void opcode112JumpsBackUntil113StopsIt()
    {
        // vars[220] += 1; if (vars[220] == 3) stop jumping; jump back 2 instructions
        short[] add = ins(3, 2, 220, 2, 220, 0, 0, 0, 1);
        short[] stopAt3 = cat(words(0), words(0, 2, 220, 0, 0, 3), words(0, 1), ins(113), words(0, 0));
        scene.labels = new byte[][] {{4}};
        scene.labelCodes = new short[][] {block(TRUE, add, cat(words(2 * (stopAt3.length + 2) - 1, 4), stopAt3), ins(112, 0, 2))};
        scene.jumpToLabel(4);
        assertEquals(3, GameState.vars[220]);
        assertFalse(Scene.jumpEnabled);
        // 85: the branch the condition picks becomes the cutscene's pending jump; a negative one keeps the last
        scene.code = cat(ins(85, 0, 0, 0, 1, 0, 0, 1, 0, 4, 0, -1), ins(85, 0, 0, 0, 1, 0, 0, 2, 0, 6, 0, -1));
        scene.pc = 2;
        scene.execute(85);
        assertEquals(4, scene.pendingJump);
        scene.pc = 15;
        scene.execute(85);
        assertEquals(4, scene.pendingJump);
    }

    @Test
    public void gameOverShowsItsTextThenGoesToTheTitle()
    {
        // opcode 50 (after a lost scripted battle, which the trial's free revive keeps from happening in play): the
        // red text fades in and out, then scene 0 with no place, which the main loop takes as the title
        scene.strings = new String[] {"全军覆没……"};
        run(ins(50, 0, 0));
        assertEquals(0, Game.i("GameState.nextScene"));
        assertEquals(-1, Game.i("GameState.nextX"));
    }

    @Test
    public void opcodes37_95And100ReadEveryOperandAndShowWhatTheyName()
    {
        // 37 on a register target skips all its eight words
        run(ins(37, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0));
        // 100 with sprite 0 draws that sprite beside the text (the held key closes the box)
        scene.sprites = new Actor[] {new Actor("/a_stars", 0, true)};
        scene.strings = new String[] {"你好"};
        run(ins(100, 0, 0, 0, 0, 0, 0, 0, 0));
        // 95 of kind 1 on a 320 px wide screen shows the streak, with no portrait
        scene.map = new MapData();
        scene.steps = new byte[0];
        scene.spriteCount = 0;
        scene.title = "";
        int width = GameScreen.screenWidth;
        GameScreen.screenWidth = 320;
        try
        {
            run(ins(95, 0, 1, 0, 0, 0, 40));
        }
        finally
        {
            GameScreen.screenWidth = width;
        }
    }

    @Test
    public void copiesPastTheTenSpareSlotsAreDrawn()
    {
        // a scene of one sprite, with its ten spare slots; eleven copies are added, so the arrays grow
        Actor model = new Actor(scene);
        model.typeId = 7;
        model.pending = true;
        scene.sprites = new Actor[] {model, null, null, null, null, null, null, null, null, null, null};
        scene.visibleSprites = new Actor[11];
        scene.drawOrder = new Actor[11];
        scene.spriteCount = 1;
        for (int i = 0; i < 11; i++)
            scene.addSprite(model, -1, 0, i);
        scene.sortSprites();
        assertEquals(12, scene.drawCount);
    }

    @Test
    public void dialogColourCodesColourTheTextAndAreNotDrawn()
    {
        // '#' and six hex digits turn the text red, '@' white again: the line looks like its bare text in that colour
        int[] red = dialog("#FF0000AB");
        assertArrayEquals(red, dialog("AB"));
        int[] white = dialog("@AB");
        assertArrayEquals(white, dialog("AB"));
        assertFalse(Arrays.equals(red, white));
    }

    @Test
    public void aQuestionLongerThanItsPanelIsDrawnInsideIt() throws Exception
    {
        // opcode 38 with 31 lines: the rows that fit start at the panel's top; nothing is drawn above the panel
        StringBuffer text = new StringBuffer("是否继续？");
        for (int i = 0; i < 30; i++)
            text.append("|第").append(i).append("行");
        scene.strings = new String[] {text.toString()};
        GameState.graphics.setColor(0x123456);
        GameState.graphics.fillRect(0, 0, GameScreen.screenWidth, CharacterMenu.panelY);
        // fire is refused for a second, so the box draws its frames before it closes as a yes
        GameScreen.startInputCooldown();
        run(ins(38, 2, 230, 0, 0));
        assertEquals(1, GameState.vars[230]);
        assertEquals(GameScreen.screenWidth * CharacterMenu.panelY, Game.pixels(0, 0, GameScreen.screenWidth, CharacterMenu.panelY, 0x123456));
    }

    /** The screen once drawDialogPage has drawn the line alone; a colour the line sets stays for the next. */
    static int[] dialog(String line)
    {
        CharacterMenu.drawDialogPage("村长", new String[] {line, null}, null, false, 0);
        return Game.screen();
    }

    static void run(short[] instr)
    {
        scene.code = instr;
        scene.pc = 2;
        scene.execute(instr[1]);
        assertEquals(instr.length, scene.pc);
    }
}
