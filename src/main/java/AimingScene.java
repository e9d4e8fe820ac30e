/*
 * Runs the player's own penalty kick. update walks a three-step aim, each step closed by a select
 * press: first a sweeping direction arrow with up/down power, then a swinging curve marker, then a
 * bouncing power meter. launchBall hands the chosen values to the ball. updateShot compares the
 * ball's current and previous depth. When the ball crosses the keeper or goal-line depth, it
 * interpolates the crossing point, sorts it into zones, and then either plans the keeper's dive
 * (finalShot) or resolves the save, goal, woodwork rebound or miss. initialize must run before
 * reset, which dereferences the arrow, keeper and kicker that initialize creates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AimingScene extends Scene {
    /**
     * Any other value takes no input in update: 3 after the last select, or -1. reset keeps -1 but
     * returns every other value to 0.
     */
    private int state = 0;  // 0 = direction, 1 = curve, 2 = power
    /**
     * Depth past the goal line (22500 + 5350 = 27850 here) beyond which a missed ball is checked
     * for removal and its shadow is dropped.
     */
    private int farLimit;
    /**
     * Only used to offset the ball height test in updateShot: pullDistance - cameraHeight = 1000 -
     * 4500 = -3500.
     */
    private int pullDistance = 1000;
    /**
     * Set once a ball beyond farLimit is found below that -3500 height; from then on updateShot
     * pins its depth at farLimit.
     */
    private boolean fellOff = false;

    private BallTrail arrow;
    /**
     * Direction sweep, reversed only after it passes ±140, so it can overshoot by up to one step.
     */
    private int arrowAngle;
    private int arrowSpeed;
    /**
     * Starts at 70 each round. Up adds only while below 180 and down subtracts only while above
     * one step, so it stays positive.
     */
    private int power;
    /**
     * Curve sweep bounded at ±100; the arrow is rotated by a quarter of it, so 100 gives 25.
     */
    private int swingAngle;
    private int swingSpeed;
    /**
     * Bounces between 0 and meterMax - 1 during state 2, and feeds both the kick and the keeper's
     * save roll.
     */
    private int meterLevel;
    /**
     * Set in reset to (100 + kicker rating) / 2, e.g. rating 80 gives 90, so the meter tops out at
     * 89.
     */
    private int meterMax;
    private int meterSpeed;

    /**
     * A fifth of goalHalfWidth. On shots the keeper is set to miss, a target closer than this to
     * the centre sends the keeper to a random side.
     */
    private int tolerance;

    //力量指示器元素
    private Image meterFrame;
    private Image swingMarker;
    private Image meterBar;

    //指示器位置
    private int indicatorX = MathUtil.scale(170);
    private int indicatorY = (160 - MathUtil.scale(275));
    private int indicatorWidth; //指示器宽度
    private int barX = 128-MathUtil.scale(33); //力量槽坐标
    private int barY = (160 - MathUtil.scale(240));
    private int barHeight;
    private int barHalfWidth; //力量槽半宽度

    private Image background;
    private int tileWidth;
    private int tileHeight;
    /**
     * Toggles between 0 and 1 every flickerPeriod frames in paint, alternating the first two
     * background tiles.
     */
    private int scrollPhase;
    /**
     * 0 while aiming and 1 after a goal, which shifts the background to tiles 1 and 2.
     */
    private int shotScroll;
    private int flickerPeriod = MathUtil.step(4);

    /**
     * With cameraHeight 4500, crossbarY is 2440 - 4500 = -2060, and the woodwork band runs from
     * crossbarLowY -2240 to crossbarHighY -1880. The goal line sits at 22500, the keeper 800
     * nearer at 21700 and the net 1100 beyond at 23600, so the ball travels toward larger depths.
     */
    public AimingScene(RaceGame game) {
        super(game);

        //initiate constants
        viewCenterX = 64;
        horizonY = 7;

        focalLength = 364;
        projScaleY = 546;

        spotDepth = 11500;
        goalLineDepth = spotDepth + 11000;
        kickerDepth = 10500;
        keeperDepth = goalLineDepth - 800;
        netDepth = goalLineDepth + 1100;
        cameraHeight = 4500;
        crossbarY = 2440 - cameraHeight;
        crossbarLowY = crossbarY - 180;
        crossbarHighY = crossbarLowY + 120 + 240;
        farLimit = goalLineDepth + 5350;
        setLevel(1);
    }

    /**
     * diveTargets are the keeper's two fixed side dives. They sit a third of goalHalfWidth either
     * side of centre, offset by a sixth of goalHeight from goalBase.y.
     */
    public final void initialize() {
        super.initialize();
        tolerance = goalHalfWidth / 5;
        diveTargets = new Vector2[]{
            new Vector2(goalHalfWidth / 3, goalBase.y - goalHeight / 6),
            new Vector2(-goalHalfWidth / 3, goalBase.y - goalHeight / 6)
        };

        background = Assets.image((byte) 50);
        // The background image holds three equal tiles side by side; paint shows one tile per
        // column.
        tileWidth = background.getWidth() / 3;
        tileHeight = background.getHeight();
        meterFrame = Assets.image((byte) 62);
        swingMarker = Assets.image((byte) 63);
        meterBar = Assets.image((byte) 64);
        indicatorWidth = meterFrame.getWidth();
        // Half the bar image width; paint fills the left half of the bar span from this value.
        barHalfWidth = meterBar.getWidth() >> 1;
        barHeight = meterBar.getHeight();

        ball = new Shot(this);
        ball.refresh();
        arrow = new BallTrail(3500, 140, 6, 254, 0x426811, arrowAngle, power, swingAngle, this);
        keeper = new ItemRef(48640, 50176, keeperDepth + 1, keeperPartImages, keeperPartKinds, keeperPartX, keeperPartY, keeperDurations, keeperFrameParts, 33, this, Assets.image((byte) 55), keeperSequences, 31744, RaceGame.opponentKeeperKit);
        kicker = new Golfer(34 << 10, 89088, kickerDepth, kickerPartImages, kickerPartKinds, kickerPartX, kickerPartY, kickerDurations, kickerFrameParts, this, RaceGame.outfieldKit);
        sprites = new Sprite[]{
            new ImageSprite(9, 36, netDepth + 1, Assets.image((byte) 58)),
            new ImageSprite(7, 40, goalLineDepth, Assets.image((byte) 59)),
            new ImageSprite(120, 40, goalLineDepth, Assets.image((byte) 59)),
            new ImageSprite(7, 38, goalLineDepth, Assets.image((byte) 60)),
            keeper,
            arrow,
            ball,
            kicker,};
    }

    /**
     * Aim values, sweep speeds and the arrow go back to their defaults. The meter limit is
     * recomputed from the kicker's rating only after kicker.reset and refresh.
     */
    public final void reset() {
        super.reset();
        arrowAngle = 0;
        arrowSpeed = MathUtil.arrowStep;
        power = 70;
        swingAngle = 0;
        swingSpeed = MathUtil.curveStep;
        meterLevel = 0;
        meterSpeed = MathUtil.powerStep;

        arrow.setCurve(arrowAngle);
        arrow.setLength(power);
        arrow.rotate(swingAngle >> 2);
        arrow.visible = true;
        if (state != -1) {
            state = 0;
        }
        shotScroll = 0;
        keeper.reset();
        keeper.refresh();
        kicker.reset();
        kicker.refresh();
        meterMax = (100 + kicker.currentPose.getRating()) / 2;
        ball.refresh();
        scored = false;
        roundOver = false;
        fellOff = false;
        MenuView.showPageMessage(GameText.shotAngleHint, MenuView.scrollSequence);
    }

    public final void update() {

        switch (state) {
            case 0:
                //angle cursor movement
                arrowAngle += arrowSpeed;
                if (arrowAngle < - 140 || arrowAngle > 140) {
                    arrowSpeed = -arrowSpeed;
                }
                arrow.setCurve(arrowAngle);

                //power adjustment
                int step = MathUtil.step(10);
                // Power moves one step per frame while a flag is set; these flags are not cleared
                // here, so a held key keeps adjusting.
                if (RaceGame.upPressed && power < 180) {
                    power += step;
                    arrow.setLength(power);
                }
                if (RaceGame.downPressed && power > step) {
                    power -= step;
                    arrow.setLength(power);
                }
                if (RaceGame.selectPressed) {
                    // Clearing the flag consumes the press, so the following state does not
                    // advance on the same press.
                    RaceGame.selectPressed = false;
                    state++;
                    MenuView.showPageMessage(new StringBuffer().append(kicker.currentPose.getFirstName())
                            .append(" ").append(kicker.currentPose.surname).toString(), MenuView.infoStyle);
                }
                break;

            case 1:
                //swing cursor movement
                swingAngle += swingSpeed;
                if (swingAngle <= -100 || swingAngle >= 100) {
                    swingSpeed = -swingSpeed;
                }
                arrow.rotate(swingAngle >> 2);
                if (RaceGame.selectPressed) {
                    RaceGame.selectPressed = false;
                    state++;
                    // The arrow is hidden once the curve is fixed, leaving only the power meter.
                    arrow.visible = false;
                }
                break;

            case 2: {
                //power cursor movement
                meterLevel += meterSpeed;
                // Hitting the top clamps to meterMax - 1 before reversing, so with meterMax 90 a
                // level of 88 plus a step of 4 becomes 89, never 90.
                if (meterLevel >= meterMax) {
                    meterLevel = meterMax - 1;
                    meterSpeed = -meterSpeed;
                } else if (meterLevel <= 0) {
                    meterLevel = 0;
                    meterSpeed = -meterSpeed;
                }
                if (RaceGame.selectPressed) {
                    RaceGame.selectPressed = false;
                    // State 3 falls to default, so no more input is read. kicker.setState starts
                    // the kicker's motion.
                    state++;
                    kicker.setState(0, 0, 1 << 10);
                    RaceGame.sound.play(12, 1);
                }
            }
            break;
            default:
                break;
        }

        // These run every frame in every state, so the arrow, both players and the ball keep
        // animating while input is read.
        arrow.project();
        kicker.update();
        keeper.update();
        ball.step(false);

        super.update();
    }

    /**
     * Passes direction, power, meter level and curve, in that order.
     */
    public final void launchBall() {
        ball.kick(arrowAngle, power, meterLevel, swingAngle);
    }

    /**
     * The crossing is handled only on the one call where actorZ has reached pathLimit but lastZ
     * had not; later calls take the in-flight branch. With finalShot true it plans the keeper and
     * returns true. Otherwise it resolves the outcome and returns false.
     */
    public final boolean updateShot(boolean finalShot) {

        // A planning pass, or a shot the keeper is set to save, is judged at keeper depth; any
        // other shot is judged at the goal line.
        final int pathLimit = finalShot || saveState == 0 ? keeperDepth : goalLineDepth;

        if (ball.actorZ >= pathLimit) {
            if (ball.lastZ < pathLimit) {
                //interpolate where the ball crosses pathLimit
                int virtX = ball.actorX - ball.lastX;
                int virtY = ball.actorY - ball.lastY;

                int virtDist = ball.actorZ - ball.lastZ;
                int gapDist = pathLimit - ball.lastZ;

                // Linear interpolation: with lastZ 21000, actorZ 22000 and pathLimit 21700, the
                // crossing is 700/1000 of the way, so a 1000 change in x lands at 700.
                virtX = virtX * gapDist / virtDist;
                virtY = virtY * gapDist / virtDist;

                int x = ball.lastX + virtX;
                int y = ball.lastY + virtY;

                //1/2: horizontal zone, 4/8: vertical zone
                int location = 0;
                //检查X
                if (x > -3470 && x < 3470) {
                    // An x strictly within ±3470 adds 1, an x beyond ±3830 adds 2, and an x
                    // between those bands adds nothing. For y, below crossbarLowY adds 4 and above
                    // crossbarHighY adds 8. Only 5 sets scored; 0, 4 and 1 are the rebound cases
                    // below.
                    location++;
                }
                //如果在左侧或右侧
                else if (x < -3830 || x > 3830) {
                    location += 2;
                }

                //检查Y
                if (y < crossbarLowY) {
                    // Example: x 3600 and y -2100 both fall in the in-between bands, giving
                    // location 0.
                    location += 4;
                }
                else if (y > crossbarHighY) {
                    location += 8;
                }

                if (finalShot) {
                    // The projected crossing point and the step count at arrival drive all of the
                    // keeper planning below.
                    ballTarget = project(x, y, pathLimit);

                    ballArrivalTime = ball.stepCount;
                    // Outside goalHalfWidth, or with negative y, saveState becomes -1 and no dive
                    // is planned.
                    if (Math.abs(ballTarget.x) > goalHalfWidth || ballTarget.y < 0) {
                        saveState = -1;
                    } else {
                        moveKeeper(ballTarget, ballArrivalTime, true);
                        // The roll rises with keeper.reflex and falls with the meter: each level
                        // above 35 subtracts 27, so level 45 costs 270. A negative total means no
                        // save.
                        int powerLoss = keeper.reflex + RaceGame.randomInt(1600) - difficulty - RaceGame.randomInt(2400) - (meterLevel - 35) * 27;
                        if (powerLoss < 0) {
                            saveState = -1;
                        } else {
                            saveState = 0;
                        }
                        // Three quarters of the arrival time, e.g. arrival 40 gives 30.
                        int startT = ballArrivalTime * 6 >> 3;
                        if (saveState == 0) {
                            // Even when the roll allows a save, only location 5 is actually saved;
                            // any other zone sends the keeper to a random side and cancels the
                            // save.
                            if (location == 5) {
                                moveKeeper(ballTarget, ballArrivalTime, false);
                            } else {
                                // nextInt() & 1 yields index 0 or 1.
                                moveKeeper(diveTargets[RaceGame.random.nextInt() & 1], startT, false);
                                saveState = -1;
                            }
                        } else {
                            // Central shots (within tolerance) and woodwork shots send the keeper
                            // to a random side. Corner cells send it to the target on the
                            // other side.
                            if (Math.abs(ballTarget.x) < tolerance || location != 5) {
                                moveKeeper(diveTargets[RaceGame.random.nextInt() & 1], startT, false);
                            } else {
                                Vector2 cell = toCell(ballTarget);
                                if (cornerZones[cell.y][cell.x]) {
                                    if (ballTarget.x < 0) {
                                        moveKeeper(diveTargets[0], startT, false);
                                    } else {
                                        moveKeeper(diveTargets[1], startT, false);
                                    }
                                } else {
                                    // The keeper heads for 7/8 of the target's offset and arrives
                                    // at 9/8 of the arrival time. For example, x 800 at step 40
                                    // becomes x 700 at step 45, so the keeper lands short and
                                    // late.
                                    moveKeeper(new Vector2(ballTarget.x * 7 >> 3, (((ballTarget.y - goalBase.y) * 7) >> 3) + goalBase.y), (ballArrivalTime * 9) >> 3, false);
                                }
                            }
                        }
                    }
                    return true;
                }
                // nextStateTime is set 5000 ms ahead on every resolved crossing.
                nextStateTime = System.currentTimeMillis() + 5000;

                if (saveState == 0) {
                    // Java's % keeps the dividend's sign, so the first spin lies strictly within
                    // ±(300 << 10) and the second strictly within ±256.
                    ball.deflect(x, y, pathLimit,
                            RaceGame.random.nextInt() % (300 << 10),
                            RaceGame.random.nextInt() % (1 << 8),
                            reboundSpeed);
                    saveState = 1;
                    showIdleAnim();
                    MenuView.showSave(keeper);
                    // frameCount & 1 selects sound 7 or 8.
                    RaceGame.sound.play(7 + (RaceGame.frameCount & 1), 1);
                    return false;
                }

                boolean msgShowed = false;
                int sidespin = 0;
                int backspin = 0;

                // Cases 0 and 4 have no break. Location 0 runs 0, 4 and 1, getting a message,
                // sidespin and backspin. Location 4 runs 4 and 1 but skips the backspin.
                switch (location) {
                    case 5:
                        scored = true;
                        shotScroll = 1;
                        MenuView.showGoal();
                        break;

                    case 0:
                        MenuView.showPageMessage(GameText.cornerMessage, MenuView.infoStyle);
                        msgShowed = true;
                    case 4: {
                        // In these zones |x| lies between 3470 and 3830, so it is within 180 of
                        // one of ±3650: x -3700 first gives 7350, which is over 180, then 50.
                        int dx = 3650 - x;
                        if (Math.abs(dx) > 180) {
                            dx = -3650 - x;
                        }
                        // Example: x 3600 gives dx 50 and sidespin (50 << 19) / 180 = 145635.
                        sidespin = (dx << 19) / 180;
                        if (!msgShowed) {
                            MenuView.showPageMessage(GameText.postMessage, MenuView.infoStyle);
                            msgShowed = true;
                        }
                    }
                    case 1:
                        if (location != 4) {
                            // Example: y -2100 gives ((-2060 + 2100) << 9) / 180 = 113.
                            backspin = ((crossbarY - y) << 9) / 180;
                        }
                        ball.deflect(x, y, pathLimit, sidespin, backspin, MathUtil.ticks(900));
                        if (!msgShowed) {
                            MenuView.showPageMessage(GameText.barMessage, MenuView.infoStyle);
                        }
                        RaceGame.sound.play(9, 1);
                        break;
                    default:
                        MenuView.showPageMessage(GameText.outMessage, MenuView.infoStyle);
                        break;
                }
                // A goal starts the celebration and calls react(0); every other outcome goes
                // through showIdleAnim, which calls react(1).
                if (scored) {
                    kicker.setState(2 + (RaceGame.random.nextInt() & 1), 8, 1 << 10);
                    keeper.setState(keeperAnims[keeper.diveIndex], 8, 3 << 8);
                    game.react(0);
                } else {
                    showIdleAnim();
                }
            } else {
                if (scored) {
                    // Past the crossing, a scored ball is passed to holdInNet along with whether
                    // it is deeper than netDepth.
                    holdInNet(3470, ball.actorZ > netDepth);
                } else {
                    if (!fellOff) {
                        if (ball.actorZ > farLimit) {
                            // Example: actorY -3000 gives yShift 500, so dropSpeed = 1000 -
                            // (actorZ - 27850) and the ball is removed from actorZ 28850 on. A
                            // negative yShift sets fellOff instead.
                            int yShift = ball.actorY - (pullDistance - cameraHeight);
                            if (yShift < 0) {
                                fellOff = true;
                            } else {
                                int dropSpeed = (yShift << 1) - (ball.actorZ - farLimit);
                                if (dropSpeed <= 0) {
                                    ball.visible = false;
                                    ball.active = false;
                                }
                            }
                        }
                    } else {
                        // Stops a fallen ball from moving further away.
                        ball.actorZ = farLimit;
                    }
                }
            }
        } else {
            if (finalShot) {
                // While planning, a ball that stops before reaching pathLimit still gets the idle
                // reaction and the result timer.
                if (!ball.active) {
                    showIdleAnim();
                    nextStateTime = System.currentTimeMillis() + 5000;
                }
            }
        }

        // Beyond farLimit the ball's shadow is not drawn.
        if (ball.actorZ <= farLimit) {
            ball.showShadow = true;
        } else {
            ball.showShadow = false;
        }

        return false;
    }

    /**
     * Shared non-goal ending. Both players switch to post-shot animations; the keeper's animation
     * is keeperAnims[diveIndex] plus one.
     */
    private void showIdleAnim() {
        kicker.setState(1, 8, 3 << 8);
        keeper.setState(keeperAnims[keeper.diveIndex] + 1, 8, 1 << 10);
        game.react(1);
    }

    /**
     * Draw order: background tiles, then the bottom image, then the scene's sprites through
     * super.paint, then the meters on top.
     */
    public final void paint(Graphics g) {
        if (RaceGame.frameCount % flickerPeriod == 0) {
            scrollPhase ^= 1;
        }
        // Each tileWidth-wide column is clipped to itself and the screen. The image is shifted so
        // that tile scrollPhase + shotScroll lands in the column. Anchor 20 is TOP|LEFT.
        for (int i = 0; i < 128; i += tileWidth) {
            g.setClip(i, MenuView.tickerHeight, tileWidth, tileHeight);
            g.clipRect(0, 0, 128, 160);
            g.drawImage(background, i - (scrollPhase + shotScroll) * tileWidth, MenuView.tickerHeight, 20);
        }
        g.setClip(0, 0, 128, 160);
        Image top = Assets.image((byte) 49);
        g.drawImage(top, 0, 160 - top.getHeight(), 20);
        super.paint(g);

        //指示器
        //扭杆
        if (state == -1 || state == 1) {
            // The curve meter shows in state 1 or -1, and anchor 3 centres its images. The marker
            // moves by swingAngle/260 of the frame width, so ±100 on a 52-wide frame shifts ±20.
            g.setClip(0, 0, 128, 160);
            g.drawImage(meterFrame, indicatorX, indicatorY, 3);
            g.drawImage(swingMarker, indicatorX + swingAngle * indicatorWidth / 260, indicatorY, 3);
        }
        //力量杆
        if (state == -1 || state == 2) {
            // Fills the span barX - barHalfWidth to barX, using anchor 24 (TOP|RIGHT). The first
            // barLength pixels come from the image's left half and the remaining offset pixels
            // from its right half. With barHalfWidth 30 and level 50, each part is 15; max keeps
            // at least one pixel filled.
            int barLength = Math.max(meterLevel * barHalfWidth / 100, 1);
            int offset = barHalfWidth - barLength;
            g.setClip(barX - barHalfWidth, barY, barLength, barHeight);
            g.drawImage(meterBar, barX + barHalfWidth, barY, 24);
            g.setClip(barX - offset, barY, offset, barHeight);
            g.drawImage(meterBar, barX, barY, 24);
        }
    }
}
