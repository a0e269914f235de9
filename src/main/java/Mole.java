/*
 * Mole runs one target in a level. spawn picks a random pattern entry for the current stage and a
 * free spawn slot, and sets the sprite, kind and variant from that entry. update then steps a
 * state machine that moves on each time isAnimDone reports the current animation finished, and
 * reacts to a strike on its slot by changing the combo, gauge and scores held statically in
 * LevelScreen. advanceFrame moves the animation counters that isAnimDone reads. The slot stays
 * marked in LevelScreen.slotTaken from spawn until setState(0) frees it.
 */
import javax.microedition.lcdui.Graphics;

public final class Mole implements GameTables {
	public int		kind;
	public int		variant;
	Animation		sprite		= null;

	int				posX;
	int				posY;
	int				hitsToKill;
	int				hitCount;
	int				state;
	int				prevState;
	int				patternIndex;
	int				slot;
	public int		prevAnim	= -1;
	public int		anim		= -1;
	public int		frame;
	public int		subFrame;
	public int		ticks;
	int				timer		= 0;

	int				effectFrame;

	public Mole(int kind) {
		this.kind = kind;
	}

	/**
	 * Retries until it draws a slot not in slotTaken, so at least one slot must be free or the
	 * loop never ends.
	 */
	public final boolean spawn() {
		do {
			patternIndex = GameScreen.randomRange(0, patternTable[LevelScreen.stage].length - 1);
			slot = GameScreen.randomRange(0, LevelScreen.spawnPositions.length - 1);
		} while (LevelScreen.slotTaken[slot]);

		// Column 0 of the entry picks the kind: 0 gives the NPC (kind 1), and 1, 2 and 3 give
		// zombie variants 0, 1 and 2.
		if (patternTable[LevelScreen.stage][patternIndex][0] == 0) {
			sprite = LevelScreen.npcSprite;
			kind = 1;
			variant = 0;
		} else if (patternTable[LevelScreen.stage][patternIndex][0] == 1) {
			sprite = LevelScreen.zombieSprite;
			kind = 0;
			variant = 0;
		} else if (patternTable[LevelScreen.stage][patternIndex][0] == 2) {
			sprite = LevelScreen.zombieSprite;
			kind = 0;
			variant = 1;
		} else if (patternTable[LevelScreen.stage][patternIndex][0] == 3) {
			sprite = LevelScreen.zombieSprite;
			kind = 0;
			variant = 2;
		} else if (patternTable[LevelScreen.stage][patternIndex][0] == -1) {
			// A -1 entry spawns nothing and returns before any slot is claimed.
			return false;
		}

		setPosition(LevelScreen.spawnPositions[slot][0], LevelScreen.spawnPositions[slot][1]);
		hitsToKill = patternTable[LevelScreen.stage][patternIndex][2];
		hitCount = 0;
		state = 0;
		prevState = 0;
		timer = 0;
		effectFrame = 0;
		setState(1);
		// Each variant owns a block of six animations, so variant 2 starts at animation 12.
		setAnim(0 + variant * 6);
		LevelScreen.slotTaken[slot] = true;
		return true;
	}

	public final void update() {
		if ((kind != 0) && (kind != 1)) {
			return;
		}

		// Holds only while the strike animation is past its first frame and aimed at this mole's
		// slot.
		boolean hitTriggered = (LevelScreen.strike.frame > 0) && (LevelScreen.strikeSlot == slot);
		// Outside states 1 to 3 a hit lands only while no strike is running.
		boolean canHit = !LevelScreen.strikeActive;

		// With no hit, states run 1, then 2, then 3, then 0, each moving on when its animation
		// ends.
		switch (state) {
			case 0:
				hitCount = 0;
				break;
			case 1:
				timer++;
				if (isAnimDone()) {
					setState(2);
					setAnim(1 + variant * 6);
				}
				// During states 1 to 3 the mole can be hit even while a strike is running.
				canHit = true;
				break;
			case 2:
				timer++;
				if (isAnimDone()) {
					setState(3);
					setAnim(2 + variant * 6);
				}
				canHit = true;
				break;
			case 3:
				timer++;
				if (isAnimDone()) {
					if (kind == 0) {
						// Only a zombie that finishes state 3 unhit counts as escaped.
						LevelScreen.zombieEscaped = true;
					}
					setState(0);
				}
				canHit = true;
				break;
			case 4:
				timer++;
				if (isAnimDone()) {
					// The mole goes back to where it was hit until it has taken hitsToKill hits,
					// then it plays its final animation.
					if (hitCount < hitsToKill) {
						// prevState and prevAnim were saved when the hit set state 4, so the mole
						// resumes where it was struck.
						setState(prevState);
						setAnim(prevAnim);
					} else {
						setState(5);
						setAnim(4 + variant * 6);
					}
				}
				break;
			case 5:
				if (kind == 0) {
					LevelScreen.zombieDying = true;
				}
				if (isAnimDone()) {
					if (kind == 0) {
						LevelScreen.zombieDying = false;
						if (LevelScreen.gameMode == 0) {
							checkLaunch();
						}
					}
					setState(0);
					timer = 0;
				}
				break;
			default:
				break;
		}

		// Hit handling
		if (canHit && hitTriggered) {
			LevelScreen.vibrate(500);
			// State 4 sets canHit from strikeActive alone, so a new strike can hit again before
			// the hit animation ends.
			setState(4);
			setAnim(3 + variant * 6);
			hitCount++;

			LevelScreen.shakeActive = true;
			LevelScreen.shakeTick = 0;

			if (kind == 1) {
				// Hitting the NPC costs 200 gauge and, in mode 1, 30 rank points, floored at zero.
				LevelScreen.damageGauge -= 200;
				if (LevelScreen.gameMode == 1) {
					LevelScreen.rankScoreLast -= 30;
					if (LevelScreen.rankScoreLast < 0) {
						LevelScreen.rankScoreLast = 0;
					}
				}
			} else if (kind == 0) {
				LevelScreen.elapsedTicks = 0L;
				LevelScreen.comboCount++;
				LevelScreen.awaitingHit = false;
				LevelScreen.killCountStage++;

				// comboCount was just raised, so kills 1 to 4 of a combo add 100, kills 5 to 9 add
				// 200, and later kills add 300.
				if (LevelScreen.comboCount < 5) {
					LevelScreen.damageGauge += 100;
				} else if (LevelScreen.comboCount < 10) {
					LevelScreen.damageGauge += 200;
				} else {
					LevelScreen.damageGauge += 300;
				}

				if (LevelScreen.gameMode == 1) {
					if (LevelScreen.comboCount == 1) {
						LevelScreen.bonusValue = 10;
					} else if (LevelScreen.comboCount == 2) {
						LevelScreen.bonusValue = 20;
					} else if (LevelScreen.comboCount >= 3) {
						LevelScreen.bonusValue = 30;
					} else {
						LevelScreen.bonusValue = 0;
					}
					LevelScreen.rankScoreLast += LevelScreen.bonusValue;
				}
			}
		}
	}

	/**
	 * Runs only when a zombie's death animation ends in mode 0.
	 */
	private void checkLaunch() {
		if (LevelScreen.challengeMode) {
			// An exact match, so the trophy drops only on the kill that reaches the target.
			if (LevelScreen.killCountStage == targetHits[LevelScreen.getStageType()]) {
				LevelScreen.pickupActive = true;
				LevelScreen.pickupStep = 0;
				LevelScreen.pickup.setPosition(posX, posY);
				LevelScreen.pickup.setAnim(14);
			}
		} else if (LevelScreen.slotsUsed[0] == -1
				&& LevelScreen.damageGauge > clearGauges[LevelScreen.getStageType()] / 4) {
			dropItem();
		} else if (LevelScreen.slotsUsed[1] == -1
				&& LevelScreen.damageGauge > clearGauges[LevelScreen.getStageType()]
						* 2 / 4) {
			dropItem();
		} else if (LevelScreen.slotsUsed[2] == -1
				&& LevelScreen.damageGauge > clearGauges[LevelScreen.getStageType()]
						* 3 / 4) {
			dropItem();
		}
	}

	private void dropItem() {
		// More than 80 idle ticks must pass between drops, and a drop resets the count.
		if (LevelScreen.idleTicks > 80) {
			LevelScreen.pickupActive = true;
			LevelScreen.pickupStep = 0;
			LevelScreen.pickup.setPosition(posX, posY);
			int randomIndex = GameScreen.randomRange(0, itemDrops[LevelScreen.stage].length - 1);
			LevelScreen.pickup.setAnim(itemDrops[LevelScreen.stage][randomIndex]);
			LevelScreen.idleTicks = 0;
		}
	}

	/**
	 * Entering state 0 frees the slot and sets animation 5. The old state is kept for a return
	 * from state 4.
	 */
	private void setState(int newState) {
		if (newState == 0) {
			LevelScreen.slotTaken[slot] = false;
			setAnim(5);
		}
		prevState = state;
		state = newState;
		timer = 0;
	}

	private void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	/**
	 * Asking for the animation already playing does not restart it or overwrite prevAnim.
	 */
	final void setAnim(int newAnim) {
		if (newAnim != anim) {
			prevAnim = anim;
			anim = newAnim;
			frame = 0;
			subFrame = 0;
			ticks = 0;
		}
	}

	/**
	 * Done means the last frame and its last sub-frame. A frame with duration 0 counts as done
	 * once it is the last frame.
	 */
	final boolean isAnimDone() {
		if (frame != sprite.frameCount(anim) - 1) {
			return false;
		}
		int subCount = sprite.frameDuration(anim, frame);
		if ((subCount != 0) && (subFrame != subCount - 1)) {
			return false;
		}
		return true;
	}

	final void draw(Graphics graphics, int x, int y) {
		if (sprite == null) {
			return;
		}
		if (subFrame >= 0) {
			sprite.paintAnimFrame(graphics, anim, frame, posX, posY, 0, x, y);
		} else if (anim >= 0) {
			sprite.playAnim(graphics, sprite, anim, posX, posY, 0, 0, 0, true);
		} else if (frame >= 0) {
			sprite.drawModule(graphics, frame, posX, posY, 0, x, y);
		}

		if ((kind == 0) || (kind == 1)) {
			if (state == 1) {
				// The spawn effect stops at its frame 7 and holds there while state 1 lasts.
				if (effectFrame > 7) {
					effectFrame = 7;
				}
				LevelScreen.zombieSprite.paintAnimFrame(graphics, 18, effectFrame, posX, posY, 0, 0, 0);
				effectFrame++;
			}
			if (state == 4) {
				// While hit, an extra HUD module is drawn 40 pixels above the mole.
				LevelScreen.hudSprite.drawModule(graphics, 7, posX, posY - 40, 0, 0, 0);
			}
		}
	}

	final void advanceFrame() {
		if ((sprite == null) || (subFrame < 0)) {
			return;
		}

		int duration = sprite.frameDuration(anim, frame);
		if (duration == 0) {
			return;
		}

		// With duration 3, subFrame goes 1 and then 2. The next call reaches 3, which resets it to
		// 0 and moves to the next frame. After the last frame the animation wraps to frame 0.
		subFrame++;
		ticks++;

		if (duration > subFrame) {
			return;
		}

		subFrame = 0;
		frame++;

		if (frame >= sprite.frameCount(anim)) {
			frame = 0;
		}
	}
}
