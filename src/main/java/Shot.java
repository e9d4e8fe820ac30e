/*
 * Simulates a ball's flight in fixed-point steps and draws it with its ground shadow. kick turns
 * angles and power into a velocity and spin, runs step as a trial with fire true, then restores
 * the start so the real flight replays from the same point. step follows a curve shaped by
 * dragTable, bounces when the height drops below groundY, and reports every position to
 * scene.updateShot. deflect restarts the curve from a given point with the velocity turned by an
 * angle. loadTable must fill dragTable before any step.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Shot extends ImageSprite
{
	/* サイズ */
	private static final int MAX_TIME = 1024;  // 飛行最大時間
	private static final int EXPAND_SIZE = 1225;  // バウンド時の横スケール
	private static final int SHRINK_SIZE = 950;  // バウンド時の縦スケール
	private static final int STEP_SIZE = 200;  // ランプ関数ステップ
	private static final int SNAP_THRESHOLD = 256;  // ショット停止距離

	private static final int TABLE_SIZE = 0x100;  // 高周波波形データ数

	private static final int MAX_SCALE = 1024;  // 最大スケール

	private static final int STEP_COUNT = 8;  // 縮小段階の最大値

	private Scene scene;
	/**
	 * Set only for the step in which a ground bounce or a deflect happened.
	 */
	boolean bounced;
	boolean active;
	int lastX, lastY, lastZ;
	private static int dragTable[];

	private int spriteX, spriteY;

	private static int bounceScaleX = MathUtil.ticks(EXPAND_SIZE);
	private static int bounceScaleY = MathUtil.ticks(SHRINK_SIZE);
	/* 初期オフセット */
	private static int initialPhase = MathUtil.step(STEP_SIZE);
	/* 高周波波形ステップ */
	private int sineStep, sineDelta;
	/**
	 * These walk the drag curve and restart at each bounce.
	 */
	int phase;
	int tableIndex;
	/* 初速度 */
	int velocityX, velocityY;
	int stepX, stepY;
	/* ステップ距離 */
	private int distanceScale;
	private int deltaX, deltaY;  // ステップ毎の変位差分
	private int distance;
	int posX, posY;  // 最後のバウンドからの変位
	int groundY;
	private int heading;
	int stepCount;
	private int angle;
	int worldX, worldY, worldZ;  // 実座標
	boolean showShadow;
	private long shadowOffset;
	private int shadowY;
	private int spin;
	private Image shadowImage;
	private int imageHeight;
	boolean visible;

	public Shot(Scene scene)
	{
		super(0, 0, 0, Assets.image((byte)56));
		this.scene = scene;
		shadowImage = Assets.image((byte)57);
		// The ball image is a grid of 5 spin columns by 9 size rows; draw shows one cell.
		width = image.getWidth() / 5;
		height = image.getHeight() / 9;
		imageHeight = shadowImage.getHeight();
		spriteX = scene.viewCenterX - (width >> 1);
		spriteY = scene.horizonY - (height >> 1);
		shadowY = scene.horizonY - (imageHeight >> 1);
		// The shadow is projected as if it sat at height -cameraHeight.
		shadowOffset = -scene.cameraHeight;
	}

	public static void loadTable()
	{
		try {
			InputStream is = Assets.openStream("shot.bin");
			DataInputStream dis = new DataInputStream(is);
			// Reads 256 signed 16-bit values; any exception is ignored.
			dragTable = new int[TABLE_SIZE];
			for (int i = 0; i < dragTable.length; i++) {
				dragTable[i] = dis.readShort();
			}
			is.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Puts the ball back on the tee at the scene's spot depth and ground level, not yet flying.
	 */
	public final void refresh()
	{
		actorZ = worldZ = scene.spotDepth;
		worldX = actorX = 0;
		worldY = actorY = -scene.cameraHeight + 120;
		showShadow = true;
		visible = true;
		active = false;
	}

	public final void kick(int angleY, int angleZ, int power, int angleX)
	{
		int speed;

		// Power 100 gives speed 125. heading carries 10 fractional bits, which step drops with >>
		// 10.
		speed = 50 + (power * 3 >> 2);
		heading = (angleY - 512) << 10;
		phase = initialPhase;
		tableIndex = 0;
		velocityX = Trig.cos(angleZ) * speed;
		velocityY = Trig.sin(angleZ) * speed;
		groundY = 0;
		int twist = Math.abs(angleX);
		int scaled = speed * 6000 >> 10;
		// Spin grows with speed squared and with twist. Speed 125 and angleX 10 give scaled 732
		// and spin 779, negated for a negative angleX.
		spin = (scaled * scaled * twist / 100 + (twist << 10)) * 200 >> 14;
		if (angleX < 0) {
			spin = -spin;
		}

		stepCount = 0;
		posX = 0;
		posY = 0;
		active = true;

		int x, y, z, a, vx, vy, s;
		// In the trial, each step(true) also calls scene.updateShot(true), so the scene can watch
		// the trial path while stepCount counts it.
		x = actorX;  // 試算前の状態を退避
		y = actorY;
		z = actorZ;
		a = heading;
		vx = velocityX;
		vy = velocityY;
		s = spin;
		// step returns false once the flight ends, including when updateShot(true) stops it.
		while (true) {
			if (!step(true)) {
				break;
			}
		}
		worldX = actorX = x;
		worldY = actorY = y;
		worldZ = actorZ = z;
		heading = a;
		velocityX = vx;
		velocityY = vy;
		spin = s;

		// Counters are rebuilt rather than saved, since kick set them to these same values
		// above.
		phase = initialPhase;
		tableIndex = 0;
    	groundY = 0;
    	stepCount = 0;
		posX = 0;
		posY = 0;
		active = true;

		// Kick sound 5 or 6, chosen by frame parity.
		RaceGame.sound.play(5 + (RaceGame.frameCount & 1), 1);
	}

	public final boolean step(boolean fire)
	{	
		// An idle shot reports true without moving.
		if (!active) {
			return true;
		}

		bounced = false;
		lastX = actorX;
		lastY = actorY;
		lastZ = actorZ;
		int w, value;
		// A table value of 0 gives w = 10280 * 8192 >> 13 = 10280; larger values shrink the
		// weight.
		sineStep = dragTable[tableIndex];
		sineDelta = (MAX_SCALE << 3) - sineStep;
		w = (10280 * sineDelta) >> 13;  // 波形による重み
		int ox, oy;
		ox = posX;
		oy = posY;
		posX = velocityX * w;
		posY = w * (velocityY + 100742) - 100742 * phase;
		// Shifting by 14 gives the horizontal distance and height since the last bounce.
		value = posX >> 14;
		w = posY >> 14;  // 高度
		deltaX = posX - ox;
		deltaY = posY - oy;
		stepX = deltaX >> 8;
		stepY = deltaY >> 8;
		// A distanceScale under 256 (distance under 65536) ends the flight unless this step
		// bounced.
		distance = Trig.sqrt((long)deltaX * deltaX + (long)deltaY * deltaY);
		distanceScale = distance >> 8;

		ox = heading >> 10;
		// Below ground, the last step's displacement becomes the new velocity, with height
		// reversed. Phase 0 and index -1 become initialPhase and 0 after the closing increments,
		// restarting the curve.
		if (w < groundY) {
			// groundY以下の場合反転して戻す
			velocityX = stepX * bounceScaleX >> 10;
			velocityY = -(stepY * bounceScaleY) >> 10;
			phase = 0;
			tableIndex = -1;

			// The horizontal distance is laid out along heading into the world position, which
			// becomes the new origin.
			worldX += Trig.cos(ox) * value >> 10;
			worldY += groundY;
			worldZ -= Trig.sin(ox) * value >> 10;
			actorX = worldX;
			actorY = worldY;
			actorZ = worldZ;
			groundY = 0;
			posX = 0;
			posY = 0;
			bounced = true;
		}
		else {
			// groundY以上の場合
			actorX = worldX + (Trig.cos(ox) * value >> 10);
			actorY = worldY + w;
			actorZ = worldZ - (Trig.sin(ox) * value >> 10);
		}
		// The flight ends after 1024 steps, at the table's last entry, on a short step, or beyond
		// ±450000 on any axis.
		if (stepCount >= MAX_TIME
			|| tableIndex >= dragTable.length - 1
			|| (!bounced && distanceScale < SNAP_THRESHOLD)
			|| Math.abs(actorX) > 450000
			|| Math.abs(actorY) > 450000
			|| Math.abs(actorZ) > 450000)
		{
			active = false;
		}

		if (scene.updateShot(fire)) {
			active = false;
		}
		// An ended step returns false before spin, angle and counters change.
		if (!active) {
			return false;
		}

		// Kept in 0 to 184319; draw divides by 36864 to pick spin columns 0 to 4.
		angle += ((distanceScale + (Math.abs(spin) << 6)) * 2500 >> 10) % 184320;
		angle = (angle + 184320) % 184320;

		if (bounced) {
			// A bounce turns heading by about six times spin and keeps 920/1024 of the spin; in
			// the air heading turns by spin and keeps 950/1024.
			heading -= spin * 6124 >> 10;  // 反転バウンド時のスピン補正
			spin = spin * 920 >> 10;  // スピン低下(約90%)
		}
		else {
			heading -= spin;
			spin = spin * 950 >> 10;  // スピン低下(約93%)
		}
	
		// 次の波形へ
		phase += initialPhase;
		tableIndex ++;
		stepCount ++;
		return true;
	}

	public final void deflect(int ox, int oy, int oz, int angleY, int angleZ, int bounce)
	{
		int value, value2, angle;

		// The last step's direction, in units of 4 per distanceScale, is rotated by angleZ on a
		// 1024 scale. It is then scaled back by distanceScale and by bounce/1024.
		value = (deltaY << 2) / distanceScale;  // 正規化ステップ速度
		value2 = (deltaX << 2) / distanceScale;
		angle = Trig.sin(angleZ);
		int angle2 = Trig.cos(angleZ);
		velocityY = (((value * angle2 - angle * value2) >> 10) * distanceScale) >> 10;
		velocityY = (velocityY * bounce) >> 10;
		velocityX = (((value2 * angle2 + value * angle) >> 10) * distanceScale) >> 10;
		velocityX = (velocityX * bounce) >> 10;
		phase = 0;
		tableIndex = -1;
		// groundY keeps the old ground relative to the new origin: worldY -3000 and oy -2000 give
		// -1000, so the next bounce lands back at -3000.
		groundY = worldY - oy;
		worldY = oy;
		actorY = oy;
		worldX = ox;
		actorX = ox;
		worldZ = oz;
		actorZ = oz;
		heading = -heading + angleY;  // バウンド時
		bounced = true;
		posX = 0;
		posY = 0;
	}

	public final void draw(Graphics g)
	{
		int w, value;

		if (!visible) {
			return; 
		}

		long d0, d1, d2;
		d0 = actorX;
		d1 = actorY;
		d2 = actorZ;
		// 水平距離の二乗
		long flat = d0 * d0 + d2 * d2;
		d0 = d0 << 10;
		if (showShadow) {
			value = Trig.sqrt(flat + shadowOffset * shadowOffset);

			// 距離に応じた縮小段階
			w = Math.max(13 - 245760 / value * scene.focalLength / scene.projScaleY, 0);
			w = Math.min(w, STEP_COUNT);
			int ox, oy;
			ox = (int)(spriteX + ((d0 / value * scene.focalLength) >> 10));

			oy = (int)(shadowY - (((shadowOffset << 10) / value * scene.focalLength) >> 10));
			// The clip is first limited to below the ticker, then to one frame, so only one cell
			// of the sheet shows.
			MenuView.clipBelowTicker(g);
			g.clipRect(ox, oy, width, imageHeight);
			// The shadow strip is shifted left by w frame widths to pick its size.
			g.drawImage(shadowImage, ox - w * width, oy, 20);
		}

		// 実高度
		value = Trig.sqrt(flat + d1 * d1);
		w = Math.max(13 - 245760 / value * scene.focalLength / scene.projScaleY, 0);
		w = Math.min(w, STEP_COUNT);
		int ox, oy;
		ox = (int)(spriteX + ((d0 / value * scene.focalLength) >> 10));
		oy = (int)(spriteY - (((d1 << 10) / value * scene.focalLength) >> 10));
		MenuView.clipBelowTicker(g);
		g.clipRect(ox, oy, width, height);
		// The spin column and size row choose the ball cell inside the clip.
		ox = ox - (angle / 36864) * width;
		oy = oy - w * height;
		g.drawImage(image, ox, oy, 20);
	}
}
