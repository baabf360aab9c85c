import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;

/**
 * One side of a battle. Each instance drives its own actor and gauge and refers to the opposing
 * side through linkedGame; the statics are shared by both sides.
 */
public final class BattleSide extends FullCn implements Runnable {
	public static int extraHeight;
	public static int marginX;
	public static int marginY;
	public static int cellSize;
	public static int baseY;
	public static final byte[] byteTable;
	public static int bonusTimer;
	public static boolean flashing;
	public static int comboCount;
	public static boolean attackDone;
	private static String[] encodedStrings;
	private static long clockBase;;
	private static long checksum = -282501177;
	private int guardState;

	public BattleMatch gameState;
	public BattleSide linkedGame;
	public Backdrop background;
	public byte mode;
	public int frame;
	public Sprite[] sprites;
	public int gapStart;
	public int cellOffset;
	public int originX;
	public int baseY2;
	public int centerX;
	public int centerY;
	public int width;
	public int altWidth;
	public int charged;
	public byte prevGauge;
	public byte gaugeTarget;
	public byte accelX;
	public byte accelY;
	public byte columns;
	public boolean decaying;
	public boolean isLocked;
	public boolean active;
	public boolean attacking;
	public byte attackType;
	public byte facing;
	public long startTime;
	public Sprite[] cells;
	public int hitCount;
	public int cellWidth;
	public byte stance;
	public Sprite2 actorSprite;
	public int angle;
	public Sprite2 boneGroup;
	public Sprite2 jumpButton;
	public Sprite2 menuButton;
	String[] labels;
	public int highlightIndex;

	/**
	 * Called once per tick. The mode field is a state machine: 1 waits, 2 plays the wind-up, 3
	 * runs the hit frames, 4 returns to idle, and 5 waits before raising attackDone. Modes 7→8→3
	 * and 10→9→4 are detours for stances 2, 6 and 7.
	 */
	public final void update() {
		// comboCount counts ticks down; flashing is cleared only on the tick it reaches zero.
		if (comboCount > 0) {
			comboCount--;
			if (comboCount == 0) {
				flashing = false;
				bonusTimer = 8968191;
			}
		}

		// The gauge falls toward gaugeTarget at 99, 8 or 4 per tick. When it reaches or passes the
		// target, it is clamped to the target. Re-stamping the opponent's startTime keeps its
		// timed waits from running out while the drop is shown.
		if (decaying && accelY > gaugeTarget) {
			if (linkedGame.attackType == 11) {
				accelY -= 99;
			} else if (linkedGame.background.variant == 11) {
				accelY -= 8;
			} else {
				accelY -= 4;
			}

			if (accelY <= gaugeTarget) {
				accelY = gaugeTarget;
				decaying = false;
				if (gaugeTarget <= 0) {
					addHudIcons();
				}
			}

			linkedGame.startTime = gameState.currentTime;
		}

		// This is the rising counterpart of the decay above. It always moves 4 per tick and clamps
		// the same way.
		if (isLocked) {
			accelY += 4;
			if (accelY >= gaugeTarget) {
				accelY = gaugeTarget;
				isLocked = false;
			}

			startTime = gameState.currentTime;
		}

		if (attackType == 0 || attackType == 1) {
			switch (mode) {
				case 1:
					// Mode 1 holds for 200 ms of game time before the wind-up starts.
					if (gameState.currentTime - startTime >= 200L) {
						if (hasOverlay()) {
							actorSprite.setAnimation(4, false);
							mode = 2;
						} else if (stance == 2 || stance == 6 || stance == 7) {
							mode = 7;
						} else {
							actorSprite.setAnimation(1, false);
							mode = 2;
						}
					}
					break;
				case 2:
					boolean finished = false;
					// ticks is reset to 0 whenever mode 2 exits, so this branch runs only on the
					// first tick of each wind-up.
					if (actorSprite.ticks == 0) {
						if (stance == 8) {
							spawnSplashAt(centerX, baseY2, true);

							actorSprite.playCount = 3;
							actorSprite.direction = facing == 1 ? 1 : -1;
						} else {
							actorSprite.playCount = 1;
						}

						showBanner();
					}

					if (!attacking && (stance == 0) && (background.level>=2) && actorSprite.animation == 2) {
						gameState.shake(600, true);
					}

					// This only checks playCount; mode 2 ends once the animation's remaining plays
					// are used up.
					if (actorSprite.playCount <= 0) {
						finished = true;
					}

					actorSprite.ticks++;
					if (finished) {
						if (stance == 0) {
							gameState.shake(200, false);
						}

						if (stance == 8) {
							actorSprite.direction = 0;
						}

						actorSprite.ticks = 0;
						mode = 3;
					}
					break;
				case 3:
					boolean done = false;
					boolean hit = false;
					int frameCount = 10;
					int base = attacking ? altWidth : width;
					if (hasOverlay()) {
						// The overlay sprite is rebuilt at frame 0 of every attack. For facing 1
						// it is mirrored and its region reset before use.
						if (frame == 0) {
							Sprite[] parts;
							(parts = new Sprite[1])[0] = new Sprite(jumpButton.frames[5], 0);
							if (facing == 1) {
								parts[0] = new Sprite(parts[0], 1);
								parts[0].setRegion(20, parts[0].width, parts[0].height);
							}

							parts[0].offsetX = 0;
							parts[0].offsetY = 0;
							menuButton = new Sprite2(parts);
						}

						if (frame == 0) {
							Sprite2 effect = Sprite2.create(menuButton, 0, 0, 0, 1, 50, (byte) 0);
							int offsetX = facing == 1 ? 38 - menuButton.width : -38;
							effect.setPosition(linkedGame.centerX + offsetX, linkedGame.centerY - 35);
							if (isBonusState()) {
								int bonusOffsetX = facing == 1 ? 30 - menuButton.width : -30;
								effect.setPosition(linkedGame.centerX + bonusOffsetX, linkedGame.centerY - (menuButton.height >> 1));
								effect.playCount = 6;
							}

							gameState.addEffect(effect);
						}

						if (frame == 1) {
							hit = true;
							if (active && !isBonusState()) {
								spawnRing(1, centerX + width, charged != 0 ? linkedGame.baseY2 - charged : linkedGame.centerY, 0, 100);
							}
						}

						if (frame == 5 && !isBonusState()) {
							Sprite2 centered = Sprite2.create(menuButton, 0, 0, 0, 1, 50, (byte) 0);
							centered.setPosition(linkedGame.centerX - (menuButton.width >> 1), linkedGame.centerY - 12);
							gameState.addEffect(centered);
						}

						if (frame == 7) {
							if (isBonusState()) {
								actorSprite.setAnimation(6, false);
							} else {
								actorSprite.setAnimation(5, false);
							}

							actorSprite.playCount = 1;
						}

						// The overlay path leaves here at frame 16, because the generic exit below
						// is skipped while hasOverlay() is true.
						if (frame == 16) {
							frame = 0;
							mode = 4;
						}
					} else if (attacking && stance == 0) {
						frameCount = 22;
						boolean strong;
						// On level 2 and above, every later key frame shifts by 3 and the hop
						// height drops to 10. For example, the impact moves from frame 2 to frame
						// 5.
						int delay = (strong = background.level >= 2) != false ? 3 : 0;
						int lift = strong != false ? 10 : 20;
						if (frame == 0) {
							actorSprite.setAnimation(7, false);
							if (strong) {
								actorSprite.playCount = 1;
							}

							actorSprite.setPosition(originX + (base >> 1), actorSprite.y - lift);
						}

						if (frame == 2 + delay) {
							actorSprite.setAnimation(8, false);
							actorSprite.setPosition(originX + base, actorSprite.y + lift);
							spawnImpactAt(linkedGame.centerX, linkedGame.centerY, false);
							spawnBurstAt(linkedGame.centerX, baseY2, true);
							gameState.shake(200, false);
							linkedGame.setFrameIndex(4);
						}

						if (frame == 10 + delay) {
							actorSprite.setAnimation(6, false);
						}

						if (frame == 14 + delay) {
							int ringX = actorSprite.x + ((facing == 1) ? 10 : actorSprite.frames[3].width - 10);
							actorSprite.setAnimation(2, false);
							spawnRing(3, ringX, baseY2 - charged, 0, 150);
							hit = true;
						}
					} else if (attacking && stance == 4 && background.level < 18) {
						frameCount = 20;
						if (frame == 1) {
							spawnEffectAt(centerX - (gameState.hitSprite.width >> 1), baseY2 - gameState.hitSprite.height, false);
							spawnImpactAt(linkedGame.centerX, linkedGame.centerY, false);
							actorSprite.setAnimation(2, false);
							actorSprite.setPosition(originX + base, actorSprite.y);
							gameState.shake(200, false);
							linkedGame.setFrameIndex(4);
						}

						if (frame == 9) {
							actorSprite.setAnimation(3, false);
						}

						if (frame == 11) {
							actorSprite.setAnimation(7, false);
							spawnBurstAt(linkedGame.centerX, baseY2, true);
							hit = true;
						}
					} else if (frame == 0) {
						actorSprite.setAnimation(2, false);
						if (stance == 5) {
							if (attacking) {
								spawnBurstAt(centerX, baseY2, true);
							}

							spawnRing(attacking ? 3 : 1, centerX, baseY2 - charged, width, 300);
						}

						if (attacking && (stance == 8 || stance == 4)) {
							if (background.level == 18 || background.level == 19) {
								spawnBurstAt(linkedGame.centerX, baseY2, true);
							} else {
								spawnBurstAt(centerX, baseY2, true);
								spawnRing(3, centerX, linkedGame.centerY, width, 300);
							}
						}

						if (stance == 0) {
							spawnEffectAt(centerX - (gameState.hitSprite.width >> 1), baseY2 - gameState.hitSprite.height, false);
							actorSprite.setPosition(originX + base / 2, actorSprite.y);
						} else if (stance != 2 && stance != 6) {
							if (stance == 7) {
								actorSprite.setPosition(originX + base, baseY2 - actorSprite.height);
								if (active) {
									spawnBurstAt(linkedGame.centerX, baseY2, true);
								}
							} else if (stance != 5 && stance != 10 && stance != 11) {
								actorSprite.setPosition(originX + base, actorSprite.y);
							}
						} else {
							actorSprite.setPosition(originX + width * 2 / 3, actorSprite.y);
						}

						if (background.stageId != 35) {
							hit = true;
						}
					}

					// Stage 35 delays the hit to frame 2 and spawns bones at frame 0, plus at
					// frame 1 for stance 11. Each bone is shifted half a bone width per frame.
					if (background.stageId == 35) {
						if ((frame == 0 || (frame == 1 && stance == 11)) && boneGroup != null) {
							byte[] sequence = new byte[]{0, 1, 1, 1, 0};
							boneGroup.setSequence(sequence);
							Sprite2 bone;
							(bone = Sprite2.create(boneGroup, 0, 0, 0, 1, 100, (byte) 0)).setPosition(linkedGame.centerX + frame * (boneGroup.width >> 1) - (boneGroup.width >> 1), baseY2 - boneGroup.height);
							bone.visible = true;
							gameState.addEffect(bone);
						}

						if (frame == 2) {
							hit = true;
						}
					}

					if (frame >= frameCount) {
						done = true;
					}

					// A hit lands on the opponent when this side is active. Otherwise the opponent
					// only flinches through resetPose.
					if (hit) {
						if (active) {
							gameState.shake(100, false);
							spawnImpactAt(linkedGame.centerX, charged != 0 ? linkedGame.baseY2 - charged : linkedGame.centerY, false);
							if ((stance == 2 || stance == 6) && !hasOverlay()) {
								spawnBurstAt(linkedGame.centerX, baseY2, true);
							}

							if (attacking) {
								gameState.shake(200, false);
								gameState.playSound(3, 0);
								spawnPlayerHit();
							}

							linkedGame.beginGaugeDrop();
							linkedGame.setFrameIndex(2);
						} else {
							linkedGame.resetPose();
						}
					}

					// frame is incremented after all the checks, so frame N's actions run on the
					// (N+1)th tick of mode 3.
					frame++;
					if (done && !hasOverlay()) {
						frame = 0;
						// Stance 4 keeps its last animation when level % 4 is 2 or 3.
						if (stance != 4 || background.level % 4 < 2) {
							actorSprite.setAnimation(3, false);
						}

						mode = 4;
						if (stance == 2 || stance == 6 || stance == 7) {
							mode = 10;
						}
					}
					break;
				case 4:
					updatePosition();
					mode = 5;
					actorSprite.setAnimation(0, false);
					startTime = gameState.currentTime;
					if (!active) {
						linkedGame.idle();
					}
					break;
				case 5:
					// Mode 5 waits 150 ms, then signals the script that this step has finished.
					if (gameState.currentTime - startTime >= 150L) {
						attackDone = true;
						mode = 0;
					}
					break;
				case 7:
				case 9:
					boolean attackAnim = attacking && mode == 7;
					int totalTicks = attackAnim ? 10 : 4;
					if (stance == 7) {
						totalTicks = 4;
					}

					if (frame == 0) {
						if (mode == 7) {
							showBanner();
						}

						if (stance == 7) {
							actorSprite.setAnimation(1, false);
							updatePosition();
						} else if (attackAnim) {
							actorSprite.setAnimation(7, false);
							spawnBurstAt(centerX, baseY2, true);
						} else {
							actorSprite.setAnimation(1, false);
							gameState.shake(100, true);
							actorSprite.setPosition(originX + width / 3, actorSprite.y);
						}
					}

					frame++;
					if (frame == totalTicks) {
						frame = 0;
						if (mode == 7) {
							mode = 8;
						} else {
							mode = 4;
						}
					}
					break;
				case 8:
				case 10:
					// The first visit to mode 8 or 10 happens while frame is still 0, because the
					// modes they come from reset it before switching.
					totalTicks = stance == 7 ? 2 : 4;
					if (frame == 0) {
						if (!active && mode == 10) {
							linkedGame.idle();
						}

						actorSprite.setAnimation(3, false);
						if (stance == 7) {
							actorSprite.setPosition(originX + (width >> 1), actorSprite.y - 16);
						} else if (attacking && mode == 8) {
							spawnEffectAt(centerX - (gameState.hitSprite.width >> 1), baseY2 - gameState.hitSprite.height, false);
						} else {
							gameState.shake(100, true);
							actorSprite.setPosition(originX + width * 2 / 3, actorSprite.y);
						}
					}

					frame++;
					if (frame == totalTicks) {
						frame = 0;
						if (mode == 8) {
							mode = 3;
						} else {
							mode = 9;
						}
					}
			}
		} else {
			updateAttack();
		}

		// floating sprites bob along a sine curve
		if (actorSprite.floating && mode != 3) {
			// The shift binds looser than the multiply, so the doubled sine is shifted. angle
			// steps by 10 and wraps at 360, so one bob cycle takes 36 ticks.
			actorSprite.bobOffset = 2 * MathUtil.sin(angle) >> 10;
			angle = (angle + 10) % 360;
		}

	}

	/**
	 * Applies the script entry at scriptIndex and returns false once the index reaches the queue
	 * size. Byte 0 picks the side, byte 1 == 0 makes it active, and byte 2 == 0 makes it
	 * attacking. Byte 5 is taken from the opponent's gauge and byte 6 is added to this side's
	 * gauge.
	 */
	public static final boolean advanceScript() {
		if (BattleMatch.scriptIndex >= BattleMatch.scriptQueue.size()) {
			return false;
		} else {
			byte[] initData;
			BattleSide side = (initData = (byte[]) BattleMatch.scriptQueue.elementAt(BattleMatch.scriptIndex))[0] == 0 ? BattleMatch.firstSide : BattleMatch.secondSide;
			side.active = initData[1] == 0;
			side.attacking = initData[2] == 0;
			side.linkedGame.accelX = initData[5];
			side.linkedGame.prevGauge = side.linkedGame.accelY;
			// The target is cast back to a byte, so results outside -128..127 wrap. For example, a
			// gauge of 50 with accelX 20 gives a target of 30.
			side.linkedGame.gaugeTarget = (byte) (side.linkedGame.accelY - side.linkedGame.accelX);
			side.prevGauge = side.accelY;
			side.gaugeTarget = (byte) (side.accelY + initData[6]);
			side.beginTurn();
			return true;
		}
	}

	/**
	 * Empties the queue and rewinds the index so advanceScript starts from the first entry.
	 */
	public static final void clearScript() {
		attackDone = false;
		BattleMatch.scriptQueue.removeAllElements();
		BattleMatch.scriptIndex = 0;
	}

	private final void beginTurn() {
		// only start when the stored checksum matches the computed one
		if (checksum != hashString(encodedStrings[7]) - clockBase) {
			return;
		}

		attackDone = false;
		mode = 1;
		startTime = gameState.currentTime;
		// Only the side taking its turn keeps its actor visible.
		actorSprite.visible = true;
		if (linkedGame != null) {
			linkedGame.actorSprite.visible = false;
		}

	}

	public final void setFrameIndex(int index) {
		actorSprite.frameIndex = index;
	}

	/**
	 * The opponent's gauge is marked to rise instead when it is below its target.
	 */
	public final void beginGaugeDrop() {
		decaying = true;
		if (linkedGame.accelY < linkedGame.gaugeTarget) {
			linkedGame.isLocked = true;
		}

	}

	public final void showBanner() {
		// Banners appear only for attacking turns.
		if (!attacking)
			return;

		Sprite2 banner;
		(banner = Sprite2.create(gameState.bannerSprite, 0, 0, 0, 1, 100, (byte) 0)).setPosition(centerX - (banner.width >> 1), baseY2 - actorSprite.frames[1].height - banner.height);
		banner.visible = true;
		gameState.addEffect(banner);
		setSelection(-1, 12, false);
	}

	public final void resetPose() {
		actorSprite.setAnimation(3, false);
		if (stance == 7) {
			actorSprite.setAnimation(1, false);
		}

		actorSprite.playCount = 1;
		int deltaX = facing == 1 ? 4 : -4;
		int deltaY = 0;
		actorSprite.setPosition(originX + deltaX, actorSprite.y - 6);
	}

	public final void idle() {
		actorSprite.setAnimation(0, false);
		updatePosition();
	}

	/**
	 * Facing 1 draws the bar below baseY + extraHeight with a second colour set. Otherwise the bar
	 * ends at baseY.
	 */
	private final void drawNameBar(Graphics g) {
		int barTop = baseY;
		int barHeight = cellSize + marginY;
		int color1 = 3890583;
		int color2 = 6061751;
		int cornerR = 13;
		barTop -= barHeight;
		int supportH = 0;
		if (facing == 1) {
			barTop = baseY + extraHeight;
			color1 = 4195840;
			color2 = 11157567;
			cornerR = 14;
		}

		Painter.fillPanel(g, 0, barTop, gameState.viewWidth, barHeight, cornerR, color2, color1, 0, 5, 1, 12, 15);
	}

	public final void drawLabels(Graphics g, int deltaX, int deltaY) {
		int x = deltaX;
		int y = marginX + deltaY;
		int offset = marginY - 10 >> 1;

		if (facing == 1) {
			y = baseY + extraHeight + cellSize + deltaY;
		}

		g.setClip(0, 0, gameState.screenWidth, gameState.screenHeight);
		gameState.drawNames(g, labels, background, linkedGame.background, x,y + offset);
	}

	public final void drawGauge(Graphics g, int deltaX, int deltaY) {
		int gaugeY = baseY - cellSize;
		if (facing == 1) {
			gaugeY = baseY + extraHeight;
		}

		drawNameBar(g);
		g.setClip(0, 0, gameState.screenWidth, gameState.screenHeight);
		int x = 0 + deltaX;
		int y = gaugeY + deltaY;
		int pad = cellSize - 5 >> 2;
		if (facing == 1) {
			y += 5;
		}

		Font.drawString(g, String.valueOf(accelY), x, y + 5, 0, 6);
		drawTiledBar(g, x + ((Font.glyphs[0].width + 1) * 2 + 2), y + pad - (sprites[0].height >> 1));
	}

	/**
	 * Two pixels are drawn per gauge point. For example, with 16-px segments a value of 20 gives
	 * 40 px: two full segments plus an 8-px partial. The maximum, columns, is laid out the same
	 * way behind the fill.
	 */
	private final void drawTiledBar(Graphics g, int x0, int y0) {
		int baseX = 0;
		int segW = sprites[0].width;
		int segH = sprites[0].height;
		byte gaugeSegs = (byte) (accelY * 2 / segW);
		byte gaugePartial = (byte) (accelY * 2 % segW);
		byte maxSegs = (byte) (columns * 2 / segW);
		byte maxPartial = (byte) (columns * 2 % segW);
		int fillY = y0;
		int maxY = y0;
		int fillX = x0;
		int maxX = x0;

		int i;
		for (i = 0; i <= maxSegs; i++) {
			// the bar wraps onto a second row after two segments
			if (i == 2) {
				if (i <= gaugeSegs) {
					fillX = x0;
					fillY += segH + 1;
				}

				maxY += segH + 1;
				maxX = x0;
			}

			if (i < maxSegs) {
				// Any segment starting at x0 loses its first pixel column through the clip. The
				// clip is then widened again so later draws are not cut.
				if (maxX == x0) {
					g.setClip(maxX + 1, maxY, segW - 1, segH);
				}

				sprites[1].draw(g, maxX, maxY);
				if (maxX == x0) {
					g.setClip(0, 0, gameState.viewWidth, gameState.screenHeight);
				}

				maxX += segW;
			}

			if (i < gaugeSegs) {
				if (fillX == x0) {
					g.setClip(fillX + 1, fillY, segW - 1, segH);
				}

				sprites[0].draw(g, fillX, fillY);
				if (fillX == x0) {
					g.setClip(0, 0, gameState.viewWidth, gameState.screenHeight);
				}

				fillX += segW;
			}
		}

		// The partial segment is drawn through a clip of its width, so only that many pixels of
		// the sprite show.
		if (maxPartial != 0) {
			if (maxX == x0) {
				g.setClip(maxX + 1, maxY, maxPartial - 1, segH);
			} else {
				g.setClip(maxX, maxY, maxPartial, segH);
			}

			sprites[1].draw(g, maxX, maxY);
		}

		if (gaugePartial != 0) {
			if (fillX == x0) {
				g.setClip(fillX + 1, fillY, gaugePartial - 1, segH);
			} else {
				g.setClip(fillX, fillY, gaugePartial, segH);
			}

			sprites[0].draw(g, fillX, fillY);
		}

	}

	public final void drawSegments(Graphics g, int deltaX, int deltaY) {
		int baseX = deltaX + gameState.halfWidth - cellOffset;
		int baseY = extraHeight + this.baseY - cells[0].height + deltaY;
		if (facing == 1) {
			baseX = deltaX + gameState.halfWidth;
		}

		g.setClip(baseX, baseY, gameState.halfWidth, cells[0].height);
		int cursorX = baseX + gapStart;

		// Cell 0 caps the left end, cell 2 caps the right end, and cell 1 fills between. With one
		// cell, the right cap wins. highlightIndex overrides both caps.
		for (int i = 0; i < hitCount; i++) {
			if (i == highlightIndex) {
				cells[1].draw(g, cursorX, baseY);
			} else if (i == hitCount - 1) {
				cells[2].draw(g, cursorX, baseY);
			} else if (i == 0) {
				cells[0].draw(g, cursorX, baseY);
			} else {
				cells[1].draw(g, cursorX, baseY);
			}

			cursorX += cellWidth;
		}

	}
}
