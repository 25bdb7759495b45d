import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterMenu
{
    public static int   backgroundColor;
    public static int   lineLeft;
    public static int   itemIndex;
    public static int   damageCap;
    public static GameScreen  screen;
    private static Graphics graphics;
    public static final int  panelWidth;
    public static final int  panelHeight;
    public static final int  panelX;
    public static final int  panelY;
    public static boolean    enabled;
    private static Image    bannerImage;
    public static int   actionCounter;

    private static short particleCount2;
    private static int[] bounds;
    private static short[][] mapLayers;
    private static int particleCount;
    private static int hitCount;
    private static int dodgeCount;
    private static int critCount;
    private static int angle;

  /**
   * hitCount picks the motion. Mode 3 drifts and respawns on leaving the box. Modes 0, 1, 2, 6 and
   * 7 drift, each with its own respawn rules. Mode 4 is a rotating ring and mode 5 a mirrored
   * spiral. mapLayers[i] holds x, y, dx and dy; bounds holds x, y, width and height; a particle
   * counts as 10 pixels square.
   */
  private static void drawParticles(final Graphics g, final int baseAngle) {
      final Image particleImage = Utils.getImage("/u_lizi.png");
      for (int i = 0; i < CharacterMenu.particleCount; ++i) {
          switch (CharacterMenu.hitCount) {
              case 3: {
                  CharacterMenu.mapLayers[i][0] += CharacterMenu.mapLayers[i][2];
                  CharacterMenu.mapLayers[i][1] += CharacterMenu.mapLayers[i][3];
                  if (CharacterMenu.mapLayers[i][0] < CharacterMenu.bounds[0] || CharacterMenu.mapLayers[i][1] < CharacterMenu.bounds[1] || CharacterMenu.mapLayers[i][0] + 10 > CharacterMenu.bounds[0] + CharacterMenu.bounds[2] || CharacterMenu.mapLayers[i][1] + 10 > CharacterMenu.bounds[1] + CharacterMenu.bounds[3]) {
                      resetParticle(i);
                      continue;
                  }
                  break;
              }
              case 0:
              case 1:
              case 2:
              case 6:
              case 7: {
                  CharacterMenu.mapLayers[i][0] += CharacterMenu.mapLayers[i][2];
                  // In mode 2 a particle in the lower half of the box rises 3 pixels a frame
                  // instead of using its own dy.
                  if (2 == CharacterMenu.hitCount && CharacterMenu.mapLayers[i][1] > CharacterMenu.bounds[1] + CharacterMenu.bounds[3] / 2) {
                      CharacterMenu.mapLayers[i][1] -= 3;
                  } else {
                      CharacterMenu.mapLayers[i][1] += CharacterMenu.mapLayers[i][3];
                  }
                  if (CharacterMenu.mapLayers[i][0] < CharacterMenu.bounds[0] || CharacterMenu.mapLayers[i][0] + 10 > CharacterMenu.bounds[0] + CharacterMenu.bounds[2]) {
                      resetParticle(i);
                      continue;
                  }
                  // particles outside the vertical bounds are not drawn
                  if (CharacterMenu.mapLayers[i][1] < CharacterMenu.bounds[1]) {
                      // Above the box, modes 1 and 2 respawn the particle; the other modes keep it
                      // and only skip drawing it this frame.
                      if (CharacterMenu.hitCount == 1 || CharacterMenu.hitCount == 2) {
                          resetParticle(i);
                          continue;
                      }
                      continue;
                  } else if (CharacterMenu.mapLayers[i][1] + 10 > CharacterMenu.bounds[1] + CharacterMenu.bounds[3]) {
                      // Below the box, modes 0, 6 and 7 respawn; modes 1 and 2 keep the particle
                      // undrawn, which lets mode 1 drift back.
                      if (CharacterMenu.hitCount == 0 || CharacterMenu.hitCount == 6 || CharacterMenu.hitCount == 7) {
                          resetParticle(i);
                          continue;
                      }
                      continue;
                  } else {
                      // Modes 6 and 7 pick one of two sprite cells by particle parity and skip the
                      // shared draw below.
                      if (CharacterMenu.hitCount == 6) {
                          if (i % 2 == 0) {
                              CharacterMenu.screen.drawImageRegion(particleImage, 29, 0, 10, 12, 0, CharacterMenu.mapLayers[i][0], CharacterMenu.mapLayers[i][1], 0);
                          } else {
                              CharacterMenu.screen.drawImageRegion(particleImage, 29, 11, 10, 10, 0, CharacterMenu.mapLayers[i][0], CharacterMenu.mapLayers[i][1], 0);
                          }
                          continue;
                      }
                      if (CharacterMenu.hitCount == 7) {
                          if (i % 2 == 0) {
                              CharacterMenu.screen.drawImageRegion(particleImage, 11, 22, 10, 10, 0, CharacterMenu.mapLayers[i][0], CharacterMenu.mapLayers[i][1], 0);
                          } else {
                              CharacterMenu.screen.drawImageRegion(particleImage, 21, 23, 10, 8, 0, CharacterMenu.mapLayers[i][0], CharacterMenu.mapLayers[i][1], 0);
                          }
                          continue;
                      }
                      break;
                  }
              }
              case 4: {
                  // Ring mode places particle i at baseAngle + i*angle/particleCount, so the
                  // growing angle counter is shared out evenly; with 8 particles and angle 180,
                  // neighbours are 22 steps apart.
                  int offsetX = Utils.sinFixed(baseAngle + i * CharacterMenu.angle / CharacterMenu.particleCount);
                  int offsetY = Utils.cosFixed(baseAngle + i * CharacterMenu.angle / CharacterMenu.particleCount);
                  offsetX /= 6;
                  offsetY /= 6;
                  CharacterMenu.mapLayers[i][0] = (short) (CharacterMenu.screen.screenWidth / 2 + offsetX - 6);
                  CharacterMenu.mapLayers[i][1] = (short) (CharacterMenu.screen.screenHeight / 2 + offsetY - 6);
                  break;
              }
              case 5: {
                  final int step = i * 3;
                  final int centerX = CharacterMenu.screen.screenWidth / 2 - 6;
                  final int centerY = CharacterMenu.screen.screenHeight / 2 - 6;
                  // Spiral mode shrinks the radius by 3 per particle, from 88 at i=0 to 58 at
                  // i=10; past i=29 it turns negative and the particle lands on the opposite side
                  // of the centre.
                  CharacterMenu.mapLayers[i][0] = (short) (centerX + (Utils.sinFixed(baseAngle + step) * (88 - step) >> 8));
                  CharacterMenu.mapLayers[i][1] = (short) (centerY + (Utils.cosFixed(baseAngle + step) * (88 - step) >> 8));
                  // mirrored copy on the opposite side of the centre
                  CharacterMenu.screen.drawImageRegion(particleImage, CharacterMenu.dodgeCount, CharacterMenu.critCount, 10, 10, 0, 2 * centerX - CharacterMenu.mapLayers[i][0], 2 * centerY - CharacterMenu.mapLayers[i][1], 0);
                  break;
              }
          }
          CharacterMenu.screen.drawImageRegion(particleImage, CharacterMenu.dodgeCount, CharacterMenu.critCount, 10, 10, 0, CharacterMenu.mapLayers[i][0], CharacterMenu.mapLayers[i][1], 0);
      }
      // After each call angle lies in 1..359; skipping 0 keeps ring mode from putting every
      // particle on the same point.
      ++CharacterMenu.angle;
      CharacterMenu.angle %= 360;
      if (CharacterMenu.angle == 0) {
          CharacterMenu.angle = 1;
      }
  }


    /**
     * Blocks for 60 frames. The text fades in over the first 20, holds, then fades out over the
     * last 20, unless keepVisible holds full colour to the end.
     */
    public static void drawFadingText(final Graphics g, final String text, final int color, final boolean centered, final boolean keepVisible) {
        final int lineHeight = 24;
        final String[] lines = Utils.splitText(text, '|', CharacterMenu.screen.screenWidth);
        // Centres the block vertically; 3 lines on a 320-pixel screen start at (320 - 72) / 2 =
        // 124.
        final int top = (CharacterMenu.screen.screenHeight - lineHeight * lines.length) / 2;
        final int fadeSteps = 20;
        final int[] fade = buildColorFade(fadeSteps, 0, color);
        final int frames = 60;
        for (int i = 0; i < frames; ++i) {
            g.setColor(0);
            g.fillRect(0, 0, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight);
            int textColor;
            if (i < fadeSteps) {
                textColor = fade[i];
            } else if (keepVisible || i < frames - fadeSteps) {
                textColor = fade[fadeSteps - 1];
            } else {
                // Fade-out reads the table backwards: frame 45 uses fade[14] and frame 59 uses
                // fade[0].
                textColor = fade[frames - i - 1];
            }
            g.setColor(textColor);
            for (int j = 0; j < lines.length; ++j) {
                if (centered) {
                    CharacterMenu.screen.drawStringAligned(g, lines[j], CharacterMenu.screen.screenWidth / 2, top + lineHeight * j, 3);
                } else {
                    CharacterMenu.screen.drawStringAligned(g, lines[j], (CharacterMenu.screen.screenWidth - 100) / 2, top + lineHeight * j, 6);
                }
            }
            refreshScreen();
        }
    }

    /**
     * Flash ticks come first, alternating 0 and 3 pixels as they count down; after them the shake
     * grows by shakeStep each frame.
     */
    public static void drawShakeEffect(final Graphics g) {
        if (GameState.current.shaking) {
            int offset = 0;
            int shake = 0;
            if (GameState.current.flashTicks > 0) {
                if (GameState.current.flashTicks % 2 == 0) {
                    shake = 0;
                } else {
                    shake = 3;
                }
                --GameState.current.flashTicks;
            } else if (GameState.current.shakeFrame < GameState.current.shakeFrames) {
                // With step 2 and 5 frames the offsets are 0, 2, 4, 6, 8, after which every shake
                // field is cleared and shaking ends.
                shake = GameState.current.shakeStep * GameState.current.shakeFrame;
                ++GameState.current.shakeFrame;
                if (GameState.current.shakeFrame == GameState.current.shakeFrames) {
                    GameState.current.shakeFrame = 0;
                    GameState.current.shakeFrames = 0;
                    GameState.current.shakeStep = 0;
                    GameState.current.flashTicks = 0;
                    GameState.current.shaking = false;
                }
            }
            offset = shake;
            drawCornerDecor(g, offset);
        }
    }

    /**
     * Draws one corner image four times, with a different buildFlags pair per corner, each pushed
     * outward by offset.
     */
    public static void drawCornerDecor(final Graphics g, final int offset) {
        final Image cornerImage = Utils.getImage("/u_29.png");
        // Clip to the strip between the letterbox bars so shaken corners never draw over them.
        GameScreen.setClip(g, 0, GameState.current.letterboxHeight, CharacterMenu.screen.screenWidth, CharacterMenu.screen.screenHeight - 2 * GameState.current.letterboxHeight);
        int inset = 0;
        // With bars shown, the corners start 10 pixels beyond them, inside the clipped-off area.
        if (GameState.current.letterboxHeight != 0) {
            inset = 10;
        }
        final int top = 0 - offset + GameState.current.letterboxHeight - inset;
        final int right = CharacterMenu.screen.screenWidth + offset;
        final int bottom = CharacterMenu.screen.screenHeight + offset - GameState.current.letterboxHeight + inset;
        CharacterMenu.screen.drawImage(cornerImage, GameScreen.buildFlags(true, false), 0 - offset, top, GameScreen.ANCHOR_TOP_LEFT);
        CharacterMenu.screen.drawImage(cornerImage, GameScreen.buildFlags(false, false), right, top, GameScreen.ANCHOR_TOP_RIGHT);
        CharacterMenu.screen.drawImage(cornerImage, GameScreen.buildFlags(true, true), 0 - offset, bottom, GameScreen.ANCHOR_BOTTOM_LEFT);
        CharacterMenu.screen.drawImage(cornerImage, GameScreen.buildFlags(false, true), right, bottom, GameScreen.ANCHOR_BOTTOM_RIGHT);
        ForumBattleScreen.flushUi();
    }

    /**
     * Blocks until confirm or back. question must be 0 or 1; any other value throws on the prompt
     * array.
     */
    private static boolean checkItemAction(final Graphics g, final int question) {
        final String prompt = (new String[] { "\u6253\u5f00\u97f3\u4e50\uff1f", "\u56de\u4e3b\u83dc\u5355\uff1f" })[question];
        while (true) {
            GameScreen.pollKeys();
            if (CharacterMenu.screen.canAcceptInput()) {
                switch (question) {
                    // Question 0 returns true for either answer and only switches music on or off;
                    // question 1 returns true on confirm and false on back.
                    case 0:
                        Utils.musicOn = true;
                        Utils.playMusic();
                        return true;
                    case 1:
                        return true;
                }
            } else if (CharacterMenu.screen.isBackPressed()) {
                switch (question) {
                    case 0:
                        Utils.musicOn = false;
                        Utils.stopMusic();
                        return true;
                    case 1:
                        return false;
                }
            }
            GameScreen.releaseHeldKeys();
            drawIconPanel(g, (byte) 6);
            CharacterMenu.screen.drawMenuItemText(g, prompt, CharacterMenu.panelX, CharacterMenu.panelY + 40, CharacterMenu.panelWidth, CharacterMenu.panelHeight - 50, ForumBattleScreen.gradientGold, true, false, -1);
            refreshScreen();
        }
    }

    /**
     * Blocks until every given actor has slid in from its side, held, and slid out past the far
     * edge; an index below 0 leaves that slot empty.
     */
    public static void drawSlidingMenus(final int actorIndex1, final int offsetY1, final int extraY1, final int side1, final int targetOffsetX1, final int animation1, final boolean mirrored1, final int enterStart1, final int slideFrames1, final int holdFrames1, final int actorIndex2, final int offsetY2, final int extraY2, final int side2, final int targetOffsetX2, final int animation2, final boolean mirrored2, final int enterStart2, final int slideFrames2, final int holdFrames2) {
        final int bandHeight = 72;
        int edgeX = 0;
        int startX1 = 0;
        int startX2 = 0;
        int targetX1 = 0;
        int targetX2 = 0;
        Actor actor = null;
        if (actorIndex1 >= 0) {
            actor = GameState.current.actors[actorIndex1];
        }
        if (actor != null) {
            actor.setAnimation(animation1, true);
            actor.mirrored = mirrored1;
            actor.posY = CharacterMenu.screen.screenHeight / 2 + offsetY1 + extraY1;
            // Start just outside the chosen edge. Side 0 puts the actor's right extent at x 0; any
            // other side puts its left extent at the screen width.
            if (side1 == 0) {
                edgeX = 0 - actor.getCurRight();
            } else {
                edgeX = CharacterMenu.screen.screenWidth - actor.getCurLeft();
            }
            startX1 = edgeX;
            targetX1 = CharacterMenu.screen.screenWidth / 2 + targetOffsetX1;
            // Clamp the target. A positive offset keeps the right extent within the screen width;
            // any other offset keeps it from ending left of x 0.
            if (targetOffsetX1 > 0) {
                if (targetX1 + actor.getCurRight() > CharacterMenu.screen.screenWidth) {
                    targetX1 -= targetX1 + actor.getCurRight() - CharacterMenu.screen.screenWidth;
                }
            } else if (targetX1 + actor.getCurRight() < 0) {
                targetX1 -= targetX1 + actor.getCurRight();
            }
        }
        Actor actor2 = null;
        if (actorIndex2 >= 0) {
            actor2 = GameState.current.actors[actorIndex2];
        }
        if (actor2 != null) {
            actor2.setAnimation(animation2, true);
            actor2.mirrored = mirrored2;
            // As with the first actor, posY sits on the lower edge of its own band, here
            // mid-screen plus offsetY2 plus 72, before extraY2.
            actor2.posY = CharacterMenu.screen.screenHeight / 2 + bandHeight + offsetY2 + extraY2;
            if (side2 == 0) {
                edgeX = 0 - actor2.getCurRight();
            } else {
                edgeX = CharacterMenu.screen.screenWidth - actor2.getCurLeft();
            }
            startX2 = edgeX;
            targetX2 = CharacterMenu.screen.screenWidth / 2 + targetOffsetX2;
            if (targetOffsetX2 > 0) {
                if (targetX2 + actor2.getCurRight() > CharacterMenu.screen.screenWidth) {
                    targetX2 -= targetX2 + actor2.getCurRight() - CharacterMenu.screen.screenWidth;
                }
            } else if (targetX2 + actor2.getCurRight() < 0) {
                targetX2 -= targetX2 + actor2.getCurRight();
            }
        }
        boolean firstDone = false;
        boolean secondDone = false;
        int frame = 0;
        // each actor slides in, holds, then slides out past the far edge
        while (true) {
            firstDone = true;
            secondDone = true;
            if (null != actor) {
                // Park both actors far off screen before drawMain each frame, so anything drawMain
                // renders of them lands off screen; they show only where drawn over their band
                // below.
                actor.posX = 10000;
            }
            if (null != actor2) {
                actor2.posX = 10000;
            }
            ForumBattleScreen.drawMain(CharacterMenu.graphics);
            if (null != actor) {
                firstDone = false;
                // The first band is 72 pixels tall and ends at mid-screen plus offsetY1, the line
                // the first actor stands on before extraY1.
                CharacterMenu.screen.drawRectColored(CharacterMenu.graphics, 0, CharacterMenu.screen.screenHeight / 2 + offsetY1 - bandHeight, CharacterMenu.screen.screenWidth, bandHeight, true, 0);
                if (frame >= enterStart1 && frame < enterStart1 + slideFrames1) {
                    // slideFrames1 must be positive because it divides here. Before enterStart1 no
                    // branch runs, so the actor stays parked at 10000.
                    actor.posX = startX1 + (targetX1 - startX1) * (frame - enterStart1) / slideFrames1;
                    actor.render(CharacterMenu.graphics);
                } else if (frame >= enterStart1 + slideFrames1 && frame < enterStart1 + slideFrames1 + holdFrames1) {
                    actor.posX = targetX1;
                    actor.render(CharacterMenu.graphics);
                } else if (frame >= enterStart1 + slideFrames1 + holdFrames1) {
                    // The exit keeps the entry speed, taken as the whole-pixel quotient (targetX1
                    // - startX1) / slideFrames1; start -40, target 120 and 8 slide frames give 20
                    // pixels a frame.
                    actor.posX = targetX1 + (frame - (enterStart1 + slideFrames1 + holdFrames1)) * ((targetX1 - startX1) / slideFrames1);
                    actor.render(CharacterMenu.graphics);
                    // Side 0 enters from the left and is done once its left extent passes the
                    // right edge; side 1 mirrors this.
                    if (side1 == 0) {
                        if (actor.posX + actor.getCurLeft() > CharacterMenu.screen.screenWidth) {
                            firstDone = true;
                        }
                    }
                    if (side1 == 1) {
                        if (actor.posX + actor.getCurRight() < 0) {
                            firstDone = true;
                        }
                    }
                }
            }
            if (null != actor2) {
                secondDone = false;
                CharacterMenu.screen.drawRectColored(CharacterMenu.graphics, 0, CharacterMenu.screen.screenHeight / 2 + offsetY2, CharacterMenu.screen.screenWidth, bandHeight, true, 0);
                if (frame >= enterStart2 && frame < enterStart2 + slideFrames2) {
                    actor2.posX = startX2 + (targetX2 - startX2) * (frame - enterStart2) / slideFrames2;
                    actor2.render(CharacterMenu.graphics);
                } else if (frame >= enterStart2 + slideFrames2 && frame < enterStart2 + slideFrames2 + holdFrames2) {
                    actor2.posX = targetX2;
                    actor2.render(CharacterMenu.graphics);
                } else if (frame >= enterStart2 + slideFrames2 + holdFrames2) {
                    actor2.posX = targetX2 + (frame - (enterStart2 + slideFrames2 + holdFrames2)) * ((targetX2 - startX2) / slideFrames2);
                    actor2.render(CharacterMenu.graphics);
                    if (side2 == 0) {
                        if (actor2.posX + actor2.getCurLeft() > CharacterMenu.screen.screenWidth) {
                            secondDone = true;
                        }
                    }
                    if (side2 == 1) {
                        if (actor2.posX + actor2.getCurRight() < 0) {
                            secondDone = true;
                        }
                    }
                }
            }
            refreshScreen();
            // A missing actor leaves its flag true, so a single actor ends the loop once it has
            // left the screen.
            if (firstDone && secondDone) {
                break;
            }
            ++frame;
        }
        if (null != actor) {
            actor.posX = 10000;
        }
        if (null != actor2) {
            actor2.posX = 10000;
        }
    }

    /**
     * x and y go into damageDealt and damageTaken, which drawSpeedImage uses as offsets from the
     * screen centre. Call this first, because drawSpeedImage also reads logoImage.
     */
    public static void initSpeedImage(final int x, final int y) {
        logoImage = Utils.loadImage("/speedImg.png");
        damageDealt = x;
        damageTaken = y;
    }

    public static void drawSpeedImage() {
        // The anchor bits match Graphics LEFT 4, RIGHT 8, TOP 16 and BOTTOM 32, so the four
        // differently flipped copies meet at one point.
        CharacterMenu.screen.drawImage(CharacterMenu.logoImage, GameScreen.buildFlags(true, false), CharacterMenu.screen.screenWidth / 2 + CharacterMenu.damageDealt, CharacterMenu.screen.screenHeight / 2 + CharacterMenu.damageTaken, 0x0 | 0x8 | 0x20);
        CharacterMenu.screen.drawImage(CharacterMenu.logoImage, GameScreen.buildFlags(false, false), CharacterMenu.screen.screenWidth / 2 + CharacterMenu.damageDealt, CharacterMenu.screen.screenHeight / 2 + CharacterMenu.damageTaken, 0x0 | 0x4 | 0x20);
        CharacterMenu.screen.drawImage(CharacterMenu.logoImage, GameScreen.buildFlags(true, true), CharacterMenu.screen.screenWidth / 2 + CharacterMenu.damageDealt, CharacterMenu.screen.screenHeight / 2 + CharacterMenu.damageTaken, 0x8 | 0x10);
        CharacterMenu.screen.drawImage(CharacterMenu.logoImage, GameScreen.buildFlags(false, true), CharacterMenu.screen.screenWidth / 2 + CharacterMenu.damageDealt, CharacterMenu.screen.screenHeight / 2 + CharacterMenu.damageTaken, 0);
    }

    public static void drawTipText(final Graphics graphics, final int slot) {
        final String[] tips = { "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u65b9\u2018\u6280\u80fd\u2019\uff1a\u6280\u80fd\u5347\u7ea7",
                "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u89d2\uff1a\u4efb\u52a1\u63d0\u793a",
                "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0a\u89d2\uff1a\u5207\u6362\u98de\u884c\u72b6\u6001",
                "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0b\u89d2\uff1a\u8fdb\u5165\u5546\u57ce/\u786e\u5b9a\u64cd\u4f5c",
                "\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0b\u89d2\uff1a\u89d2\u8272\u5c5e\u6027\u7cfb\u7edf/\u53d6\u6d88\u64cd\u4f5c",
                "A\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u89d2\uff1a\u4efb\u52a1\u63d0\u793a",
                "B\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0a\u89d2\uff1a\u5207\u6362\u98de\u884c",
                "C\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u65b9\u2018\u6280\u80fd\u2019\uff1a\u6280\u80fd\u5347\u7ea7",
                "1\u952e\uff1a\u6280\u80fd\u5347\u7ea7", "7\u952e\uff1a\u4efb\u52a1\u63d0\u793a",
                "9\u952e\uff1a\u5207\u6362\u98de\u884c",
                "1\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u65b9\u2018\u6280\u80fd\u2019\uff1a\u6280\u80fd\u5347\u7ea7",
                "7\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0a\u89d2\uff1a\u4efb\u52a1\u63d0\u793a",
                "9\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0a\u89d2\uff1a\u5207\u6362\u98de\u884c",
                "\u5de6\u8f6f\u952e\u6216\u70b9\u51fb\u6e38\u620f\u5c4f\u5e55\u5de6\u4e0b\u89d2\uff1a\u8fdb\u5165\u5546\u57ce/\u786e\u5b9a\u64cd\u4f5c",
                "\u53f3\u8f6f\u952e\u6216\u70b9\u51fb\u5c4f\u5e55\u6e38\u620f\u5c4f\u5e55\u53f3\u4e0b\u89d2\uff1a\u89d2\u8272\u5c5e\u6027\u7cfb\u7edf/\u53d6\u6d88\u64cd\u4f5c",
                "\u5de6\u8f6f\u952e\uff1a\u8fdb\u5165\u5546\u57ce/\u786e\u5b9a\u64cd\u4f5c",
                "\u53f3\u8f6f\u952e\uff1a\u89d2\u8272\u5c5e\u6027\u7cfb\u7edf/\u53d6\u6d88\u64cd\u4f5c" };
        // Maps slot 0..11 to a tip group. A slot outside that range throws, and group -1 keeps the
        // placeholder text.
        final int[] tipIndex = { -1, 0, -1, -1, -1, -1, -1, 1, -1, 2, 3, 4 };
        final int tipSkill = 0;
        final int tipTask = 1;
        final int tipFly = 2;
        final int tipShop = 3;
        final int tipStatus = 4;
        String tip = "空";
        switch (tipIndex[slot]) {
            case 0: {
                tip = tips[8];
                break;
            }
            case 1: {
                tip = tips[9];
                break;
            }
            case 2: {
                tip = tips[10];
                break;
            }
            case 3: {
                tip = tips[16];
                break;
            }
            case 4: {
                tip = tips[17];
                break;
            }
        }
        showInfo(tip);
    }

    static {
        CharacterMenu.backgroundColor = 15654848;
        CharacterMenu.lineLeft = 0;
        CharacterMenu.itemIndex = 0;
        CharacterMenu.damageCap = 10000;
        // Runs at class load and reads GameState.gameScreen then, so that screen must exist before
        // this class is first used.
        CharacterMenu.screen = GameState.gameScreen;
        CharacterMenu.graphics = CharacterMenu.screen.getGraphics();
        // The panel is at most 176 by 220 and centred; a 240 by 320 screen gives panelX 32 and
        // panelY 50.
        panelWidth = Math.min(176, GameScreen.screenWidth);
        panelHeight = ((GameScreen.screenHeight >= 220) ? 220 : GameScreen.screenHeight);
        panelX = (GameScreen.screenWidth - CharacterMenu.panelWidth) / 2;
        panelY = (GameScreen.screenHeight - CharacterMenu.panelHeight) / 2;
        CharacterMenu.enabled = true;
        CharacterMenu.bannerImage = null;
        CharacterMenu.actionCounter = 0;
        rewardTotal = 0;
        rewardBonus = 0;
    }
    /**
     * These initializers run after the static block above and set the same zeros again.
     */
    public static int rewardTotal   = 0;
      public static int rewardBonus   = 0;

    public static Image                        logoImage;
    public static int                          damageDealt;
    public static int                          damageTaken;
    public static boolean                      helpTopAligned;
    public static String[]                     attackNames;

    /**
     * y 0 puts the help in the top half, and 1 or any negative value puts it in the bottom half; 2
     * and above are ignored. A null text clears the lines.
     */
    public static void setHelpText(int y, String text) {
        if (y < 2) {
            helpTopAligned = (y == 0);

            if (text != null && text != "") {
                attackNames =
                    Utils.splitText(text, '|',
                        CharacterMenu.screen.screenWidth - 10);
            } else {
                attackNames = null;
            }

            drawHelpLines();
        }
    }

  /**
   * Scrolls the lines upward in groups of four through a four-line window 10 pixels above or below
   * mid-screen, blocking for h frames per group.
   */
  public static void drawHelpLines() {
    if (attackNames == null) {
      return;
    }
    int y = helpTopAligned ? 0 :
        (int)(CharacterMenu.screen.screenHeight / 2);
    final int startY = y;
    int iconY;
    if (helpTopAligned) {
      final int margin = 10;
      int nameY = CharacterMenu.screen.screenHeight / 2 - margin - 4 * (CharacterMenu.screen.glyphHeight + 2);
      y = nameY;
    } else {
      final int margin = 10;
      int nameY = CharacterMenu.screen.screenHeight / 2 + margin;
      y = nameY;
    }
    iconY = y;
    // Window height for four lines and their gaps; glyphHeight 16 gives 4 * 18 - 2 = 70 frames of
    // 1-pixel scroll per group.
    final int h = 4 * (CharacterMenu.screen.glyphHeight + 2) - 2;
    final int speed = 1;
    for (int i = 0; i < attackNames.length; i=i+4) {
        if (i >= attackNames.length) {
            continue;
        }
        for (int j = 0; j < h / speed; ++j) {
            ForumBattleScreen.drawSceneUpdate(graphics,
                GameState.current, false);
            // Blank the help half of the screen, starting at 0 or mid-screen, before drawing text
            // over the scene.
            CharacterMenu.screen.drawRectColored(graphics, 0,
                startY, CharacterMenu.screen.screenWidth,
                CharacterMenu.screen.screenHeight / 2, true, 0);

            // Draws the previous group leaving through the top together with the current group
            // rising from the bottom; k is below 0 only for the first group.
            for (int k = i - 4; k < (attackNames.length) &&
                k < i + 4; ++k) {
                graphics.setColor(0xdada);
                CharacterMenu.screen.setClip(graphics, 0, iconY,
                    CharacterMenu.screen.screenWidth, h);

                if (k >= 0) {
                  CharacterMenu.screen.drawStringAligned(graphics,
                      attackNames[k],
                      CharacterMenu.screen.screenWidth / 2,
                      iconY + h - j * speed +
                          (k - i) *
                              (CharacterMenu.screen
                                 .glyphHeight + 2),
                      1 | 16);
                }

                // Restore the full-screen clip after each line so the scene drawn next frame is
                // not cut to the window.
                CharacterMenu.screen.setClip(graphics, 0, 0,
                    CharacterMenu.screen.screenWidth,
                    CharacterMenu.screen.screenHeight);
            }
            refreshScreen();
        }
    }
  }

}
