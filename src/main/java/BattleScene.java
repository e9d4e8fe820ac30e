/*
 * Runs one shooting round. onUpdate takes the player through three inputs in turn: a sweeping aim
 * angle with up/down power, then a swinging curve, then a bouncing strength meter, after which it
 * launches the catapult. tryAim works from the shot's current position. With fire true it handles
 * the trial flight and picks what aimShot aims at and whether aimState marks a hit. With fire
 * false it sorts the live flight's crossing point into success, bar, post, corner or out. onReset
 * uses the shot, trail, menu and catapult that onEnter creates, so onEnter must run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends Camera
{
	private static final int AIM_DIRECTION = 140;  // 最大水平角度
	private static final int AIM_SHOT_X = 70;  // 打ち上げ角度初期値
	private static final int SWING_SHOT_DELTA = 100;  // スイング最大値
	private static final int SWING_SHOT_DELTA_2 = 2;  // 軌跡回転のシフト量
	private static final int MAX_METER = 100;  // メータ最大値
	private static final int METER_STEP = 2;  // メータ最大値の除数

	private static final int METER_X = 170;  // アニメメータ位置
	private static final int METER_Y = 275;

	private static final int MARKER_X = 33;  // 着弾点マーカ位置
	private static final int MARKER_Y = 240;
	private int state;
	private int rightLimit;
	private int launchDelay;
	private boolean hitWall;
	private int edgeMargin;
	private BallTrail ballTrail;  // 動く線
	private int aimAngle;
	private int aimStep;
	private int power;  // 打ち上げ角度
	private int swing;  // スイング値
	private int swingStep;
	private int meter;  // 入力メーター値
	private int meterMax;
	private int meterStep;
	private Image meterFrame;
	private Image meterFill;
	private Image markerImage;
	private int meterX = Metrics.scaleSize(METER_X);
	private int meterY = 32 * 5 - Metrics.scaleSize(METER_Y);
	private int fillWidth;
	private int markerX = 128 - Metrics.scaleSize(MARKER_X);
	private int markerY = 32 * 5 - Metrics.scaleSize(MARKER_Y);
	private int markerHeight;
	private int markerHalfWidth;

	public BattleScene(RaceGame gc)
	{
		super(gc);
		centerX = 64;
		horizonY = 7;
		focalLength = 364;
		cameraDepth = 546;
		startHeight = 11500;
		groundDepth = 4500;
		// The Z limits derive from these constants: baseLine 22500, nearLimit 21700, farLimit
		// 23600 and rightLimit 27850. The Y band that tryAim tests against runs from minY -2240 to
		// maxY -1880.
		baseLine = startHeight + 11000;
		catapultZ = 10500;
		nearLimit = baseLine - 800;
		farLimit = baseLine + 1100;
		baseHeight = -groundDepth + 2440;
		minY = baseHeight - 180;
		maxY = minY + 120 + 240;
		rightLimit = baseLine + 5350;
		launchDelay = 1000;
		changeState(1);
	}

	public final void onEnter()
	{
		super.onEnter();
		// tryAim tries the blocked-grid check only for targets at least this far from center.
		edgeMargin = aimLimit / 5;
		// Two fallback targets, mirrored at plus and minus a third of aimLimit, at groundHeight
		// minus a sixth of viewHeight.
		aimPoints = (new Point[] {
			new Point(aimLimit / 3, levelData.groundHeight - viewHeight / 6),
			new Point(-aimLimit / 3, levelData.groundHeight - viewHeight / 6)
		});
		meterFrame = ImageLoader.loadImage((byte)60);
		meterFill = ImageLoader.loadImage((byte)61);
		markerImage = ImageLoader.loadImage((byte)62);
		fillWidth = meterFrame.getWidth();
		markerHalfWidth = markerImage.getWidth() >> 1;
		markerHeight = markerImage.getHeight();
		shot = new Shot(this);
		shot.reset();
		// aimAngle, power and swing are still zero on first entry; onReset then pushes real start
		// values into the trail.
		ballTrail = new BallTrail(3500, 140, 3, 254, 0x426811, aimAngle, power, swing, this);
		levelMenu = new MenuItem(48640, 50176, nearLimit + 1, menuY, menuHeight, 
			menuSpacing, menuWidth, menuStep, menuCount, 33, this, 
			ImageLoader.loadImage((byte)53), menuFlags, 31744, RaceGame.levelCodes);
		catapult = new Catapult(34816, 89088, catapultZ, catapultY, 
			catapultMin, catapultMax, catapultFlag, catapultStep,
			catapultSpeed, this, RaceGame.catapultData);
		actors = (new Actor[] { 
			new ImageSprite(9, 36, farLimit + 1, ImageLoader.loadImage((byte)56)),
			new ImageSprite(7, 40, baseLine, ImageLoader.loadImage((byte)57)), 
			new ImageSprite(120, 40, baseLine, ImageLoader.loadImage((byte)57)), 
			new ImageSprite(7, 38, baseLine, ImageLoader.loadImage((byte)58)), 
			levelMenu, ballTrail, shot, catapult 
		});		
	}

	public final void onReset()
	{	
		super.onReset();
		aimAngle = 0;
		aimStep = Metrics.aimStepSize;
		power = AIM_SHOT_X;
		swing = 0;
		swingStep = Metrics.swingStepSize;
		meter = 0;
		meterStep = Metrics.meterStepSize;
		ballTrail.setCurve(aimAngle);
		ballTrail.setSpin(power);
		ballTrail.rotate(swing >> 2);
		ballTrail.visible = true;
		// A state of -1 is kept; paintScene draws both gauges in that state.
		if (state != -1) {
			state = 0;
		}
		levelMenu.init();
		levelMenu.layout();
		catapult.init();
		catapult.layout();
		// The meter ceiling grows with the contestant's length: a length of 20 gives (100 + 20) /
		// 2 = 60, so the meter runs 0 to 59.
		meterMax = (MAX_METER + catapult.contestant.getLength()) / METER_STEP;
		shot.reset();
		roundOver = false;
		finished = false;
		hitWall = false;

		MenuScreen.showLevelEntry(GameText.shotAngleHint, MenuScreen.hintStyle);
	}

	public final void onUpdate()
	{
		// Each state waits for fire. The flag is cleared on use, so one press advances exactly one
		// state.
		switch (state) {	
		case 0:  // 水平角度を決める
			aimAngle += aimStep;
			// aimStep flips only after aimAngle has passed ±140, so the sweep can overshoot by one
			// step.
			if (aimAngle < -AIM_DIRECTION || aimAngle > AIM_DIRECTION) {
				aimStep = -aimStep;
			}
			ballTrail.setCurve(aimAngle);
			int step = Metrics.scaleAlt(10);
			// Each check comes before its change. With a step of 10 from the start value 70, power
			// stays between 10 and 180.
			if (RaceGame.upPressed && power < 180) {
				power += step;
				ballTrail.setSpin(power);
			}
			if (RaceGame.downPressed && power > step) {
				power -= step;
				ballTrail.setSpin(power);
			}
			if (RaceGame.firePressed) {
				RaceGame.firePressed = false;
				state ++;
				MenuScreen.showLevelEntry(catapult.contestant.getName() + " " + catapult.contestant.number, MenuScreen.alertStyle);
			}
			break;
		case 1:  // スイングを決める
			swing += swingStep;
			if (swing <= -SWING_SHOT_DELTA || swing >= SWING_SHOT_DELTA) {
				swingStep = -swingStep;
			}
			// The shift turns a swing of ±100 into a trail rotation of ±25.
			ballTrail.rotate(swing >> SWING_SHOT_DELTA_2);
			if (RaceGame.firePressed) {
				RaceGame.firePressed = false;
				state ++;
				ballTrail.visible = false;
			}
			break;
		case 2:  // 飛ばす強さを決める
			// The meter bounces between 0 and meterMax - 1. At the top it is pinned one below
			// meterMax before stepping down.
			meter += meterStep;
			if (meter >= meterMax) {
				meter = meterMax - 1;
				meterStep = -meterStep;
			}
			else if (meter <= 0) {
				meter = 0;
				meterStep = -meterStep;
			}
			if (RaceGame.firePressed) {
				RaceGame.firePressed = false;
				state ++;
				catapult.launch(0, 0, 1024);
				RaceGame.sound.play(12, 1);  // 弾発射
			}
		default:
			break;
		}
		// The trail, catapult, menu and shot advance every frame, whatever the state.
		ballTrail.project();
		catapult.update();
		levelMenu.update();
		shot.step(false);

		// 親クラス呼び出し
		super.onUpdate();
	}

	public final void onSyncShot()
	{
		shot.launch(aimAngle, power, meter, swing);
	}

	public final boolean tryAim(boolean fire)
	{
	  // 規定Z位置まで
		int limitZ = baseLine;
		if (fire || aimState == 0) {
			limitZ = nearLimit;
		}
		// Before the limit, only a finished trial matters: it rescrolls the menu and starts a
		// five-second deadline.
		if (shot.actorZ < limitZ)
		{
			if (fire) {
				// 発射終了
				if (!shot.active) {
					resetShot();
					deadline = System.currentTimeMillis() + 5000L;
				}
			}
		}
		else if (shot.startZ < limitZ) {
			// リミットを越えた瞬間の弾道
			int dx = shot.actorX - shot.startX;
			int dy = shot.actorY - shot.startY;
			int dz = shot.actorZ - shot.startZ;
			int lz = limitZ - shot.startZ;
			dx = dx * lz / dz;
			dy = dy * lz / dz;
			int ex = shot.startX + dx;
			int ey = shot.startY + dy;
			// Flag 1 means inside ±3470 and flag 2 beyond ±3830, so the band between sets neither.
			// Flag 4 means below minY and flag 8 above maxY. The switch below treats 5 as success,
			// 1 as the bar, 4 as a post and 0 as the corner.
			int hit = 0;  // 命中判定フラグ
			if (ex > -3470 && ex < 3470) {
				hit ++;
			}
			else if (ex < -3830 || ex > 3830) {
				hit += 2;  // 横幅の外へ
			}
			if (ey < minY) {
				hit += 4;
			}
			else if (ey > maxY) {
				hit += 8;
			}
			if (fire) {
				// テスト発射時
				aimTarget = projectTarget(ex, ey, limitZ);
				shotSteps = shot.stepCount;

				// 範囲外なら外す
				if (Math.abs(aimTarget.x) > aimLimit || aimTarget.y < 0) {
					aimState = -1;
				}
				else {
					aimShot(aimTarget, shotSteps, true);

					// 命中可否
					if (((levelMenu.menuOffset + RaceGame.randomInt(1600) - offsetZ - RaceGame.randomInt(2400) - (meter - 35) * 27) < 0)) {
						aimState = -1;
					}
					else {
						aimState = 0;
					}
					// Three quarters of the trial's steps; 40 becomes 30.
					int j = shotSteps * 6 >> 3;  // 短めの歩数
					if (aimState == 0) {
						// A hit roll stands only for a crossing of exactly 5; otherwise it becomes
						// a miss aimed at a random fallback point.
						if (hit != 5) {
							// 外れ値
							aimShot(aimPoints[RaceGame.random.nextInt() & 1], j, false);
							aimState = -1;
						}
						else {
							aimShot(aimTarget, shotSteps, false);
						}
					}
					else if (Math.abs(aimTarget.x) >= edgeMargin && hit == 5) {
						// エッジ検出
						Point edxy = gridCell(aimTarget);
						// On a blocked cell the aim goes to the opposite side: aimPoints[0] lies
						// at +aimLimit/3 and is used for a negative x.
						if (blockedGrid[edxy.y][edxy.x]) {
							if (aimTarget.x < 0) {
								aimShot(aimPoints[0], j, false);
							}
							else {
								aimShot(aimPoints[1], j, false);
							}
						}
						else {
							// This pulls the target to 7/8 of its distance from center and from
							// ground height, over 9/8 of the steps; x 800 becomes 700.
							aimShot(new Point(aimTarget.x * 7 >> 3, levelData.groundHeight + ((aimTarget.y - levelData.groundHeight) * 7 >> 3)), shotSteps * 9 >> 3, false);
						}							
					}
					else {
						aimShot(aimPoints[RaceGame.random.nextInt() & 1], j, false);
					}
				}
				return true;
			}

			// オリジナル発射時
			deadline = System.currentTimeMillis() + 5000L;
			if (aimState == 0) {
				// Java's remainder keeps the sign, so these random values lie within ±307199 and
				// ±255.
				shot.bounceOff(ex, ey, limitZ, RaceGame.random.nextInt() % 307200, RaceGame.random.nextInt() % 256, bounceScale);				
				aimState = 1;
				resetShot();
				MenuScreen.showCredits(levelMenu);
				RaceGame.sound.play(7 + (RaceGame.soundSide & 1), 1);
				return false;
			}
			int r = 0;
			int j = 0;
			boolean status = false;  // メッセージ表示済み
			switch (hit)
			{
			// The cases fall through. The corner gets both r and j, a post gets only r because j
			// stays 0 for hit 4, and status lets only the first message show.
			case 0:  // ポストとバーの角
				MenuScreen.showLevelEntry(GameText.cornerMessage, MenuScreen.alertStyle);
				status = true;
			case 4:  // ポストに当たった
				// r is measured from the nearer post at ±3650 and then scaled by 2^19/180. ex 3600
				// gives r = 50, then 145635.
				if (Math.abs(r = 3650 - ex) > 180) {
					r = -3650 - ex;
				}
				r = (r << 19) / 180;
				if (!status) {
					status = true;
					MenuScreen.showLevelEntry(GameText.postMessage, MenuScreen.alertStyle);
				}
			case 1:  // バーに当たった
				if (hit != 4) {
					// This scales the height offset by 512/180: ey -2000 gives (-2060 + 2000) *
					// 512 / 180 = -170.
					j = (baseHeight - ey << 9) / 180;
				}
				shot.bounceOff(ex, ey, limitZ, r, j, Metrics.scale(900));
				if (!status) {
					status = true;
					MenuScreen.showLevelEntry(GameText.barMessage, MenuScreen.alertStyle);
				}
				RaceGame.sound.play(9, 1);  // 衝突音
				break;
			case 5:
				roundOver = true;
				MenuScreen.showMainCredits();
				break;
			default:
				MenuScreen.showLevelEntry(GameText.outMessage, MenuScreen.alertStyle);
				break;
			}
			// A scoring round scrolls the menu by the selected entry's step. Any other outcome
			// scrolls one further through resetShot.
			if (roundOver) {
				levelMenu.scrollBy(indexSteps[levelMenu.selectedIndex], 8, 768);
				indicator.setMode(0);
			}
			else {
				resetShot();
			}
		}
		else if (roundOver) {
			// 目標を過ぎた
			holdShot(3470, shot.actorZ > farLimit);
		}
		else if (!hitWall) {
			// 奥の壁
			if (shot.actorZ > rightLimit) {
				// hbz is the height above launchDelay - groundDepth, which is actorY + 3500. Below
				// it the shot hits the wall. Otherwise the shot vanishes once its Z overshoot
				// reaches twice hbz, for example 1000 past rightLimit with hbz 500.
				int hbz = shot.actorY - (launchDelay - groundDepth);
				if (hbz < 0) {
					hitWall = true;
				}
				else if (hbz + hbz - (shot.actorZ - rightLimit) <= 0) {
					// 弾を消す
					shot.visible = false;
					shot.active = false;
				}
			}
		}
		else {
			// 壁で止める
			shot.actorZ = rightLimit;
		}
		// The shadow is drawn only up to rightLimit.
		if (shot.actorZ <= rightLimit) {
			shot.showShadow = true;
		}
		else {
			shot.showShadow = false;
		}
		return false;
	}

	private void resetShot()
	{
		levelMenu.scrollBy(indexSteps[levelMenu.selectedIndex] + 1, 8, 1024);
		indicator.setMode(1);
	}

	public final void paintScene(Graphics g)
	{
		// 地面
		g.setClip(0, 0, 128, 160);
		Image bottom = ImageLoader.loadImage((byte)48);
		// Anchor 20 is top-left, so the ground image's bottom sits on the 160-pixel screen edge.
		g.drawImage(bottom, 0, 160 - bottom.getHeight(), 20);
		super.paintScene(g);
		// アニメメータ
		if (state == -1 || state == 1) {
			g.setClip(0, 0, 128, 160);
			g.drawImage(meterFrame, meterX, meterY, 3);
			// Anchor 3 centers both images. The fill slides by swing * fillWidth / 260, so swing
			// 100 with fillWidth 52 moves it 20 pixels.
			g.drawImage(meterFill, meterX + (swing * fillWidth) / 260, meterY, 3);
		}
		// 着弾点マーカ
		if (state == -1 || state == 2) {
			// filled grows from 1 to markerHalfWidth as meter goes from 0 to 100; a half width of
			// 20 and a meter of 50 give 10.
			int filled = Math.max((meter * markerHalfWidth) / MAX_METER, 1);			
			// Two right-anchored draws share the left half. The first shows filled columns from
			// the image's left edge. The second fills the remaining columns up to markerX with the
			// image's right end.
			g.setClip(markerX - markerHalfWidth, markerY, filled, markerHeight);
			g.drawImage(markerImage, markerX + markerHalfWidth, markerY, 24);
			int remaining = markerHalfWidth - filled;
			g.setClip(markerX - remaining, markerY, remaining, markerHeight);
			g.drawImage(markerImage, markerX, markerY, 24);
		}
	}
}
