/*
 * Runs one game scene. loadScene reads the scene record from a packed resource, and
 * loadDependencies loads its map and actor images. run then drives a fixed 80 ms frame loop of
 * input, script, actor updates and layered drawing, with camera, weather, flash and letterbox
 * effects, and disposes the scene at the end. Behaviour comes from a small bytecode interpreter:
 * jumpToLabel runs label blocks by id (0 on enter, 1 on start, 3 each update, 8 on back, 2 on
 * exit, 12 after a battle), and playScript steps a cutscene's keyframe tracks and runs the
 * instructions tied to keyframes. Both share code and pc, which pushState and popState save and
 * restore in pairs on an eight-deep stack. Flash, pending text, particle and label-jump state sit
 * in static fields, so they carry across scene instances.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per loaded scene; CharacterMenu.typeText and CharacterMenu.runShop receive it as an
 * argument.
 */
public class Scene implements TextSource {

    public String title;
    /**
     * Image set ids, one per actor type; ImageSet.load turns them into imageSets, and each actor's
     * typeId indexes that result.
     */
    public long[] spriteIds;
    /**
     * Map layer index per draw step: actors whose step is i are drawn right after layer steps[i].
     * loadScene overwrites the last entry with tileLayers.length - 2 after loading.
     */
    public byte[] steps;
    /**
     * String table for scripts; opcodes take an index into it rather than inline text.
     */
    public String[] strings;
    public ImageSet[] imageSets;
    /**
     * mapWidth and mapHeight stay at Integer.MAX_VALUE until a map loads, then hold its pixel size
     * (columns times tile width, rows times tile height).
     */
    public int mapId, mapWidth = Integer.MAX_VALUE, mapHeight = Integer.MAX_VALUE;
    public MapData map;
    /**
     * Number of used slots in sprites; the array keeps spare room past it so addSprite can append.
     */
    public int spriteCount;
    /**
     * sprites holds the actors, with spare capacity. visibleSprites and drawOrder are scratch
     * arrays of the same length that sortSprites refills on every render. extraSprites lists the
     * actors flagged 0x20000, which opcode 80 hands out in turn.
     */
    public Actor[] sprites, visibleSprites, drawOrder, extraSprites;
    /**
     * Counts of valid entries in visibleSprites and drawOrder after the last sortSprites.
     */
    public int visibleCount, drawCount;
    /**
     * Next extraSprites slot that opcode 80 will reuse; loadDependencies sets it to the number of
     * items restored from a save.
     */
    public int extraIndex = 0;
    /**
     * Static, so the link found by findLinkedSprite outlives the scene that found it.
     */
    public static Actor linkedSprite = null;
    public static int cacheSize = 100;
    public static int[] cache = new int[cacheSize];
    public static int lastId = -1;
    /**
     * Counts run-loop frames; script register 0 reads it.
     */
    public int frameCount = 0;
    /**
     * run keeps looping while this is true, then runs label 2 and disposes the scene.
     */
    public boolean running = true;
    public static byte flashStep = -1;
    public static int fillColor = -1;
    public static int flashTimer = 0;
    /**
     * drawMap draws the title, corner icon and menu hint only while this is set; playScript and
     * opcode 28 clear it while they run.
     */
    public static boolean hudShown = true;
    /**
     * barHeight is the height in pixels of the black letterbox strips at top and bottom. fadeIn
     * grows it to a sixth of the screen and fadeOut shrinks it to 0. Opcode 71 resets cutTimer.
     */
    public int barHeight = 0, cutTimer = 0;
    public boolean textPending = false;
    /**
     * Index into strings of a caption waiting to be shown; drawPendingText shows it once and
     * resets this to -1.
     */
    public static int pendingText = -1;
    public boolean fading = false;
    /**
     * drawEffects skips the effectFlags layers while this is false. Opcode 34 sets it, and opcode
     * 35 clears it once no bit is left.
     */
    public boolean effectsActive = false;
    /**
     * Bit set of screen effects: 1 fills black, 2 rain, 4 snow, 16 fog. Opcodes 34 and 35 take a
     * bit number, so operand 2 means value 4.
     */
    public int effectFlags = 0;
    /**
     * Opcode 89 sets overlayActive and opcode 90 clears it. While either flag is set, drawEffects
     * calls the matching CharacterMenu overlay update each frame.
     */
    private boolean overlayActive = false, secondOverlayActive = false;
    public boolean quakeActive = false;
    /**
     * Quake parameters set by opcode 93: jitterTicks from its first operand, shakeCount and
     * shakeStep to 4, shakeIndex to 0.
     */
    public int jitterTicks = 0, shakeCount = 0, shakeStep = 0, shakeIndex = 0;
    public int lastAction = -1;
    /**
     * Path of a light image chosen by selectBackground; loadDependencies resets it to null before
     * loading a map.
     */
    public static String bgPath;
    /**
     * Particle state shared by rain and snow: position, fall speed, sideways drift and shape. Snow
     * uses all 120 slots, rain only the first particleCount.
     */
    private static int[] particleX = new int[120], particleY = new int[120], particleSpeed = new int[120];
    private static int[] particleDrift = new int[120];
    private static byte[] particleType = new byte[120];
    /**
     * Wind timer and direction, re-rolled once windCountdown is 1 or less.
     */
    private static int windDir, windCountdown;
    /**
     * The first draw call of each weather only seeds its particles and returns without drawing;
     * these flags record that it has happened.
     */
    private static boolean snowInited = false, rainInited = false;
    /**
     * When false, particles are drawn where they are, without moving and without re-rolling the
     * wind.
     */
    static boolean particlesMove = true;
    /**
     * particleCount is how many rain drops drawRain seeds and draws.
     */
    static int speedScale = 1, particleStep = 0, particleCount = 20;
    public Actor effectSprite = null;
    /**
     * While effectId is above -1, drawEffectSprite draws effectSprite each frame; opcode 101 sets
     * both.
     */
    public int effectId = -1;
    /**
     * Speed-line overlay state. Opcode 97 turns it on and loads speedImage, and opcode 98 turns it
     * off. speedFrame counts drawn frames for the flicker and for the six-frame limit during a
     * battle.
     */
    public boolean speedActive = false;
    public Image speedImage = null;
    public int speedFrame = 0;
    /**
     * cameraX and cameraY are the world position of the screen's top-left corner. targetX and
     * targetY are where the camera is heading. cameraStep is how many pixels per axis it moves
     * each frame while following.
     */
    public int cameraX, cameraY, screenWidth, screenHeight, targetX, targetY, cameraStep = 8;
    /**
     * Clamp range for the camera. loadDependencies sets maxX and maxY from the map size, so on a
     * map larger than the screen the view stays inside it.
     */
    public int minX = 0, maxX = Integer.MAX_VALUE, minY = 0, maxY = Integer.MAX_VALUE;
    /**
     * updateCamera jumps straight to the target on its first call (cameraInit) and on every call
     * while cameraFollow is false; otherwise it eases toward it by cameraStep.
     */
    public boolean cameraInit = true, cameraFollow = false;
    /**
     * focus is the actor the camera centres on; prevFocus keeps the one before the last setFocus,
     * so playScript can return to it.
     */
    public Actor focus, prevFocus;
    /**
     * scripts[i] is the track set of cutscene i. Each track is the controlled sprite's index (bit
     * 15 disables the track), followed by keyframes of five shorts: frame, x, y, flags and a code
     * marker.
     */
    public short[][][] scripts;
    /**
     * script is the track set now playing. scriptCodes[i] is the instruction stream of cutscene i,
     * consumed from pc 1 as keyframes fire.
     */
    public short[][] script, scriptCodes;
    /**
     * Next cutscene frame to seek; playScript increments it once per frame.
     */
    public int scriptFrame = -1;
    public boolean scriptDone = true;
    /**
     * Frame a running cutscene should jump to, or -1. Opcodes 84 and 85 set it, and playScript
     * applies it before the next frame.
     */
    public int pendingJump = -1;
    /**
     * labels[i] lists the label ids that run labelCodes[i], so one block can answer several ids.
     */
    public byte[][] labels;
    public short[][] labelCodes;
    /**
     * The instruction stream being interpreted and the read position in it. Every opcode reads its
     * operands through pc, so an opcode that reads the wrong number of words shifts every later
     * read.
     */
    public short[] code;
    public int pc;
    /**
     * runLabelBlock stops after the current instruction once this is set. Opcode 36 sets it, and
     * jumpToLabel clears it before each block.
     */
    public boolean interrupted = true;
    /**
     * Saved code and pc for nested script calls; pushState and popState move stackTop, so calls
     * nest at most eight deep.
     */
    public short[][] callStack = new short[8][];
    public int[] callPcs = new int[8];
    public byte stackTop = 0;
    /**
     * Operand of the last opcode 112, kept in a static.
     */
    public static short returnOffset = 0;
    /**
     * Start pc of each instruction in the label block runLabelBlock is running, so opcode 112 can jump
     * back to one of them.
     */
    public static int[] labelStack;
    /**
     * Index in labelStack of the instruction now running; runLabelBlock continues at labelTop + 1.
     */
    public static int labelTop = 0;
    /**
     * Once opcode 113 clears this, opcode 112 reads its operand but does not move.
     */
    public static boolean jumpEnabled = true;
    /**
     * Event fields that scripts read as registers 1 to 5 through readRegister.
     */
    public int eventTypeId = -1, eventIndex = -1, eventAnimIndex = -1, otherTypeId = -1, otherIndex = -1;
    /**
     * otherAnimIndex is register 6; reg7 to reg9 are registers 7 to 9.
     */
    public int otherAnimIndex = -1, reg7 = -1, reg8 = -1, reg9 = -1;
    int limit = 53;
    /**
     * party is indexed by hero kind, not by party order. setupParty links the actors that are
     * present into a follow chain behind player.
     */
    public Actor player, party[] = new Actor[4];
    public Actor partner;
    public final byte dirUp = 0, dirRight = 1, dirDown = 2, dirLeft = 3,
            dirUpRight = 4, dirDownRight = 5, dirDownLeft = 6, dirUpLeft = 7;
    final int frameWidth = 20, frameHeight = 20, stepWidth = 30, stepHeight = 30, padding = 20;
    /**
     * Index in sprites of the first actor flagged 0x100000 whose checkCondition passes, or -1.
     * While hasActiveSprite is true, drawActiveIndicator points an arrow between it and the
     * player.
     */
    public int activeSpriteIndex = -1;
    public boolean hasActiveSprite = true;

    /**
     * Finds the first sprite flagged 0x40000 whose args[2] names another sprite's spriteIndex (its
     * index). The result is static and is left unchanged when nothing matches, so it can still
     * point into an earlier scene.
     */
    public void findLinkedSprite() {
        for (int i = 0; i < spriteCount; ++i) {
            if ((sprites[i].attributes & 0x40000) != 0) {
                short linkId = sprites[i].args[2];
                // A negative args[2] means no link, so that sprite is passed over.
                if (linkId > -1) {
                    for (int j = 0; j < spriteCount; ++j) {
                        if (linkId == sprites[j].spriteIndex) {
                            linkedSprite = sprites[j];
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills extraSprites with every sprite flagged 0x20000, in sprite order, and restarts the
     * handout at slot 0. A Vector gathers them first because the count is known only after the
     * scan.
     */
    public void collectItemSprites() {
        Vector found = new Vector();
        for (int i = 0; i < spriteCount; ++i) {
            if ((sprites[i].attributes & 0x20000) != 0) {
                found.addElement(sprites[i]);
            }
        }
        extraSprites = new Actor[found.size()];
        for (int i = 0; i < found.size(); ++i) {
            extraSprites[i] = (Actor) found.elementAt(i);
        }
        extraIndex = 0;
    }

    /**
     * Builds a scene from the packed resources. It reads the body, stores the screen size, then
     * loads the map and images, reporting progress to the loading screen at each stage. Any
     * exception while reading is swallowed, so a scene whose record could not be read still
     * reaches loadDependencies with its fields unset.
     */
    public static Scene loadScene(int sceneId, int width, int height) {
        CharacterMenu.setProgress(10);
        CharacterMenu.startLoading();
        ResourceLoader.setMode(1);
        ResourceLoader.setDelay(100);
        // Picks a loading tip at random; loadDependencies picks another one later.
        GameState.tipIndex = ResourceLoader.randomRange(0, GameState.tips.length - 1);
        CharacterMenu.setProgress(15);
        Scene scene = new Scene();
        try {
            String prefix = "/s";
            // Ten scenes share one file: scene 23 reads file /s2 and takes offset entry 2, the
            // third one.
            int fileIndex = sceneId / 10;
            // String.class.getResourceAsStream with a leading slash looks the name up from the
            // classpath root.
            DataInputStream stream = new DataInputStream(prefix.getClass().getResourceAsStream(prefix + fileIndex));
            int count = stream.readUnsignedShort();
            int offset = 0;
            // Every offset is read, even after the match, so the stream ends up just past the
            // offset table. If sceneId % 10 is 0, no index equals -1, offset stays 0 and the first
            // record is read.
            for (int i = 0; i < count; ++i) {
                int value = stream.readInt();
                if (i == sceneId % 10 - 1) {
                    offset = value;
                }
            }
            // Offsets are relative to the end of the offset table, which is where the header loop
            // left the stream.
            stream.skipBytes(offset);
            CharacterMenu.setProgress(20);
            scene.read(stream);
            // The screen size is stored before loadDependencies, which uses it for the camera
            // bounds.
            scene.screenWidth = width;
            scene.screenHeight = height;
            stream.close();
            stream = null;
        } catch (Exception e) {
        }
        // Runs even when the read above failed.
        scene.loadDependencies();
        CharacterMenu.setProgress(99);
        // Needs at least one step and a loaded map, or this line throws. A tileLayers of length 6
        // makes the last step 4.
        scene.steps[scene.steps.length - 1] = (byte) (scene.map.tileLayers.length - 2);
        return scene;
    }

    /**
     * Reads the scene body in file order: title, map id, sprite ids, steps, strings, sprites, cutscene
     * tracks, cutscene code, labels. Counts read as bytes are signed, so sprite ids, steps, tracks and
     * label ids allow at most 127 entries each.
     */
    public void read(DataInputStream in) throws IOException {
        this.title = in.readUTF();
        this.mapId = in.readShort();
        int count = in.readByte();
        this.spriteIds = new long[count];
        for (int i = 0; i < count; ++i) {
            this.spriteIds[i] = in.readLong();
        }

        CharacterMenu.setProgress(25);
        count = in.readByte();
        this.steps = new byte[count];
        // Actor.lastStep is the highest step index; placeSprite puts the player on it for actions
        // 8 and up.
        Actor.lastStep = count - 1;
        for (int i = 0; i < count; ++i) {
            this.steps[i] = in.readByte();
        }

        CharacterMenu.setProgress(30);
        // String and sprite counts are read as signed shorts.
        count = in.readShort();
        this.strings = new String[count];
        for (int i = 0; i < count; ++i) {
            this.strings[i] = in.readUTF();
        }

        CharacterMenu.setProgress(35);
        count = in.readShort();
        this.spriteCount = count;
        // Ten spare slots let addSprite append before it has to grow the arrays.
        this.sprites = new Actor[count + 10];
        this.visibleSprites = new Actor[count + 10];
        this.drawOrder = new Actor[count + 10];
        for (int i = 0; i < count; ++i) {
            this.sprites[i] = new Actor(this);
            this.sprites[i].load(in);
            // Script tracks and opcodes address sprites by this index.
            this.sprites[i].spriteIndex = (short) i;
        }

        this.extraIndex = 0;
        // Needs the sprites just loaded, so it runs after the sprite loop.
        this.collectItemSprites();
        CharacterMenu.setProgress(45);
        int scriptCount = in.readShort();
        this.scripts = new short[scriptCount][][];
        for (int i = 0; i < scriptCount; ++i) {
            int tracks = in.readByte();
            this.scripts[i] = new short[tracks][];
            for (int j = 0; j < tracks; ++j) {
                // Lengths are stored in bytes, and halving gives shorts, so 20 bytes become 10
                // entries.
                int length = in.readShort() >> 1;
                this.scripts[i][j] = new short[length];
                for (int k = 0; k < length; ++k) {
                    this.scripts[i][j][k] = in.readShort();
                }
            }
        }

        CharacterMenu.setProgress(47);
        // One code stream per cutscene, in the same order and number as scripts.
        this.scriptCodes = new short[scriptCount][];
        for (int i = 0; i < scriptCount; ++i) {
            int length = in.readShort() >> 1;
            this.scriptCodes[i] = new short[length];
            for (int j = 0; j < length; ++j) {
                this.scriptCodes[i][j] = in.readShort();
            }
        }

        CharacterMenu.setProgress(50);
        int labelCount = in.readShort();
        this.labels = new byte[labelCount][];
        this.labelCodes = new short[labelCount][];
        for (int i = 0; i < labelCount; ++i) {
            int ids = in.readByte();
            this.labels[i] = new byte[ids];
            for (int j = 0; j < ids; ++j) {
                this.labels[i][j] = in.readByte();
            }
            // Each label block carries its own byte length, halved the same way as the track
            // lengths.
            int length = in.readShort() >> 1;
            this.labelCodes[i] = new short[length];
            for (int j = 0; j < length; ++j) {
                this.labelCodes[i][j] = in.readShort();
            }
        }

        CharacterMenu.setProgress(65);
    }

    /**
     * Loads what the parsed scene refers to: the map, the camera limits, whether the map is flat,
     * the image sets, each actor's images and start animation, saved item actors and the party.
     * Any Throwable is logged and swallowed, so the steps after it are skipped and the scene keeps
     * what was built up to that point.
     */
    public void loadDependencies() {
        GameState.tipIndex = ResourceLoader.randomRange(0, GameState.tips.length - 1);

        try {
            // A negative mapId means the scene has no map, and map then stays null.
            if (this.mapId >= 0) {
                CharacterMenu.setProgress(70);
                bgPath = null;
                this.map = MapData.load(this.mapId, this.screenWidth, this.screenHeight);
                CharacterMenu.setProgress(76);
                this.mapWidth = this.map.columns * this.map.tileWidth;
                this.mapHeight = this.map.rows * this.map.tileHeight;
                // Camera range: a map of 40 columns of 16 px is 640 wide, so on a 240 px screen
                // maxX is 400. A map narrower than the screen gives 0, pinning the camera.
                this.maxX = Math.max(0, this.mapWidth - this.screenWidth);
                this.maxY = Math.max(0, this.mapHeight - this.screenHeight);
                // flat stays true only when every tile layer up to steps[0] (every layer when
                // there are no steps) is null or of kind 2 or 3.
                boolean flat = true;
                int lastLayer;
                if (this.steps.length > 0) {
                    lastLayer = this.steps[0];
                } else {
                    lastLayer = this.map.layerCount - 1;
                }

                CharacterMenu.setProgress(77);
                if (this.map.tileLayers != null) {
                    // With steps[0] = 1 this checks layers 0 and 1; one layer of any other kind
                    // makes the map non-flat.
                    for (int i = 0; i <= lastLayer; ++i) {
                        if (this.map.tileLayers[i] != null && this.map.tileLayers[i].kind != 2 && this.map.tileLayers[i].kind != 3) {
                            flat = false;
                            break;
                        }
                    }

                    CharacterMenu.setProgress(78);
                    // drawMap and renderLayer choose their drawing scheme from this flag.
                    this.map.flatLayers = flat;
                }
            }

            CharacterMenu.setProgress(82);
            this.imageSets = ImageSet.load(this.spriteIds);
            Actor.bitIndex = 0;
            CharacterMenu.setProgress(85);

            for (int i = 0; i < this.spriteCount; ++i) {
                // typeId indexes the image sets built from spriteIds, so it must be below
                // imageSets.length.
                this.sprites[i].sprite = this.imageSets[this.sprites[i].typeId];
                this.sprites[i].applyAttributes();
                this.sprites[i].setAnimation(this.sprites[i].animIndex, true);
            }

            // Item actors saved before the scene change are restored into the first savedItemCount
            // extra sprites. The saved data is then cleared, so it applies to one load only.
            this.extraIndex = GameState.savedItemCount;
            if (GameState.savedItemActive != null) {
                for (int i = 0; i < this.extraIndex; ++i) {
                    Actor item = this.extraSprites[i];
                    item.pending = GameState.savedItemActive[i];
                    item.posX = GameState.savedItemData[i][0];
                    item.posY = GameState.savedItemData[i][1];
                    item.args[0] = GameState.savedItemData[i][2];
                    item.args[1] = GameState.savedItemData[i][3];
                    // Each saved row holds x, y, args[0], args[1] and the animation index, in that
                    // order.
                    item.setAnimation(GameState.savedItemData[i][4], true);
                }

                GameState.savedItemCount = 0;
                GameState.savedItemActive = null;
                GameState.savedItemData = null;
            }

            CharacterMenu.setProgress(87);
            // Runs after the actors have their images, since it links party actors to each other.
            this.setupParty();
            CharacterMenu.setProgress(90);
            this.effectId = -1;
            this.effectSprite = null;
        } catch (Throwable t) {
            ResourceLoader.logError("loadDepend ", t);
            t.printStackTrace();
        }

    }

    /**
     * Reloads the map, loads the image sets only if none are held, binds every actor to its set
     * again, then prepares each set.
     */
    public void reloadResources() {
        if (this.map != null) {
            this.map.reload();
        }

        try {
            if (this.imageSets == null) {
                this.imageSets = ImageSet.load(this.spriteIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < this.spriteCount; ++i) {
            this.sprites[i].sprite = this.imageSets[this.sprites[i].typeId];
        }

        for (int i = 0; i < this.imageSets.length; ++i) {
            if (this.imageSets[i] != null) {
                this.imageSets[i].prepare();
            }
        }

    }

    /**
     * Releases everything the scene holds. The same Actor objects can sit in sprites,
     * visibleSprites and drawOrder at once, so Actor.release runs more than once on them and has
     * to allow that.
     */
    public void dispose() {
        if (this.map != null) {
            this.map.dispose();
            this.map = null;
        }

        this.spriteIds = null;
        this.steps = null;
        CharacterMenu.setProgress(0);

        if (this.strings != null) {
            for (int i = 0; i < this.strings.length; ++i) {
                this.strings[i] = null;
            }
            this.strings = null;
        }

        if (this.imageSets != null) {
            for (int i = 0; i < this.imageSets.length; ++i) {
                if (this.imageSets[i] != null) {
                    this.imageSets[i].dispose();
                }
                this.imageSets[i] = null;
            }
            this.imageSets = null;
        }

        CharacterMenu.setProgress(2);

        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] != null) {
                    this.sprites[i].release();
                }
                this.sprites[i] = null;
            }
            this.sprites = null;
        }

        if (this.visibleSprites != null) {
            for (int i = 0; i < this.visibleSprites.length; ++i) {
                if (this.visibleSprites[i] != null) {
                    this.visibleSprites[i].release();
                }
                this.visibleSprites[i] = null;
            }
            this.visibleSprites = null;
        }

        if (this.drawOrder != null) {
            for (int i = 0; i < this.drawOrder.length; ++i) {
                if (this.drawOrder[i] != null) {
                    this.drawOrder[i].release();
                }
                this.drawOrder[i] = null;
            }
            this.drawOrder = null;
        }

        if (this.extraSprites != null) {
            for (int i = 0; i < this.extraSprites.length; ++i) {
                if (this.extraSprites[i] != null) {
                    this.extraSprites[i].release();
                }
                this.extraSprites[i] = null;
            }
            this.extraSprites = null;
        }

        CharacterMenu.setProgress(6);

        if (this.scripts != null) {
            for (int i = 0; i < this.scripts.length; ++i) {
                if (this.scripts[i] != null) {
                    for (int j = 0; j < this.scripts[i].length; ++j) {
                        this.scripts[i][j] = null;
                    }
                    this.scripts[i] = null;
                }
            }
            this.scripts = null;
        }

        if (this.script != null) {
            for (int i = 0; i < this.script.length; ++i) {
                this.script[i] = null;
            }
            this.script = null;
        }

        if (this.scriptCodes != null) {
            for (int i = 0; i < this.scriptCodes.length; ++i) {
                this.scriptCodes[i] = null;
            }
        }

        CharacterMenu.setProgress(10);

        if (this.labels != null) {
            for (int i = 0; i < this.labels.length; ++i) {
                this.labels[i] = null;
            }
            this.labels = null;
        }

        if (this.labelCodes != null) {
            for (int i = 0; i < this.labelCodes.length; ++i) {
                this.labelCodes[i] = null;
            }
            this.labelCodes = null;
        }

        this.code = null;

        if (this.callStack != null) {
            for (int i = 0; i < this.callStack.length; ++i) {
                this.callStack[i] = null;
            }
            this.callStack = null;
        }

        this.callPcs = null;
        CharacterMenu.setProgress(14);
        this.player = null;

        for (int i = 0; i < this.party.length; ++i) {
            this.party[i] = null;
        }

        this.party = null;
    }

    /**
     * Repaints the scene into GameState.graphics without flushing, and only while CharacterMenu is
     * enabled and the map and images are loaded.
     */
    public void redraw() {
        if (CharacterMenu.enabled && this.map != null && this.imageSets != null) {
            this.render(GameState.graphics);
        }

    }

    /**
     * Main loop with an 80 ms budget per pass: poll keys, update, render, draw any pending caption
     * on top, drop held keys and flush, then yield until the deadline. A frame that overruns
     * starts the next one at once. When running turns false, label 2 runs and the scene is
     * disposed.
     */
    public void run() {
        this.onEnter();
        this.onStart();
        GameScreen screen = GameState.screen;
        Graphics g = screen.getGraphics();

        while (this.running) {
            long nextFrame = System.currentTimeMillis() + 80L;
            GameScreen.pollKeys();
            this.update();
            this.render(g);
            this.drawPendingText(g);
            GameScreen.releaseHeldKeys();
            screen.flush();

            while (nextFrame > System.currentTimeMillis()) {
                Thread.yield();
            }

            ++this.frameCount;
        }

        this.onExit();
        this.dispose();
    }

    /**
     * The camera and the sort run first, so the map and actors are drawn at this frame's
     * positions; the letterbox bars are drawn last so they stay on top.
     */
    public void render(Graphics g) {
        this.updateCamera();
        this.sortSprites();
        this.drawMap(g);
        this.drawEffects(g);
        this.drawEffectSprite(g);
        this.drawSpeedLines(g);
        this.drawBars(g);
    }

    /**
     * Draws the map layers and actor steps interleaved, then the HUD, the active-sprite arrow and
     * any full-screen flash. A flat map draws all its layers first and lets renderLayer redraw the
     * layer parts that should cover each actor. Any other map draws each layer, then every step
     * attached to it.
     */
    public void drawMap(Graphics g) {
        if (this.map.flatLayers) {
            this.map.drawLayers(g, 0, this.map.layerCount - 1);
            // With no steps, actors with step 0 are still drawn once.
            if (this.steps.length == 0) {
                this.renderLayer(g, 0);
            }

            for (int i = 0; i < this.steps.length; ++i) {
                // While a flash runs, the fill is drawn before each step up to flashStep. It hides
                // the map and earlier steps but not that step's actors.
                if (flashTimer > 0 && flashStep >= i) {
                    GameState.screen.drawRectColored(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, fillColor);
                    this.renderLayer(g, i);
                } else {
                    this.renderLayer(g, i);
                }
            }
        } else {
            // Non-flat order with steps {1, 3}: layer 0, layer 1, step 0's actors, layer 2, layer
            // 3, step 1's actors.
            for (int layer = 0; layer < this.map.layerCount; ++layer) {
                this.map.drawLayer(g, layer);

                for (int i = 0; i < this.steps.length; ++i) {
                    if (this.steps[i] == layer) {
                        // Here flashStep is compared with the layer index, not the step index:
                        // flashStep 2 fills before each step attached to layers 0 to 2.
                        if (flashTimer > 0 && flashStep >= layer) {
                            GameState.screen.drawRectColored(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, fillColor);
                            this.renderLayer(g, i);
                        } else {
                            this.renderLayer(g, i);
                        }
                    }
                }
            }

            if (this.steps.length == 0) {
                this.renderLayer(g, 0);
            }
        }

        if (hudShown) {
            // Title centred at the top in white.
            GameState.screen.drawStringColored(g, this.title, GameScreen.screenWidth >> 1, 2, GameScreen.anchorTopCenter, 16777215);
            Image icon = ResourceLoader.loadImage("/a_bao.png");
            GameState.screen.drawImageAt(g, icon, 2, GameScreen.screenHeight - 1, GameScreen.anchorBottomLeft);
            if (CharacterMenu.hasAvailable) {
                CharacterMenu.hintSprite.draw(g, 0, 0);
                CharacterMenu.hintSprite.advanceFrame();
            }
        }

        this.drawActiveIndicator();
        // A flashStep of -1 puts the flash over the whole frame instead.
        if (flashStep == -1 && flashTimer > 0) {
            GameState.screen.drawRectColored(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, fillColor);
        }

        if (flashTimer > 0) {
            --flashTimer;
        }

        // Restores the full-screen clip so drawing after the map is not cut off.
        GameScreen.setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws one step's actors in y order. In flat maps each actor also gets overlay parts from
     * type-2 layers and underlay parts from type-0 layers above its step, since those layers were
     * drawn before it. actor.step must then be a valid step index.
     */
    public void renderLayer(Graphics g, int step) {
        for (int i = 0; i < this.drawCount; ++i) {
            Actor actor = this.drawOrder[i];
            if (actor != null && actor.step == step) {
                actor.draw(g, this.cameraX, this.cameraY);
                if (this.map.flatLayers && this.steps.length != 0) {
                    // Checks only the layers above the actor's own: with steps[actor.step] = 1 and
                    // five layers, that is layers 2 to 4.
                    for (int j = this.steps[actor.step] + 1; j < this.map.layerCount; ++j) {
                        if (this.map.tileLayers[j].kind == 2) {
                            actor.drawTileLayer(j, g);
                        } else if (this.map.tileLayers[j].kind == 0) {
                            actor.drawClipped(j, g);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws the letterbox as two black strips of barHeight, one at the top and one at the bottom,
     * and nothing when barHeight is 0 or less.
     */
    public void drawBars(Graphics g) {
        if (this.barHeight <= 0) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.barHeight);
        g.fillRect(0, this.screenHeight - this.barHeight, this.screenWidth, this.barHeight);
    }

    /**
     * Shows the pending caption once. While the black fill effect is on or the bars are drawn it
     * returns early and keeps pendingText, so the caption appears on a later frame.
     */
    private void drawPendingText(Graphics g) {
        if ((this.effectFlags & 1) != 0) {
            return;
        }
        if (this.barHeight > 0) {
            return;
        }
        if (pendingText >= 0) {
            CharacterMenu.showCaption(g, this.strings[pendingText], 32);
            pendingText = -1;
            this.textPending = false;
        }
    }

    /**
     * Order matters for layering: the quake and overlay updates come first. Then, when
     * effectsActive is set, the black fill is drawn, with rain, snow and fog on top of it.
     */
    public void drawEffects(Graphics g) {
        if (this.quakeActive) {
            CharacterMenu.drawQuake(g);
        }

        if (this.lastAction != 0 && this.lastAction == 1) {
        }

        if (this.overlayActive) {
            CharacterMenu.updateOverlay();
        }

        if (this.secondOverlayActive) {
            CharacterMenu.updateSecondOverlay();
        }

        if (!this.effectsActive) {
            return;
        }

        if ((this.effectFlags & 1) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }

        if ((this.effectFlags & 2) != 0) {
            this.drawRain(g);
        }

        if ((this.effectFlags & 4) != 0) {
            this.drawSnow(g);
        }

        if ((this.effectFlags & 16) != 0) {
            CharacterMenu.drawFog(g);
        }
    }

    /**
     * Scans lightConfig rows of {name prefix, level}. The first row whose prefix starts mapName
     * ends the scan. Only levels 1 to 3 set bgPath; level "2", for example, gives /sunShine2.png.
     * Any other level leaves bgPath as it was, and a non-numeric level makes parseInt throw.
     */
    public void selectBackground(String mapName) {
        for (int i = 0; i < GameState.lightConfig.length; ++i) {
            if (!mapName.startsWith(GameState.lightConfig[i][0])) {
                continue;
            }
            int level = Integer.parseInt(GameState.lightConfig[i][1]);
            if (level > 0 && level < 4) {
                bgPath = "/sunShine" + GameState.lightConfig[i][1] + ".png";
            }
            break;
        }
    }

    /**
     * Creates all five particle arrays again when particleX has been set to null; otherwise they
     * keep the ones made when the class loaded.
     */
    private void ensureParticles() {
        if (particleX == null) {
            particleX = new int[120];
            particleY = new int[120];
            particleSpeed = new int[120];
            particleDrift = new int[120];
            particleType = new byte[120];
        }

    }

    /**
     * Snow in world coordinates. The first call only seeds 120 flakes and returns. Each later call
     * moves every flake by its drift and one pixel down, wraps it into the camera window and draws
     * it relative to the camera.
     */
    private void drawSnow(Graphics g) {
        Random random = new Random();
        if (!snowInited) {
            this.ensureParticles();

            for (int i = 0; i < 120; ++i) {
                // nextInt() % 100 lies in -99..99, so a flake starts up to one screen width either
                // side of cameraX; the first wrap brings it into view.
                particleX[i] = random.nextInt() % 100 * this.screenWidth / 100 + this.cameraX;
                particleY[i] = random.nextInt() % 100 * this.screenHeight / 100 + this.cameraY;
                // Drift and shape are each -1, 0 or 1. Drift is the sideways speed per frame;
                // shape 0 draws a small rectangle, while -1 and 1 draw a single point.
                particleDrift[i] = random.nextInt() % 2;
                particleType[i] = (byte) (random.nextInt() % 2);
            }

            snowInited = true;
            return;
        }

        g.setColor(255, 255, 255);
        if (particlesMove) {
            if (windCountdown > 1) {
                --windCountdown;
            } else {
                // The countdown becomes 13 to 27 frames, and the loop re-rolls windDir until it is
                // -1 or 1.
                windCountdown = 20 + random.nextInt() % 8;
                windDir = random.nextInt() % 2;

                while (windDir == 0) {
                    windDir = random.nextInt() % 2;
                }
            }
        }

        for (int i = 0; i < 120; ++i) {
            if (particlesMove) {
                particleX[i] += particleDrift[i];
                particleY[i]++;
                // Wraps into the window: with width 240 and cameraX 100, x 350 gives (350 - 100 +
                // 240) % 240 + 100 = 110. Adding the width first keeps a flake up to one screen to
                // the left non-negative before the %.
                particleX[i] = (particleX[i] - this.cameraX + this.screenWidth) % this.screenWidth + this.cameraX;
                particleY[i] = (particleY[i] - this.cameraY + this.screenHeight) % this.screenHeight + this.cameraY;
            }

            if (particleType[i] != 0) {
                g.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY, particleX[i] - this.cameraX, particleY[i] - this.cameraY);
            } else {
                g.drawRect(particleX[i] - this.cameraX, particleY[i] - this.cameraY, 1, 1);
            }
        }
    }

    /**
     * Rain is seeded on the first call, then moved and drawn on each later call. Type 0 drops move
     * 3 left and 5 down and draw as a short diagonal; the others move 5 left and 7 down and draw
     * as a 7 by 13 streak.
     */
    private void drawRain(Graphics g) {
        Random random = new Random();
        if (!rainInited) {
            this.ensureParticles();

            for (int i = 0; i < particleCount; ++i) {
                // Columns 8 px apart: 20 drops start between x 0 and 152, and the wrap spreads
                // them across the view as they move.
                particleX[i] = i * 8;
                particleY[i] = random.nextInt() % 100 * this.screenHeight / 100 + this.cameraY;
                particleSpeed[i] = 10 + random.nextInt() % 6;
                particleDrift[i] = Math.abs(3 + random.nextInt() % 5);
                // nextInt() % 6 gives -5..5, so type 0, the short drop, is one value out of
                // eleven.
                particleType[i] = (byte) (random.nextInt() % 6);
            }

            rainInited = true;
            return;
        }

        // Light grey, 0xE6E6E6.
        g.setColor(15132390);
        if (particlesMove && windCountdown <= 1) {
            windCountdown = 20 + random.nextInt() % 80;
            windDir = Math.abs(random.nextInt() % 5);
        }

        for (int i = 0; i < particleCount; ++i) {
            if (particlesMove) {
                if (particleType[i] == 0) {
                    particleY[i] += 5;
                    particleX[i] -= 3;
                } else {
                    particleY[i] += 7;
                    particleX[i] -= 5;
                }

                particleY[i] = (particleY[i] - this.cameraY + this.screenHeight) % this.screenHeight + this.cameraY;
                particleX[i] = (particleX[i] - this.cameraX + this.screenWidth) % this.screenWidth + this.cameraX;
                // Random walk of particleDrift. A roll of 9 raises it and rolls of -9 to 1 lower
                // it. It is then held in 0..5, with a step up to 6 dropping back to 4.
                int roll = random.nextInt() % 10;
                if (roll > 8) {
                    particleDrift[i]++;
                }

                if (roll < 2) {
                    particleDrift[i]--;
                }

                if (particleDrift[i] < 0) {
                    particleDrift[i] = 0;
                }

                if (particleDrift[i] > 5) {
                    particleDrift[i] = 4;
                }
            }

            if (particleType[i] == 0) {
                g.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY,
                        particleX[i] - this.cameraX - 1, particleY[i] - this.cameraY + 1);
            } else {
                g.drawLine(particleX[i] - this.cameraX, particleY[i] - this.cameraY,
                        particleX[i] - this.cameraX - 7, particleY[i] - this.cameraY + 13);
            }
        }
    }

    /**
     * Drawn with no camera offset, since opcode 101 places it in screen coordinates.
     */
    public void drawEffectSprite(Graphics g) {
        if (this.effectId > -1) {
            this.effectSprite.draw(g, 0, 0);
        }

    }

    /**
     * Draws speedImage in all four corners, each with its own buildFlags pair. On even frames they
     * are pushed 3 px outward, which gives a flicker. While a Battle instance exists, the lines
     * turn off after six frames. A call while inactive drops speedImage.
     */
    public void drawSpeedLines(Graphics g) {
        if (!this.speedActive) {
            this.speedImage = null;
            return;
        }

        ++this.speedFrame;
        if (Battle.instance != null) {
            this.speedActive = this.speedFrame <= 6;
        }

        int offset = this.speedFrame % 2 == 0 ? 3 : 0;
        GameState.screen.drawImageRegion(this.speedImage, 0, 0, this.speedImage.getWidth(), this.speedImage.getHeight(),
                GameScreen.buildFlags(true, false), 0 - offset, 0 - offset, GameScreen.anchorTopLeft);
        GameState.screen.drawImageAt(g, this.speedImage, GameScreen.screenWidth + offset, 0 - offset, GameScreen.anchorTopRight);
        GameState.screen.drawImageRegion(this.speedImage, 0, 0, this.speedImage.getWidth(), this.speedImage.getHeight(),
                GameScreen.buildFlags(true, true), 0 - offset, GameScreen.screenHeight + offset, GameScreen.anchorBottomLeft);
        GameState.screen.drawImageRegion(this.speedImage, 0, 0, this.speedImage.getWidth(), this.speedImage.getHeight(),
                GameScreen.buildFlags(false, true), GameScreen.screenWidth + offset, GameScreen.screenHeight + offset, GameScreen.anchorBottomRight);
    }

    /**
     * Moves the camera toward the point that centres focus: focus at (300, 200) on a 240 by 320
     * screen targets (180, 40). Each axis moves by cameraStep and stops at the target instead of
     * passing it. On the first call, or while not following, it jumps straight there. setCameraPos
     * then clamps the result to the map.
     */
    public void updateCamera() {
        if (this.focus != null) {
            this.targetX = this.focus.posX - (this.screenWidth >> 1);
            this.targetY = this.focus.posY - (this.screenHeight >> 1);
        }

        if (this.cameraX < this.targetX) {
            this.cameraX += this.cameraStep;
            if (this.cameraX > this.targetX) {
                this.cameraX = this.targetX;
            }
        }

        if (this.cameraX > this.targetX) {
            this.cameraX -= this.cameraStep;
            if (this.cameraX < this.targetX) {
                this.cameraX = this.targetX;
            }
        }

        if (this.cameraY < this.targetY) {
            this.cameraY += this.cameraStep;
            if (this.cameraY > this.targetY) {
                this.cameraY = this.targetY;
            }
        }

        if (this.cameraY > this.targetY) {
            this.cameraY -= this.cameraStep;
            if (this.cameraY < this.targetY) {
                this.cameraY = this.targetY;
            }
        }

        if (this.cameraInit || !this.cameraFollow) {
            this.cameraX = this.targetX;
            this.cameraY = this.targetY;
            this.cameraInit = false;
        }

        this.setCameraPos(this.cameraX, this.cameraY);
    }

    /**
     * One game tick: map animation, menu keys, label 3, then each pending actor's behaviour,
     * movement and frame. Sprites run from last to first over the count taken when the loop
     * starts, so an actor added during the tick is first updated on the next one.
     */
    public void update() {
        if (this.map != null) {
            this.map.update();
        }

        this.handleInput();
        this.onUpdate();

        for (int i = this.spriteCount - 1; i >= 0; --i) {
            Actor actor = this.sprites[i];
            if (actor.pending) {
                actor.updateBehavior();
                actor.updatePosition();
                actor.advanceFrame();
            }
        }

    }

    /**
     * Frame-only variant of update, used while scripts wait: the map and pending actors keep
     * animating, but no input, behaviour or movement runs.
     */
    public void updateAnimations() {
        if (this.map != null) {
            this.map.update();
        }

        for (int i = this.spriteCount - 1; i >= 0; --i) {
            Actor actor = this.sprites[i];
            if (actor.pending) {
                actor.advanceFrame();
            }
        }

    }

    /**
     * Rebuilds the draw list from sprites that are on screen and pending. active is checked only
     * in the second pass.
     */
    public void sortSprites() {
        this.visibleCount = 0;

        for (int i = 0; i < this.spriteCount; ++i) {
            Actor actor = this.sprites[i];
            if (actor != null && actor.onScreen && actor.pending) {
                this.visibleSprites[this.visibleCount++] = actor;
            }
        }

        this.drawCount = 0;

        // insertion sort by y so lower sprites are drawn last
        for (int i = 0; i < this.visibleCount; ++i) {
            Actor actor = this.visibleSprites[i];
            if (actor.onScreen && actor.active) {
                int pos;
                // Stops at the first entry with y >= actor.posY, so among equal y the later sprite is
                // drawn first.
                for (pos = 0; pos < this.drawCount && this.drawOrder[pos].posY < actor.posY; ++pos) {
                }

                // Shifts later entries right to open slot pos; drawOrder has as many slots as
                // sprites, so it cannot overflow.
                for (int j = this.drawCount; j > pos; --j) {
                    this.drawOrder[j] = this.drawOrder[j - 1];
                }

                this.drawOrder[pos] = actor;
                ++this.drawCount;
            }
        }

    }

    /**
     * Keeps one level of history only: two calls in a row lose the older focus.
     */
    public void setFocus(Actor actor) {
        this.prevFocus = this.focus;
        this.focus = actor;
    }

    /**
     * Clamps to minX..maxX and minY..maxY and passes the result to the map; updateCamera ends
     * here, so the clamp applies every frame.
     */
    public void setCameraPos(int x, int y) {
        this.cameraX = ResourceLoader.clamp(x, this.minX, this.maxX);
        this.cameraY = ResourceLoader.clamp(y, this.minY, this.maxY);
        if (this.map != null) {
            this.map.setView(this.cameraX, this.cameraY);
        }

    }

    /**
     * Searches from the newest sprite down and returns the first match found, or null. With
     * inactiveOnly it takes only sprites that are not pending, which addSprite reuses instead of
     * copying.
     */
    public Actor findSprite(int typeId, boolean inactiveOnly) {
        Actor found = null;

        for (int i = this.spriteCount - 1; i >= 0; --i) {
            if (this.sprites[i] != null && this.sprites[i].typeId == typeId && (!inactiveOnly || !this.sprites[i].pending)) {
                found = this.sprites[i];
                break;
            }
        }

        return found;
    }

    /**
     * Makes an actor pending, active and on screen, starts the animation and moves it, keeping the
     * old spot in prevX and prevY. For the player, actions below 8 stop it, put it on step 1 and
     * rebuild the party chain; actions 8 and up set phase 2, moveMode 8 and the top step.
     */
    public void placeSprite(Actor actor, int action, int x, int y) {
        if (actor == null) {
            return;
        }
        actor.pending = true;
        actor.active = true;
        actor.onScreen = true;
        actor.setAnimation(action, true);
        actor.prevX = actor.posX;
        actor.prevY = actor.posY;
        actor.posX = x;
        actor.posY = y;
        if (actor == this.player) {
            if (action < 8) {
                actor.stopMoving();
                Actor.phase = 0;
                actor.step = 1;
                System.out.println("2");
                this.setupParty();
            } else {
                Actor.phase = 2;
                this.player.moveMode = 8;
                this.player.step = Actor.lastStep;
            }
        }

    }

    /**
     * Reuses a parked sprite of the same type if one exists, which may be modelSprite itself.
     * Otherwise it appends a copy, growing the array by 10 when full. The new index becomes the
     * copy's spriteIndex so scripts can address it.
     */
    public Actor addSprite(Actor modelSprite, int action, int x, int y) {
        Actor instance = this.findSprite(modelSprite.typeId, true);
        if (instance == null) {
            instance = modelSprite.copy();
            if (this.sprites.length == this.spriteCount) {
                Actor[] newSprites = new Actor[this.spriteCount + 10];
                System.arraycopy(this.sprites, 0, newSprites, 0, this.sprites.length);
                this.sprites = null;
                this.sprites = newSprites;
                // The scratch arrays are rebuilt on every render, so they are replaced rather than
                // copied.
                this.visibleSprites = new Actor[this.spriteCount + 10];
                this.drawOrder = new Actor[this.spriteCount + 10];
            }

            instance.spriteIndex = (short) this.spriteCount;
            this.sprites[this.spriteCount] = instance;
            ++this.spriteCount;
        }

        this.placeSprite(instance, action, x, y);
        return instance;
    }

    /**
     * Plays cutscene scriptIndex to its end and blocks meanwhile. It hides the HUD, binds the
     * tracks, saves the caller's code and pc, then runs the cutscene stream. Each 80 ms frame
     * applies any pending jump, seeks every track, updates visibility, animates the actors no
     * track drives and renders. Afterwards the caller's code and pc come back, the player stops,
     * the HUD and party return and focus goes back to prevFocus.
     */
    public void playScript(boolean withBars, int scriptIndex) {
        if (ResourceLoader.skipFades) {
            withBars = false;
        }

        GameScreen screen = GameState.screen;
        Graphics g = screen.getGraphics();
        hudShown = false;
        this.script = this.scripts[scriptIndex];
        this.scriptFrame = 0;
        this.scriptDone = false;
        this.prepareTracks(this.script);
        // Saves the running block's code and pc so that block resumes after the cutscene.
        this.pushState();
        this.code = this.scriptCodes[scriptIndex];
        // Word 0 of the stream is not read as an instruction; replayJumps starts at 1 as well.
        this.pc = 1;
        if (withBars) {
            this.fadeIn(g);
        }

        while (!this.scriptDone) {
            if (this.pendingJump != -1) {
                // pc has to match the target frame, so replayJumps first skips the instructions
                // that earlier frames would have run.
                this.replayJumps(this.script, this.pendingJump);
                this.scriptFrame = this.pendingJump;
                this.pendingJump = -1;
            }

            long nextFrame = System.currentTimeMillis() + 80L;
            this.seekScript(this.script, this.scriptFrame++);
            this.updateVisibility();
            this.animateOthers(this.script);
            this.render(g);
            screen.flush();

            while (nextFrame > System.currentTimeMillis()) {
                Thread.yield();
            }
        }

        // In GameState.state 1 it returns here, without the fade-out, popState or party reset
        // below.
        if (GameState.state == 1) {
            return;
        }

        if (withBars) {
            this.fadeOut(g);
        }

        this.popState();
        if (this.player != null) {
            this.player.moveMode = 0;
            this.player.stopMoving();
        }

        hudShown = true;
        this.setupParty();
        this.setFocus(this.prevFocus);
        GameScreen.releaseHeldKeys();
    }

    /**
     * Readies each track before frame 0. It clears the track's disabled bit, focuses the camera on
     * the first track's actor, stops the player if a track drives it and puts actors flagged 0x20
     * on step 1. It also overwrites the first keyframe's x and y with the actor's current
     * position, so movement starts from where the actor stands.
     */
    public void prepareTracks(short[][] tracks) {
        for (int i = 0; i < tracks.length; ++i) {
            tracks[i][0] &= ~0x8000;
            Actor actor = this.sprites[tracks[i][0]];
            if (i == 0) {
                this.setFocus(actor);
            }

            if (actor == this.player) {
                Actor.phase = 0;
                this.player.stopMoving();
            }

            if ((actor.attributes & 0x20) != 0) {
                actor.step = 1;
            }

            tracks[i][2] = (short) actor.posX;
            tracks[i][3] = (short) actor.posY;
        }

    }

    /**
     * Grows the bars by 2 px every 60 ms, redrawing each time, up to a sixth of the screen height.
     * At height 320 the goal is 53, reached on frame 27, when 54 is clamped to 53. With the black
     * fill effect on, it sets the full height at once.
     */
    public void fadeIn(Graphics g) {
        this.barHeight = 0;
        if ((this.effectFlags & 1) != 0) {
            this.barHeight = this.screenHeight / 6;
            return;
        }

        while (this.barHeight < this.screenHeight / 6) {
            this.barHeight += 2;
            if (this.barHeight > this.screenHeight / 6) {
                this.barHeight = this.screenHeight / 6;
            }

            this.render(g);
            GameState.screen.flush();
            GameState.sleep(60L);
        }
    }

    /**
     * Reverse of fadeIn: shrinks the bars by 2 px per 60 ms frame down to 0, clamping a -1 to 0.
     * With the black fill effect on, it clears them at once.
     */
    public void fadeOut(Graphics g) {
        if ((this.effectFlags & 1) != 0) {
            this.barHeight = 0;
            return;
        }

        while (this.barHeight > 0) {
            this.barHeight -= 2;
            if (this.barHeight < 0) {
                this.barHeight = 0;
            }

            this.render(g);
            GameState.screen.flush();
            GameState.sleep(60L);
        }
    }

    /**
     * Advances the map animation, then applies frame frameIndex to each track in order; track 0 is
     * the master, and its end finishes the cutscene.
     */
    public void seekScript(short[][] tracks, int frameIndex) {
        if (this.map != null) {
            this.map.update();
        }

        for (int i = 0; i < tracks.length; ++i) {
            boolean isMaster;
            if (i == 0) {
                isMaster = true;
            } else {
                isMaster = false;
            }

            this.runStep(tracks[i], frameIndex, isMaster);
        }
    }

    /**
     * Updates the camera, then marks each actor as on screen when its current frame bounds overlap
     * the camera rectangle, edges included. Actors flagged 0x800 keep whatever onScreen they had.
     */
    public void updateVisibility() {
        this.updateCamera();

        for (int i = 0; i < this.spriteCount; ++i) {
            if ((this.sprites[i].attributes & 0x800) == 0) {
                this.sprites[i].onScreen = this.sprites[i].posX + this.sprites[i].getCurRight() >= this.cameraX
                        && this.sprites[i].posX + this.sprites[i].getCurLeft() <= this.cameraX + this.screenWidth
                        && this.sprites[i].posY + this.sprites[i].getCurBottom() >= this.cameraY
                        && this.sprites[i].posY + this.sprites[i].getCurTop() <= this.cameraY + this.screenHeight;
            }
        }

    }

    /**
     * Advances one frame for on-screen actors that no track controls; runStep rebuilds the frames
     * of driven actors itself.
     */
    public void animateOthers(short[][] tracks) {
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i].onScreen) {
                boolean scripted = false;

                for (int j = 0; j < tracks.length; ++j) {
                    if (this.sprites[i].spriteIndex == tracks[j][0]) {
                        scripted = true;
                        break;
                    }
                }

                if (!scripted) {
                    this.sprites[i].advanceFrame();
                }
            }
        }

    }

    /**
     * Applies one frame of a track. The prev keyframe is the last one with frame <= frameIndex,
     * and next is the first one after it, so frameIndex must not be before the first keyframe.
     * prev's flag word sets visibility and flips, and its low byte gives the action. The position
     * moves a share of the remaining distance, and the animation restarts and advances up to this
     * frame. On a keyframe's own frame, a code marker of 0 or more runs the next instruction.
     */
    public void runStep(short[] track, int frameIndex, boolean isMasterTrack) {
        if ((track[0] & 0x8000) != 0) {
            return;
        }

        Actor actor = this.sprites[track[0]];
        int prevIndex = -1;
        int nextIndex = -1;

        // key frames are stored as groups of five shorts: frame, x, y, flags, code
        for (int i = 1; i < track.length; i += 5) {
            if (frameIndex < track[i + 0]) {
                nextIndex = i;
                break;
            }

            prevIndex = i;
        }

        short flags = track[prevIndex + 3];
        // Bit 14 parks the actor, bit 15 hides it, and bits 13 and 12 set the horizontal and
        // vertical flips.
        if ((flags & 0x4000) != 0) {
            actor.pending = false;
        }

        if ((flags & 0x8000) != 0) {
            actor.active = false;
        } else {
            actor.active = true;
            actor.onScreen = true;
        }

        if ((flags & 0x2000) != 0) {
            actor.flipX = true;
        } else {
            actor.flipX = false;
        }

        if ((flags & 0x1000) != 0) {
            actor.flipY = true;
        } else {
            actor.flipY = false;
        }

        int newX = actor.posX;
        int newY = actor.posY;
        if (nextIndex > 0) {
            // Moves the remaining distance divided by the frames left. From x 100 toward 160 at
            // frame 10: frame 7 gives 120, frame 8 gives 140, frame 9 gives 160. The frame before
            // the keyframe divides by 1, so it lands exactly on the key.
            newX += (track[nextIndex + 1] - newX) / (track[nextIndex + 0] - frameIndex);
            newY += (track[nextIndex + 2] - newY) / (track[nextIndex + 0] - frameIndex);
        }

        // Restarting the action and advancing by the elapsed frames makes the pose a function of
        // the frame number, so a jump still shows the right pose; a keyframe at 10 seen at frame
        // 14 advances 4 times.
        int action = track[prevIndex + 3] & 0xff;
        int elapsed = frameIndex - track[prevIndex + 0];
        actor.setAnimation(action, true);

        for (int i = 0; i < elapsed; ++i) {
            actor.advanceFrame();
        }

        actor.posX = newX;
        actor.posY = newY;
        // Cutscene instructions are consumed in the order keyframes fire, track by track, and
        // replayJumps repeats that order. The length word is read and dropped, and execute reads
        // the operands.
        if (track[prevIndex + 4] > -1 && frameIndex == track[prevIndex + 0]) {
            short length = this.code[this.pc++];
            this.execute(this.code[this.pc++]);
        }

        if (isMasterTrack) {
            // The master track's last keyframe ends the cutscene, and keyframes one frame apart
            // make the map redraw fully.
            if (nextIndex < 0) {
                this.scriptDone = true;
            } else if (track[nextIndex + 0] - track[prevIndex + 0] <= 1) {
                this.map.forceRedraw = true;
            }
        }
    }

    /**
     * Recomputes pc for a jump to targetFrame. It skips, in runStep's order, every instruction that
     * the earlier frames would have run. Each skip is the length word at pc halved and rounded up,
     * so 7 skips 4 shorts.
     */
    public void replayJumps(short[][] tracks, int targetFrame) {
        this.pc = 1;

        // Only frames before targetFrame are skipped, so instructions on the target frame still
        // run when seekScript reaches it. Only pc moves; positions and effects are not replayed.
        for (int frame = 0; frame < targetFrame; ++frame) {
            for (int i = 0; i < tracks.length; ++i) {
                short[] track = tracks[i];

                for (int k = 1; k < track.length; k += 5) {
                    if (frame == track[k + 0] && track[k + 4] > -1) {
                        this.skipCodes((this.code[this.pc] + 1) / 2);
                    }
                }
            }
        }

    }

    /**
     * Runs every block whose id list contains label, in block order, each inside a
     * pushState/popState pair so the caller's code and pc come back. A block that lists the same
     * id twice runs twice. With no labels loaded, nothing runs.
     */
    public void jumpToLabel(int label) {
        if (this.labels == null) {
            return;
        }

        for (int i = 0; i < this.labels.length; ++i) {
            for (int j = 0; j < this.labels[i].length; ++j) {
                if (label == this.labels[i][j]) {
                    this.pushState();
                    this.code = this.labelCodes[i];
                    this.pc = 0;
                    this.interrupted = false;
                    this.runLabelBlock();
                    this.popState();
                }
            }
        }
    }

    /**
     * Saves code and pc at stackTop; each call must be paired with popState, and at most eight may
     * be open at once.
     */
    public void pushState() {
        this.callStack[this.stackTop] = this.code;
        this.callPcs[this.stackTop] = this.pc;
        ++this.stackTop;
    }

    public void popState() {
        --this.stackTop;
        this.code = this.callStack[this.stackTop];
        this.pc = this.callPcs[this.stackTop];
    }

    /**
     * Runs a label block laid out as a condition, an instruction count, then instructions, each a
     * length word, an opcode and its operands. A false condition runs nothing. The loop keeps each
     * instruction's start pc in labelStack and continues from labelTop + 1, so opcode 112 can
     * redirect it, and it stops once interrupted is set.
     */
    public void runLabelBlock() {
        if (!this.evalCondition()) {
            return;
        }

        int count = this.nextCode();
        int i = 0;
        // A block run from inside this one (label 12 after opcode 63's battle) puts these back.
        int[] outerStack = labelStack;
        int outerTop = labelTop;
        labelStack = new int[count];

        for (; i < count && !this.interrupted; i = labelTop, i++) {
            labelStack[i] = this.pc;
            labelTop = i;
            // The length word is not used here, so each opcode must read exactly its own operands
            // for pc to land on the next instruction.
            short length = this.code[this.pc++];
            this.execute(this.code[this.pc++]);
        }
        labelStack = outerStack;
        labelTop = outerTop;
    }

    /**
     * Reads one condition from the stream. Mode 0 compares two values with operator 0..5 (==, !=,
     * <, >, <=, >=; any other operator is false). Mode 1 is an AND and any other mode an OR of
     * count sub-conditions. Every sub-condition is read even after the answer is known, because
     * each one has to be consumed to leave pc after the whole condition.
     */
    public boolean evalCondition() {
        int mode = this.nextCode();
        boolean ok;
        if (mode == 0) {
            int left = this.nextValue();
            int cmp = this.nextCode();
            int right = this.nextValue();
            // Example: the words 0 0 3 2 2 4 mean mode 0, literal 3, operator 2, vars[4], so the
            // test is 3 < vars[4].
            switch (cmp) {
                case 0:
                    ok = left == right;
                    break;
                case 1:
                    ok = left != right;
                    break;
                case 2:
                    ok = left < right;
                    break;
                case 3:
                    ok = left > right;
                    break;
                case 4:
                    ok = left <= right;
                    break;
                case 5:
                    ok = left >= right;
                    break;
                default:
                    ok = false;
                    break;
            }
        } else if (mode == 1) {
            ok = true;
            int count = this.nextCode();

            for (int i = 0; i < count; ++i) {
                if (!this.evalCondition()) {
                    ok = false;
                }
            }
        } else {
            ok = false;
            int count = this.nextCode();

            for (int i = 0; i < count; ++i) {
                if (this.evalCondition()) {
                    ok = true;
                }
            }
        }

        return ok;
    }

    public int nextCode() {
        return this.code[this.pc++];
    }

    /**
     * An operand counts as true only when its value is exactly 1.
     */
    public boolean nextBool() {
        return this.nextValue() == 1;
    }

    /**
     * Resolves an operand: type 1 reads a register, type 2 a global var, and any other type is the
     * literal value.
     */
    public int readValue(int type, int value) {
        switch (type) {
            case 1:
                return this.readRegister(value);
            case 2:
                return GameState.vars[value];
            default:
                return value;
        }
    }

    /**
     * Reads an operand as two words, type then value: (2, 5) gives vars[5], (0, 7) gives 7. Java
     * evaluates the two nextCode calls left to right.
     */
    public int nextValue() {
        return this.readValue(this.nextCode(), this.nextCode());
    }

    /**
     * Reads a store target's type word, drops it and returns the index, so every target is treated
     * as a global var.
     */
    public int nextVarIndex() {
        this.nextCode();
        return this.nextCode();
    }

    /**
     * Writes value to the global var named by the next target word pair.
     */
    public void storeValue(int value) {
        this.nextCode();
        GameState.vars[this.nextCode()] = value;
    }

    /**
     * Maps register numbers to live values: 0 is the frame count, 1 to 9 the event fields, 10 to
     * 23 key states, 24 and 25 the screen size, and 26 to 35 fixed or game-state values. Any other
     * number returns itself.
     */
    public int readRegister(int reg) {
        switch (reg) {
            case 0:
                return this.frameCount;
            case 1:
                return this.eventTypeId;
            case 2:
                return this.eventIndex;
            case 3:
                return this.eventAnimIndex;
            case 4:
                return this.otherTypeId;
            case 5:
                return this.otherIndex;
            case 6:
                return this.otherAnimIndex;
            case 7:
                return this.reg7;
            case 8:
                return this.reg8;
            case 9:
                return this.reg9;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // 1 << reg - 10 shifts by reg - 10, since minus binds tighter than the shift, so
                // register 12 tests mask 4.
                if (GameScreen.isPressed(1 << reg - 10)) {
                    return 1;
                }
                return 0;
            case 24:
                return GameScreen.screenWidth;
            case 25:
                return GameScreen.screenHeight;
            case 26:
                return 0;
            case 27:
                return 0;
            case 28:
                return 0;
            case 29:
                return 1;
            case 30:
                if (GameState.flightUnlocked) {
                    return 1;
                }
                return 0;
            case 31:
                return hasMember("\u58a8\u79bb");
            case 32:
                return CharacterMenu.selectedIndex;
            case 33:
                return GameState.counters[0];
            case 34:
                return GameState.counters[1];
            case 35:
                return GameState.counters[2];
            default:
                return reg;
        }
    }

    /**
     * Returns 1 if any team member has the given name, else 0.
     */
    public static int hasMember(String name) {
        // Copies the member list first, then compares names with equals, so the match is exact.
        Hero[] members = new Hero[GameState.party.memberCount];

        for (int i = 0; i < members.length; ++i) {
            members[i] = GameState.party.members[i];
        }

        for (int i = 0; i < members.length; ++i) {
            if (members[i].name.equals(name)) {
                return 1;
            }
        }

        return 0;
    }

    public void skipCodes(int count) {
        this.pc += count;
    }

    /**
     * Skips a block laid out as a dropped word, a count, then count instructions. Each instruction
     * is skipped by reading its length word and moving pc by half of it, so a length of 6 skips
     * the 3 words after the length word.
     */
    public void skipBlock() {
        this.nextCode();
        int count = this.nextCode();

        for (int i = 0; i < count; ++i) {
            this.skipCodes(this.nextCode() >> 1);
        }

    }

    // Runs one script opcode; operands are read from the code stream.
    public void execute(int cmd) {
        switch (cmd) {
            // Operand -1 exits the game, and -2 hands control back to the player and refocuses the
            // camera. Any other value sleeps that many milliseconds.
            case 0: {
                int value = this.nextValue();
                if (value == -1) {
                    GameScreen.exitGame();
                    return;
                }

                if (value == -2) {
                    if (this.player != null) {
                        this.player.moveMode = 0;
                        this.player.stopMoving();
                    }

                    this.setupParty();
                    this.setFocus(this.player);
                    break;
                }
                GameState.sleep(value);
                break;
            }
            // Assigns a value. Only a global var target (type 2) is written; any other target
            // skips the two words of its value. Writing var 0 re-evaluates the active sprite, and
            // setting a bonus var to 2 adds 10 to the score and shows a message.
            case 1: {
                int type = this.nextCode();
                int index = this.nextCode();
                if (type == 2) {
                    GameState.vars[index] = this.nextValue();
                    if (index == 0) {
                        this.findActiveSprite();
                    }

                    if (ResourceLoader.indexOf(index, GameState.bonusVars) >= 0 && GameState.vars[index] == 2) {
                        ForumBattleScreen.score += 10;
                        CharacterMenu.showDialog("\u606d\u559c\u83b7\u5f9710\u4e2a\u79ef\u5206");
                    }
                    break;
                }
                this.skipCodes(2);
                break;
            }
            // Random value between two operands into a var; any other target skips its four words.
            case 2: {
                int type = this.nextCode();
                int index = this.nextCode();
                if (type == 2) {
                    GameState.vars[index] = ResourceLoader.randomRange(this.nextValue(), this.nextValue());
                    break;
                }
                this.skipCodes(4);
                break;
            }
            // Stores left op right, computed by calc, into a var; any other target skips six
            // words.
            case 3: {
                int type = this.nextCode();
                int index = this.nextCode();
                if (type == 2) {
                    GameState.vars[index] = this.calc(this.nextValue(), this.nextValue(), this.nextValue());
                    break;
                }
                this.skipCodes(6);
                break;
            }
            // If/else laid out as a dropped word, a condition, a then block and an else block;
            // each block is a dropped word, a count and length-prefixed instructions. The taken
            // block's instructions run through execute recursively, and skipBlock skips the other,
            // so pc ends after both blocks.
            case 4: {
                this.nextCode();
                if (this.evalCondition()) {
                    this.nextCode();
                    int count = this.nextCode();
                    for (int i = 0; i < count; ++i) {
                        this.nextCode();
                        this.execute(this.nextCode());
                    }
                    this.skipBlock();
                    break;
                }
                this.skipBlock();
                this.nextCode();
                int count = this.nextCode();
                for (int i = 0; i < count; ++i) {
                    this.nextCode();
                    this.execute(this.nextCode());
                }
                break;
            }
            case 5:
                // Points the camera at the given sprite.
                this.setFocus(this.sprites[this.nextValue()]);
                break;
            // Makes the given sprite the player and follows it with the camera.
            case 6: {
                int id = this.nextValue();
                GameState.clearPlayer();
                this.player = this.sprites[id];
                this.setFocus(this.player);
                break;
            }
            // Java evaluates arguments left to right, so the operands after the id are read as
            // action, x, y.
            case 7: {
                int id = this.nextValue();
                this.placeSprite(this.sprites[id], this.nextValue(), this.nextValue(), this.nextValue());
                break;
            }
            // Makes the sprite pending and active and starts an animation with false as the second
            // setAnimation argument, without waiting for it.
            case 8: {
                int id = this.nextValue();
                this.sprites[id].pending = true;
                this.sprites[id].active = true;
                this.sprites[id].setAnimation(this.nextValue(), false);
                break;
            }
            case 9: {
                this.nextCode();
                int index = this.nextCode();
                GameState.vars[index] = this.sprites[this.nextValue()].animIndex;
                break;
            }
            // Moves the sprite at once, keeping the old spot in prevX and prevY.
            case 10: {
                int id = this.nextValue();
                this.sprites[id].prevX = this.sprites[id].posX;
                this.sprites[id].prevY = this.sprites[id].posY;
                this.sprites[id].posX = this.nextValue();
                this.sprites[id].posY = this.nextValue();
                break;
            }
            // The two store targets, for x and then y, come before the sprite operand.
            case 11: {
                this.nextCode();
                int xIndex = this.nextCode();
                this.nextCode();
                int yIndex = this.nextCode();
                int id = this.nextValue();
                GameState.vars[xIndex] = this.sprites[id].posX;
                GameState.vars[yIndex] = this.sprites[id].posY;
                break;
            }
            case 12: {
                int id = this.nextValue();
                this.sprites[id].setFlag(this.nextValue(), this.nextValue() != 0);
                break;
            }
            case 13: {
                this.nextCode();
                int index = this.nextCode();
                GameState.vars[index] = this.sprites[this.nextValue()].getFlag(this.nextValue()) ? 1 : 0;
                break;
            }
            case 14:
                this.sprites[this.nextValue()].setArg(this.nextValue(), this.nextValue());
                break;
            case 15: {
                this.nextCode();
                int index = this.nextCode();
                GameState.vars[index] = this.sprites[this.nextValue()].getArg(this.nextValue());
                break;
            }
            // Starts a move toward (targetX, targetY). Flag 1024 marks the move, and each velocity
            // takes the speed's magnitude with the sign that heads for the target; a coordinate
            // equal to the target gets the negative sign.
            case 16: {
                Actor actor = this.sprites[this.nextValue()];
                actor.setFlag(1024, true);
                actor.targetX = this.nextValue();
                actor.targetY = this.nextValue();
                actor.speed = this.nextValue();
                if (actor.posX < actor.targetX) {
                    actor.velX = Math.abs(actor.speed);
                } else {
                    actor.velX = -Math.abs(actor.speed);
                }

                if (actor.posY < actor.targetY) {
                    actor.velY = Math.abs(actor.speed);
                    break;
                }
                actor.velY = -Math.abs(actor.speed);
                break;
            }
            // Same as opcode 16, then blocks in waitFlag until flag 1024 is off.
            case 17: {
                Actor actor = this.sprites[this.nextValue()];
                actor.setFlag(1024, true);
                actor.targetX = this.nextValue();
                actor.targetY = this.nextValue();
                actor.speed = this.nextValue();
                if (actor.posX < actor.targetX) {
                    actor.velX = Math.abs(actor.speed);
                } else {
                    actor.velX = -Math.abs(actor.speed);
                }

                if (actor.posY < actor.targetY) {
                    actor.velY = Math.abs(actor.speed);
                } else {
                    actor.velY = -Math.abs(actor.speed);
                }

                this.waitFlag(actor);
                break;
            }
            // Plays an animation from its start and blocks until it finishes.
            case 18: {
                int id = this.nextValue();
                this.sprites[id].pending = true;
                this.sprites[id].active = true;
                this.sprites[id].setAnimation(this.nextValue(), true);
                this.waitUntilIdle(this.sprites[id]);
                break;
            }
            // Places a reused or copied sprite of the given sprite's type through addSprite, with
            // action, x and y; opcode 20 does the same.
            case 19:
                this.addSprite(this.sprites[this.nextValue()], this.nextValue(), this.nextValue(), this.nextValue());
                break;
            case 20:
                this.addSprite(this.sprites[this.nextValue()], this.nextValue(), this.nextValue(), this.nextValue());
                break;
            case 21:
                this.sprites[this.nextValue()].setPending(false);
                break;
            // Stores the index of a parked sprite of the same type as the given sprite, or -1.
            case 22: {
                this.nextCode();
                int index = this.nextCode();
                Actor found = this.findSprite(this.sprites[this.nextValue()].typeId, true);
                GameState.vars[index] = found == null ? -1 : found.spriteIndex;
                break;
            }
            // As opcode 22, but the operand is the type id itself.
            case 23: {
                this.nextCode();
                int index = this.nextCode();
                Actor found = this.findSprite(this.nextValue(), true);
                GameState.vars[index] = found == null ? -1 : found.spriteIndex;
                break;
            }
            // Plays a cutscene; a first operand of 1 means with letterbox bars.
            case 24:
                this.playScript(this.nextValue() == 1, this.nextValue());
                break;
            // Sets Actor.phase to 0, then changes scene with four operands.
            case 25:
                Actor.phase = 0;
                GameState.changeScene(this.nextValue(), this.nextValue(), this.nextValue(), this.nextValue());
                break;
            // Renders first so the scene shows behind the dialog. Operands, in order: first
            // string, face, a value passed on as showDialog's second argument, second string.
            case 26: {
                this.render(GameState.graphics);
                String first = this.strings[this.nextValue()];
                this.showDialog(this.nextValue(), this.nextValue(), first, this.strings[this.nextValue()]);
                break;
            }
            case 27: {
                this.render(GameState.graphics);
                // The message box gets the delay operand plus 50.
                int delay = this.nextValue() + 50;
                CharacterMenu.drawMessageBox(GameState.graphics, this.strings[this.nextValue()], delay, 1);
                break;
            }
            // Types a string into a centred square of up to 150 px with the HUD hidden; on a 240
            // by 320 screen the square sits at (45, 85).
            case 28: {
                int value = this.nextValue();
                int size = Math.min(150, GameScreen.screenWidth);
                hudShown = false;
                this.render(GameState.graphics);
                Graphics g = GameState.graphics;
                String text = this.strings[this.nextValue()];
                int boxX = (this.screenWidth - size) / 2;
                int boxY = (this.screenHeight - size) / 2;
                int charWidth = GameScreen.cjkCharWidth + 2;
                CharacterMenu.typeText(this, g, text, 100, value, boxX, boxY, size, size, charWidth, GameScreen.glyphHeight + 4);
                hudShown = true;
                break;
            }
            // Reads nine operands without acting on them, keeping pc in step.
            case 29:
                for (int i = 0; i < 9; ++i) {
                    this.nextValue();
                }
                break;
            case 30:
                this.playAnim(this.nextValue(), this.nextValue());
                break;
            // Opcode 31 opens the screen and opcode 32 closes it, with the operand passed as the
            // speed.
            case 31:
            case 32:
                this.transition(cmd == 31, this.nextValue());
                break;
            case 33:
                // Shakes the screen for that many paints; GameScreen.paint counts it down.
                GameScreen.shakeFrames = this.nextValue();
                ResourceLoader.pause(500);
                break;
            // Opcode 34 sets effect bit n and redraws once with a 50 ms pause. Opcode 35 clears it
            // and turns effects off when no bit is left. Setting bit 4 (fog, value 16) also starts
            // the fog.
            case 34:
            case 35: {
                int bit = this.nextValue();
                if (cmd == 34) {
                    this.effectFlags |= 1 << bit;
                    this.effectsActive = true;
                    if ((this.effectFlags & 16) != 0) {
                        CharacterMenu.initFog();
                    }

                    this.render(GameState.graphics);
                    GameState.screen.flush();
                    GameState.sleep(50L);
                    break;
                }
                this.effectFlags &= ~(1 << bit);
                if (this.effectFlags == 0) {
                    this.effectsActive = false;
                }
                break;
            }
            // Stops the running label block after this instruction; the operand is read and
            // dropped.
            case 36:
                this.nextValue();
                this.interrupted = true;
                break;
            case 37: {
                int type = this.nextCode();
                int index = this.nextCode();
                // For a type 2 target, two words and one value are skipped, then two string
                // indices go to the choice. Other targets skip all eight words.
                if (type == 2) {
                    this.skipCodes(2);
                    this.nextValue();
                    this.render(GameState.graphics);
                    GameState.vars[index] = CharacterMenu.choose(this.strings[this.nextValue()], this.strings[this.nextValue()]);
                    break;
                }
                this.skipCodes(8);
                break;
            }
            // Stores 1 or 0 from a scrollable message into a var; any other target skips two
            // words.
            case 38: {
                int type = this.nextCode();
                int index = this.nextCode();
                if (type == 2) {
                    GameState.vars[index] = CharacterMenu.showScrollableMessage(GameState.graphics, this.strings[this.nextValue()], true) ? 1 : 0;
                    break;
                }
                this.skipCodes(2);
                break;
            }
            // Reapplies the settings, then restarts or stops the music to match.
            case 39:
                GameState.applySettings();
                if (ResourceLoader.musicOn) {
                    ResourceLoader.playMusic(ResourceLoader.musicId, ResourceLoader.musicLoop);
                    break;
                }
                ResourceLoader.stopMusic();
                break;
            // Plays music; a second operand of 0 means loop.
            case 40:
                ResourceLoader.playMusic(this.nextValue(), this.nextValue() == 0);
                break;
            // Shows a CG screen, but only for negative kinds.
            case 41: {
                int kind = this.nextValue();
                String text = this.strings[this.nextValue()];
                if (kind < 0) {
                    CharacterMenu.showCgScreen(kind, text);
                }
                break;
            }
            // Feature check: stores 1 if the feature's bit is in unlockMask. Otherwise it stores 1
            // only if drawIfAvailable succeeds (6 for feature 0, 15 for any other), and 0 if not.
            case 42: {
                int index = this.nextVarIndex();
                String text = this.strings[this.nextValue()];
                int feature = this.nextValue();
                GameState.vars[index] = 0;
                if ((GameState.unlockMask & 1 << feature) != 0) {
                    GameState.vars[index] = 1;
                    break;
                }
                if (CharacterMenu.drawIfAvailable(GameState.graphics, feature == 0 ? 6 : 15)) {
                    GameState.vars[index] = 1;
                }
                break;
            }
            // The string holds a 1-based sound number, so "3" plays sound 2.
            case 43:
                ResourceLoader.playSound(Integer.parseInt(this.strings[this.nextValue()]) - 1);
                break;
            // Text panel; opcode 47 passes true.
            case 46:
            case 47:
                CharacterMenu.drawTextPanel(GameState.graphics, this.strings[this.nextValue()], cmd == 47);
                break;
            case 48:
                GameState.saveGame();
                break;
            // Shows a red alert, then returns to scene 0.
            case 50:
                CharacterMenu.showAlert(GameState.graphics, this.strings[this.nextValue()], 16711680, true, false);
                GameState.changeScene(0, -1, -1, -1);
                break;
            // Stores the id of the item in the hero's slot 0, or -1.
            case 51: {
                int index = this.nextVarIndex();
                Unit item = GameState.heroes[this.nextValue()].getEquippedIn(0);
                if (item == null) {
                    GameState.vars[index] = -1;
                    break;
                }
                GameState.vars[index] = item.id;
                break;
            }
            case 52:
                GameState.heroes[this.nextValue()].unequipSlot(0);
                break;
            case 53: {
                int index = this.nextVarIndex();
                GameState.vars[index] = GameState.heroes[this.nextValue()].rank;
                break;
            }
            case 54:
                GameState.heroes[this.nextValue()].rank += this.nextValue();
                break;
            // The gold goes out through storeValue, whose target words follow the opcode directly.
            case 55:
                this.storeValue(GameState.party.getGold());
                break;
            case 56:
                GameState.party.setGold(this.nextValue());
                break;
            // Hero stat by selector: 0 hp, 1 mp, 2 attack, 3 critRate, 5 freezeChance, 6
            // experience, 7 rank. Selector 4 and any other store -1.
            case 57: {
                int index = this.nextVarIndex();
                Hero unit = GameState.heroes[this.nextValue()];
                int value = -1;
                switch (this.nextValue()) {
                    case 0:
                        value = unit.hp;
                        break;
                    case 1:
                        value = unit.mp;
                        break;
                    case 2:
                        value = unit.attack;
                        break;
                    case 3:
                        value = unit.critRate;
                        break;
                    case 5:
                        value = unit.freezeChance;
                        break;
                    case 6:
                        value = unit.experience;
                        break;
                    case 7:
                        value = unit.rank;
                        break;
                    default:
                        break;
                }
                GameState.vars[index] = value;
                break;
            }
            // Adds seven stat deltas to a hero and shows them. Deltas 3 and 6 print as
            // percentages: 25 prints +0.2%, 250 prints +2%, 0 prints +0, and 1000 or more prints
            // only the sign.
            case 58: {
                Hero hero = GameState.heroes[this.nextValue()];
                int[] deltas = new int[7];
                for (int i = 0; i < deltas.length; ++i) {
                    deltas[i] = this.nextValue();
                }

                String[] lines = new String[7];
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < lines.length; ++i) {
                    buffer.append(deltas[i] >= 0 ? "+" : "-");
                    int delta = Math.abs(deltas[i]);
                    if (i != 3 && i != 6) {
                        buffer.append(delta);
                    } else if (0 < delta && delta < 100) {
                        buffer.append(new StringBuffer().append("0.").append(delta / 10).append("%").toString());
                    } else if (100 <= delta && delta < 1000) {
                        buffer.append(new StringBuffer().append(delta / 100).append("%").toString());
                    } else if (delta == 0) {
                        buffer.append("0");
                    }
                    lines[i] = buffer.toString();
                    buffer.delete(0, buffer.length());
                }

                hero.maxHp += deltas[0];
                hero.maxMp += deltas[1];
                hero.attack += deltas[2];
                hero.critRate += deltas[3];
                hero.maxAttack += deltas[4];
                hero.defense += deltas[5];
                hero.bonusDodge += deltas[6];
                // refreshStats runs once, after all seven changes.
                hero.refreshStats();
                CharacterMenu.waitForAcknowledge(GameState.graphics, hero.name, lines, true, false, false, false);
                break;
            }
            case 59: {
                int index = this.nextVarIndex();
                GameState.vars[index] = GameState.party.countItem(this.nextValue(), this.nextValue());
                break;
            }
            // Kind 0 changes items and kind 1 goods; a negative amount removes its absolute value.
            case 60: {
                int kind = this.nextValue();
                int itemId = this.nextValue();
                int amount = this.nextValue();
                switch (kind) {
                    case 0:
                        if (amount < 0) {
                            GameState.party.removeItem((short) itemId, -amount);
                            break;
                        }
                        GameState.party.addItem(itemId, amount);
                        break;
                    case 1:
                        if (amount < 0) {
                            GameState.party.removeGood(itemId, -amount);
                            break;
                        }
                        GameState.party.addGood(itemId, amount);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 61:
                GameState.heroes[this.nextValue()].bonusPoints += this.nextValue();
                break;
            case 62:
                GameState.heroes[this.nextValue()].learnSkill((short) this.nextValue());
                break;
            // Battle. Operands, in order: target var, enemy id, name and background strings, enemy
            // x and y, reward id, ten flags, a counted flag and a title id. It flashes, runs the
            // battle, hands out achievement rewards, applies the revive or heal rules, runs label
            // 12, and stores the result last.
            case 63: {
                int index = this.nextVarIndex();
                int enemyId = this.nextValue();
                String enemyName = this.strings[this.nextValue()];
                String background = this.strings[this.nextValue()];
                int enemyX = this.nextValue();
                int enemyY = this.nextValue();
                int rewardId = this.nextValue();
                int flags = 0;
                // The ten booleans map, in order, to bits 2, 8, 4, 0x10, 0x20, 0x40, 0x80, 0x100,
                // 0x200 and 0x400.
                if (this.nextBool()) {
                    flags |= 2;
                }
                if (this.nextBool()) {
                    flags |= 8;
                }
                if (this.nextBool()) {
                    flags |= 4;
                }
                if (this.nextBool()) {
                    flags |= 0x10;
                }
                if (this.nextBool()) {
                    flags |= 0x20;
                }
                if (this.nextBool()) {
                    flags |= 0x40;
                }
                if (this.nextBool()) {
                    flags |= 0x80;
                }
                if (this.nextBool()) {
                    flags |= 0x100;
                }
                if (this.nextBool()) {
                    flags |= 0x200;
                }
                if (this.nextBool()) {
                    flags |= 0x400;
                }
                boolean counted = this.nextBool();
                int titleId = this.nextValue();
                GameState.currentScene.fadeFlash(GameState.graphics, 5, 0);
                CharacterMenu.setProgress(5);
                Battle battle = new Battle();
                battle.setMessage(enemyName, enemyX, enemyY, background);
                int result = battle.runBattle(enemyId, flags, rewardId, counted, titleId);
                // A counted battle with battleResult 1 either raises battleWins (title id -1) or
                // rewards the given title.
                if (Battle.battleResult == 1 && counted && titleId == -1) {
                    GameState.battleWins++;
                    CharacterMenu.showAchievementReward(2, ResourceLoader.indexOf(GameState.battleWins, GameState.winTitles));
                } else if (Battle.battleResult == 1 && counted && titleId > -1) {
                    CharacterMenu.showAchievementReward(3, ResourceLoader.indexOf(titleId, GameState.battleTitles));
                }

                // The level reward check runs after every battle, whatever the result.
                CharacterMenu.showAchievementReward(0, ResourceLoader.indexOf(GameState.party.members[0].level, GameState.levelTitles));
                if ((Battle.battleFlags & 0x400) != 0) {
                    GameState.party.revive();
                }

                // For result 2: Battle.battleFlags 0x400 revives, else 0x200 heals all. Else,
                // without flag 8, a 0x40 flag or a reward id of -1 shows a message and returns to
                // scene 0. With flag 8 the party is revived.
                if (result == 2) {
                    if ((Battle.battleFlags & 0x400) != 0) {
                        GameState.party.revive();
                    } else if ((Battle.battleFlags & 0x200) != 0) {
                        GameState.party.healAll();
                    } else if ((Battle.battleFlags & 8) == 0 && (Battle.battleFlags & 0x400) == 0) {
                        if ((Battle.battleFlags & 0x40) != 0 || rewardId == -1) {
                            GameState.screen.drawRectColored(GameState.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 0);
                            CharacterMenu.drawMessageBox(GameState.graphics,
                                    "\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c\u5927\u4fa0\u8bf7\u91cd\u65b0\u6765\u8fc7~",
                                    -1, 3);
                            GameState.changeScene(0, -1, -1, -1);
                        }
                    } else {
                        GameState.party.revive();
                    }
                }

                // Label 12 runs before the result is stored, so it still sees the var's old value.
                this.jumpToLabel(12);
                GameState.vars[index] = result;
                break;
            }
            case 64:
                for (int i = 0; i < GameState.party.memberCount; ++i) {
                    GameState.party.members[i].restoreFully();
                }
                break;
            case 65:
                this.runShop(this.nextValue());
                break;
            // Stores 1 if any member's kind equals the operand, else 0.
            case 66: {
                int index = this.nextVarIndex();
                int heroId = this.nextValue();
                GameState.vars[index] = 0;
                for (int i = 0; i < GameState.party.memberCount; ++i) {
                    if (GameState.party.members[i].kind == heroId) {
                        GameState.vars[index] = 1;
                        break;
                    }
                }
                break;
            }
            // The last operand is stored plus one.
            case 67:
                GameState.travelName = this.strings[this.nextValue()];
                GameState.travelId = this.nextValue();
                GameState.travelText = this.strings[this.nextValue()];
                GameState.travelStep = this.nextValue() + 1;
                break;
            // Adds a hero, restores it and rebuilds the party; the same operand serves as the id
            // for addMember and as the members index.
            case 68: {
                Actor.phase = 0;
                this.player.stopMoving();
                int heroIndex = this.nextValue();
                GameState.party.addMember((short) heroIndex);
                GameState.party.members[heroIndex].restoreFully();
                this.setupParty();
                CharacterMenu.refreshAvailable();
                break;
            }
            case 69:
                GameState.party.removeMember((short) this.nextValue());
                this.setupParty();
                CharacterMenu.refreshAvailable();
                break;
            // Only hero 3 can be switched, and not when difficulty is 2.
            case 70: {
                int heroIndex = this.nextValue();
                boolean enabled = this.nextBool();
                if (heroIndex == 3 && GameState.difficulty != 2) {
                    GameState.heroes[heroIndex].active = enabled;
                }
                break;
            }
            case 71:
                this.cutTimer = 0;
                this.textPending = true;
                break;
            // Reads one operand and drops it; opcodes 76 and 104 do the same.
            case 72:
                this.nextValue();
                break;
            // Counts by selector: 0 total, 1 used, 2 remaining, 3 victories, 4 losses; any other
            // selector stores 0.
            case 73: {
                int index = this.nextVarIndex();
                int value = 0;
                switch (this.nextValue()) {
                    case 0:
                        value = GameState.totalCount;
                        break;
                    case 1:
                        value = GameState.usedCount;
                        break;
                    case 2:
                        value = GameState.totalCount - GameState.usedCount;
                        break;
                    case 3:
                        value = GameState.victories;
                        break;
                    case 4:
                        value = GameState.lossCount;
                        break;
                    default:
                        break;
                }
                GameState.vars[index] = value;
                break;
            }
            // Parks every sprite flagged 0x800.
            case 74:
                for (int i = 0; i < this.spriteCount; ++i) {
                    if ((this.sprites[i].attributes & 0x800) != 0) {
                        this.sprites[i].pending = false;
                    }
                }
                break;
            case 75: {
                int index = this.nextVarIndex();
                GameState.vars[index] = GameState.heroes[this.nextValue()].level;
                break;
            }
            case 76:
                this.nextValue();
                break;
            // Shows (operand 1) or hides every sprite flagged 0x800 through active.
            case 77: {
                boolean visible = this.nextValue() == 1;
                for (int i = 0; i < this.spriteCount; ++i) {
                    if ((this.sprites[i].attributes & 0x800) != 0) {
                        this.sprites[i].active = visible;
                    }
                }
                break;
            }
            // Runs checkFlight only for operand 1, while flight is locked and var 0 is at least
            // 20.
            case 78: {
                int value = this.nextValue();
                if (value == 0 || value != 1 || GameState.flightUnlocked || GameState.vars[0] < 20) {
                    break;
                }
                this.checkFlight();
                break;
            }
            case 79:
                GameState.vars[this.nextVarIndex()] = GameState.saveData(1);
                break;
            // Places the next extra sprite in turn, wrapping to slot 0 past the end, so at least
            // one extra sprite must exist. args[0] picks the look: 1 is action 28; 2 looks up
            // registry 0 and picks 0, 4, 20 or 31 by kind; 3 looks up registry 1 and uses 30. An
            // entry action other than -1 replaces that default.
            case 80: {
                if (this.extraIndex >= this.extraSprites.length) {
                    this.extraIndex = 0;
                }

                Actor item = this.extraSprites[this.extraIndex];
                item.posX = this.nextValue();
                item.posY = this.nextValue();
                item.args[0] = (short) this.nextValue();
                item.args[1] = (short) this.nextValue();
                if (item.args[0] == 1) {
                    item.setAnimation(28, true);
                } else if (item.args[0] == 2) {
                    Unit info = ItemRegistry.get(0, item.args[1]);
                    if (info.kind == 2) {
                        item.setAnimation(0, true);
                    } else if (info.kind == 1) {
                        item.setAnimation(4, true);
                    } else if (info.kind == 4) {
                        item.setAnimation(20, true);
                    } else if (info.kind == 3) {
                        item.setAnimation(31, true);
                    }

                    if (info.action != -1) {
                        item.setAnimation(info.action, true);
                    }
                } else if (item.args[0] == 3) {
                    Unit info = ItemRegistry.get(1, item.args[1]);
                    item.setAnimation(30, true);
                    if (info.action != -1) {
                        item.setAnimation(info.action, true);
                    }
                }

                ++this.extraIndex;
                break;
            }
            // Redraws the main screen for up to the given number of frames; when skippable, the
            // back key ends it early.
            case 83: {
                int frames = this.nextValue();
                boolean skippable = this.nextBool();
                for (int i = 0; i < frames; ++i) {
                    GameScreen.pollKeys();
                    if (skippable && GameScreen.isBackPressed()) {
                        break;
                    }
                    ForumBattleScreen.drawMain(GameState.graphics);
                    CharacterMenu.refreshScreen();
                }
                break;
            }
            case 84:
                this.pendingJump = this.nextValue();
                break;
            // Conditional jump laid out as a dropped word, a condition, then the target frames for
            // true and for false; a negative target means no jump.
            case 85: {
                this.nextCode();
                boolean ok = this.evalCondition();
                int whenTrue = this.nextValue();
                int whenFalse = this.nextValue();
                if (ok && whenTrue >= 0) {
                    this.pendingJump = whenTrue;
                    break;
                }
                if (!ok && whenFalse >= 0) {
                    this.pendingJump = whenFalse;
                }
                break;
            }
            case 86:
                GameScreen.pollKeys();
                break;
            case 87:
                GameScreen.releaseHeldKeys();
                break;
            // Twenty operands read left to right; the seventh and seventeenth are passed as
            // booleans that are true for value 1.
            case 88:
                CharacterMenu.startEffect(this.nextValue(), this.nextValue(), this.nextValue(), this.nextValue(),
                        this.nextValue(), this.nextValue(), this.nextValue() == 1,
                        this.nextValue(), this.nextValue(), this.nextValue(), this.nextValue(), this.nextValue(),
                        this.nextValue(), this.nextValue(), this.nextValue(), this.nextValue(),
                        this.nextValue() == 1,
                        this.nextValue(), this.nextValue(), this.nextValue());
                break;
            // Turns the overlay on with two operands; opcode 90 turns it off.
            case 89:
                this.overlayActive = true;
                CharacterMenu.startOverlay(this.nextValue(), this.nextValue());
                break;
            case 90:
                this.overlayActive = false;
                break;
            case 91: {
                int kind = this.nextValue();
                String text = this.strings[this.nextValue()];
                if (kind > 1) {
                    CharacterMenu.showTitle(kind, text);
                    break;
                }
                CharacterMenu.showTitle(kind, text);
                break;
            }
            // Three leading values, then three entries of x, y and id, then a string.
            case 92: {
                int[] xs = new int[3];
                int[] ys = new int[3];
                int[] ids = new int[3];
                int first = this.nextValue();
                int second = this.nextValue();
                int third = this.nextValue();
                for (int i = 0; i < 3; ++i) {
                    xs[i] = this.nextValue();
                    ys[i] = this.nextValue();
                    ids[i] = this.nextValue();
                }
                CharacterMenu.showSelection(first, second, third, xs, ys, ids, this.strings[this.nextValue()]);
                break;
            }
            // Starts the quake that drawEffects shows while quakeActive is set. The second
            // operand is read and dropped.
            case 93:
                this.quakeActive = true;
                this.jitterTicks = this.nextValue();
                this.nextValue();
                this.shakeCount = 4;
                this.shakeStep = 4;
                this.shakeIndex = 0;
                break;
            // The HUD is shown when the operand is 0.
            case 94:
                CharacterMenu.setHudVisible(this.nextValue() == 0);
                break;
            case 95: {
                int kind = this.nextValue();
                boolean fromRight = this.nextBool();
                int speed = this.nextValue();
                // Runs only on screens wider than 240 px. The portrait slides by speed each frame
                // to stopX, then holds 40 frames, switching to action 1 after 20. At width 320
                // with the 182 px portrait, it stops at 64 from the right and at 256 - 182 = 74
                // from the left. Only kind 0 has a portrait; other kinds show the streak alone.
                if (GameScreen.screenWidth > 240) {
                    Actor portrait = null;
                    int posX = GameScreen.screenWidth;
                    int stopX = GameScreen.screenWidth / 5;
                    Actor streak = new Actor("a_blue_suduxian", 0, true);
                    streak.setAnimation(0, true);
                    streak.posX = 0;
                    streak.posY = GameScreen.screenHeight / 3;
                    int portraitY = streak.posY + 70;
                    if (kind == 0) {
                        portrait = new Actor("a_xueyiren_touxiang", 0, true);
                        portrait.setAnimation(0, true);
                        int portraitWidth = 182;
                        posX = fromRight ? GameScreen.screenWidth : -portraitWidth;
                        stopX = fromRight ? GameScreen.screenWidth / 5 : GameScreen.screenWidth * 4 / 5 - portraitWidth;
                        portrait.posX = posX;
                        portrait.posY = portraitY;
                    }

                    boolean done = false;
                    int holdFrames = 0;
                    while (!done) {
                        posX = fromRight ? posX - speed : posX + speed;
                        if (portrait != null) {
                            portrait.posX = posX;
                        }
                        this.render(GameState.graphics);
                        streak.draw(GameState.graphics, 0, 0);
                        streak.advanceFrame();
                        if (portrait != null) {
                            portrait.draw(GameState.graphics, 0, 0);
                        }
                        GameState.screen.flush();
                        if (fromRight ? posX <= stopX : posX >= stopX) {
                            posX = stopX;
                            if (++holdFrames > 40) {
                                done = true;
                                continue;
                            }
                            if (holdFrames > 20 && portrait != null) {
                                portrait.setAnimation(1, true);
                            }
                        }
                    }
                }
                break;
            }
            case 96: {
                int color = this.nextValue();
                // flashStep is the last step the flash covers (-1 covers the whole frame), and
                // flashTimer is its length in render calls. Colour 0 is white, 1 black, 2 red;
                // other codes keep the previous colour.
                flashStep = (byte) this.nextValue();
                flashTimer = this.nextValue();
                switch (color) {
                    case 0:
                        fillColor = 16777215;
                        break;
                    case 1:
                        fillColor = 0;
                        break;
                    case 2:
                        fillColor = 16711680;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Turns the speed lines on; opcode 98 turns them off, clears the frame count and sets
            // the loader delay back to 100.
            case 97:
                this.speedActive = true;
                this.speedImage = ResourceLoader.loadImage("/speedImg.png");
                break;
            case 98:
                this.speedActive = false;
                this.speedImage = null;
                this.speedFrame = 0;
                ResourceLoader.setDelay(100);
                break;
            // showCg reads its own string operand from the stream.
            case 99:
                this.showCg(GameState.graphics, true, 0);
                break;
            // Portrait dialog. Portraits 0 to 4 load role images and 5 another image, and the box
            // height follows the image. The text sits beside the portrait and wraps to screenWidth
            // - 10 - imageWidth; the loop redraws until input is accepted. Anchor 36 is
            // Graphics.BOTTOM | Graphics.LEFT and 40 is BOTTOM | RIGHT.
            case 100: {
                int portraitId = this.nextValue();
                int spriteId = this.nextValue();
                String text = this.strings[this.nextValue()];
                boolean left = this.nextBool();
                int boxWidth = GameScreen.screenWidth + 10;
                int boxHeight = 0;
                int boxY = GameScreen.screenHeight / 3;
                int imageWidth = 0;
                // A sprite id of 0 or more draws that scene sprite, at its own position, instead of
                // the image.
                Actor actor = spriteId >= 0 ? this.sprites[spriteId] : null;
                Image image = null;
                switch (portraitId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        image = ResourceLoader.loadImage("/role_head_0" + portraitId + ".png");
                        boxHeight = image.getHeight() - 50;
                        imageWidth = image.getWidth();
                        break;
                    case 5:
                        image = ResourceLoader.loadImage("/a_yupei.png");
                        boxHeight = image.getHeight() + 30;
                        imageWidth = image.getWidth();
                        break;
                    default:
                        break;
                }

                // A left portrait pushes the text right by the image width plus 10.
                int textX = left ? imageWidth + 10 : 5;
                int textY = boxY + 5;
                int textWidth = GameScreen.screenWidth - 10 - imageWidth;
                int textHeight = boxHeight - 10;
                String[] lines = ResourceLoader.splitText(text, '|', textWidth);
                boolean done = false;
                int frame = 0;
                while (!done) {
                    frame++;
                    GameScreen.pollKeys();
                    if (GameScreen.canAcceptInput()) {
                        done = true;
                    }
                    GameScreen.releaseHeldKeys();
                    if (GameState.currentScene != null) {
                        GameState.currentScene.render(GameState.graphics);
                    } else {
                        GameState.screen.drawRectColored(GameState.graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 0);
                    }

                    ForumBattleScreen.fillTiledRect(GameState.graphics, 0, boxY + 2, GameScreen.screenWidth, boxHeight - 4, Integer.MIN_VALUE);
                    CharacterMenu.drawRaisedBox(GameState.graphics, -5, boxY, boxWidth, boxHeight);
                    if (spriteId >= 0) {
                        actor.draw(GameState.graphics, 0, 0);
                        actor.advanceFrame();
                    } else {
                        int imageX;
                        if (left) {
                            imageX = 5;
                        } else {
                            imageX = GameScreen.screenWidth - 5 + (portraitId == 5 ? 10 : 0);
                        }
                        GameState.screen.drawImageAt(GameState.graphics, image, imageX, boxY + boxHeight - 3, left ? 36 : 40);
                    }

                    GameScreen.setClip(GameState.graphics, textX, textY, textWidth, textHeight);
                    GameScreen.scrollingEnabled = true;
                    GameState.screen.drawSelectableList(GameState.graphics, -1, lines, textX, textY, textWidth, textHeight, false, 16777215, 16777215, false, -1);
                    GameScreen.restoreClip(GameState.graphics);
                    CharacterMenu.refreshScreen();
                }

                GameScreen.scrollingEnabled = false;
                break;
            }
            // Sets the effect sprite's animation. Operands -1 and "-1" turn it off; a level of 0
            // or more is used directly. Otherwise the string gives three level limits: with
            // "10|20|30", a lead hero at level 25 gives 1, below 10 gives 3, and 30 or above gives
            // 0.
            case 101: {
                int level = this.nextValue();
                String spec = this.strings[this.nextValue()];
                if (level == -1 && spec.equals("-1")) {
                    this.effectId = -1;
                } else if (level > -1) {
                    this.effectId = level;
                } else {
                    short heroLevel = GameState.party.members[0].level;
                    String[] parts = ResourceLoader.splitText(spec, '|', 20);
                    int[] limits = new int[parts.length];
                    for (int i = 0; i < limits.length; ++i) {
                        limits[i] = Integer.parseInt(parts[i]);
                    }

                    if (heroLevel < limits[0]) {
                        this.effectId = 3;
                    } else if (heroLevel >= limits[0] && heroLevel < limits[1]) {
                        this.effectId = 2;
                    } else if (heroLevel >= limits[1] && heroLevel < limits[2]) {
                        this.effectId = 1;
                    } else if (heroLevel >= limits[2]) {
                        this.effectId = 0;
                    } else {
                        this.effectId = -1;
                    }
                }

                if (this.effectId != -1) {
                    if (this.effectSprite == null) {
                        this.effectSprite = new Actor("/ui_sha", 0, true);
                    }

                    this.effectSprite.screenSpace = true;
                    this.effectSprite.setAnimation(this.effectId, true);
                    // Placed at the screen's right edge, at the top, in screen space.
                    this.effectSprite.posX = GameScreen.screenWidth;
                    this.effectSprite.posY = 0;
                }
                break;
            }
            // Sets the sprite's velocity directly.
            case 102: {
                int id = this.nextValue();
                this.sprites[id].velX = this.nextValue();
                this.sprites[id].velY = this.nextValue();
                break;
            }
            // Appends a note text by copying into a new array one entry longer each time.
            case 103: {
                int noteId = this.nextValue();
                GameState.noteCount++;
                String[] notes = new String[GameState.noteCount];
                System.arraycopy(GameState.notes, 0, notes, 0, GameState.notes.length);
                notes[notes.length - 1] = GameState.noteTexts[noteId];
                GameState.notes = new String[GameState.noteCount];
                System.arraycopy(notes, 0, GameState.notes, 0, GameState.notes.length);
                break;
            }
            case 104:
                this.nextValue();
                break;
            // Adds to a counter, then falls into opcode 106 and shows the panel named by the next
            // operand.
            case 105: {
                int slot = this.nextValue();
                int amount = this.nextValue();
                GameState.counters[slot] += amount;
            }
            // falls through
            case 106:
                CharacterMenu.showPanel(GameState.graphics, this.nextValue());
                break;
            case 107:
                CharacterMenu.showAchievementReward(3, this.nextValue());
                break;
            case 108: {
                int index = this.nextVarIndex();
                GameState.vars[index] = GameState.reputation >= this.nextValue() ? 1 : 0;
                break;
            }
            // Stores 1 when the hero's slot holds the given item id, else 0, an empty slot
            // included.
            case 109: {
                int index = this.nextVarIndex();
                int heroIndex = this.nextValue();
                int slot = this.nextValue();
                int itemId = this.nextValue();
                Unit item = GameState.party.members[heroIndex].getEquippedIn(slot);
                GameState.vars[index] = item == null ? 0 : item.id == itemId ? 1 : 0;
                break;
            }
            case 110: {
                int index = this.nextVarIndex();
                int kind = this.nextValue();
                int itemId = this.nextValue();
                GameState.vars[index] = GameState.party.countItem(kind, itemId) > 0 ? 1 : 0;
                break;
            }
            // Like opcode 58 but only displays: value 0 prints as is, the rest with a sign, and
            // values 4 and 7 as percentages, so 15 prints +0.1%.
            case 111: {
                String caption = this.strings[this.nextValue()];
                int[] values = new int[8];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = this.nextValue();
                }

                String[] lines = new String[8];
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < lines.length; ++i) {
                    if (i != 0) {
                        buffer.append(values[i] >= 0 ? "+" : "-");
                    }
                    int value = i != 0 ? Math.abs(values[i]) : values[i];
                    if (i != 4 && i != 7) {
                        buffer.append(value);
                    } else if (0 < value && value < 100) {
                        buffer.append(new StringBuffer().append("0.").append(value / 10).append("%").toString());
                    } else if (100 <= value && value < 1000) {
                        buffer.append(new StringBuffer().append(value / 100).append("%").toString());
                    } else if (value == 0) {
                        buffer.append("0");
                    }
                    lines[i] = buffer.toString();
                    buffer.delete(0, buffer.length());
                }

                CharacterMenu.waitForAcknowledge(GameState.graphics, caption, lines, true, false, false, true);
                break;
            }
            case 112:
                // Moves back returnOffset instructions within the running label block. At
                // instruction 5 with offset 2, labelTop becomes 3, pc goes to instruction 3's
                // start, and labelTop drops to 2. runLabelBlock's update then sets i to 3, so
                // instruction 3 runs next.
                returnOffset = (short) this.nextValue();
                if (jumpEnabled) {
                    labelTop -= returnOffset;
                    this.pc = labelStack[labelTop--];
                }
                break;
            case 113:
                jumpEnabled = false;
                break;
            // Kind 0 stores 1 or -1 by the flight state, kind 1 stores 2 when payState is 2 and -2
            // otherwise; the target var comes after the kind.
            case 114: {
                int kind = this.nextValue();
                this.nextCode();
                int index = this.nextCode();
                switch (kind) {
                    case 0:
                        if (GameState.flightUnlocked) {
                            GameState.vars[index] = 1;
                            break;
                        }
                        GameState.vars[index] = -1;
                        break;
                    case 1:
                        if (GameState.payState == 2) {
                            GameState.vars[index] = 2;
                            break;
                        }
                        GameState.vars[index] = -2;
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows a CG image with falling petals. A wipe of black bands reveals it, or runs back when
     * closing, then text scrolls up under the image until input is accepted. Its string operand
     * comes from the code stream, so it has to be called during execute. Only type 0 does
     * anything.
     */
    public void showCg(Graphics g, boolean closing, int type) {
        int wipeX = 0;
        if (type == 0) {
            String text = this.strings[this.nextValue()];
            Image cgImage = ResourceLoader.loadImage("/cg_1.png");
            Actor petals = new Actor("a_huaban", 0, true);
            petals.screenSpace = true;
            cgImage.getWidth();
            int imageHeight = cgImage.getHeight();
            int top;
            // Without text the image is centred vertically; with text it sits a third of the free
            // space from the top.
            if (text == null) {
                top = GameScreen.screenHeight - imageHeight >> 1;
            } else {
                top = (GameScreen.screenHeight - imageHeight) / 3;
            }

            petals.posX = GameScreen.screenWidth >> 1;
            petals.posY = imageHeight + top;
            String[] lines = null;
            if (text != null) {
                lines = ResourceLoader.splitText(text, '|', GameScreen.screenWidth - 20);
            }

            int wipeEnd = this.screenWidth + 15;
            if (closing) {
                // Closing clears the black fill and runs the wipe from the right edge back to -15.
                this.effectFlags &= ~1;
                wipeX = wipeEnd;
            }

            while (wipeX >= -15 && wipeX <= wipeEnd) {
                GameState.screen.drawRectColored(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 0);
                GameState.screen.drawImageAt(GameState.graphics, cgImage, 0, top, 0);
                petals.draw(GameState.graphics, 0, 0);
                petals.advanceFrame();
                // Three black bands: solid up to wipeX, an 11 px band after a 3 px gap, and a 5 px
                // band after a further 10 px gap.
                GameState.screen.drawRectColored(g, 0, 0, wipeX, GameScreen.screenHeight, true, 0);
                GameState.screen.drawRectColored(g, wipeX + 3, 0, 11, GameScreen.screenHeight, true, 0);
                GameState.screen.drawRectColored(g, wipeX + 3 + 11 + 10, 0, 5, GameScreen.screenHeight, true, 0);
                if (closing) {
                    wipeX -= 5;
                } else {
                    wipeX += 5;
                }
                CharacterMenu.refreshScreen();
            }

            int textHeight = 0;
            int textY = GameScreen.screenHeight - 3;
            if (lines != null) {
                textHeight = (GameScreen.glyphHeight + 2) * lines.length;
            }

            while (true) {
                GameScreen.pollKeys();
                // Input is taken only after the text has scrolled fully above the image's bottom
                // edge. Opening then turns the black fill effect on; closing adds nothing.
                if (GameScreen.canAcceptInput() && (text == null || textY < imageHeight + top - textHeight)) {
                    if (!closing) {
                        this.effectsActive = true;
                        this.effectFlags |= 1;
                    }
                    return;
                }

                GameScreen.releaseHeldKeys();
                GameState.screen.drawRectColored(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 0);
                GameState.screen.drawImageAt(GameState.graphics, cgImage, 0, top, 0);
                petals.draw(GameState.graphics, 0, 0);
                petals.advanceFrame();
                if (text != null) {
                    // The text rises 1 px per frame.
                    textY--;
                    GameScreen.setClip(g, 10, imageHeight + top + 3, GameScreen.screenWidth - 20, GameScreen.screenHeight - (top + top + 3) - 3);
                    GameState.screen.drawSelectableList(g, -1, lines, 10, textY, GameScreen.screenWidth - 20, textHeight, true, 16777215, 915931, false, -1);
                    GameScreen.setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }

                CharacterMenu.refreshScreen();
            }
        }
    }

    /**
     * Operator 0 adds, 1 subtracts, 2 multiplies and 3 divides, where a 0 divisor throws
     * ArithmeticException; any other operator adds.
     */
    public int calc(int left, int op, int right) {
        switch (op) {
            case 0:
                return left + right;
            case 1:
                return left - right;
            case 2:
                return left * right;
            case 3:
                return left / right;
            default:
                return left + right;
        }
    }

    /**
     * Blocks until flag 1024 is off, stepping this actor's movement and every pending actor's
     * animation every 60 ms.
     */
    public void waitFlag(Actor actor) {
        while (actor.getFlag(1024)) {
            actor.updatePosition();
            this.updateAnimations();
            this.render(GameState.graphics);
            GameState.screen.flush();
            GameState.sleep(60L);
        }

    }

    /**
     * Blocks, animating and redrawing every 60 ms, until the actor's animation finishes.
     */
    public void waitUntilIdle(Actor actor) {
        while (!actor.animFinished) {
            this.updateAnimations();
            this.render(GameState.graphics);
            GameState.screen.flush();
            GameState.sleep(60L);
        }

    }

    /**
     * Face numbers arrive 1-based from scripts and are passed on 0-based.
     */
    public void showDialog(int face, int unused, String first, String second) {
        CharacterMenu.showDialog(GameState.graphics, first, second, 100, face - 1);
    }

    /**
     * Plays a sprite's current animation from its start, centred on a black screen, until it
     * finishes, then flashes seven times in the given colour.
     */
    public void playAnim(int index, int color) {
        Graphics g = GameState.screen.getGraphics();
        int centerX = this.screenWidth / 2;
        int centerY = this.screenHeight / 2;
        this.sprites[index].setAnimation(this.sprites[index].animIndex, true);

        while (!this.sprites[index].animFinished) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.sprites[index].sprite.drawFrame(GameState.graphics, centerX, centerY, this.sprites[index].flipX, this.sprites[index].flipY, this.sprites[index].frameId);
            this.sprites[index].advanceFrame();
            GameState.screen.flush();
            GameState.sleep(60L);
        }

        this.fadeFlash(g, 7, color);
    }

    /**
     * Alternates black and flashColor every 60 ms, starting with black, so a count of 7 gives four
     * black and three coloured frames. The bars are redrawn each time.
     */
    public void fadeFlash(Graphics g, int count, int color) {
        for (int i = 0; i < count; ++i) {
            g.setColor((i & 1) == 0 ? 0 : this.flashColor(color));
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.drawBars(g);
            GameState.screen.flush();
            GameState.sleep(60L);
        }

    }

    /**
     * Covers the screen (closing) or uncovers it (opening). style is fixed at 1, so the 16 px grid
     * runs for (width + height) / 16 steps of 60 ms, which is 35 on a 240 by 320 screen. Closing
     * ends with the black fill effect on and the bars at 0.
     */
    public void transition(boolean opening, int speed) {
        int style = 1;
        Graphics g = GameState.graphics;
        if (opening) {
            this.effectFlags &= ~1;
        }

        if (style == 0) {
            int pos = 0;
            int end = this.screenWidth + 13;
            if (opening) {
                pos = end;
            }

            while (pos >= -13 && pos <= end) {
                this.render(g);
                g.setColor(0);
                g.fillRect(0, 0, pos, GameScreen.screenHeight);
                g.fillRect(pos + 3, 0, 9, GameScreen.screenHeight);
                g.fillRect(pos + 3 + 9 + 7, 0, 4, GameScreen.screenHeight);
                if (opening) {
                    pos -= 13;
                } else {
                    pos += 13;
                }
                this.drawBars(g);
                GameState.screen.flush();
                GameState.waitFrame();
            }
        } else if (style == 1) {
            int pattern = opening ? 5 : 6;
            int stepCount = (GameScreen.screenWidth + GameScreen.screenHeight) / 16;
            int step = 0;
            // The unary minus binds first: width 250 gives -250 % 16 = -10, halved to -5, which
            // centres the grid; a multiple of 16 gives 0.
            int offsetX = -GameScreen.screenWidth % 16 / 2;
            int offsetY = -GameScreen.screenHeight % 16 / 2;
            while (step++ < stepCount) {
                if (opening) {
                    this.render(g);
                }
                g.setColor(0);
                for (int row = 0; row < GameScreen.screenHeight / 16 + 1; row++) {
                    int colShift = 0;
                    int rowShift = 0;
                    // Pattern 5 (opening) shifts each cell by -(row + col), and pattern 6
                    // (closing) by col - row.
                    if (pattern != 1 && pattern != 5 && pattern != 6) {
                        if (pattern == 2 || pattern == 7 || pattern == 8) {
                            rowShift = row;
                        }
                    } else {
                        rowShift = -row;
                    }
                    for (int col = 0; col < GameScreen.screenWidth / 16 + 1; col++) {
                        if (pattern != 3 && pattern != 5 && pattern != 7) {
                            if (pattern == 4 || pattern == 6 || pattern == 8) {
                                colShift = col;
                            }
                        } else {
                            colShift = -col;
                        }
                        int shift = colShift + rowShift;
                        // Each square is 16 - 2 × (inset + shift) wide. Opening at step 8, cell
                        // (0, 0) has size 0 and is clear, while row 2, col 3 has 8 - 5 = 3 and is
                        // 10 px, so the clearing spreads diagonally. A negative size draws
                        // nothing. Closing draws no scene between steps, so the squares pile up.
                        int inset = opening ? step : stepCount / 2 - step;
                        g.fillRect(offsetX + col * 16 + inset + shift, offsetY + row * 16 + inset + shift,
                                16 - (inset + shift) * 2, 16 - (inset + shift) * 2);
                    }
                }
                this.drawBars(g);
                GameState.screen.flush();
                GameState.sleep(60L);
            }
        }

        if (!opening) {
            this.effectsActive = true;
            this.effectFlags |= 1;
            this.barHeight = 0;
        }
    }

    /**
     * Returns true at once if already unlocked. Otherwise it asks; on yes it needs 12 of good 25,
     * which it takes before unlocking, saving and returning true. A no, or too few, returns false
     * with a message.
     */
    public boolean unlockSteal() {
        if (GameState.stealUnlocked) {
            return true;
        }
        if (CharacterMenu.showScrollableMessage(GameState.graphics,
                "\u6c38\u4e45\u5f00\u542f\u5999\u624b\u7a7a\u7a7a\uff0c\u9700\u652f\u4ed812\u4e2a\u82f1\u96c4\u4ee4\u3002",
                false)) {
            if (GameState.party.countItem(1, 25) >= 12) {
                GameState.party.removeGood(25, 12);
                GameState.stealUnlocked = true;
                GameState.saveData(2);
                CharacterMenu.drawMessageBox(GameState.graphics, "\u5b66\u4f1a\u5999\u624b\u7a7a\u7a7a|\u8bf7\u53ca\u65f6\u5b58\u6863", 20, 1);
                return true;
            }
            CharacterMenu.drawMessageBox(GameState.graphics, "\u82f1\u96c4\u4ee4\u4e0d\u8db3", 20, 1);
        } else {
            CharacterMenu.drawMessageBox(GameState.graphics, "\u6709\u4e9b\u4e1c\u897f\u9519\u8fc7\u5c31\u4e0d\u518d", 20, 1);
        }
        return false;
    }

    /**
     * Returns true when flight is unlocked; otherwise it shows a message and returns false.
     */
    public boolean checkFlight() {
        if (GameState.flightUnlocked) {
            return true;
        }
        CharacterMenu.drawMessageBox(GameState.graphics, "\u8bf7\u5728\u5546\u57ce\u4e2d\u5f00\u542f\u98de\u884c\u529f\u80fd", 20, 1);
        return false;
    }

    public void runShop(int shopId) {
        CharacterMenu.runShop(GameState.graphics, shopId, this);
    }

    /**
     * 0 is white, 1 red (0xFF0000), anything else black; opcode 96 orders them differently, with 1
     * black and 2 red.
     */
    public int flashColor(int color) {
        if (color == 0) {
            return 16777215;
        }
        if (color == 1) {
            return 16711680;
        }
        if (color == 2) {
            return 0;
        }
        return 0;
    }

    /**
     * Reloads the images, then runs label 0.
     */
    public void onEnter() {
        this.reloadResources();
        this.jumpToLabel(0);
    }

    /**
     * Draws the first frame before label 1 so scripts start over a visible scene. Afterwards
     * pending rewards are granted and the linked and active sprites are found.
     */
    public void onStart() {
        GameScreen screen = GameState.screen;
        Graphics g = screen.getGraphics();
        this.render(g);
        screen.flush();
        ResourceLoader.playMusic(1, true);
        this.jumpToLabel(1);
        this.showRewards(g);
        this.findLinkedSprite();
        this.findActiveSprite();
    }

    /**
     * Grants each reward in state 1: it adds the item, shows a message, marks the reward 2 and
     * saves, so the same reward is not granted again.
     */
    private void showRewards(Graphics g) {
        for (int i = 0; i < GameState.rewardStates.length; ++i) {
            if (GameState.rewardStates[i] == 1) {
                GameState.party.addItem(GameState.rewardItems[i], 1);
                CharacterMenu.drawMessageBox(g,
                        new StringBuffer().append("\u606d\u559c\u60a8\u83b7\u5f97").append(ItemRegistry.get(0, GameState.rewardItems[i]).name)
                        .toString(), -1, 0);
                GameState.rewardStates[i] = 2;
                GameState.saveRewards();
            }
        }

    }

    public void onExit() {
        this.jumpToLabel(2);
    }

    /**
     * Menu keys by mask: 4096 main menu, 8192 system menu, 128 menu 0. 32 (tab menu) and 8 (player
     * mode) act only when 2 is not held. Only the first matching key acts. The back key runs label
     * 8 on its own.
     */
    public void handleInput() {
        if (GameScreen.isPressed(4096)) {
            CharacterMenu.openMainMenu();
            GameState.screen.flush();
            GameScreen.resetInput();
        } else if (GameScreen.isPressed(8192)) {
            CharacterMenu.openSystemMenu();
            GameState.screen.flush();
            GameScreen.resetInput();
        } else if (GameScreen.isPressed(128)) {
            CharacterMenu.refreshAvailable();
            CharacterMenu.openMenu(0);
            GameScreen.resetInput();
        } else if (!GameScreen.isPressed(2)) {
            if (GameScreen.isPressed(32)) {
                CharacterMenu.refreshAvailable();
                CharacterMenu.runTabMenu();
                GameScreen.resetInput();
            } else if (GameScreen.isPressed(8)) {
                GameState.currentScene.player.toggleMode();
                GameScreen.resetInput();
            }
        }

        if (GameScreen.isBackPressed()) {
            this.jumpToLabel(8);
        }

    }

    /**
     * Label 3 runs on every update tick.
     */
    public void onUpdate() {
        this.jumpToLabel(3);
    }

    /**
     * Links the party actors in party order. The first member with an actor becomes player and
     * focus, with no source, and each later one follows the previous through initFrom. With member
     * kinds {2, 0}, party[2] is the player and party[0] follows it. Members without an actor are
     * skipped.
     */
    public void setupParty() {
        Actor previous = null;
        short[] ids = new short[GameState.party.memberCount];

        for (int i = 0; i < ids.length; ++i) {
            ids[i] = GameState.party.members[i].kind;
        }

        for (int i = 0; i < ids.length; ++i) {
            if (this.party[ids[i]] != null) {
                if (previous == null) {
                    this.player = this.party[ids[i]];
                    this.player.source = null;
                    this.focus = this.player;
                    previous = this.player;
                } else {
                    this.party[ids[i]].initFrom(previous);
                    previous = this.party[ids[i]];
                }

                previous.pending = true;
            }
        }

    }

    /**
     * Scans the whole array, spare slots included, and takes the first flagged actor whose
     * checkCondition passes. If none passes, hasActiveSprite is cleared and the index is set to
     * -1.
     */
    public void findActiveSprite() {
        this.hasActiveSprite = false;

        for (int i = 0; i < this.sprites.length; ++i) {
            Actor sprite = this.sprites[i];
            if (sprite != null && (sprite.attributes & 0x100000) != 0 && sprite.checkCondition()) {
                this.activeSpriteIndex = i;
                this.hasActiveSprite = true;
                return;
            }
        }

        this.activeSpriteIndex = -1;
    }

    /**
     * Draws only with an index inside sprites and a player present.
     */
    public void drawActiveIndicator() {
        if (this.hasActiveSprite && this.activeSpriteIndex >= 0 && this.activeSpriteIndex < this.sprites.length && this.player != null) {
            ForumBattleScreen.drawArrowBetween(this.sprites[this.activeSpriteIndex], this.player);
        }

    }

}
