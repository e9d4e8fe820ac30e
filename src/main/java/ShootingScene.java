/*
 * Runs the player's keeper turn against the opposing kicker. After a select press, phase counts
 * frames until the kicker starts, and one direction key picks the dive. update then settles the
 * save from chance rolls or from timing. launchBall chooses the shot type and moves the keeper.
 * updateShot follows the ball toward smaller depths and, at the crossing, records the target or
 * resolves a save, goal or miss. It shares saveState, ballTarget and ballArrivalTime with update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShootingScene extends Scene {

	/**
	 * 0 waits for select; after that it counts up one per frame.
	 */
	private int phase = 0;

	/**
	 * Frame count after the select press at which the kicker starts moving.
	 */
	private static int delayTicks = MathUtil.ticks(20);

	/**
	 * 1 to 4 for left, right, up and down. Adding 4 gives 5 to 8, which applyAction maps to a dive
	 * at a fixed target.
	 */
	private int chosenAction;
	/**
	 * Shot type 1 to 5, or 0 until chosen; launchBall picks one if it is still 0.
	 */
	private int chosenShot = 0;

	private boolean showResult;

	/**
	 * The goal line is at 16450, the keeper 800 deeper at 17250, the net 1150 nearer at 15300 and
	 * the kicker at 27750, so the ball travels toward decreasing depth.
	 */
	public ShootingScene(RaceGame game) {
		super(game);

		//initiate constants
		viewCenterX = 64;
		horizonY = - 18;

		focalLength = 354;
		projScaleY = 531;

		goalLineDepth = 16450;
		spotDepth = goalLineDepth + 11000;

		cameraHeight = 7200;
		kickerDepth = spotDepth + 300;
		keeperDepth = goalLineDepth + 800;
		netDepth = goalLineDepth - 1150;
		crossbarY = 2440 - cameraHeight;
		crossbarLowY = crossbarY - 180;

		crossbarHighY = crossbarLowY + 120 + 240;
		setLevel(2);

	}

	public final void initialize() {
		super.initialize();
		// Targets 0 and 1 are side dives at ± a third of goalHalfWidth; target 2 sits near the top
		// centre and target 3 at the base centre.
		diveTargets = new Vector2[]{
					new Vector2(goalHalfWidth / 3,
					goalBase.y - goalHeight / 6),
					new Vector2( -goalHalfWidth / 3,
					goalBase.y - goalHeight / 6),
					new Vector2(goalHalfWidth / 30,
					goalTop.y),
					new Vector2(0,
					goalBase.y)
				};

		ball = new Shot(this);
		ball.refresh();
		keeper = new ItemRef(46080,
				82944,
				keeperDepth - 1,
				keeperPartImages,
				keeperPartKinds,
				keeperPartX,
				keeperPartY,
				keeperDurations,
				keeperFrameParts,
				38,
				this,
				Assets.image((byte) 55),
				keeperSequences,
				39 << 10,
				RaceGame.keeperKit);
		kicker = new Golfer(58 << 10,
				45056,
				kickerDepth,
				kickerPartImages,
				kickerPartKinds,
				kickerPartX,
				kickerPartY,
				kickerDurations,
				kickerFrameParts,
				this,
				RaceGame.opponentOutfieldKit);
		sprites = new Sprite[]{
					kicker,
					ball,
					keeper,
					new ImageSprite(0, 76, netDepth - 1, Assets.image((byte) 61)),};

		// The cursor cross is bounded by a box around the keeper; keeper.actorX and keeper.actorY are
		// shifted down by 10 bits.
		int minX = ((keeper.actorX >> 10) - 3) + MathUtil.scale(30);
		int maxX = (keeper.actorX >> 10) + 38 + 3;
		int centerX = (minX + maxX) >> 1;

		int minY = ((keeper.actorY >> 10) - 3) + MathUtil.scale(30);
		int maxY = (keeper.actorY >> 10) + 42 + 3;
		int centerY = (minY + maxY) >> 1;

		MenuView.setCursorImage(Assets.image((byte) 65));
		// Four arrow points: left and right at the box's vertical centre, top and bottom at its
		// horizontal centre. If keeper.actorX is 46080, it gives 45 and maxX 86.
		MenuView.placeArrows(minX, centerY, maxX, centerY, centerX, minY, centerX,
				maxY);

	}

	public final void reset() {
		super.reset();
		phase = 0;
		chosenAction = 0;
		chosenShot = 0;
		// Starts as no save; only a correct guess sets 0.
		saveState = - 1;
		showResult = false;
		kicker.reset();
		kicker.refresh();
		keeper.reset();
		keeper.refresh();
		ball.refresh();
		scored = false;
		roundOver = false;
		MenuView.showPageMessage(GameText.fireHint, MenuView.scrollSequence);
	}

	public final void update() {

		if (phase == 0) {
			if (RaceGame.selectPressed) {
				RaceGame.selectPressed = false;
				phase = 1;
				showResult = true;
				RaceGame.sound.play(12, 1);
				MenuView.showPageMessage(
						new StringBuffer().append(kicker.currentPose.getFirstName())
						.append(" ")
						.append(kicker.currentPose.surname)
						.toString(),
						MenuView.infoStyle);
			}
		} else {
			phase++;
			if (phase == delayTicks) {
				kicker.setState(0, 0, 1 << 10);
			}
			//read the direction keys
			if (chosenAction == 0) {

				// All four keys are checked and cleared, so if several are set in one frame the
				// last one checked, down, wins.
				if (RaceGame.leftPressed) {
					RaceGame.leftPressed = false;
					chosenAction = 1;
				}
				if (RaceGame.rightPressed) {
					RaceGame.rightPressed = false;
					chosenAction = 2;
				}
				if (RaceGame.upPressed) {
					RaceGame.upPressed = false;
					chosenAction = 3;
				}
				if (RaceGame.downPressed) {
					RaceGame.downPressed = false;
					chosenAction = 4;
				}

				if (chosenAction != 0) {
					showResult = false;
					// Before the kick, rolls settle the outcome now, and the keeper only moves
					// when launchBall calls applyAction.
					if (!ball.active) {
						// A successful first roll forces shot type 5 and a fixed-target dive with
						// no save.
						if (RaceGame.chance(4000 - kicker.skill, 50000)) {
							chosenShot = 5;
							chosenAction += 4;
							saveState = - 1;
						} else {
							if (RaceGame.chance(keeper.reflex, 6000 + kicker.skill)) {
								chosenShot = chosenAction;
								saveState = 0;
							} else {
								// A failed guess derives the shot from the key plus a random
								// offset: action 4 with a random 0 gives 4 % 4 + 1 = 1.
								chosenShot = (chosenAction + RaceGame.randomInt(3)) % 4 + 1;
								chosenAction += 4;
								saveState = - 1;
							}
						}
					} else {
						// After the kick, a wrong key dives to a fixed target starting at the
						// arrival time, with no save. Any key against shot 5 counts as wrong.
						if (chosenAction != chosenShot) {
							chosenAction += 4;
							applyAction(ballArrivalTime);
							saveState = - 1;
						} else {
							// With arrival 40, a right key at step 10 leaves a gap of 30, over
							// half of 40, so the keeper saves. At step 25 the gap of 15 is not, so
							// the keeper arrives at step 42 with no save. A negative gap clears
							// the choice, so a key is read again.
							int gap = ballArrivalTime - ball.stepCount;
							if (gap >= 0) {
								if (gap > ballArrivalTime >> 1) {
									applyAction(gap);
									saveState = 0;
								} else {
									applyAction(ballArrivalTime + 2);
									saveState = - 1;
								}
							} else {
								chosenAction = 0;
								saveState = - 1;
							}
						}
					}
				}
			}
		}
		kicker.update();
		keeper.update();
		ball.step(false);

		super.update();
	}

	/**
	 * The third value defaults to the kicker's rating minus 10. Types 1 and 2 shift the first
	 * value by ±70 from 1 << 10 and randomise the second. Type 3 sets the third to 70, type 4 sets
	 * the second to 20, and type 5 randomises the first and raises the other two. The keeper's
	 * move then uses ballTarget and ballArrivalTime as they stand after ball.kick.
	 */
	public final void launchBall() {
		if (chosenShot == 0) {
			chosenShot = RaceGame.randomInt(5) + 1;
		}
		//calculate shot parameters
		int sid = 1 << 10;
		int bac = 92;
		int ang = kicker.currentPose.getRating() - 10;
		switch (chosenShot) {
			case 1:
				sid += 70;
				bac = RaceGame.randomInt(65) + 25;
				break;
			case 2:
				sid -= 70;
				bac = RaceGame.randomInt(65) + 25;
				break;
			case 3:
				ang = 80 - 10;
				break;
			case 4:
				bac = 20;
				break;
			case 5:
				sid += RaceGame.randomInt(120) - 60;
				bac = 105 + RaceGame.randomInt(20);
				ang = 80;
				break;
		}
		//launch the ball
		ball.kick(sid, bac, ang, 0);

		applyAction(ballArrivalTime);

		showResult = false;
	}

	/**
	 * Actions 1 to 4 send the keeper to ballTarget, and 5 to 8 send it to diveTargets 1, 0, 2 and
	 * 3; action 0 moves nobody.
	 */
	private void applyAction(int start) {
		switch (chosenAction) {
			case 1:
			case 2:
			case 3:
			case 4:
				moveKeeper(ballTarget, start, false);
				break;
			case 5:
				moveKeeper(diveTargets[1], start, false);
				break;
			case 6:
				moveKeeper(diveTargets[0], start, false);
				break;
			case 7:
				moveKeeper(diveTargets[2], start, false);
				break;
			case 8:
				moveKeeper(diveTargets[3], start, false);
				break;
		}
	}

	/**
	 * A ball still at or beyond pathLimit returns at once. The crossing is the call where lastZ
	 * was still at or beyond pathLimit.
	 */
	public final boolean updateShot(boolean finalShot) {

		final int pathLimit = finalShot || saveState == 0 ? keeperDepth : goalLineDepth;

		if (ball.actorZ >= pathLimit) {
			return false;
		}

		if (ball.lastZ >= pathLimit) {
			//interpolate where the ball crosses pathLimit
			int virtX = ball.actorX - ball.lastX;
			int virtY = ball.actorY - ball.lastY;

			int virtDist = ball.actorZ - ball.lastZ;
			int gapDist = pathLimit - ball.lastZ;

			virtX = virtX * gapDist / virtDist;
			virtY = virtY * gapDist / virtDist;

			int x = ball.lastX + virtX;
			int y = ball.lastY + virtY;

			int location = 0;
			//检查X
			if (x > - 3650 && x < 3650) {
				// Each axis has only two bands: x within ±3650 adds 1, else 2; y below crossbarY
				// adds 4, else 8. The results are 5, 6, 9 or 10, and only 5 is a goal.
				location++;
			} else {	//如果在左侧或右侧
				location += 2;
			}

			//检查Y
			if (y < crossbarY) {
				location += 4;
			} else {
				location += 8;
			}

			if (finalShot) {
				ballArrivalTime = ball.stepCount;
				ballTarget = project(x, y, pathLimit);
				return true;
			}
			nextStateTime = System.currentTimeMillis() + 5000;

			if (saveState == 0) {
				ball.deflect(x, y, pathLimit,
						RaceGame.random.nextInt() % (300 << 10),
						RaceGame.random.nextInt() % (1 << 8),
						reboundSpeed);
				saveState = 1;
				kicker.setState(1, 8, 3 << 8);
				keeper.setState(keeperAnims[keeper.diveIndex] + 1, 8, 1 << 10);
				// react(3) is used for saves and misses, react(2) for goals.
				game.react(3);

				MenuView.showSave(keeper);
				RaceGame.sound.play(7 + (RaceGame.frameCount & 1), 1);
				return false;
			}

			if (location == 5) {
				scored = true;
				kicker.setState(2 + (RaceGame.random.nextInt() & 1), 8, 1 << 10);
				keeper.setState(keeperAnims[keeper.diveIndex], 8, 3 << 8);
				game.react(2);
				MenuView.showGoal();
			} else {
				kicker.setState(1, 8, 3 << 8);
				keeper.setState(keeperAnims[keeper.diveIndex] + 1, 8, 1 << 10);
				game.react(3);
				MenuView.showPageMessage(GameText.outMessage, MenuView.infoStyle);
			}
		} else {
			if (scored) {
				// Past the crossing, a goal is held in the net, and a miss is removed once its
				// depth drops below 0.
				holdInNet(2870, ball.actorZ < netDepth);
			} else {
				if (ball.actorZ < 0) {
					ball.visible = false;
					ball.active = false;
				}
			}
		}
		return false;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 128, 160);

		Image top = Assets.image((byte) 51);
		g.drawImage(top, 0, 160 - top.getHeight(), 20);

		super.paint(g);

		// True only from the select press until the first direction choice or the kick.
		if (showResult) {
			MenuView.drawIndicators(g);
		}
	}
}
