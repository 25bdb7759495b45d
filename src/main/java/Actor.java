/*
 * Models one scene sprite: it reads its placement record from a stream, plays packed frame tables
 * from its ImageSet, moves by velocity against the map's collision cells, and runs a role chosen
 * by attribute bits, such as patrolling walkers that start battles, chests, pickups, signs, doors
 * and warps. Events reach the Scene by filling its event registers and then calling jumpToLabel.
 * An actor given a source replays that source's recent states through a three-slot ring instead of
 * moving on its own. The static phase, shared by every actor, switches between normal movement and
 * moveMode 8, in which tiles are ignored.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Scene this actor belongs to. Event reporting, behaviors, collision and map drawing all go
     * through it, so an actor built by the no-argument or resource constructor needs it assigned
     * before any of those calls; copyOf carries it over.
     */
    public Scene world;
    /**
     * Copied into the scene's eventIndex register whenever this actor raises an event; neither
     * load nor copyOf sets it.
     */
    public short spriteIndex;
    public short typeId;
    public ImageSet sprite;
    /**
     * Row of sprite.animations being played. The getCur box accessors and totalDuration index by
     * it too, so it must stay inside the animation count.
     */
    public int animIndex;
    public int prevAnimIndex;
    /**
     * Position inside the current row; frameId holds the low 10 bits of that entry and frameTicks
     * counts the ticks spent on it.
     */
    public int frameIndex;
    public int frameId;
    public int frameTicks;
    public boolean loop;
    public boolean animFinished;
    /**
     * Loaded from the record. While it is 0, updateMoveMode leaves moveMode alone and reports
     * failure; toggleMode sets it to lastStep on entering mode 8 and to 1 on leaving it.
     */
    public int step;
    /**
     * Level the actor moves on: 8 in the tile-ignoring mode, otherwise an even value taken from a
     * collision cell. Contact tests compare it between actors unless told to ignore it, and which
     * tiles block depends on it.
     */
    public int moveMode;
    /**
     * Raw flag word from the record. Bits 0x1 to 0x80 seed the matching boolean fields in load;
     * higher bits pick the role handled by applyAttributes and updateBehavior.
     */
    public int attributes;
    public boolean flipX;
    public boolean flipY;
    public boolean active;
    public boolean pending;
    public boolean hideAtEnd;
    public boolean onScreen;
    public boolean screenSpace;
    /**
     * Body rectangle as left, top, right, bottom offsets from posX and posY. Tile collision,
     * player clamping, body contact and screen-space visibility all read it, so it needs four
     * entries before those run.
     */
    public short[] collisionBox;
    /**
     * Same layout as collisionBox, used by touchesAttack. Walkers use it as their sight range and
     * scale it with enlargeAttackBox and shrinkAttackBox.
     */
    public short[] hurtBox;
    public short[] args;
    /**
     * Shared by every actor. updateState reacts to 0, 1 and 2; toggleMode swaps 0 and 2, and warp
     * raises the arrival direction by 8 while it is 2.
     */
    public static int phase;
    public Actor source;
    /**
     * Three-slot ring of a source's past states, allocated only by initFrom; null for actors that
     * move on their own.
     */
    public int[][] history;
    /**
     * Ring write slot for followers. Chest actors reuse it to hold their bit number in
     * GameState.flagBits, assigned in applyAttributes and set in openChest.
     */
    private int writeIndex;
    private int readIndex;
    private int historyCount;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public int targetX;
    public int targetY;
    /**
     * Pixels per tick along the movement axis. updateMoveMode resets it to 8, so any other value
     * has to be assigned after that call.
     */
    public int speed;
    public int velX;
    public int velY;
    /**
     * Ticks a walker has spent inactive since its last battle; reset when a battle starts.
     */
    private int idleTicks;
    /**
     * Patrol rectangle set by initPatrol; one axis always has equal bounds, so a patrol runs along
     * a single line.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * True while a walker pursues the player. Walkers set up through applyAttributes start false
     * with a patrol already laid out.
     */
    private boolean chasing;
    private boolean horizontal;
    public static boolean disabled;
    /**
     * Next free chest bit. Each chest handled by applyAttributes takes the current value and bumps
     * it, so chests are numbered in the order they are processed.
     */
    public static int bitIndex;
    /**
     * Step value given to the actor when toggleMode switches into mode 8.
     */
    public static int lastStep;
    
    /**
     * Bare actor with empty boxes and args and no world or sprite; copyOf fills one of these.
     */
    public Actor()
    {
        this.loop = true;
        this.active = true;
        this.onScreen = true;
        this.screenSpace = false;
        this.collisionBox = new short[0];
        this.hurtBox = new short[0];
        this.args = new short[0];
        this.source = null;
        this.history = null;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.historyCount = 0;
        this.idleTicks = 0;
        this.chasing = true;
        this.horizontal = true;
    }
    
    /**
     * Loads the sprite sheet from resPath. If ImageSet throws, the exception is dropped and sprite
     * stays null. The actor ends neither active nor pending, while the other constructors leave it
     * active.
     */
    public Actor(final String resPath, final int animCount, final boolean loadAll)
    {
        this.loop = true;
        this.active = true;
        this.onScreen = true;
        this.screenSpace = false;
        this.collisionBox = new short[0];
        this.hurtBox = new short[0];
        this.args = new short[0];
        this.source = null;
        this.history = null;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.historyCount = 0;
        this.idleTicks = 0;
        this.chasing = true;
        this.horizontal = true;
        try {
            this.sprite = new ImageSet(resPath, animCount, loadAll);
        }
        catch (Exception ex) {}
        this.pending = false;
        this.active = false;
    }
    
    /**
     * Binds the actor to its scene and otherwise sets the same defaults as the bare constructor.
     */
    public Actor(final Scene world)
    {
        this.loop = true;
        this.active = true;
        this.onScreen = true;
        this.screenSpace = false;
        this.collisionBox = new short[0];
        this.hurtBox = new short[0];
        this.args = new short[0];
        this.source = null;
        this.history = null;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.historyCount = 0;
        this.idleTicks = 0;
        this.chasing = true;
        this.horizontal = true;
        this.world = world;
    }
    
    /**
     * Reads one placement record. The leading short is the record's size in bytes after itself;
     * the fixed fields take 28 bytes, so the rest is read as shorts into args. A size of 34 gives
     * (34 - 28) / 2 = 3 args, and 28 keeps the empty args array.
     */
    public void load(final DataInputStream stream) throws IOException {
        final int argCount = (stream.readShort() - 28) / 2;
        this.typeId = (short)stream.readUnsignedByte();
        this.animIndex = stream.readUnsignedByte();
        // step is read as a signed byte, while typeId and animIndex are unsigned.
        this.step = stream.readByte();
        this.attributes = stream.readInt();
        // These six bits match flag indices 0, 1, 2, 3, 6 and 7 in setFlag and getFlag, which
        // afterwards read and write the booleans rather than these bits.
        this.flipX = ((this.attributes & 0x1) != 0x0);
        this.flipY = ((this.attributes & 0x2) != 0x0);
        this.pending = ((this.attributes & 0x4) != 0x0);
        this.active = ((this.attributes & 0x8) != 0x0);
        this.hideAtEnd = ((this.attributes & 0x40) != 0x0);
        this.screenSpace = ((this.attributes & 0x80) != 0x0);
        stream.skipBytes(1);
        this.posX = stream.readShort();
        this.posY = stream.readShort();
        (this.collisionBox = new short[4])[0] = stream.readShort();
        this.collisionBox[1] = stream.readShort();
        this.collisionBox[2] = stream.readShort();
        // Boxes are stored as x, y, width, height and turned into edges here: a stored -8, -12,
        // 15, 14 becomes left -8, top -12, right 7, bottom 2.
        this.collisionBox[2] += this.collisionBox[0];
        this.collisionBox[3] = stream.readShort();
        this.collisionBox[3] += this.collisionBox[1];
        (this.hurtBox = new short[4])[0] = stream.readShort();
        this.hurtBox[1] = stream.readShort();
        this.hurtBox[2] = stream.readShort();
        this.hurtBox[2] += this.hurtBox[0];
        this.hurtBox[3] = stream.readShort();
        this.hurtBox[3] += this.hurtBox[1];
        // With no extra bytes the empty array from the constructor is kept, so args is an empty
        // array rather than null after load.
        if (argCount != 0) {
            this.args = new short[argCount];
            for (int i = 0; i < argCount; ++i) {
                this.args[i] = stream.readShort();
            }
        }
    }
    
    /**
     * The sprite is shared with the copy, while the boxes and args are copied into new arrays.
     * Fields such as spriteIndex, speed, source and history are left at constructor defaults.
     */
    public Actor copy() {
        return this.copyOf(this);
    }
    
    /**
     * Builds the copy from the argument; the receiver's own fields play no part, so copy simply
     * passes itself.
     */
    public Actor copyOf(final Actor actor) {
        final Actor result = new Actor();
        result.world = actor.world;
        result.typeId = actor.typeId;
        result.sprite = actor.sprite;
        result.animIndex = actor.animIndex;
        result.prevAnimIndex = actor.prevAnimIndex;
        result.frameIndex = actor.frameIndex;
        result.frameId = actor.frameId;
        result.frameTicks = actor.frameTicks;
        result.loop = actor.loop;
        result.animFinished = actor.animFinished;
        result.step = actor.step;
        result.moveMode = actor.moveMode;
        result.attributes = actor.attributes;
        result.flipX = actor.flipX;
        result.flipY = actor.flipY;
        result.active = actor.active;
        result.pending = actor.pending;
        result.onScreen = actor.onScreen;
        result.hideAtEnd = actor.hideAtEnd;
        result.screenSpace = actor.screenSpace;
        result.posX = actor.posX;
        result.posY = actor.posY;
        result.velX = actor.velX;
        result.velY = actor.velY;
        System.arraycopy(actor.collisionBox, 0, result.collisionBox = new short[actor.collisionBox.length], 0, actor.collisionBox.length);
        System.arraycopy(actor.hurtBox, 0, result.hurtBox = new short[actor.hurtBox.length], 0, actor.hurtBox.length);
        System.arraycopy(actor.args, 0, result.args = new short[actor.args.length], 0, actor.args.length);
        return result;
    }
    
    /**
     * Disposes the ImageSet, which copies made by copyOf also point at. Afterwards boxes and args
     * are null, so the actor must not be updated, drawn or tested for contact after this.
     */
    public void release() {
        if (this.sprite != null) {
            this.sprite.dispose();
            this.sprite = null;
        }
        this.collisionBox = null;
        this.hurtBox = null;
        this.args = null;
    }
    
    /**
     * Indices 0, 1, 2, 3, 6 and 7 go to their boolean fields, with 2 and 3 passing through
     * setPending and setActive so their event side effects run. Any other index sets or clears bit
     * 1 << flag of attributes; Java takes int shift distances modulo 32, so flag 40 addresses the
     * same bit as flag 8.
     */
    public void setFlag(final int flag, final boolean value) {
        if (flag == 0) {
            this.flipX = value;
        }
        else if (flag == 1) {
            this.flipY = value;
        }
        else if (flag == 2) {
            this.setPending(value);
        }
        else if (flag == 3) {
            this.setActive(value);
        }
        else if (flag == 6) {
            this.hideAtEnd = value;
        }
        else if (flag == 7) {
            this.screenSpace = value;
        }
        else if (value) {
            this.attributes |= 1 << flag;
        }
        else {
            this.attributes &= ~(1 << flag);
        }
    }
    
    /**
     * Mirrors setFlag: the six mapped indices read booleans, every other index tests the
     * attributes bit, with the same modulo-32 shift distance.
     */
    public boolean getFlag(final int flag) {
        if (flag == 0) {
            return this.flipX;
        }
        if (flag == 1) {
            return this.flipY;
        }
        if (flag == 2) {
            return this.pending;
        }
        if (flag == 3) {
            return this.active;
        }
        if (flag == 6) {
            return this.hideAtEnd;
        }
        if (flag == 7) {
            return this.screenSpace;
        }
        return (this.attributes & 1 << flag) != 0x0;
    }
    
    public void setActive(final boolean active) {
        this.active = active;
        // Only deactivation records the actor into registers 1-3, and only outside battle while the
        // scene is interrupted. No label is jumped to here, unlike setPending.
        if (!active && Battle.instance == null && GameState.currentScene.interrupted) {
            this.world.eventTypeId = this.typeId;
            this.world.eventIndex = this.spriteIndex;
            this.world.eventAnimIndex = this.animIndex;
        }
    }
    
    public void setPending(final boolean pending) {
        this.pending = pending;
        // Clearing pending under the same conditions also jumps the scene to label 11, after
        // registers 1-3 identify this actor.
        if (!pending && Battle.instance == null && GameState.currentScene.interrupted) {
            this.world.eventTypeId = this.typeId;
            this.world.eventIndex = this.spriteIndex;
            this.world.eventAnimIndex = this.animIndex;
            this.world.jumpToLabel(11);
        }
    }
    
    /**
     * Indices at or past the end are ignored; the value is cut to 16 bits, so 70000 is stored as
     * 4464.
     */
    public void setArg(final int index, final int value) {
        if (index >= this.args.length) {
            return;
        }
        this.args[index] = (short)value;
    }
    
    /**
     * Returns -1 past the end, which callers cannot tell apart from a stored -1.
     */
    public short getArg(final int index) {
        if (index >= this.args.length) {
            return -1;
        }
        return this.args[index];
    }
    
    /**
     * Restarts playback unless force is false and the animation is already current. A non-negative
     * index wraps by the animation count, so 13 with 12 animations plays row 1; a negative index
     * is stored as is and frameId keeps its old value. prevAnimIndex records what was playing
     * before.
     */
    public void setAnimation(final int animIndex, final boolean force) {
        if (!force && this.animIndex == animIndex) {
            return;
        }
        this.prevAnimIndex = this.animIndex;
        this.animIndex = animIndex;
        this.frameIndex = 0;
        if (this.animIndex >= 0) {
            this.animIndex %= this.sprite.animations.length;
            // Each entry packs the frame id in its low 10 bits and the frame's duration in ticks
            // in bits 10 to 15.
            this.frameId = (this.sprite.animations[this.animIndex][0] & 0x3FF);
        }
        this.frameTicks = 0;
        this.animFinished = false;
    }
    
    /**
     * Counts one tick and moves to the next entry once frameTicks reaches that entry's duration.
     * For an entry of 0x0C05 the duration is 0x0C05 >> 10 = 3 and the frame id is 5, so the frame
     * shows for three calls after setAnimation. A duration of 0 advances on every call.
     */
    public void advanceFrame() {
        ++this.frameTicks;
        // The tick counter still advances when there is no sprite.
        if (this.sprite == null) {
            return;
        }
        if (this.frameIndex < this.sprite.animations[this.animIndex].length && this.frameTicks >= (this.sprite.animations[this.animIndex][this.frameIndex] & 0xFFFF) >> 10) {
            ++this.frameIndex;
            // Running off the end marks the animation finished. Attribute 0x100 then reports it
            // through label 9, outside battle and only while the scene is interrupted.
            if (this.frameIndex >= this.sprite.animations[this.animIndex].length) {
                this.animFinished = true;
                if ((this.attributes & 0x100) != 0x0 && Battle.instance == null && GameState.currentScene.interrupted) {
                    this.world.eventTypeId = this.typeId;
                    this.world.eventIndex = this.spriteIndex;
                    this.world.eventAnimIndex = this.animIndex;
                    this.world.jumpToLabel(9);
                }
                // Actors marked hideAtEnd hide themselves once their animation ends. Because
                // animFinished is set before the loop check, this happens even for looping
                // animations.
                if (this.hideAtEnd && this.animFinished) {
                    this.setPending(false);
                }
                // Looping rewinds to the first entry. Otherwise frameIndex steps back to the last
                // entry, so the final frame stays up; the end branch then runs again each time
                // that frame's duration elapses, repeating the label 9 report and the hideAtEnd
                // call.
                if (this.loop) {
                    this.frameIndex = 0;
                }
                else {
                    --this.frameIndex;
                }
            }
            this.frameId = (this.sprite.animations[this.animIndex][this.frameIndex] & 0x3FF);
            this.frameTicks = 0;
        }
    }
    
    /**
     * Sum of the durations in the current row, in ticks: durations 3, 3 and 4 give 10. It reads
     * sprite without a null check, so a sprite must be loaded.
     */
    public int totalDuration() {
        int total = 0;
        for (int i = 0; i < this.sprite.animations[this.animIndex].length; ++i) {
            total += ((this.sprite.animations[this.animIndex][i] & 0xFFFF) >> 10);
        }
        return total;
    }
    
    /**
     * The sprite's box arrays are indexed by animation, not by frame, so every frame of a row
     * shares one box.
     */
    public int getFrameLeft(final int anim) {
        return this.sprite.boxLeft[anim];
    }
    
    public int getFrameRight(final int anim) {
        return this.sprite.boxRight[anim];
    }
    
    public int getFrameTop(final int anim) {
        return this.sprite.boxTop[anim];
    }
    
    public int getFrameBottom(final int anim) {
        return this.sprite.boxBottom[anim];
    }
    
    public int getCurLeft() {
        return this.sprite.boxLeft[this.animIndex];
    }
    
    public int getCurRight() {
        return this.sprite.boxRight[this.animIndex];
    }
    
    public int getCurTop() {
        return this.sprite.boxTop[this.animIndex];
    }
    
    public int getCurBottom() {
        return this.sprite.boxBottom[this.animIndex];
    }
    
    /**
     * Width and height come from the current animation's box; left -10 and right 12 give a width
     * of 22.
     */
    public int getCurWidth() {
        return this.getFrameRight(this.animIndex) - this.getFrameLeft(this.animIndex);
    }
    
    public int getCurHeight() {
        return this.getFrameBottom(this.animIndex) - this.getFrameTop(this.animIndex);
    }
    
    /**
     * Screen-space actors are drawn at posX, posY as is; all others are shifted by the offset
     * passed in.
     */
    public void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        int drawX = this.posX;
        int drawY = this.posY;
        if (!this.screenSpace) {
            drawX -= offsetX;
            drawY -= offsetY;
        }
        this.sprite.drawFrame(graphics, drawX, drawY, this.flipX, this.flipY, this.frameId);
    }
    
    /**
     * Redraws the tiles of one layer that overlap this actor's current sprite box, so scenery can
     * cover the actor. A tile is redrawn only if its vertical run of non-empty tiles reaches down
     * to the actor: the walk below stops at the first empty cell or past the map's last row, and
     * lastRow * tileHeight must be at least posY. Each redrawn tile also triggers a full redraw of
     * every image layer of kind 0, from this index on, whose image overlaps that tile.
     */
    public void drawTileLayer(final int layer, final Graphics graphics) {
        final int left = this.posX + this.getCurLeft();
        final int right = this.posX + this.getCurRight();
        final int top = this.posY + this.getCurTop();
        final int bottom = this.posY + this.getCurBottom();
        // Pixel edges become tile coordinates and are clamped into the map, so a box hanging off
        // the edge still scans valid cells.
        final int leftCol = left / this.world.map.tileWidth;
        final int topRow = top / this.world.map.tileHeight;
        final int rightCol = right / this.world.map.tileWidth;
        final int bottomRow = bottom / this.world.map.tileHeight;
        final int minCol = ResourceLoader.clamp(leftCol, 0, this.world.map.columns - 1);
        final int maxCol = ResourceLoader.clamp(rightCol, 0, this.world.map.columns - 1);
        final int minRow = ResourceLoader.clamp(topRow, 0, this.world.map.rows - 1);
        final int maxRow = ResourceLoader.clamp(bottomRow, 0, this.world.map.rows - 1);
        for (int i = minCol; i <= maxCol; ++i) {
            for (int j = minRow; j <= maxRow; ++j) {
                int tileIndex = j * this.world.map.columns + i;
                // Indices past the layer's tile array are skipped.
                if (tileIndex <= this.world.map.tileLayers[layer].tiles.length - 1) {
                    final short tile = this.world.map.tileLayers[layer].tiles[tileIndex];
                    if (tile != -1) {
                        int stop = 0;
                        // The walk starts on this non-empty tile, so lastRow ends at least one row
                        // below j. With tileHeight 16 and non-empty cells in rows 3 to 5 of this
                        // column, starting at row 3, lastRow stops at 6 and the tile is redrawn
                        // while posY is 96 or less.
                        int lastRow = j;
                        // walk down the column until the tile run ends or the map ends
                        while (stop == 0) {
                            if (this.world.map.tileLayers[layer].tiles[tileIndex] == -1) {
                                stop = 1;
                            }
                            else {
                                ++lastRow;
                                if (lastRow >= this.world.map.rows) {
                                    stop = 1;
                                }
                                tileIndex += this.world.map.columns;
                            }
                        }
                        if (lastRow * this.world.map.tileHeight >= this.posY) {
                            // Map pixels minus the map camera give the screen position of the
                            // tile.
                            this.world.map.tileLayers[layer].drawTile(graphics, i * this.world.map.tileWidth - this.world.map.cameraX, j * this.world.map.tileHeight - this.world.map.cameraY, tile);
                            for (int k = layer; k < this.world.map.layerCount; ++k) {
                                final int x = this.world.map.tileLayers[k].x;
                                final int y = this.world.map.tileLayers[k].y;
                                if (this.world.map.tileLayers[k].image != null && this.world.map.tileLayers[k].kind == 0) {
                                    final int width = this.world.map.tileLayers[k].image.getWidth();
                                    final int height = this.world.map.tileLayers[k].image.getHeight();
                                    if (GameScreen.rectsOverlap(i * this.world.map.tileWidth, j * this.world.map.tileHeight, i * this.world.map.tileWidth + this.world.map.tileWidth, j * this.world.map.tileHeight + this.world.map.tileHeight, x, y, x + width, y + height)) {
                                        this.world.map.drawLayer(graphics, k);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Redraws one image layer over the actor, clipped to the actor's current box in screen pixels,
     * when the layer image overlaps that box and its bottom edge lies below posY. The clip is then
     * reset to the whole screen. The layer must have an image, since its size is read before any
     * check.
     */
    public void drawClipped(final int layer, final Graphics graphics) {
        final int left = this.posX + this.getCurLeft();
        final int right = this.posX + this.getCurRight();
        final int top = this.posY + this.getCurTop();
        final int bottom = this.posY + this.getCurBottom();
        final int x = this.world.map.tileLayers[layer].x;
        final int y = this.world.map.tileLayers[layer].y;
        final int width = this.world.map.tileLayers[layer].image.getWidth();
        final int height = this.world.map.tileLayers[layer].image.getHeight();
        if (GameScreen.rectsOverlap(left, top, right, bottom, x, y, x + width, y + height)) {
            if (y + height > this.posY) {
                graphics.setClip(left - this.world.map.cameraX, top - this.world.map.cameraY, right - left, bottom - top);
                graphics.clipRect(left - this.world.map.cameraX, top - this.world.map.cameraY, right - left, bottom - top);
                this.world.map.drawLayer(graphics, layer);
                GameScreen.setClip(graphics, 0, 0, GameState.screen.screenWidth, GameState.screen.screenHeight);
            }
        }
    }
    
    /**
     * Draws with no camera offset, then advances the animation, so the frame on screen is the one
     * chosen on the previous call.
     */
    public void render(final Graphics graphics) {
        this.draw(graphics, 0, 0);
        this.advanceFrame();
    }
    
    /**
     * Starts following source. Each history slot is [x, y, step, moveMode, anim % 8, loop]. Slot
     * 0 is seeded here without its loop entry, so the first playback of it has loop false.
     */
    public void initFrom(final Actor source) {
        this.source = source;
        (this.history = new int[3][6])[0][0] = source.posX;
        this.history[0][1] = source.posY;
        this.history[0][2] = source.step;
        this.history[0][3] = source.moveMode;
        this.history[0][4] = source.animIndex % 8;
        this.loop = source.loop;
        this.step = source.step;
        this.moveMode = source.moveMode;
        this.posX = source.posX;
        this.posY = source.posY;
        this.writeIndex = 0;
        // With a count of 1 and both indices at 0, the next two stepHistory calls fill slots 1 and
        // 2 before any playback starts.
        this.historyCount = 1;
        this.readIndex = 0;
    }
    
    /**
     * Phase 0 re-seeds the history whenever the follower was inactive or off screen. Phase 2 snaps
     * to the source and copies step and moveMode only on the first tick that finds the follower
     * active.
     */
    private void updateState() {
        switch (Actor.phase) {
            default: {
                break;
            }
            case 0: {
                if (!this.active || !this.onScreen) {
                    this.active = true;
                    this.initFrom(this.source);
                    // Taking the source row modulo 8 maps rows 8 and above back into the first
                    // eight; 10 becomes 2.
                    this.setAnimation(this.source.animIndex % 8, true);
                }
                this.stepHistory();
                break;
            }
            case 1: {
                // Phase 1 keeps the follower active and replaying without re-seeding.
                this.active = true;
                this.stepHistory();
                break;
            }
            case 2: {
                // Phase 2 holds the follower on the source. Clearing active here makes the first
                // phase 0 tick afterwards re-seed the history from the source's current state.
                this.posX = this.source.posX;
                this.posY = this.source.posY;
                if (this.active) {
                    this.step = this.source.step;
                    this.moveMode = this.source.moveMode;
                    this.active = false;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Until three states are stored, each call only records the source and the follower does not
     * move. After that, each call applies the oldest slot, then overwrites it with the source's
     * current state and moves readIndex on, so the follower trails by three recorded ticks. With
     * states t0, t1, t2 in slots 0 to 2, on t3 the follower takes t0 and slot 0 becomes t3; on t4
     * it takes t1.
     */
    private void stepHistory() {
        if (this.historyCount < 3) {
            this.writeIndex = (this.writeIndex + 1) % 3;
            this.history[this.writeIndex][0] = this.source.posX;
            this.history[this.writeIndex][1] = this.source.posY;
            this.history[this.writeIndex][2] = this.source.step;
            this.history[this.writeIndex][3] = this.source.moveMode;
            this.history[this.writeIndex][4] = this.source.animIndex % 8;
            this.history[this.writeIndex][5] = (this.source.loop ? 1 : 0);
            ++this.historyCount;
        }
        else {
            this.posX = this.history[this.readIndex][0];
            this.posY = this.history[this.readIndex][1];
            this.step = this.history[this.readIndex][2];
            this.moveMode = this.history[this.readIndex][3];
            this.animIndex = this.history[this.readIndex][4];
            this.loop = (this.history[this.readIndex][5] == 1);
            this.setAnimation(this.animIndex, false);
            this.velX = this.source.velX;
            this.velY = this.source.velY;
            // While the source stands still the follower holds on the same slot with zero velocity
            // and nothing is recorded, so the three-tick gap survives pauses.
            if (this.source.velX == 0 && this.source.velY == 0) {
                this.velX = 0;
                this.velY = 0;
            }
            else {
                this.writeIndex = this.readIndex;
                this.history[this.writeIndex][0] = this.source.posX;
                this.history[this.writeIndex][1] = this.source.posY;
                this.history[this.writeIndex][2] = this.source.step;
                this.history[this.writeIndex][3] = this.source.moveMode;
                this.history[this.writeIndex][4] = this.source.animIndex % 8;
                this.history[this.writeIndex][5] = (this.source.loop ? 1 : 0);
                this.readIndex = (this.readIndex + 1) % 3;
            }
        }
    }
    
    /**
     * Followers only run updateState. Every other actor saves its previous position, which
     * resolveTileCollision uses to size corner slides, then adds its velocity.
     */
    public void updatePosition() {
        if (this.source != null) {
            this.updateState();
            return;
        }
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += this.velX;
        this.posY += this.velY;
        if (this == this.world.player) {
            // The player is clamped so its collision box stays inside the map: with left offset -8
            // and right offset 7, posX runs from 8 to mapWidth - 7.
            this.posX = ResourceLoader.clamp(this.posX, 0 - this.collisionBox[0], this.world.mapWidth - this.collisionBox[2]);
            this.posY = ResourceLoader.clamp(this.posY, 0 - this.collisionBox[1], this.world.mapHeight - this.collisionBox[3]);
        }
        // With this flag set the actor moves toward targetX, targetY: an axis within one velocity
        // step of its target snaps onto it, so posX 100, target 103 and velX 4 land on 103. Motion
        // stops and the flag clears only once both axes match; an axis with zero velocity snaps
        // only if it already matches.
        if (this.getFlag(1024)) {
            if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX)) {
                this.posX = this.targetX;
            }
            if (Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
                this.posY = this.targetY;
            }
            if (this.posX == this.targetX && this.posY == this.targetY) {
                this.velX = 0;
                this.velY = 0;
                this.setFlag(1024, false);
            }
        }
        // Visibility tests the collision box against the screen for screen-space actors and the
        // current animation's sprite box against the camera for all others.
        if (this.screenSpace) {
            this.onScreen = (this.posX + this.collisionBox[2] >= 0 && this.posX + this.collisionBox[0] <= this.world.screenWidth && this.posY + this.collisionBox[3] >= 0 && this.posY + this.collisionBox[1] <= this.world.screenHeight);
        }
        else {
            this.onScreen = (this.posX + this.getCurRight() >= this.world.cameraX && this.posX + this.getCurLeft() <= this.world.cameraX + this.world.screenWidth && this.posY + this.getCurBottom() >= this.world.cameraY && this.posY + this.getCurTop() <= this.world.cameraY + this.world.screenHeight);
        }
    }
    
    public void stopMoving() {
        this.velX = 0;
        this.velY = 0;
    }
    
    /**
     * Overlap of the two collision boxes in map pixels, as decided by GameScreen.rectsOverlap.
     * Unless ignoreMode is set, actors on different moveMode levels never collide. A null actor
     * never collides.
     */
    public boolean collidesWith(final Actor actor, final boolean ignoreMode) {
        if (actor == null) {
            return false;
        }
        final boolean intersects = GameScreen.rectsOverlap(this.posX + this.collisionBox[0], this.posY + this.collisionBox[1], this.posX + this.collisionBox[2], this.posY + this.collisionBox[3], actor.posX + actor.collisionBox[0], actor.posY + actor.collisionBox[1], actor.posX + actor.collisionBox[2], actor.posY + actor.collisionBox[3]);
        if (ignoreMode) {
            return intersects;
        }
        return this.moveMode == actor.moveMode && intersects;
    }
    
    /**
     * The same test applied to the hurtBoxes.
     */
    public boolean touchesAttack(final Actor actor, final boolean ignoreMode) {
        if (actor == null) {
            return false;
        }
        final boolean intersects = GameScreen.rectsOverlap(this.posX + this.hurtBox[0], this.posY + this.hurtBox[1], this.posX + this.hurtBox[2], this.posY + this.hurtBox[3], actor.posX + actor.hurtBox[0], actor.posY + actor.hurtBox[1], actor.posX + actor.hurtBox[2], actor.posY + actor.hurtBox[3]);
        if (ignoreMode) {
            return intersects;
        }
        return this.moveMode == actor.moveMode && intersects;
    }
    
    /**
     * Sets up role state from attribute bits after loading. The 0x20 bit stores this actor in
     * world.party at args[0] and gives it a fixed body box; updateMoveMode then runs for every
     * actor. The role branches after it are exclusive, checked in the order 0x800, 0x1000, 0x4000.
     */
    public void applyAttributes() {
        if ((this.attributes & 0x20) != 0x0) {
            this.world.party[this.args[0]] = this;
            this.speed = 8;
            this.collisionBox[0] = -8;
            this.collisionBox[1] = -12;
            this.collisionBox[2] = 7;
            this.collisionBox[3] = 2;
        }
        // updateMoveMode resets speed to 8, so the walker's speed of 2 has to be set after this
        // call.
        this.updateMoveMode();
        // Walkers patrol at speed 2 with a 64-pixel-square sight box centred on their position;
        // initPatrol reads speed, so speed is set first.
        if ((this.attributes & 0x800) != 0x0) {
            this.speed = 2;
            this.chasing = false;
            this.initPatrol();
            this.hurtBox[0] = -32;
            this.hurtBox[1] = -32;
            this.hurtBox[2] = 32;
            this.hurtBox[3] = 32;
        }
        else if ((this.attributes & 0x1000) != 0x0) {
            // A chest whose bit is already set in the current slotIndex entry of
            // GameState.flagBits starts in its opened row: 0 becomes 1 and 2 becomes 3.
            if ((GameState.flagBits[GameState.slotIndex] & 1 << Actor.bitIndex) != 0x0) {
                if (this.animIndex == 0) {
                    this.animIndex = 1;
                }
                else if (this.animIndex == 2) {
                    this.animIndex = 3;
                }
            }
            // The chest keeps its bit number in writeIndex, which openChest sets when the chest
            // opens.
            this.writeIndex = Actor.bitIndex;
            ++Actor.bitIndex;
        }
        else if ((this.attributes & 0x4000) != 0x0) {
            // The partner gets hideAtEnd so that it hides when its animation ends; see advanceFrame.
            this.world.partner = this;
            this.hideAtEnd = true;
        }
    }
    
    /**
     * Does nothing while paused. The player only reads input. Every other actor first raises touch
     * events, then runs just one role, taken from the first attribute bit present in the order
     * 0x800, 0x20000, 0x1000, 0x2000, 0x8000, 0x10000, 0x80000.
     */
    public void updateBehavior() {
        if (GameScreen.paused) {
            return;
        }
        if (this == this.world.player) {
            this.handleInput();
            return;
        }
        this.checkTouchEvents();
        if ((this.attributes & 0x800) != 0x0) {
            this.updateWalker();
        }
        else if ((this.attributes & 0x20000) != 0x0) {
            this.pickUpItem();
        }
        else if ((this.attributes & 0x1000) != 0x0) {
            this.openChest();
        }
        else if ((this.attributes & 0x2000) != 0x0) {
            this.readSign();
        }
        else if ((this.attributes & 0x8000) != 0x0) {
            this.enterDoor();
        }
        else if ((this.attributes & 0x10000) != 0x0) {
            this.resolvePlayerTouch();
        }
        else if ((this.attributes & 0x80000) != 0x0) {
            this.warp();
        }
    }
    
    /**
     * On body contact with the player, on any level, changes scene using args 0 to 3 as scene id,
     * destination x, destination y and direction. In phase 2 the direction is raised by 8 before
     * being passed on.
     */
    public void warp() {
        if (this.collidesWith(this.world.player, true)) {
            final short sceneId = this.args[0];
            final short destX = this.args[1];
            final short destY = this.args[2];
            int direction = this.args[3];
            if (Scene.linkedSprite != null && this != Scene.linkedSprite) {}
            if (Actor.phase == 2) {
                direction += 8;
            }
            GameState.changeScene(sceneId, destX, destY, direction);
        }
    }
    
    /**
     * Body contact with the player raises label 4 and hurtBox contact raises label 5, both
     * ignoring levels; both can fire in one call, 4 first.
     */
    public void checkTouchEvents() {
        if (this.collidesWith(this.world.player, true)) {
            this.world.eventTypeId = this.typeId;
            this.world.eventIndex = this.spriteIndex;
            this.world.eventAnimIndex = this.animIndex;
            this.world.jumpToLabel(4);
        }
        if (this.touchesAttack(this.world.player, true)) {
            this.world.eventTypeId = this.typeId;
            this.world.eventIndex = this.spriteIndex;
            this.world.eventAnimIndex = this.animIndex;
            this.world.jumpToLabel(5);
        }
        // Actors with 0x100 also test every other visible, pending 0x100 actor, filling the other
        // registers with its identity before raising label 6 for body contact or 7 for hurtBox
        // contact. This actor itself need not be pending.
        if ((this.attributes & 0x100) != 0x0) {
            for (int i = 0; i < this.world.visibleCount; ++i) {
                if (this.world.visibleSprites[i] != null && this.world.visibleSprites[i].pending && (this.world.visibleSprites[i].attributes & 0x100) != 0x0 && this.world.visibleSprites[i] != this) {
                    if (this.collidesWith(this.world.visibleSprites[i], true)) {
                        this.world.eventTypeId = this.typeId;
                        this.world.eventIndex = this.spriteIndex;
                        this.world.eventAnimIndex = this.animIndex;
                        this.world.otherTypeId = this.world.visibleSprites[i].typeId;
                        this.world.otherIndex = this.world.visibleSprites[i].spriteIndex;
                        this.world.otherAnimIndex = this.world.visibleSprites[i].animIndex;
                        this.world.jumpToLabel(6);
                    }
                    if (this.touchesAttack(this.world.visibleSprites[i], true)) {
                        this.world.eventTypeId = this.typeId;
                        this.world.eventIndex = this.spriteIndex;
                        this.world.eventAnimIndex = this.animIndex;
                        this.world.otherTypeId = this.world.visibleSprites[i].typeId;
                        this.world.otherIndex = this.world.visibleSprites[i].spriteIndex;
                        this.world.otherAnimIndex = this.world.visibleSprites[i].animIndex;
                        this.world.jumpToLabel(7);
                    }
                }
            }
        }
    }
    
    /**
     * While inactive after a battle the walker stands still and counts ticks; only a walker whose
     * args[0] is 1 becomes active again, after 300 ticks.
     */
    public void updateWalker() {
        if (!this.active) {
            this.velX = 0;
            this.velY = 0;
            ++this.idleTicks;
            if (this.idleTicks >= 300 && this.args[0] == 1) {
                this.active = true;
            }
            return;
        }
        // While patrolling (chasing false), position is clamped to the patrol box. This lands it
        // exactly on a bound, which is what makes the equality tests at the patrol ends fire.
        if (!this.chasing) {
            this.posX = ResourceLoader.clamp(this.posX, this.minX, this.maxX);
            this.posY = ResourceLoader.clamp(this.posY, this.minY, this.maxY);
        }
        this.resolveTileCollision();
        // Contact on the same level starts a battle, provided args holds at least the default
        // enemy group. The walker goes inactive and its idle count restarts.
        if (this.active && this.collidesWith(this.world.player, false) && this.args.length >= 2) {
            this.idleTicks = 0;
            this.active = false;
            short enemyGroup = this.args[1];
            // args[1] is the default enemy group; args[3] replaces it once GameState.vars[0]
            // reaches args[2].
            if (this.args.length >= 4 && this.args[2] <= GameState.vars[0]) {
                enemyGroup = this.args[3];
            }
            GameState.currentScene.fadeFlash(GameState.graphics, 5, 0);
            GameState.tipIndex = ResourceLoader.randomRange(0, GameState.tips.length - 1);
            CharacterMenu.setProgress(5);
            final Battle battle = new Battle();
            // A result of 2 from runBattle sends the game to scene 0 with -1 for position and
            // direction; any other result runs label 12 and checks the level achievement, counting
            // a win and checking the win achievement only when battleResult is 1.
            if (2 == battle.runBattle(enemyGroup, 1, 0, true, -2)) {
                GameState.changeScene(0, -1, -1, -1);
            }
            else {
                this.world.jumpToLabel(12);
                if (Battle.battleResult == 1) {
                    ++GameState.battleWins;
                    CharacterMenu.showAchievementReward(2, ResourceLoader.indexOf(GameState.battleWins, GameState.winTitles));
                }
                CharacterMenu.showAchievementReward(0, ResourceLoader.indexOf(GameState.party.members[0].level, GameState.levelTitles));
            }
            if (Battle.battleResult != 2) {
                GameState.currentScene.setupParty();
            }
            return;
        }
        // Seeing the player on the same level starts a chase: on the first such tick the sight box
        // grows by half and speed rises to 6, then each tick aims the velocity at the player.
        // Losing sight reverses both and lays out a new patrol around the current spot.
        if (this.touchesAttack(this.world.player, false)) {
            if (!this.chasing) {
                this.chasing = true;
                this.enlargeAttackBox();
                this.speed = 6;
            }
            this.setVelocityToward(this.posX - this.world.player.posX, this.posY - this.world.player.posY);
        }
        else {
            if (this.chasing) {
                this.chasing = false;
                this.shrinkAttackBox();
                this.speed = 2;
                this.initPatrol();
            }
            // Only the patrol axis is checked, and its velocity flips sign on reaching either
            // bound.
            if (this.horizontal) {
                if (this.posX == this.minX || this.posX == this.maxX) {
                    this.velX *= -1;
                }
            }
            else if (this.posY == this.minY || this.posY == this.maxY) {
                this.velY *= -1;
            }
        }
    }
    
    /**
     * Picks a random axis and a half-length from randomRange(16, 24), centres the patrol line on
     * the current position and starts at speed in a random direction, so speed must be set before
     * the call. At posX 100 with half-length 20 the line runs from 80 to 120.
     */
    private void initPatrol() {
        this.horizontal = (ResourceLoader.randomRange(0, 1) == 0);
        final int range = ResourceLoader.randomRange(16, 24);
        if (this.horizontal) {
            this.minY = (this.maxY = this.posY);
            this.minX = this.posX - range;
            this.maxX = this.posX + range;
            final int dirX = (ResourceLoader.randomRange(0, 1) == 0) ? 1 : -1;
            this.velY = 0;
            this.velX = dirX * this.speed;
        }
        else {
            this.minX = (this.maxX = this.posX);
            this.minY = this.posY - range;
            this.maxY = this.posY + range;
            final int dirY = (ResourceLoader.randomRange(0, 1) == 0) ? 1 : -1;
            this.velX = 0;
            this.velY = dirY * this.speed;
        }
    }
    
    /**
     * dx and dy are this actor's position minus the target's, so a positive value yields negative
     * velocity, toward the target. speed is split in proportion to the distances: speed 6, dx 30,
     * dy 10 give speedX 6 * 30 / 40 = 4 and speedY 2, so velocity -4, -2. speedY takes what
     * division leaves, so the parts sum to speed. When both distances are 0, each axis gets full
     * speed in the positive direction.
     */
    private void setVelocityToward(final int dx, final int dy) {
        final int absX = Math.abs(dx);
        final int absY = Math.abs(dy);
        int speedX = this.speed;
        int speedY = this.speed;
        if (absX != 0 || absY != 0) {
            speedX = this.speed * absX / (absX + absY);
            speedY = this.speed - speedX;
        }
        this.velX = ((dx > 0) ? -1 : 1) * speedX;
        this.velY = ((dy > 0) ? -1 : 1) * speedY;
    }
    
    /**
     * Scales each edge by 3/2, truncating toward zero: 32 becomes 48 and shrinkAttackBox brings it
     * back to 32, while -7 becomes -10 and shrinks back to -6.
     */
    private void enlargeAttackBox() {
        this.hurtBox[0] *= 3;
        this.hurtBox[1] *= 3;
        this.hurtBox[2] *= 3;
        this.hurtBox[3] *= 3;
        this.hurtBox[0] /= 2;
        this.hurtBox[1] /= 2;
        this.hurtBox[2] /= 2;
        this.hurtBox[3] /= 2;
    }
    
    /**
     * Scales each edge by 2/3 with the same truncation toward zero; 48 returns to 32.
     */
    private void shrinkAttackBox() {
        this.hurtBox[0] *= 2;
        this.hurtBox[1] *= 2;
        this.hurtBox[2] *= 2;
        this.hurtBox[3] *= 2;
        this.hurtBox[0] /= 3;
        this.hurtBox[1] /= 3;
        this.hurtBox[2] /= 3;
        this.hurtBox[3] /= 3;
    }
    
    /**
     * args: [0] good id, [1] its count, [2] item id, [3] its count, [4] gold (0 or less means
     * randomRange(5, 20)), [5] nonzero means locked unless GameState.stealUnlocked. Only closed
     * animations 0 and 2 respond.
     */
    public void openChest() {
        // The partner actor appears on contact only while the chest shows a closed row.
        if (this.collidesWith(this.world.player, true)) {
            if (this.animIndex == 0 || this.animIndex == 2) {
                this.world.player.showPartner(0);
            }
            // Key code 256 acts on the chest; inputCooldownPending is raised on every press,
            // including presses on an opened chest.
            if (GameScreen.isPressed(256)) {
                CharacterMenu.inputCooldownPending = true;
                if (this.animIndex == 0 || this.animIndex == 2) {
                    // A locked chest shows its message, calls world.unlockSteal and stays closed.
                    if (this.args[5] != 0 && !GameState.stealUnlocked) {
                        CharacterMenu.drawMessageBox(GameState.graphics, "箱子是锁着的", 15, 1);
                        this.world.unlockSteal();
                        return;
                    }
                    int gold = this.args[4];
                    if (this.args[4] <= 0) {
                        gold = ResourceLoader.randomRange(5, 20);
                    }
                    this.setAnimation((this.animIndex == 0) ? 1 : 3, true);
                    // Setting the chest's bit records it as opened, which applyAttributes reads to
                    // show it in its opened row when it runs for this chest again.
                    GameState.flagBits[GameState.slotIndex] |= 1 << this.writeIndex;
                    // The popup receives the raw args and the final gold before anything is added;
                    // an id of -1 or a count of 0 or less skips that part of the reward.
                    CharacterMenu.showRewardPopup(this.args[0], this.args[1], this.args[2], this.args[3], gold);
                    if (this.args[0] != -1 && this.args[1] > 0) {
                        GameState.party.addGood(this.args[0], this.args[1]);
                    }
                    if (this.args[2] != -1 && this.args[3] > 0) {
                        GameState.party.addItem(this.args[2], this.args[3]);
                    }
                    GameState.party.addGold(gold);
                    // The opened-chest count is looked up in GameState.chestLimits for the
                    // achievement check.
                    ++GameState.chestsOpened;
                    CharacterMenu.showAchievementReward(1, ResourceLoader.indexOf(GameState.chestsOpened, GameState.chestLimits));
                }
            }
        }
    }
    
    /**
     * On contact shows partner row 3, and on key 256 grants by args[0]: 1 adds args[1] gold, 2
     * adds one good with id args[1], 3 adds one item with id args[1], each with a message. Any
     * other kind returns before pending is cleared, so the pickup stays.
     */
    public void pickUpItem() {
        if (this.collidesWith(this.world.player, true)) {
            this.world.player.showPartner(3);
            if (GameScreen.isPressed(256)) {
                CharacterMenu.inputCooldownPending = true;
                if (this.args[0] == 1) {
                    CharacterMenu.drawMessageBox(GameState.graphics, "获得 " + this.args[1] + " 两银子", 15, 1);
                    GameState.party.addGold(this.args[1]);
                }
                else if (this.args[0] == 2) {
                    GameState.party.addGood(this.args[1], 1);
                    final String name = ItemRegistry.itemTable[this.args[1]][0];
                    CharacterMenu.drawMessageBox(GameState.graphics, "获得 " + name, 15, 1);
                }
                else {
                    if (this.args[0] != 3) {
                        return;
                    }
                    GameState.party.addItem(this.args[1], 1);
                    final String name = ItemRegistry.consumableTable[this.args[1]][0];
                    CharacterMenu.drawMessageBox(GameState.graphics, "获得 " + name, 15, 1);
                }
                // Clearing pending directly, not through setPending, hides the pickup without the
                // label 11 jump.
                this.pending = false;
            }
        }
    }
    
    /**
     * On contact queues string args[0] through Scene.pendingText, but only when args is non-empty
     * and that string has text.
     */
    public void readSign() {
        if (this.collidesWith(this.world.player, true)) {
            this.world.player.showPartner(0);
            if (this.args.length > 0 && this.world.strings[this.args[0]].length() > 0) {
                Scene.pendingText = this.args[0];
            }
        }
    }
    
    /**
     * Requires contact on the same level. The partner actor is placed above the door itself, since
     * showPartner is called on this actor rather than on the player.
     */
    public void enterDoor() {
        if (this.collidesWith(this.world.player, false)) {
            this.showPartner(3);
            if (GameScreen.canAcceptInput()) {
                GameState.nudgeValue(1);
            }
        }
    }
    
    /**
     * active follows the overlap on each call; while there is no overlap, setActive(false)
     * rewrites the event registers on every call that meets its conditions.
     */
    public void resolvePlayerTouch() {
        this.setActive(this.collidesWith(this.world.player, true));
    }
    
    /**
     * Places the scene's partner actor 25 pixels above this actor and plays the given row looped.
     * It does nothing while the partner is pending, so the row is not restarted every tick; the
     * partner's hideAtEnd clears pending when the row ends, allowing the next call. world.partner
     * must be set.
     */
    public void showPartner(final int anim) {
        if (this.world.partner.pending) {
            return;
        }
        this.world.partner.setAnimation(anim, true);
        this.world.partner.pending = true;
        this.world.partner.active = true;
        this.world.partner.loop = true;
        this.world.partner.posX = this.posX;
        this.world.partner.posY = this.posY - 25;
    }
    
    /**
     * Tile collision runs first, while velX and velY still hold the last movement, because
     * resolveTileCollision uses their signs to pick the side to push out of. Velocity is then
     * rebuilt from the keys.
     */
    public void handleInput() {
        this.resolveTileCollision();
        this.velX = 0;
        this.velY = 0;
        // One direction applies per tick, in the priority key 1 (negative y), 16 (positive y), 64
        // (negative x), 4 (positive x); rows 4 to 7 are used normally and rows 8 to 11 on level 8.
        if (GameScreen.isPressed(1) || GameScreen.isHeld(1)) {
            this.velX = 0;
            this.velY = -this.speed;
            this.loop = true;
            if (this.moveMode == 8) {
                this.setAnimation(8, false);
            }
            else {
                this.setAnimation(4, false);
            }
        }
        else if (GameScreen.isPressed(16) || GameScreen.isHeld(16)) {
            this.velX = 0;
            this.velY = this.speed;
            this.loop = true;
            if (this.moveMode == 8) {
                this.setAnimation(9, false);
            }
            else {
                this.setAnimation(5, false);
            }
        }
        else if (GameScreen.isPressed(64) || GameScreen.isHeld(64)) {
            this.velY = 0;
            this.velX = -this.speed;
            this.loop = true;
            if (this.moveMode == 8) {
                this.setAnimation(10, false);
            }
            else {
                this.setAnimation(6, false);
            }
        }
        else if (GameScreen.isPressed(4) || GameScreen.isHeld(4)) {
            this.velY = 0;
            this.velX = this.speed;
            this.loop = true;
            if (this.moveMode == 8) {
                this.setAnimation(11, false);
            }
            else {
                this.setAnimation(7, false);
            }
        }
        else {
            // With no key held the row falls back to its standing form: the block of eight is kept
            // and the index taken modulo 4, so 6 becomes 2 while 9 stays 9.
            this.setAnimation((this.animIndex >> 3 << 3) + this.animIndex % 4, false);
        }
    }
    
    /**
     * Switches modes when world.checkFlight allows. Entering sets phase 2, level 8, step lastStep
     * and speed 10, and moves party[0] eight rows on. Leaving needs updateMoveMode to find a
     * usable cell; then phase 0, step 1 and speed 8 are restored, party[0] goes eight rows back
     * and setupParty rebuilds the party.
     */
    public void toggleMode() {
        if (!this.world.checkFlight()) {
            return;
        }
        if (Actor.phase == 0) {
            Actor.phase = 2;
            this.moveMode = 8;
            this.step = Actor.lastStep;
            this.speed = 10;
            this.world.party[0].setAnimation(this.animIndex + 8, false);
            for (int i = 1; i < GameState.party.memberCount; ++i) {}
        }
        else if (this.updateMoveMode()) {
            Actor.phase = 0;
            this.step = 1;
            this.speed = 8;
            // Adding the animation count before the modulo keeps the index non-negative: with 12
            // rows, 10 becomes 2 and 3 becomes 7.
            this.world.party[0].setAnimation((this.animIndex - 8 + this.sprite.animations.length) % this.sprite.animations.length, true);
            this.world.setupParty();
        }
    }
    
    /**
     * Scans the cells under the collision box column by column and returns 0 at the first 0 cell;
     * otherwise it returns the last cell scanned, the bottom-right of the clamped range. Without a
     * map or collision layer it returns 8, which updateMoveMode turns into level 0.
     */
    private int getTileUnder() {
        if (this.world.map == null || this.world.map.collision == null) {
            return 8;
        }
        final int left = this.posX + this.collisionBox[0];
        final int right = this.posX + this.collisionBox[2];
        final int top = this.posY + this.collisionBox[1];
        final int bottom = this.posY + this.collisionBox[3];
        final int leftCol = left / this.world.map.tileWidth;
        final int topRow = top / this.world.map.tileHeight;
        final int rightCol = right / this.world.map.tileWidth;
        final int bottomRow = bottom / this.world.map.tileHeight;
        byte cell = -1;
        final int minCol = ResourceLoader.clamp(leftCol, 0, this.world.map.columns - 1);
        final int maxCol = ResourceLoader.clamp(rightCol, 0, this.world.map.columns - 1);
        final int minRow = ResourceLoader.clamp(topRow, 0, this.world.map.rows - 1);
        final int maxRow = ResourceLoader.clamp(bottomRow, 0, this.world.map.rows - 1);
        for (int i = minCol; i <= maxCol; ++i) {
            for (int j = minRow; j <= maxRow; ++j) {
                if ((cell = this.world.map.collision.cells[j * this.world.map.columns + i]) == 0) {
                    return cell;
                }
            }
        }
        return cell;
    }
    
    /**
     * Resets speed, then derives the level from the cell under the actor: 8 and up give (cell - 8)
     * * 2, 4 to 7 give (cell - 4) * 2, so 9 and 5 both give level 2. A cell below 4, or step 0,
     * changes nothing and returns false.
     */
    public boolean updateMoveMode() {
        this.speed = 8;
        if (this.step == 0) {
            return false;
        }
        final int tileUnder = this.getTileUnder();
        if (tileUnder >= 8) {
            this.moveMode = (tileUnder - 8) * 2;
            return true;
        }
        if (tileUnder >= 4) {
            this.moveMode = (tileUnder - 4) * 2;
            return true;
        }
        return false;
    }
    
    /**
     * Level 8 ignores tiles. Otherwise the first cell between 4 and 7, found column by column,
     * sets the level to (cell - 4) * 2. Then every blocking cell under the box pushes the box out
     * on the side the actor is moving toward; a cell blocks when it is 0, when it is 9 on level 0,
     * or when it is 8 on level 2.
     */
    public void resolveTileCollision() {
        if (this.moveMode == 8) {
            return;
        }
        final int left = this.posX + this.collisionBox[0];
        final int right = this.posX + this.collisionBox[2];
        final int top = this.posY + this.collisionBox[1];
        final int bottom = this.posY + this.collisionBox[3];
        final int tileWidth = this.world.map.tileWidth;
        final int tileHeight = this.world.map.tileHeight;
        final int columns = this.world.map.columns;
        final int leftCol = left / tileWidth;
        final int topRow = top / tileHeight;
        final int rightCol = right / tileWidth;
        final int bottomRow = bottom / tileHeight;
        final int minCol = ResourceLoader.clamp(leftCol, 0, columns - 1);
        final int maxCol = ResourceLoader.clamp(rightCol, 0, columns - 1);
        final int minRow = ResourceLoader.clamp(topRow, 0, this.world.map.rows - 1);
        final int maxRow = ResourceLoader.clamp(bottomRow, 0, this.world.map.rows - 1);
        modeScan:
        for (int col = minCol; col <= maxCol; ++col) {
            for (int row = minRow; row <= maxRow; ++row) {
                final byte cell = this.world.map.collision.cells[row * columns + col];
                if (cell >= 4 && cell < 8) {
                    this.moveMode = cell - 4 << 1;
                    break modeScan;
                }
            }
        }
        // bits: 1 = top, 2 = bottom, 4 = left, 8 = right side blocked
        int blocked = 0;
        for (int col = minCol; col <= maxCol; ++col) {
            for (int row = minRow; row <= maxRow; ++row) {
                final byte cell = this.world.map.collision.cells[row * columns + col];
                if (cell == 0 || (this.moveMode == 0 && cell == 9) || (this.moveMode == 2 && cell == 8)) {
                    if (col == minCol && this.velX < 0) {
                        // Moving left into the leftmost column puts the left edge on the next
                        // column's start: tileWidth 16, left offset -8 and minCol 3 give posX 72
                        // and a left edge of 64. Right and bottom pushes leave the edge one pixel
                        // short of the blocking column or row.
                        this.posX = (col + 1) * tileWidth - this.collisionBox[0];
                        blocked |= 0x4;
                    }
                    if (col == maxCol && this.velX > 0) {
                        this.posX = col * tileWidth - this.collisionBox[2] - 1;
                        blocked |= 0x8;
                    }
                    if (row == minRow && this.velY < 0) {
                        this.posY = (row + 1) * tileHeight - this.collisionBox[1];
                        blocked |= 0x1;
                    }
                    if (row == maxRow && this.velY > 0) {
                        this.posY = row * tileHeight - this.collisionBox[3] - 1;
                        blocked |= 0x2;
                    }
                }
            }
        }
        // slide around a blocked corner when the neighbouring corner cell is free
        if ((blocked & 0x4) != 0x0) {
            // Free here means -1, or the cell that blocks the other level. The slide uses the
            // speed not spent moving sideways: speed 8 with a net horizontal shift of 2 from prevX
            // slides 6 pixels, bounded so the bottom edge does not rise above row minRow's last
            // pixel line. Only the first applicable slide runs, in the order left, right, top,
            // bottom.
            final byte cell = this.world.map.collision.cells[minRow * columns + minCol];
            if (cell == -1 || (this.moveMode == 0 && cell == 8) || (this.moveMode == 2 && cell == 9)) {
                this.posY -= this.speed - Math.abs(this.posX - this.prevX);
                this.posY = Math.max((minRow + 1) * tileHeight - this.collisionBox[3] - 1, this.posY);
                return;
            }
            final byte otherCell = this.world.map.collision.cells[maxRow * columns + minCol];
            if (otherCell == -1 || (this.moveMode == 0 && otherCell == 8) || (this.moveMode == 2 && otherCell == 9)) {
                this.posY += this.speed - Math.abs(this.posX - this.prevX);
                this.posY = Math.min(maxRow * tileHeight - this.collisionBox[1] + 1, this.posY);
                return;
            }
        }
        if ((blocked & 0x8) != 0x0) {
            final byte cell = this.world.map.collision.cells[minRow * columns + maxCol];
            if (cell == -1 || (this.moveMode == 0 && cell == 8) || (this.moveMode == 2 && cell == 9)) {
                this.posY -= this.speed - Math.abs(this.posX - this.prevX);
                this.posY = Math.max((minRow + 1) * tileHeight - this.collisionBox[3] - 1, this.posY);
                return;
            }
            final byte otherCell = this.world.map.collision.cells[maxRow * columns + maxCol];
            if (otherCell == -1 || (this.moveMode == 0 && otherCell == 8) || (this.moveMode == 2 && otherCell == 9)) {
                this.posY += this.speed - Math.abs(this.posX - this.prevX);
                this.posY = Math.min(maxRow * tileHeight - this.collisionBox[1] + 1, this.posY);
                return;
            }
        }
        // Vertical blocks slide horizontally the same way, using the distance moved since prevY.
        if ((blocked & 0x1) != 0x0) {
            final byte cell = this.world.map.collision.cells[minRow * columns + minCol];
            if (cell == -1 || (this.moveMode == 0 && cell == 8) || (this.moveMode == 2 && cell == 9)) {
                this.posX -= this.speed - Math.abs(this.posY - this.prevY);
                this.posX = Math.max(this.posX, (minCol + 1) * tileWidth - this.collisionBox[2] - 1);
                return;
            }
            final byte otherCell = this.world.map.collision.cells[minRow * columns + maxCol];
            if (otherCell == -1 || (this.moveMode == 0 && otherCell == 8) || (this.moveMode == 2 && otherCell == 9)) {
                this.posX += this.speed - Math.abs(this.posY - this.prevY);
                this.posX = Math.min(this.posX, maxCol * tileWidth - this.collisionBox[0] + 1);
                return;
            }
        }
        if ((blocked & 0x2) != 0x0) {
            final byte cell = this.world.map.collision.cells[maxRow * columns + minCol];
            if (cell == -1 || (this.moveMode == 0 && cell == 8) || (this.moveMode == 2 && cell == 9)) {
                this.posX -= this.speed - Math.abs(this.posY - this.prevY);
                this.posX = Math.max(this.posX, (minCol + 1) * tileWidth - this.collisionBox[2] - 1);
                return;
            }
            final byte otherCell = this.world.map.collision.cells[maxRow * columns + maxCol];
            if (otherCell == -1 || (this.moveMode == 0 && otherCell == 8) || (this.moveMode == 2 && otherCell == 9)) {
                this.posX += this.speed - Math.abs(this.posY - this.prevY);
                this.posX = Math.min(this.posX, maxCol * tileWidth - this.collisionBox[0] + 1);
                return;
            }
        }
    }
    
    /**
     * Plays anim, sets hideAtEnd and loop, places the actor, then makes it pending and active
     * directly, without the event side effects of setPending and setActive.
     */
    public void setState(final int anim, final boolean force, final boolean hideAtEnd, final boolean loop, final boolean active, final int posX, final int posY) {
        this.setAnimation(anim, force);
        this.hideAtEnd = hideAtEnd;
        this.loop = loop;
        this.posX = posX;
        this.posY = posY;
        this.pending = true;
        this.active = true;
    }
    
    /**
     * Text without a leading "(" is false. The parenthesised code is matched against
     * GameState.vars[args[1]], then the one-digit ranges after it, each low and high before a "]",
     * as in "(0)[3-5]" or "(0)[35][79]".
     */
    public boolean checkCondition() {
        // args[1] picks the variable tested and args[0] the scene string holding the condition.
        final int value = GameState.vars[this.args[1]];
        final String text = this.world.strings[this.args[0]].trim();
        if (!text.startsWith("(")) {
            return false;
        }
        // The text needs a ')' after the '(' or substring throws.
        final String code = new String(text.substring(1, text.indexOf(")")));
        if (ResourceLoader.contains(value, ResourceLoader.parseCode(code))) {
            return true;
        }
        // Skips '(', the code, ')' and '[' to land on the first range's low digit. For "(0)[3-5]"
        // pos is 4 ('3'), the ']' is at 7 and the high digit at 6 ('5'); pos then becomes 9, past
        // the end.
        int pos = code.length() + 3;
        int close = 0;
        for (; pos < text.length(); pos = close + 2) {
            close = pos;
            for (int index = pos; index < text.length(); ++index) {
                if (text.charAt(index) == ']') {
                    close = index;
                    break;
                }
            }
            // Only the first and last characters inside each bracket count, and each must be a
            // digit or parseInt throws.
            final int low = Integer.parseInt("" + text.charAt(pos));
            final int high = Integer.parseInt("" + text.charAt(close - 1));
            if (value >= low && value <= high) {
                return true;
            }
        }
        return false;
    }
    
    static {
        // Starts in phase 0 with chest numbering from 0; lastStep 2 is the step used when mode 8
        // begins.
        Actor.phase = 0;
        Actor.disabled = false;
        Actor.bitIndex = 0;
        Actor.lastStep = 2;
    }
}
