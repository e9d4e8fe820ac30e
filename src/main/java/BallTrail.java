/*
 * Builds a six-point arrow shape, bends and orients it with fixed-point trigonometry, projects it
 * onto the screen and draws it as lines. The constructor places three shaft points along z, plus a
 * tip and two barbs, then calls rotate. rotate bends each point in proportion to its z. project
 * turns the bent points by the spin and curve angles and projects each point twice, and draw
 * connects the projected points. The setters and rotate only mark the shape dirty, so project must
 * run after them and before draw for a new shape to appear.
 */
import javax.microedition.lcdui.Graphics;

public final class BallTrail extends Sprite {
	private Scene camera;

	private int spin;
	private int curve;

	private int worldX[];
	private int worldY[];
	private int worldZ[];

	private int rotatedX[];
	private int rotatedZ[];

	private int leftScreenX[];
	private int leftScreenY[];

	private int rightScreenX[];
	private int rightScreenY[];

	private int segments;
	private int angleScale;

	private int palette[] = new int[16];
	private int scrollOffset;

	private int lineColor;

	boolean visible;
	
	
	private boolean dirty;

	public BallTrail(int x, int y, int z, int w, int color, int rotation, int spread, int inclination, Scene cam) {
		
		camera = cam;
		
		angleScale = 3500;
		segments = 3;

		setCurve(rotation);
		setLength(spread);

		actorX = 0;
		actorY = - camera.cameraHeight;
		actorZ = camera.spotDepth + 10;

		worldX = new int[6];
		worldY = new int[6];
		worldZ = new int[6];
		
		rotatedX = new int[6];
		rotatedZ = new int[6];
		
		leftScreenX = new int[6];
		leftScreenY = new int[6];
		
		rightScreenX = new int[6];
		rightScreenY = new int[6];

		// zStep starts one step below zero so the first pass stores 0; with three segments the
		// shaft points sit at z 0, 933 and 1866, and t is left at 3.
		int zStep = - 933;
		int t = 0;
		for (int i = 0; i < segments; i++) {
			zStep += 933;
			worldX[t] = 0;
			worldY[t] = 0;
			worldZ[t++] = zStep;
		}

		worldX[t] = 0;
		worldY[t] = 0;
		worldZ[t] = 2333;
		
		// Points 4 and 5 sit 350 to either side of the tip at index 3 and 700 behind it; draw
		// joins each of them to the tip to form the barbs.
		worldX[t + 1] = 350;
		worldY[t + 1] = 0;
		worldZ[t + 1] = 1633;
		
		worldX[t + 2] = -350;
		worldY[t + 2] = 0;
		worldZ[t + 2] = 1633;

		rotate(inclination);

		// brightness holds the green level shifted left by 10, and each step removes 22272, which
		// is 21.75 in those units. Green runs 254, 232, 210 and so on down to 101 at entry 7,
		// while red stays at 254.
		int brightness = (254 << 10);
		int i;

		for (i = 0; i < 8; i++) {
			palette[i] = (254 << 16) + (((brightness >> 10) << 8));
			brightness -= 22272;
		}

		// Entries 8 to 15 mirror entries 7 down to 0, so the ramp climbs back up and the 16-entry
		// cycle has no jump when indexed modulo 16.
		for (; i < 16; i++) {
			palette[i] = palette[16 - i - 1];
		}

		lineColor = color;
	}

	public final void  setCurve(int r) { 

		curve = r;
		dirty = true;
	}

	public final void  setLength(int s) { 

		spin = s;
		dirty = true;
	}

	public final void  rotate(int angle) { 
		
		int length = worldX.length;
		
		for(int i = 0; i < length; i++) {
			
			// Rotate about the y-axis
			int radians;
			// The bend angle grows with the point's z: with angle 10, the point at z 1866 turns by
			// -10*1866/3500, truncated to -5, while the point at z 0 does not move.
			int c = Trig.cos(radians = -angle * worldZ[i] / angleScale);
			int s = Trig.sin(radians);
			rotatedX[i] = (worldX[i] * c + worldZ[i] * s) >> 10;
			rotatedZ[i] = (worldX[i] * -s + worldZ[i] * c) >> 10;
		}
		dirty = true;
	}

	/**
	 * The result is cached; it is recomputed only after setCurve, setLength or rotate marks the
	 * shape dirty.
	 */
	public final void  project() {
		
		if (dirty) {

			int cosCurve = Trig.cos(curve);

			int xx = Trig.sin(spin) * Trig.sin(curve) >> 10;
			int xy = Trig.cos(spin) * Trig.sin(curve) >> 10;
			int xz = Trig.cos(spin) * Trig.cos(curve) >> 10;
			int yy = Trig.cos(spin);
			int zy = -Trig.sin(spin);
			int zx = -Trig.sin(curve);
			int zw = Trig.sin(spin) * Trig.cos(curve) >> 10;

			int length = worldX.length;

			for(int i = 0; i < length; i++) {

				int x = rotatedX[i];
				int y = worldY[i];
				int z = rotatedZ[i];
				
				// The x offset is added before the shift
				int px = actorX + (x * cosCurve + y * xx + z * xy) >> 10;
				int py = actorY - ((y * yy + z * zy) >> 10);
				int pz = actorZ + ((x * zx + y * zw + z * xz) >> 10);
				
				toScreenSpace(px, py, pz, leftScreenX, leftScreenY, i);
				// Second projection uses the untransformed height
				toScreenSpace(px, y - camera.cameraHeight, pz, rightScreenX, rightScreenY, i);		
			}

			dirty = false;
		}
	}
	
	

	/**
	 * Projects a camera-space point onto the screen.
	 */
	private final void toScreenSpace( int v1, int v2, int v3, int[] screenX, int[] screenY, int index) {
		
		int x = v1, y = v2, z = v3;
		int s1 = x * x + y * y + z * z; 
		int d1 = (int) Math.sqrt(s1);
		// The coordinates are divided by the straight-line distance d1, not by depth. d1 must be
		// nonzero, so a point lying at the camera origin would make this integer division throw.
		int offset = (x << 10) / d1 * camera.focalLength >> 10;
		
		screenX[index] = camera.viewCenterX + offset;
	    screenY[index] = camera.horizonY - ((y << 10) / d1 * camera.focalLength >> 10);
	}
	
	
 
	public final void  draw(Graphics g) { 
		
		if(visible) {
			g.setClip(0, 0, 128, 160);
			
			// The right-set outline is drawn only while spin is positive, and always in the single
			// lineColor.
			if (spin > 0) {
				g.setColor(lineColor);
				int left = 0;
				for(int i = 0; i < segments; i++){
					// Java evaluates arguments left to right, so the first pair uses left before
					// the increment and the second pair uses it after. The loop draws 0-1, 1-2 and
					// 2-3, leaving left at 3, the tip.
					g.drawLine(rightScreenX[left], rightScreenY[left++], rightScreenX[left], rightScreenY[left]);
				}
				g.drawLine(rightScreenX[left], rightScreenY[left], rightScreenX[left + 1], rightScreenY[left + 1]);
				g.drawLine(rightScreenX[left], rightScreenY[left], rightScreenX[left + 2], rightScreenY[left + 2]);
			}

			int left = 0;
			int i;
			
			// Decrementing scrollOffset on every draw shifts which palette entry each segment
			// gets, so the colours crawl along the shaft. Masking with 0x0F keeps indices in 0..15
			// even after the offset goes negative, since -1 & 0x0F is 15.
			for(i = --scrollOffset; i < scrollOffset + segments; i++){
				g.setColor(palette[i & 0x0F]);
				g.drawLine(leftScreenX[left], leftScreenY[left++], leftScreenX[left], leftScreenY[left]);
			}
		
			// After the loop, i equals scrollOffset + segments, so both barbs take the colour that
			// follows the last shaft segment.
			g.setColor(palette[i & 0x0F]);
			g.drawLine(leftScreenX[left], leftScreenY[left], leftScreenX[left + 1], leftScreenY[left + 1]);
			g.drawLine(leftScreenX[left], leftScreenY[left], leftScreenX[left + 2], leftScreenY[left + 2]);
		}
	}
}
