/*
 * Draws the game's menu and between-race screens on a 128 by 160 display. A single paint method
 * switches on RaceGame.currentState, then layers the help panel, the confirmation popup and the
 * loading bar on top. Setup methods load images, lay out a tiled frame and prefill the back buffer
 * or grid buffer. Input methods change scroll offsets, selections and dirty flags; the grid ones
 * also redraw rows in the grid buffer, and the next paint shows the result. Frame geometry fields
 * are shared by every layout, so any screen that draws a frame calls layoutFrame again first. Text
 * uses bitmap GlyphMap fonts drawn glyph by glyph through clip rectangles, and sprite strips pick
 * a frame by offsetting the image under a clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * The final constants here are assigned in the static block at the end by Metrics scaling of
	 * the numbers noted beside them.
	 */
	private static final int baseY; // 190
	/**
	 * Vertical centre of the item list; setItems centres the whole stack of rows on it.
	 */
	private static int listCenterY = Metrics.scaleY(630);
	private static final int listX; // 880
	private static int textX = Metrics.scaleX(780);
	private static final int panelWidth; // 800
	private static final int panelWidthAlt; // 800
	private static final int maxHeight; // 575
	/**
	 * Extra horizontal slack in the bracket view, so the view can run this far past the first and
	 * last stage.
	 */
	private static int scrollMargin = Metrics.scaleX(40);
	/**
	 * Upper bound on the total height of the item list; beyond it setItems shrinks the gap between
	 * rows.
	 */
	private static int maxSpacing = Metrics.scaleY(490);
	/**
	 * Per-frame change of itemScrollX, in units where 1024 is one sprite frame (itemScrollX >>
	 * 10).
	 */
	private static int slideDistance = Metrics.scaleA(512);

	private RaceGame owner;
	
	/**
	 * Forces a full repaint of the current screen. paint clears it at the end of every call unless
	 * redrawCountdown is still running, so setting it buys one complete frame.
	 */
	public static boolean redrawAll = true;
	/**
	 * While positive, paint decrements it and sets redrawAll again, stretching a full repaint over
	 * several frames.
	 */
	private static int redrawCountdown = 0;

	/**
	 * When true, paint skips the state content unless redrawAll is set, and draws only the
	 * overlays and the progress bar.
	 */
	public static boolean paused = false;
	private static GlyphMap smallFont, titleFont, font, highlightFont;

	/**
	 * Image id that paintBackBuffer draws when no back buffer exists; drawBackground sets it.
	 */
	private byte bgIndex;
	private Image backBuffer, titleImage;
	private int visibleRows, midRow, titleY, subtitleY, textY, scrollOffset;
	private boolean textChanged;
	private int textBaseY;
	private boolean textReset;
	/**
	 * Carousel slide in pixels: zero when still, positive while moving toward the previous level,
	 * negative toward the next. paint advances it by Metrics.slideStep until it passes one
	 * 26-pixel icon slot.
	 */
	int slideOffset;

	private Image leftIcon, rightIcon;
	private int iconWidth, iconHeight;
	boolean iconDirty;
	/**
	 * Scroll view into gridBuffer: the view rectangle on screen plus horizontal and vertical
	 * offsets, which the scroll methods clamp to the content size.
	 */
	private int viewX, viewY, viewWidth, viewHeight, scrollX, scrollY;
	private int rowCount, cellWidth, cellHeight;
	private Image cellStrip;
	private int selCellWidth, selCellHeight;
	private Image selectStrip;
	private Image gridBuffer;
	private int contentWidth, contentHeight, totalCols;
	/**
	 * Grid state set by initGrid. markRows lists the body rows that get a marker, colSpans gives
	 * each column's width in cells, and alignments holds drawText flags per column.
	 */
	private String[][] cellTexts;
	private int[] markRows, colSpans, alignments;
	/**
	 * Cell-strip frame for each body row. drawRow adds 4 for marked rows and writes the result
	 * back, so a later restore reuses the adjusted frame.
	 */
	int[] rowY;
	/**
	 * Remaining blink steps for the selected grid row; drawScrollView uses up one per paint.
	 */
	int pendingScroll;
	private int selectedCol;

	private int listWidth, listHeight, maxScroll, minScroll, maxScrollEnd;
	int clampMin, clampMax;
	/**
	 * Bracket view offset in bracket coordinates.
	 */
	static int scrollPosX, scrollPosY;
	private int currentColumn;
	/**
	 * Cell whose top and bottom centre the first vertical scroll in showMessage; releaseBracket
	 * clears it.
	 */
	static MenuCell scrollerOwner;
	private MenuCell[][] gridCells;
	/**
	 * Stage geometry for the bracket cells; showMessage sets it once per stage, just before
	 * building that stage's cells.
	 */
	static int rowHeight, padding, innerHeight, clipPad;
	/**
	 * When set, the bracket's vertical limits come from the column two to the left of
	 * currentColumn.
	 */
	private boolean wrapped;
	/**
	 * Bracket scroll animation: applyScroll records the start, delta and step, and paintLevel
	 * advances animElapsed from 0 to 512.
	 */
	boolean animating = false;
	private int animStartX, animStartY, animElapsed;
	private int animDeltaX, animDeltaY, animStep;
	private Image leftArrowImage, rightArrowImage;
	/**
	 * Marks the scroller banner for redraw in paintMenu.
	 */
	private static boolean scrollDirty;
	private static Image creditsImage;
	private static int creditsHeight;
	private static String scrollText;
	/**
	 * Scroller state: text position, index into scrollModes, target x for horizontal modes, and a
	 * frame counter for timed modes.
	 */
	private static int scrollX2, scrollY2, scrollMode;
	private static int[] scrollModes;
	private static int scrollLimit, scrollCounter;

	static final int[] zeroRow = { 0 };
	static final int[] oneRow = { 1 };
	/**
	 * Mode sequences for startScroller. Some entries are overwritten with 1 in place, so these
	 * tables keep that change for later runs.
	 */
	private static int[] creditsModes = { 3, 4, 7, 10 };
	private static int[] mainCreditsModes = { 9, 3, 4, 7, 10 };
	private Image[] slideImages = new Image[2];
	/**
	 * Five tick states per side, drawn under each name plate. Values 0 to 2 pick a strip frame
	 * directly; larger values blink.
	 */
	byte[][] ticks = new byte[2][5];
	/**
	 * Countdown shared by all blinking ticks; each blinking tick drawn decrements it once.
	 */
	int blinkCounter;
	private int bgWidth, bgHeight, tickWidth, tickHeight;
	private Image cellImage;
	/**
	 * Frame tile size. It stays 1 until loadFrameTiles runs, so the rounding in layoutFrame never
	 * divides by zero.
	 */
	private int tileWidth = 1, tileHeight = 1;
	private int frameX, frameY, frameWidth, frameHeight;
	/**
	 * Written by layoutFrame and shared by every frame-drawing screen. The content area starts at
	 * contentX/contentY, and the boxX by boxY box is centred inside it at innerX/innerY.
	 */
	private int innerX, innerY, boxX, boxY, contentX, contentY, innerW, innerH;
	private String titleText;
	private Image headerImage;
	private int headerHeight;
	private static Image cursorImage;
	private static int cursorWidth, cursorHeight;
	/**
	 * Overlay cursor state: one strip with four arrow frames, each placed by setOverlayBounds and
	 * shown according to its flag.
	 */
	private static boolean cursorOn, showLeftArrow, showRightArrow;
	private static boolean showUpArrow, showDownArrow;
	private static int arrowX1, arrowY1, arrowX2, arrowY2;
	private static int arrowX3, arrowY3, arrowX4, arrowY4;
	private Image arrowImage;
	private int arrowWidth, arrowHeight;
	/**
	 * Soft-key arrows: index 0 sits at the left edge and 1 at the right. A negative direction
	 * hides an arrow, the timer holds the pressed frame, and the visible flag requests a redraw.
	 */
	int[] arrowDir = new int[2];
	int[] arrowTimer = new int[2];
	private boolean[] arrowVisible = new boolean[2];
	private int itemCount;
	int selectedItem;
	String[] itemNames;
	/**
	 * Per-item slide position (1024 per sprite frame), signed velocity and screen y. A position of
	 * 3072 is the settled selected frame 3.
	 */
	private int[] itemScrollX, itemVelocity, itemY;
	/**
	 * Blink steps left on the selected item; when they run out, paint sets owner.frameReady.
	 */
	int pendingSteps;
	private Image itemImage;
	private int itemWidth, itemHeight;
	private Image selImage;
	private int selWidth, selHeight, selFrame;
	private Image footerImage;
	private int footerX, footerY, footerWidth, footerHeight;
	/**
	 * Help panel state: drawn over the screen by drawPopupPanel, with scrolling in whole lines.
	 */
	private boolean helpShown = false;
	private boolean helpDirty = false;
	private Image helpImage;
	private int helpCellWidth, helpCellHeight, helpLeftX, helpLeftY;
	private int helpRightY, helpWidth, helpHeight, helpScroll, helpLinesPerPage;
	private String[] helpLines;
	private boolean popupShown = false;
	boolean popupDirty = false;
	private Image popupImage;
	private int popupCellWidth, popupCellHeight, popupTextWidth, popupHeight;

	public MenuScreen(RaceGame owner) {
		this.owner = owner;
	}

	/**
	 * Paints one frame. The state switch draws the current screen, often only its changed parts;
	 * then the overlays go on top, and redrawAll is settled for the next frame.
	 */
	public final void paint(Graphics g) {
		// Screen content is drawn on a forced redraw; otherwise only once loading has finished and
		// no pause, help panel or popup covers it.
		if (redrawAll || ImageLoader.progress == ImageLoader.total && !paused
				&& !helpShown && !popupShown) {
			switch (RaceGame.currentState) {
			case -2: {
				// State -2: a white background with two labels centred across the 128-pixel width
				// at y 71 and 89.
				g.setColor(16777215);
				g.setClip(0, 0, 128, 160);
				g.fillRect(0, 0, 128, 160);
				GlyphMap labelFont = highlightFont;
				String onLabel = GameText.soundOnLabel.toUpperCase();
				drawText(g, labelFont, onLabel, 128 - measureText(labelFont, onLabel) >> 1, 71, 20, false);
				String offLabel = GameText.soundOffLabel.toUpperCase();
				drawText(g, labelFont, offLabel, 128 - measureText(labelFont, offLabel) >> 1, 89, 20, false);
				// The selected label decides the cursor row. reversed gives y = 80 - 9 = 71 (first
				// label); otherwise y = 89 (second label).
				String selectedLabel = onLabel;
				int direction;
				if (ImageLoader.reversed) {
					direction = -1;
				} else {
					direction = 1;
					selectedLabel = offLabel;
				}
				int x = (128 - measureText(labelFont, selectedLabel) >> 1) - 10;
				int y = 80 + direction * 9;
				// The cursor uses frame 1 of the overlay strip, stored in the right-arrow slot,
				// centred on x and moved 4 pixels down.
				arrowX2 = x - (cursorWidth >> 1);
				arrowY2 = y - (cursorHeight >> 1) + 4;
				// frameCount / blinkPeriod alternates parity, so the cursor shows for blinkPeriod
				// frames and then skips the next blinkPeriod.
				if (cursorImage != null && (RaceGame.frameCount / Metrics.blinkPeriod & 1) == 0) {
					g.setClip(arrowX2, arrowY2, cursorWidth, cursorHeight);
					g.drawImage(cursorImage, arrowX2 - cursorWidth, arrowY2, 20);
				}
				break;
			}
			case 0:
				// State 0 shows the splash image centred on its background colour, when one is
				// loaded.
				if (owner.splash != null) {
					SplashScreen splash = owner.splash;
					if (splash.image != null) {
						g.setClip(0, 0, 128, 160);
						g.setColor(splash.backgroundColor);
						g.fillRect(0, 0, 128, 160);
						g.drawImage(splash.image, 64, 80, 3);
					}
				}
				break;
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				break;
			case 2:
				// State 2, the sliding item list. A full redraw restores the background and
				// footer. Each item then moves by its velocity and is redrawn while it is off
				// frame 0, or on a full redraw.
				if (redrawAll) {
					paintBackBuffer(g);
					g.drawImage(footerImage, footerX, footerY, 20);
				}
				for (int i = 0; i < itemCount; i++) {
					// Rising items stop at 3072 (frame 3), and a falling selected item also stops
					// at 3072; every other item falls to 0. Example: after setItems, item 0 starts
					// at 4096 and drops by slideDistance each frame.
					if (itemVelocity[i] > 0) {
						itemScrollX[i] = Math.min(itemScrollX[i] + itemVelocity[i], 3072);
					} else if (i == selectedItem) {
						itemScrollX[i] = Math.max(itemScrollX[i] + itemVelocity[i], 3072);
					} else {
						itemScrollX[i] = Math.max(itemScrollX[i] + itemVelocity[i], 0);
					}
					if (itemScrollX[i] > 0 || redrawAll) {
						g.setClip(listX - itemWidth, itemY[i], itemWidth, itemHeight);
						// Outside a blink, the item's strip of background is restored first, under
						// the clip set just above.
						if (!redrawAll && pendingSteps == 0) {
							paintBackBuffer(g);
						}
						// Frames 4 and above mean the item has not slid in yet, so nothing is
						// drawn; staggered starts make the items enter one after another.
						int frameNum = itemScrollX[i] >> 10;
						if (frameNum < 4) {
							// During a blink the frame alternates as 4 - (pendingSteps & 1): odd
							// steps draw frame 3, even steps frame 4. Each painted item uses up
							// one step.
							if (pendingSteps > 0) {
								frameNum = 5 - (pendingSteps-- & 1) - 1;
								if (pendingSteps == 0) {
									owner.frameReady = true;
								}
							}
							GlyphMap itemFont = font;
							// Only the selected item, once settled at 3072, gets the highlight
							// font and the animated selection sprite.
							boolean selected = i == selectedItem && itemScrollX[i] == 3072;
							if (selected) {
								itemFont = highlightFont;
							}
							g.drawImage(itemImage, listX, itemY[i] - frameNum * itemHeight, 24);
							drawText(g, itemFont, itemNames[i], textX, itemY[i] + (itemHeight - 9 >> 1), 8, false);
							if (selected) {
								// The second soft-key entry also shows the overlay arrows placed
								// by refreshHighlight.
								if (itemNames == GameText.softKeyLabels && selectedItem == 1) {
									drawOverlay(g);
								}
								// The selection sprite is a five-frame horizontal strip, advanced
								// every other frame.
								int selX = listX - itemWidth + Metrics.scaleX(50);
								int selY = itemY[i] + (itemHeight - selHeight >> 1);
								g.setClip(selX, selY, selWidth, selHeight);
								g.drawImage(selImage, selX - selFrame * selWidth, selY, 20);
								if ((RaceGame.frameCount & 1) == 0) {
									selFrame = (selFrame + 1) % 5;
								}
							}
						}
					}
				}
				break;
			case 3: {
				// State 3, the level carousel. On a partial redraw with unchanged text, only the
				// up and down cursor cells are restored and the clip narrows to the 20-pixel icon
				// strip. A text change extends the clip to the bottom of the box.
				if (!redrawAll) {
					if (!this.textReset && !this.textChanged) {
						g.setClip(arrowX3, arrowY3, cursorWidth, cursorHeight);
						paintBackBuffer(g);
						g.setClip(arrowX4, arrowY4, cursorWidth, cursorHeight);
						paintBackBuffer(g);
						g.setClip(innerX, textBaseY, boxX, 20);
					} else {
						g.setClip(innerX, textBaseY, boxX, innerY + boxY - textBaseY);
					}
				}
				paintBackBuffer(g);
				// Icons are clipped to the box minus one cursor width at each side, which keeps
				// the side cursors clear.
				g.setClip(innerX + cursorWidth, textBaseY, boxX - cursorWidth - cursorWidth, 20);
				// The row starts one slot before the first visible icon, so a slide reveals a
				// neighbour. Example: midRow 2, levelIndex 0 and 8 levels give level (0 - 3 + 8) %
				// 8 = 5 at x -14; the fourth icon is level 0 at x 64 plus slideOffset.
				int levelX = 64 - (midRow + 1) * 26 + slideOffset;
				int level = (owner.levelIndex - midRow - 1 + LevelData.levelCount) % LevelData.levelCount;
				for (int i = 0; i < visibleRows + 2; i++) {
					g.drawImage(ImageLoader.load((byte) (level + 14)), levelX, titleY, 3);
					levelX += 26;
					level = (level + 1) % LevelData.levelCount;
				}
				g.setClip(0, 0, 128, 160);
				g.drawImage(titleImage, 64, titleY, 3);
				// The name and description lines are redrawn only when the level or the text
				// scroll changed, or on a full redraw.
				if (this.textReset || textChanged || redrawAll) {
					drawText(g, font, LevelData.levelNames[owner.levelIndex], 64, subtitleY, 1, false);
					String[] lines = LevelData.levelLines[owner.levelIndex];
					drawLines(g, smallFont, lines, scrollOffset, Math.min(lines.length, Metrics.scaleY(350) / 7), textY);
					textChanged = false;
					this.textReset = false;
				}
				// The up and down cursors show only when more description lines lie above or below
				// the window of scaleY(350) / 7 lines.
				showUpArrow = scrollOffset > 0;
				showDownArrow = scrollOffset + (Metrics.scaleY(350) / 7) < LevelData.levelLines[owner.levelIndex].length;
				drawOverlay(g);
				drawArrows(g);
				// When the offset reaches a full 26-pixel slot, the level index moves by one.
				// Landing on owner.lastChoice restarts the offset at 1 or -1, so the slide runs
				// past that level; otherwise the slide stops and the text is marked for redraw.
				if (slideOffset > 0) {
					slideOffset += Metrics.slideStep;
					if (slideOffset >= 26) {
						owner.levelIndex = (owner.levelIndex - 1 + LevelData.levelCount) % LevelData.levelCount;
						if (owner.levelIndex != owner.lastChoice) {
							slideOffset = 0;
							this.textReset = true;
							textChanged = true;
						} else {
							slideOffset = 1;
						}
					}
				} else if (slideOffset < 0) {
					slideOffset -= Metrics.slideStep;
					if (slideOffset <= -26) {
						owner.levelIndex = (owner.levelIndex + 1) % LevelData.levelCount;
						if (owner.levelIndex != owner.lastChoice) {
							slideOffset = 0;
							this.textReset = true;
							textChanged = true;
						} else {
							slideOffset = -1;
						}
					}
				}
				break;
			}
			case 4: {
				// State 4, the team grid. Partial repaints clip to the content area widened by
				// half a cursor on every side, so the overlay cursors get erased too.
				if (!redrawAll) {
					g.setClip(contentX - (cursorWidth >> 1), contentY - (cursorHeight >> 1), innerW + cursorWidth, innerH + cursorHeight);
				}
				paintBackBuffer(g);
				g.setClip(0, 0, 128, 160);
				int iconLeftX = frameX;
				// The icon row sits above the frame: half the taller of 14 and the icon height,
				// plus scaleB(10), above frameY.
				int iconY = frameY - (Math.max(14, iconHeight) >> 1) - Metrics.scaleB(10);
				// The icon is repainted only after a slot change sets iconDirty; getContestantKind
				// picks which of the two loaded icons is shown.
				if (iconDirty || redrawAll) {
					if (owner.getContestantKind() != 0) {
						g.drawImage(rightIcon, iconLeftX, iconY, 6);
					} else {
						g.drawImage(leftIcon, iconLeftX, iconY, 6);
					}
					iconDirty = false;
				}
				if (redrawAll) {
					g.drawImage(leftArrowImage, frameX + frameWidth, iconY, 10);
					drawText(g, highlightFont, LevelData.levelNames[RaceGame.levelNumber], iconLeftX + Metrics.scaleX(50) + iconWidth, iconY - (font.getLineHeight() >> 1), 4, false);
				}
				drawScrollView(g);
				// Each cursor shows only while the grid can still scroll in that direction.
				showLeftArrow = scrollX > 0;
				showRightArrow = scrollX + viewWidth < contentWidth;
				showUpArrow = scrollY > 0;
				showDownArrow = scrollY + viewHeight < contentHeight;
				drawOverlay(g);
				drawArrows(g);
				break;
			}
			case 5:
				paintLevel(g);
				break;
			case 6:
				paintMenu(g);
				break;
			case 7:
				if (redrawAll) {
					g.drawImage(ImageLoader.load((byte) 2), 0, 0, 20);
				}
				break;
			case 8:
				paintSplash(g);
				break;
			default:
				break;
			}
		}
		// These overlays run every frame regardless of the gate above; each one checks its own
		// flags.
		drawPopupPanel(g);
		drawPopup(g);
		drawProgressBar(g);
		// Anything that sets redrawAll before paint gets one full frame, or more while
		// redrawCountdown is positive.
		if (redrawCountdown > 0) {
			redrawCountdown--;
			redrawAll = true;
		} else {
			redrawAll = false;
		}
	}

	/**
	 * Small fonts come from image 1 with the glyph count for id 3; loadTitleFont uses image 0 and
	 * id 2. buf is passed to ImageLoader.load together with the image id.
	 */
	private static GlyphMap loadFont(byte[] buf) {
		return new GlyphMap(ImageLoader.load((byte) 1, buf), '!', ImageLoader.glyphCountOf((byte) 3), 7);
	}

	private static GlyphMap loadTitleFont(byte[] buf) {
		return new GlyphMap(ImageLoader.load((byte) 0, buf), '!', ImageLoader.glyphCountOf((byte) 2), 9);
	}

	/**
	 * Each font is built only once. Both fonts from one image are created before that image is
	 * released, so each release must stay after its loads.
	 */
	public static void loadFonts() {
		if (titleFont == null) {
			titleFont = loadFont(new byte[] { 51, 51, 53 });
		}
		if (smallFont == null) {
			smallFont = loadFont(new byte[] { -9, -1, 20 });
		}
		ImageLoader.release((byte) 1);
		if (highlightFont == null) {
			highlightFont = loadTitleFont(new byte[] { 0, 0, 0 });
		}
		if (font == null) {
			font = loadTitleFont(new byte[] { -5, -5, -5 });
		}
		ImageLoader.release((byte) 0);
	}

	/**
	 * true allocates the back buffer once; false drops it, and paintBackBuffer then redraws image
	 * bgIndex instead. showTitle, showLevelEntry and showMessage draw into backBuffer, so it must
	 * exist before they run.
	 */
	public final void setBackBuffered(boolean flag) {
		if (flag && backBuffer == null) {
			backBuffer = Image.createImage(128, Metrics.scaleY(1000));
		}
		if (!flag) {
			backBuffer = null;
		}
	}

	public final void drawBackground() {
		bgIndex = 3;
		if (backBuffer != null) {
			backBuffer.getGraphics().drawImage(ImageLoader.load((byte)3), 0, 0, 20);
		}
	}

	/**
	 * Restores the background under the current clip; callers set the clip first, so only that
	 * region is repainted.
	 */
	private void paintBackBuffer(Graphics g) {
		if (backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, 20);
		} else {
			g.drawImage(ImageLoader.load((byte)bgIndex), 0, 0, 20);
		}
	}

	/**
	 * Sets up the level carousel. It paints the title and frame into the back buffer, derives the
	 * y positions of the icon row, level name and description from the frame layout, and places
	 * the overlay cursors.
	 */
	public final void showTitle(String title) {
		loadArrows(0, 1);
		titleImage = ImageLoader.load((byte)10);
		drawBackground();
		Graphics g = backBuffer.getGraphics();
		loadTitle(title);
		drawTitle(g);
		int innerPad = Metrics.scaleY(20);
		int labelHeight = Metrics.scaleY(30);
		// The description area holds one line more than the visible count of scaleY(350) / 7.
		int textHeight = (Metrics.scaleY(350) / 7 + 1) * smallFont.getLineHeight();
		// The frame height stacks padding, the icon row, the name line, a label gap and the text
		// area; the frame is moved down by scaleY(30).
		layoutFrame(Metrics.scaleX(800), innerPad + titleImage.getHeight() + innerPad + font.getLineHeight() + labelHeight + textHeight, Metrics.scaleY(30));
		g.setClip(0, 0, 128, 160);
		drawFrame(frameX, frameY, frameWidth, frameHeight, GameText.teamsLabel, g);
		titleY = innerY + innerPad + (titleImage.getHeight() >> 1);
		// The text block is anchored to the bottom of the box with the name above it; the extra 3
		// pixels are added to textY only after subtitleY is derived.
		textY = innerY + boxY - textHeight;
		subtitleY = textY - labelHeight - font.getLineHeight();
		textY += 3;
		setOverlayImage(ImageLoader.load((byte) 64));
		showRightArrow = true;
		showLeftArrow = true;
		showUpArrow = false;
		showDownArrow = scrollOffset + (Metrics.scaleY(350) / 7) < LevelData.levelLines[owner.levelIndex].length;
		// The left and right cursors sit on the icon row at the box edges, the right one a pixel
		// higher; the up and down cursors are centred above and below the text block.
		setOverlayBounds(innerX + (cursorWidth >> 1), titleY, innerX + boxX - (cursorWidth >> 1), titleY - 1, contentX + contentX + innerW >> 1, textY - 3, contentX + contentX + innerW >> 1, textY + textHeight - 5);
		// Icon slot count, rounded down to an even number. Example: boxX 100 gives (106 / 26 + 1)
		// & ~1 = 5 & ~1 = 4, so midRow is 2.
		visibleRows = (boxX + 6) / 26 + 1 & ~1;
		midRow = visibleRows >> 1;
		textBaseY = titleY - 10;
	}

	/**
	 * Starts a slide toward the next level, which paint carries on; the description scroll returns
	 * to the top.
	 */
	public final void slideToNext() {
		slideOffset = -Metrics.slideStep;
		scrollOffset = 0;
	}

	public final void slideToPrevious() {
		slideOffset = Metrics.slideStep;
		scrollOffset = 0;
	}

	/**
	 * Sets up the team grid. It draws the title and loads the icons, renders the contestant grid
	 * into gridBuffer, sizes a frame to fit it, and places the scroll view in the frame's box.
	 */
	public final void showLevelEntry(String title, int index) {
		loadArrows(index, 1);
		drawBackground();
		Graphics g = backBuffer.getGraphics();
		loadTitle(title);
		drawTitle(g);
		leftIcon = ImageLoader.load((byte)69, null, LevelData.levelArt(RaceGame.levelNumber), null);
		rightIcon = ImageLoader.load((byte)70, null, LevelData.levelTexture(RaceGame.levelNumber), null);
		iconWidth = leftIcon.getWidth();
		iconHeight = leftIcon.getHeight();
		leftArrowImage = ImageLoader.load((byte) (14 + RaceGame.levelNumber));
		setOverlayImage(ImageLoader.load((byte) 64));
		int count = LevelData.columnCount;
		int[] rowStyles = new int[count];
		// alternate the two row backgrounds
		for (int i = 0; i < count; i++) {
			rowStyles[i] = (new int[] { 4, 6 })[i & 1];
		}
		initGrid(LevelData.buildGrid(RaceGame.contestants), GameText.statHeaders, Metrics.colWidths, Metrics.alignments, RaceGame.slotIds, 1, rowStyles);
		// The height is min(content, scaleY(400)) rounded up by (h + cellHeight - 1) &
		// -cellHeight, which yields a multiple of cellHeight when cellHeight is a power of two
		// (100 with 16 gives 112). The frame drops to make room for the icon row.
		layoutFrame(Math.min(panelWidth, contentWidth), Math.min(contentHeight, Metrics.scaleY(400)) + cellHeight - 1 & -cellHeight, (Math.max(14, iconHeight) >> 1) + Metrics.scaleB(40));
		g.setClip(0, 0, 128, 160);
		drawFrame(frameX, frameY, frameWidth, frameHeight, GameText.teamLabel, g);
		viewWidth = boxX;
		viewHeight = boxY;
		viewX = innerX;
		viewY = innerY;
		scrollX = 0;
		scrollY = 0;

		// The overlay cursors are centred on the four edges of the content area.
		int left = this.contentX;
		int right = this.contentX + this.innerW;
		int top = this.contentY;
		int bottom = this.contentY + this.innerH;
		int midX = left + right >> 1;
		int midY = top + bottom >> 1;
		setOverlayBounds(left, midY, right, midY, midX, top, midX, bottom);
	}

	/**
	 * Drops the icons and grid references; gridBuffer is kept until releaseGridBuffer.
	 */
	public final void releaseLevelEntry() {
		leftIcon = null;
		rightIcon = null;
		clearGridRefs();
	}

	/**
	 * Loads the cell and select strips (20 and 6 frames). It sizes the content as the total column
	 * span by the rows plus one header row, then renders the whole table into gridBuffer. levelYs
	 * holds each body row's frame and is changed in place for marked rows.
	 */
	private void initGrid(String[][] rows, String[] header, int[] spans, int[] alignments, int[] boldFlags, int selectedCol, int[] levelYs) {
		cellTexts = rows;
		colSpans = spans;
		this.alignments = alignments;
		markRows = boldFlags;
		this.selectedCol = selectedCol;
		rowCount = this.cellTexts.length;
		rowY = levelYs;
		cellStrip = ImageLoader.load((byte)12);
		cellWidth = cellStrip.getWidth() / 20;
		cellHeight = cellStrip.getHeight();
		selectStrip = ImageLoader.load((byte)13);
		selCellWidth = selectStrip.getWidth() / 6;
		selCellHeight = selectStrip.getHeight();
		totalCols = 0;
		for (int i = 0; i < colSpans.length; i++) {
			totalCols += colSpans[i];
		}
		contentWidth = totalCols * cellWidth;
		contentHeight = (rowCount + 1) * cellHeight;
		// gridBuffer is created only when none exists, so it keeps the size of the grid that
		// created it until releaseGridBuffer.
		if (gridBuffer == null) {
			gridBuffer = Image.createImage(contentWidth, contentHeight);
		}
		Graphics g = gridBuffer.getGraphics();
		// Row 0 is the header, drawn with cell frame 0; body row i goes to table row i + 1.
		drawRow(header, 0, 0, true, g);
		for (int i = 0; i < rowCount; i++) {
			drawRow(this.cellTexts[i], i + 1, rowY[i], true, g);
		}
		pendingScroll = 0;
	}

	private void clearGridRefs() {
		cellStrip = null;
		selectStrip = null;
		cellTexts = null;
		markRows = null;
		colSpans = null;
		alignments = null;
		rowY = null;
	}

	public final void releaseGridBuffer() {
		gridBuffer = null;
	}

	/**
	 * Draws one table row. Each column is colSpans[i] cells wide; cells use frame highlightY,
	 * except the last cell of a column, which uses highlightY + 1. rowIdx 0 is the header; body
	 * rows map to rowIdx - 1.
	 */
	private void drawRow(String[] row, int rowIdx, int highlightY, boolean drawHighlight, Graphics g) {
		int labelRow = rowIdx - 1;
		int curCol = 0;
		int dstY = rowIdx * cellHeight;
		int selectCol = 0;
		int highlightLabelRow = -1;
		// A body row listed in markRows gets a marker whose frame is its position in markRows.
		// With drawHighlight, the row's frame also gains 4 and is saved to rowY.
		if (markRows != null && labelRow >= 0) {
			for (int i = 0; i < markRows.length; i++) {
				if (markRows[i] == labelRow) {
					if (drawHighlight) {
						highlightY += 4;
						rowY[labelRow] = highlightY;
					}
					highlightLabelRow = i;
					break;
				}
			}
		}
		for (int i = 0; i < colSpans.length; i++) {
			int textX = curCol + 2;
			// The selected column reserves room for the marker before its text.
			if (i == selectedCol) {
				selectCol = textX;
				textX += selCellWidth + 2;
			}
			for (int j = 0; j < colSpans[i] - 1; j++) {
				drawCell(curCol, dstY, highlightY, g);
				curCol += cellWidth;
			}
			drawCell(curCol, dstY, highlightY + 1, g);
			curCol += cellWidth;
			int align;
			if (rowIdx > 0) {
				align = alignments[i];
				// Flag 8 right-aligns, so the text anchors 2 pixels inside the column's right
				// edge; the header is always left-aligned.
				if ((align & 8) != 0) {
					textX = curCol - 2;
				}
			} else {
				align = 4;
			}
			drawText(g, titleFont, row[i], textX, dstY - 1, align, false);
		}
		// The marker is drawn only for a marked row in a grid that has a selected column; a
		// selectedCol of -1 turns it off.
		if (selectedCol >= 0 && highlightLabelRow >= 0) {
			g.setClip(selectCol, dstY, selCellWidth, selCellHeight);
			g.drawImage(selectStrip, selectCol - highlightLabelRow * selCellWidth, dstY, 20);
		}
	}

	/**
	 * Picks one strip frame by shifting the strip left under a one-cell clip.
	 */
	private void drawCell(int x, int y, int frame, Graphics g) {
		g.setClip(x, y, cellWidth, cellHeight);
		g.drawImage(cellStrip, x - frame * cellWidth, y, 20);
	}

	/**
	 * While pendingScroll is positive, the selected row blinks: even counts restore its own frame
	 * and odd counts draw frame 2, so the last step (count 1) leaves it highlighted. The header
	 * then scrolls only horizontally, and the body below it scrolls both ways.
	 */
	private void drawScrollView(Graphics g) {
		if (pendingScroll > 0) {
			if ((pendingScroll & 1) == 0) {
				redrawRowAt(owner.selectedSlot);
			} else {
				redrawRow(owner.selectedSlot);
			}
			pendingScroll--;
		}
		g.setClip(viewX, viewY, viewWidth, cellHeight);
		g.drawImage(gridBuffer, viewX - scrollX, viewY, 20);
		g.setClip(viewX, viewY + cellHeight, viewWidth, viewHeight - cellHeight);
		g.drawImage(gridBuffer, viewX - scrollX, viewY - scrollY, 20);
	}

	/**
	 * Each scroll call moves by Metrics.scrollStep and clamps to the content bounds.
	 */
	public final void scrollLeft() {
		scrollX -= Metrics.scrollStep;
		if (scrollX < 0) {
			scrollX = 0;
		}
	}

	public final void scrollRight() {
		scrollX += Metrics.scrollStep;
		if (scrollX + viewWidth > contentWidth) {
			scrollX = contentWidth - viewWidth;
		}
	}

	public final void scrollUp() {
		scrollY -= Metrics.scrollStep;
		if (scrollY < 0) {
			scrollY = 0;
		}
	}

	/**
	 * Moves the description one line and marks the text for redraw; the limits match the cursor
	 * tests in paint.
	 */
	public final void scrollTextUp() {
		if (scrollOffset != 0) {
			scrollOffset--;
			textChanged = true;
		}
	}

	public final void scrollTextDown() {
		if (scrollOffset + (Metrics.scaleY(350) / 7) < LevelData.levelLines[owner.levelIndex].length) {
			scrollOffset++;
			textChanged = true;
		}
	}

	/**
	 * Returns true only when the step overshot the bottom and was clamped; landing exactly on the
	 * end returns false.
	 */
	public final boolean scrollDown() {
		scrollY += Metrics.scrollStep;
		if (scrollY + viewHeight > contentHeight) {
			scrollY = contentHeight - viewHeight;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Restores the old row, highlights the new one, and scrolls up a row when the new row falls
	 * above scrollY / cellHeight, the first visible body row under the fixed header.
	 */
	public final void selectPreviousSlot() {
		if (owner.selectedSlot > 0) {
			redrawRowAt(owner.selectedSlot);
			owner.selectedSlot--;
			redrawRow(owner.selectedSlot);
			if (owner.selectedSlot < scrollY / cellHeight) {
				scrollY -= cellHeight;
			}
			iconDirty = true;
		}
	}

	/**
	 * Returns true without changing anything when already on the last row. Otherwise it scrolls a
	 * row once the new row reaches (scrollY + viewHeight) / cellHeight - 1.
	 */
	public final boolean selectNextSlot() {
		if (owner.selectedSlot < rowCount - 1) {
			redrawRowAt(owner.selectedSlot);
			owner.selectedSlot++;
			redrawRow(owner.selectedSlot);
			if (owner.selectedSlot >= (scrollY + viewHeight) / cellHeight - 1) {
				scrollY += cellHeight;
			}
			iconDirty = true;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * redrawRow paints a row with highlight frame 2; redrawRowAt restores the frame saved in rowY.
	 */
	public final void redrawRow(int row) {
		drawRow(cellTexts[row], row + 1, 2, false, gridBuffer.getGraphics());
	}

	private void redrawRowAt(int row) {
		drawRow(cellTexts[row], row + 1, rowY[row], false, gridBuffer.getGraphics());
	}

	/**
	 * Sets up the bracket for a round. It builds columns of MenuCell per stage from the LevelData
	 * coordinate tables, then picks the column for this round and the starting scroll position.
	 */
	public final void showMessage(int round) {
		drawBackground();
		loadTitle(GameText.roundNames[round]);
		drawTitle(backBuffer.getGraphics());
		int top = headerHeight + 3;
		// Cursors sit at the middle of each edge of the area below the header, which runs from 3
		// below the header down to y 157.
		int midY = top + 157 >> 1;
		setOverlayImage(ImageLoader.load((byte) 64));
		setOverlayBounds(3, midY, 125, midY, 64, top, 64, 157);
		listWidth = 116;
		listHeight = 160 - headerHeight - 6 - 6;
		gridCells = new MenuCell[LevelData.lastRow + 1][];
		int cellX = 0;
		int cellY = 0;
		int stageCount = LevelData.levelYs.length;
		for (int i = 0; i < stageCount; i++) {
			// Example with four stages: rowHeight is 60, 40, 40, 40, because the multiplier never
			// drops below 2; innerHeight removes the 10-pixel padding on both sides.
			rowHeight = 20 * Math.max(stageCount - i - 1, 2);
			padding = 10;
			innerHeight = rowHeight - padding - padding;
			clipPad = Math.min(padding, 4);
			int entries = LevelData.levelXs[i].length;
			// Stage i fills column 2i with one CellLeft per pair of entries and, when it exists,
			// column 2i + 1 with CellRight entries; the last stage has no right column.
			int column = i + i;
			this.gridCells[column] = new MenuCell[entries >> 1];
			if (column < this.gridCells.length - 1) {
				this.gridCells[column + 1] = new MenuCell[entries >> 1];
			}
			int entry = 0;
			int entryY = cellY;
			while (entry < entries) {
				int slot = entry >> 1;
				byte x1 = LevelData.levelXs[i][entry];
				byte x2 = LevelData.levelXs[i][entry + 1];
				byte y1 = LevelData.levelYs[i][entry];
				byte y2 = LevelData.levelYs[i][entry + 1];
				if (i < stageCount - 1) {
					this.gridCells[column][slot] = new CellLeft(cellX, entryY, entryY + 31, i, x1, x2, y1, y2);
					this.gridCells[column + 1][slot] = new CellRight(cellX + 20, entryY + 7, Math.abs(entry + 1 - (entries >> 1)) >> 1, entries,
							entry < entries >> 1, x1, x2, y1, y2);
				} else {
					this.gridCells[column][slot] = new CellLeft(cellX, entryY, entryY + 34, i, x1, x2, y1, y2);
				}
				entry += 2;
				// Entries are read in pairs, and each pair sits 37 pixels below the previous one.
				entryY += 37;
			}
			// The next stage starts 20 + rowHeight further right and (entries >> 3) * 37 lower, or
			// 17 when that is 0: 16 entries give 74, and 4 give 17.
			cellX += 20 + rowHeight;
			int stageHeight;
			if ((stageHeight = (entries >> 3) * 37) == 0) {
				stageHeight = 17;
			}
			cellY += stageHeight;
		}

		// Height spanned by the first column; setColumn falls back to it when a column fits on
		// screen.
		maxScroll = this.gridCells[0][this.gridCells[0].length - 1].bottom - this.gridCells[0][0].top;
		this.currentColumn = round + round;
		minScroll = -scrollMargin - 6;
		maxScrollEnd = this.gridCells[LevelData.lastRow][0].right - listWidth + scrollMargin - 6;
		wrapped = true;
		// The starting x brings the round's column right edge near the view's right edge;
		// out-of-range values clamp to the first or last column.
		if ((scrollPosX = this.gridCells[currentColumn][0].right - listWidth + scrollMargin - 6) < minScroll) {
			scrollPosX = minScroll;
			currentColumn = 0;
			wrapped = false;
		} else if (scrollPosX > maxScrollEnd) {
			scrollPosX = maxScrollEnd;
			currentColumn = LevelData.lastRow;
		}
		int column = currentColumn;
		if (wrapped && column >= 2) {
			column -= 2;
		}
		setColumn(column);
		// Centres scrollerOwner vertically in the list, then clamps to the column's limits.
		scrollPosY = Math.min(Math.max((scrollerOwner.top + scrollerOwner.bottom - listHeight >> 1) - headerHeight - 6, clampMin), clampMax);
	}

	public final void releaseBracket() {
		scrollerOwner = null;
		gridCells = null;
	}

	/**
	 * The vertical limits keep the column's first and last cells inside the list. If the column is
	 * shorter than the list, both limits collapse to one centred value taken from maxScroll.
	 */
	private void setColumn(int column) {
		clampMin = this.gridCells[column][0].top - headerHeight - 6;
		clampMax = this.gridCells[column][this.gridCells[column].length - 1].bottom - listHeight - headerHeight - 6;
		if (clampMin > clampMax) {
			clampMin = clampMax = (maxScroll - listHeight >> 1) - headerHeight - 6;
		}
	}

	public final void scrollBracketRight() {
		if (this.currentColumn < LevelData.lastRow) {
			// The target moves right by the distance from this column's left edge to the next
			// column's right edge, and the index jumps two columns, one whole stage.
			int targetX = this.scrollPosX + this.gridCells[this.currentColumn + 1][0].right - this.gridCells[this.currentColumn][0].left;
			this.currentColumn += 2;
			if (targetX > this.maxScrollEnd) {
				targetX = this.maxScrollEnd;
				this.currentColumn = LevelData.lastRow;
				this.wrapped = true;
			}
			int column = this.currentColumn;
			if (this.wrapped && column >= 2) {
				column -= 2;
			}
			this.setColumn(column);
			this.applyScroll(targetX);
		}
	}

	public final void scrollBracketLeft() {
		if (this.currentColumn > 0) {
			// Mirror of scrollBracketRight: it pins to minScroll and column 0 and clears wrapped.
			int targetX = this.scrollPosX - this.gridCells[this.currentColumn][0].right + this.gridCells[this.currentColumn - 1][0].left;
			this.currentColumn -= 2;
			if (targetX < this.minScroll) {
				targetX = this.minScroll;
				this.currentColumn = 0;
				this.wrapped = false;
			}
			int column = this.currentColumn;
			if (this.wrapped && column >= 2) {
				column -= 2;
			}
			this.setColumn(column);
			this.applyScroll(targetX);
		}
	}

	/**
	 * Starts an animation toward targetX and toward the current y clamped to the new column's
	 * limits; paintLevel runs it.
	 */
	private void applyScroll(int targetX) {
		int targetY = Math.min(Math.max(scrollPosY, clampMin), clampMax);
		animElapsed = 0;
		animDeltaX = targetX - scrollPosX;
		animDeltaY = targetY - scrollPosY;
		// Progress runs from 0 to 512 in steps of 512 / durationFrames(12).
		animStep = 512 / Metrics.durationFrames(12);
		animStartX = scrollPosX;
		animStartY = scrollPosY;
		animating = true;
	}

	private void paintLevel(Graphics g) {
		if (animating) {
			animElapsed += animStep;
			if (animElapsed >= 512) {
				animElapsed = 512;
				animating = false;
			}
			// The eased factor from Trig.lookup is applied as a fraction of 1024, rounded.
			// Example: delta 100 and factor 512 give (51200 + 512) >> 10 = 50.
			int eased = Trig.lookup(animElapsed);
			scrollPosX = animStartX + (animDeltaX * eased + 512 >> 10);
			scrollPosY = animStartY + (animDeltaY * eased + 512 >> 10);
		}
		// Partial repaints leave the header untouched.
		if (!redrawAll) {
			g.setClip(0, headerHeight, 128, 160 - headerHeight);
		}
		paintBackBuffer(g);
		// Visible window in bracket coordinates. Each loop stops at the first cell beyond the far
		// edge, so cells must be ordered by left and by top.
		int left = scrollPosX + 6;
		int top = scrollPosY + headerHeight + 6;
		int right = left + listWidth;
		int bottom = top + listHeight;
		g.setClip(6, headerHeight + 6, listWidth, listHeight);
		for (int column = 0; column < gridCells.length && gridCells[column][0].left <= right; column++) {
			if (gridCells[column][0].right > left) {
				for (int row = 0; row < gridCells[column].length && gridCells[column][row].top <= bottom; row++) {
					if (gridCells[column][row].bottom > top) {
						gridCells[column][row].draw(g);
					}
				}
			}
		}
		showLeftArrow = scrollPosX > minScroll;
		showRightArrow = scrollPosX < this.maxScrollEnd;
		showUpArrow = scrollPosY > clampMin;
		showDownArrow = scrollPosY < clampMax;
		drawOverlay(g);
	}

	/**
	 * Loads the two team images and the banner, and draws the two name plates. createNamePlates
	 * must run first, because this draws into slideImages.
	 */
	public final void prepareMatch() {
		leftArrowImage = ImageLoader.load((byte)(14 + RaceGame.levelNumber));
		rightArrowImage = ImageLoader.load((byte)(14 + RaceGame.playerIndex));
		clearTicks();
		creditsImage = ImageLoader.load((byte)50);
		creditsHeight = creditsImage.getHeight();
		Image plate = ImageLoader.load((byte)51);
		bgWidth = plate.getWidth();
		bgHeight = plate.getHeight();
		Image tickStrip = ImageLoader.load((byte)52);
		tickWidth = tickStrip.getWidth() / 3;
		tickHeight = tickStrip.getHeight();
		Graphics plateGraphics = slideImages[0].getGraphics();
		plateGraphics.drawImage(plate, 0, 0, 20);
		drawText(plateGraphics, titleFont, RaceGame.levelName.toUpperCase(), 3, -1, 4, false);
		plateGraphics = slideImages[1].getGraphics();
		plateGraphics.drawImage(plate, 0, 0, 20);
		drawText(plateGraphics, titleFont, RaceGame.levelTitle.toUpperCase(), 3, -1, 4, false);
		scrollDirty = true;
	}

	/**
	 * Allocates the two name plates at the plate size, keeping any that already exist.
	 */
	public final void createNamePlates() {
		Image plate = ImageLoader.load((byte)51);
		bgWidth = plate.getWidth();
		bgHeight = plate.getHeight();
		if (slideImages[0] == null) {
			slideImages[0] = Image.createImage(bgWidth, bgHeight);
		}
		if (slideImages[1] == null) {
			slideImages[1] = Image.createImage(bgWidth, bgHeight);
		}
	}

	public final void releaseNamePlates() {
		Image[] plates = slideImages;
		slideImages[1] = null;
		plates[0] = null;
	}

	public final void releaseMatch() {
		rightArrowImage = null;
		leftArrowImage = null;
		creditsImage = null;
		scrollText = null;
		scrollModes = null;
	}

	/**
	 * Clips to the screen area below the scroller banner.
	 */
	public static void clipBelowTitle(Graphics g) {
		g.setClip(0, creditsHeight, 128, 160 - creditsHeight);
	}

	/**
	 * Advances the scroller banner and redraws it when it changed. Next,
	 * owner.currentCarController draws, then both plates with their ticks, then a phase panel.
	 * Each panel recomputes the shared frame layout on every call.
	 */
	private void paintMenu(Graphics g) {
		boolean textVisible = true;
		if (scrollText != null) {
			int stepX = Metrics.scaleA(4);
			int stepY = Metrics.scaleA(1);
			// Modes 4 and 8 are rewritten to 1 here as well, in the mode table itself.
			if (scrollModes[scrollMode] == 4 || scrollModes[scrollMode] == 8) {
				scrollModes[scrollMode] = 1;
			}
			switch (scrollModes[scrollMode]) {
			case 1:
			case 5:
				// Horizontal modes move 4 scaled pixels per frame and hand over to the next mode
				// once x passes scrollLimit.
				if ((scrollX2 -= stepX) <= scrollLimit) {
					advanceScroller();
				}
				scrollDirty = true;
				break;
			case 2:
			case 6:
				if ((scrollX2 += stepX) >= scrollLimit) {
					advanceScroller();
				}
				scrollDirty = true;
				break;
			// Vertical modes move one scaled pixel per frame until they reach their end y.
			case 3:
				if ((scrollY2 += stepY) >= creditsHeight) {
					advanceScroller();
				}
				scrollDirty = true;
				break;
			case 4:
				if ((scrollY2 -= stepY) <= -creditsHeight) {
					advanceScroller();
				}
				scrollDirty = true;
				break;
			case 7:
				if ((scrollY2 += stepY) >= 1) {
					advanceScroller();
				}
				scrollDirty = true;
				break;
			case 8:
				if ((scrollY2 -= stepY) <= 1) {
					advanceScroller();
				}
				scrollDirty = true;
				break;
			case 9:
				// blink the text every 8 frames
				if (scrollCounter > 0) {
					// Text is hidden while scrollCounter / 8 is even, and the banner is redrawn
					// only when that parity flips. From 80, the text shows for counts 79 to 72 and
					// hides for 71 to 64.
					int before = scrollCounter / 8 & 1;
					int after = --scrollCounter / 8 & 1;
					if (before != after) {
						scrollDirty = true;
					}
					if (after == 0) {
						textVisible = false;
					}
					break;
				}
				advanceScroller();
				break;
			// Mode 10 holds the text still until the counter runs out.
			case 10:
				if (--scrollCounter <= 0) {
					advanceScroller();
				}
				break;
			default:
				break;
			}
		}

		// The banner image is repainted whole, and the text is drawn in clip mode inside a 1-pixel
		// border.
		if (redrawAll || scrollDirty) {
			g.setClip(0, 0, 128, 160);
			g.drawImage(creditsImage, 0, 0, 20);
			if (scrollText != null && textVisible) {
				g.setClip(1, 1, 126, creditsHeight - 1 - 1);
				drawText(g, font, scrollText, scrollX2, scrollY2, 4, true);
			}
			scrollDirty = false;
		}

		owner.currentCarController.draw(g);
		int plateX = 4;
		// The first plate sits at x 4; plateX = -plateX + 128 - bgWidth mirrors the second to 124
		// - bgWidth.
		for (int side = 0; side < 2; side++) {
			int plateY = 160 - bgHeight - tickHeight - 2;
			g.setClip(0, 0, 128, 160);
			g.drawImage(slideImages[side], plateX, plateY, 20);
			int tickY = plateY + bgHeight;
			int tickX = plateX;
			for (int tick = 0; tick < ticks[side].length; tick++) {
				g.setClip(tickX, tickY, tickWidth, tickHeight);
				int frame;
				// Tick values above 2 blink between frame 0 and value - 2; when blinkCounter
				// reaches 0, the tick settles at value - 2.
				if ((frame = ticks[side][tick]) > 2) {
					if ((blinkCounter / Metrics.blinkPeriod & 1) == 0) {
						frame = 0;
					} else {
						frame -= 2;
					}
					if (--blinkCounter == 0) {
						ticks[side][tick] -= 2;
					}
				}
				g.drawImage(ImageLoader.load((byte) 52), tickX - frame * tickWidth, tickY, 20);
				tickX += tickWidth;
			}
			plateX = -plateX + 128 - bgWidth;
		}

		// Phase 0 draws the versus panel, 2 the results and 3 the summary; other phases add no
		// panel.
		switch (owner.phase) {
		case 0: {
			// The frame fits two text lines plus 20 pixels for the images, placed scaleY(80) above
			// centre.
			layoutFrame(Metrics.scaleX(700), (font.getLineHeight() + 2 << 1) + 20, -Metrics.scaleY(80));
			g.setClip(0, 0, 128, 160);
			drawFrame(frameX, frameY, frameWidth, frameHeight, GameText.roundNames[LevelData.roundIndex], g);
			int badgeY = innerY + font.getLineHeight() + 2 + 10;
			int innerRightX = innerX + boxX;
			int rivalY = badgeY + 10 + 2;
			drawText(g, font, RaceGame.levelName, innerX, innerY, 4, false);
			drawText(g, font, GameText.versusLabel, frameX + (frameWidth >> 1), badgeY - (font.getLineHeight() >> 1), 1, false);
			drawText(g, font, RaceGame.levelTitle, innerRightX, rivalY, 8, false);
			g.setClip(0, 0, 128, 160);
			g.drawImage(leftArrowImage, innerX + 10, badgeY, 3);
			g.drawImage(rightArrowImage, innerRightX - 10, badgeY, 3);
			return;
		}
		case 2: {
			int scoreGap = 9 + Metrics.scaleY(20);
			int namesGap = smallFont.getLineHeight() + Metrics.scaleY(40);
			// The result frame grows with the larger score, capped at 5 scorer lines.
			layoutFrame(Metrics.scaleX(800), scoreGap + namesGap + 20 + Math.min(Math.max(RaceGame.scoreA, RaceGame.scoreB), 5) * smallFont.getLineHeight() + 1, -Metrics.scaleY(50));
			g.setClip(0, 0, 128, 160);
			drawFrame(frameX, frameY, frameWidth, frameHeight, GameText.resultTitle, g);
			int rightX = innerX + boxX + 1;
			// The message index is the round result, plus 2 for the second-to-last round or plus 4
			// for the last.
			int message = owner.roundIndex;
			if (LevelData.roundIndex == LevelData.roundCount - 1) {
				message += 2;
			} else if (LevelData.roundIndex == LevelData.roundCount) {
				message += 4;
			}
			drawText(g, font, GameText.resultMessages[message], 64, innerY, 1, false);
			int lineY = innerY + scoreGap + 10;
			g.setClip(0, 0, 128, 160);
			g.drawImage(leftArrowImage, innerX + 10, lineY, 3);
			g.drawImage(rightArrowImage, rightX - 10, lineY, 3);
			drawText(g, font, "" + RaceGame.scoreA + " - " + RaceGame.scoreB, frameX + (frameWidth >> 1), lineY - (font.getLineHeight() >> 1), 1, false);
			lineY += 11;
			drawText(g, smallFont, RaceGame.levelName.toUpperCase(), innerX, lineY, 4, false);
			drawText(g, smallFont, RaceGame.levelTitle.toUpperCase(), rightX, lineY, 8, false);
			int rightY;
			int leftY = rightY = lineY + namesGap;
			// Names longer than 8 characters are cut to 8, and a count above 1 goes after (left)
			// or before (right) the name. Left entries are left-aligned at innerX; right entries
			// are right-aligned at rightX.
			for (int i = 0; i < RaceGame.roundsA.length; i++) {
				if (RaceGame.roundsA[i] > 0) {
					String name;
					if ((name = RaceGame.contestants[RaceGame.slotIds[i + 1]].name).length() > 8) {
						name = name.substring(0, 8);
					}
					if (RaceGame.roundsA[i] > 1) {
						name = name + " (" + RaceGame.roundsA[i] + ")";
					}
					drawText(g, smallFont, name.toUpperCase(), innerX, leftY, 4, false);
					leftY += smallFont.getLineHeight();
				}
				if (RaceGame.roundsB[i] > 0) {
					String name;
					if ((name = RaceGame.rivals[LevelData.rivalOrder[i + 1]].name).length() > 8) {
						name = name.substring(0, 8);
					}
					if (RaceGame.roundsB[i] > 1) {
						name = "(" + RaceGame.roundsB[i] + ") " + name;
					}
					drawText(g, smallFont, name.toUpperCase(), rightX, rightY, 8, false);
					rightY += smallFont.getLineHeight();
				}
			}
			return;
		}
		case 3: {
			// Entry 1 of the shared victory message is overwritten with the level name before
			// drawing.
			GameText.victoryMessage[1] = RaceGame.levelName;
			int lineCount = GameText.victoryMessage.length;
			layoutFrame(Metrics.scaleX(800), font.getLineHeight() * lineCount, 0);
			g.setClip(0, 0, 128, 160);
			drawFrame(frameX, frameY, frameWidth, frameHeight, GameText.summaryTitle, g);
			drawLines(g, font, GameText.victoryMessage, 0, GameText.victoryMessage.length, innerY);
			break;
		}
		default:
			break;
		}
	}

	public final void clearTicks() {
		for (int side = 0; side < 2; ++side) {
			for (int tick = 0; tick < 5; ++tick) {
				ticks[side][tick] = 0;
			}
		}
	}

	/**
	 * Starts at mode index -1 and advances at once to the first mode.
	 */
	public static void startScroller(String text, int[] modes) {
		MenuScreen.scrollText = text;
		scrollModes = modes;
		scrollMode = -1;
		advanceScroller();
	}

	/**
	 * Moves to the next mode and sets its start position and limits. Every mode starts from the
	 * centred x and y 1; after the last mode the text is cleared, which stops the banner.
	 */
	private static void advanceScroller() {
		if (scrollMode < scrollModes.length - 1) {
			int width = measureText(font, scrollText);
			scrollX2 = 128 - width >> 1;
			scrollY2 = 1;
			++scrollMode;
			// Modes 3, 4, 7 and 8 are stored back as 1 before setup, so they run as a
			// right-to-left pass.
			switch (scrollModes[scrollMode]) {
			case 3:
			case 4:
			case 7:
			case 8:
				scrollModes[scrollMode] = 1;
				break;
			default:
				break;
			}

			// Mode 1 enters at the right edge and leaves past -width, and mode 2 does the reverse.
			// Modes 5 and 6 slide in from one side and stop at the centred x. Modes 9 and 10 set
			// frame counts of 80 and 60.
			switch (scrollModes[scrollMode]) {
			case 1:
				scrollX2 = 128;
				scrollLimit = -width;
				break;
			case 2:
				scrollX2 = -width;
				scrollLimit = 128;
				break;
			case 3:
			case 7:
				scrollY2 = -creditsHeight;
				break;
			case 4:
			case 8:
				scrollY2 = creditsHeight;
				break;
			case 5:
				scrollLimit = scrollX2;
				scrollX2 = 128;
				break;
			case 6:
				scrollLimit = scrollX2;
				scrollX2 = -width;
				break;
			case 9:
				scrollCounter = 80;
				break;
			case 10:
				scrollCounter = 60;
				break;
			default:
				break;
			}
		} else {
			scrollText = null;
		}

		scrollDirty = true;
	}

	public static void showCredits(MenuItem athleteMenuItem) {
		startScroller(GameText.messagePrefix + athleteMenuItem.contestant.name + GameText.messageSuffix, creditsModes);
	}

	public static void showMainCredits() {
		startScroller(GameText.goalMessage, mainCreditsModes);
	}

	/**
	 * Builds the options table from the level labels, with a fixed list of row frames and no
	 * selected column. It fits the frame and scroll view as showLevelEntry does, with cursors
	 * inset by half a cursor.
	 */
	public final void showOptions() {
		loadArrows(-1, 1);
		drawBackground();
		loadTitle(GameText.qualificationLabel);
		setOverlayImage(ImageLoader.load((byte) 64));
		initGrid(LevelData.levelLabels(), GameText.tableHeaders, Metrics.rowHeights, Metrics.rowOffsets, null, -1, new int[] { 12, 14, 16, 16, 18, 18, 18, 18, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 });
		layoutFrame(Math.min(panelWidthAlt, contentWidth), Math.min(contentHeight, maxHeight) + cellHeight - 1 & -cellHeight, Metrics.scaleY(40));
		viewWidth = boxX;
		viewHeight = boxY;
		viewX = innerX;
		viewY = innerY;
		scrollX = 0;
		scrollY = 0;
		int left = innerX + (cursorWidth >> 1);
		int right = innerX + boxX - (cursorWidth >> 1);
		int top = innerY + (cursorHeight >> 1);
		int bottom = innerY + boxY - (cursorHeight >> 1);
		int midX = left + right >> 1;
		int midY = top + bottom >> 1;
		setOverlayBounds(left, midY, right, midY, midX, top, midX, bottom);
	}

	public final void releaseOptions() {
		clearGridRefs();
	}

	/**
	 * A full redraw restores the background, title and frame; the grid and cursors are drawn every
	 * frame.
	 */
	private void paintSplash(Graphics g) {
		if (redrawAll) {
			paintBackBuffer(g);
			drawTitle(g);
			g.setClip(0, 0, 128, 160);
			drawFrame(frameX, frameY, frameWidth, frameHeight, GameText.exclamation, g);
		}

		drawScrollView(g);
		showLeftArrow = scrollX > 0;
		showRightArrow = scrollX + viewWidth < contentWidth;
		showUpArrow = scrollY > 0;
		showDownArrow = scrollY + viewHeight < contentHeight;
		drawOverlay(g);
		drawArrows(g);
	}

	/**
	 * Draws lines from index start, centred on x 64, and stops after count lines or at the array
	 * end.
	 */
	private static void drawLines(Graphics g, GlyphMap font, String[] lines, int start, int count, int y) {
		for (int end = Math.min(start + count, lines.length); start < end; y += font.getLineHeight()) {
			drawText(g, font, lines[start], 64, y, 1, false);
			++start;
		}
	}

	/**
	 * Flag 4 draws from x, 1 centres, and any value without 4 or 1 right-aligns. Each glyph is cut
	 * from the sheet by a clip; its sheet position is the stored signed byte plus 128. With clip
	 * true the caller's clip is kept; otherwise it is left changed.
	 */
	private static void drawText(Graphics g, GlyphMap font, String text, int x, int y, int flags, boolean clip) {
		int glyphCount = font.glyphCount;
		char firstChar = font.separator;
		int lineHeight = font.lineHeight;
		Image sheet = font.sheet;
		byte[] offsetsX = font.offsetsX;
		byte[] offsetsY = font.offsetsY;
		byte[] widths = font.widths;
		// The width for spaces and characters outside the font is stored after the last glyph.
		byte spaceWidth = widths[glyphCount];
		int length = text.length();
		// Alignment uses only the first line's width, because measureText stops at a line break.
		if ((flags & 4) == 0) {
			int width = measureText(font, text);
			if ((flags & 1) != 0) {
				width >>= 1;
			}
			x -= width;
		}

		// Skips a line that lies outside the clip vertically, and stops once x passes the clip's
		// right edge. Each glyph is intersected with the caller's clip, which is restored at the
		// end.
		if (clip) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int clipRight = clipX + clipWidth;
			if (y < clipY + clipHeight && y + lineHeight > clipY) {
				for (int i = 0; i < length && x < clipRight; i++) {
					char ch = text.charAt(i);
					int glyph = ch - firstChar;
					if (glyph >= 0 && glyph < glyphCount && ch != ' ') {
						int glyphX = x;
						x += widths[glyph];
						if (x > clipX) {
							g.setClip(clipX, clipY, clipWidth, clipHeight);
							g.clipRect(glyphX, y, widths[glyph], lineHeight);
							g.drawImage(sheet, glyphX - offsetsX[glyph] - 128, y - offsetsY[glyph] - 128, 20);
						}
					} else {
						x += spaceWidth;
					}
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			return;
		}

		// Later lines start at the same aligned x as the first.
		int lineStart = x;
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			// "/ln/" starts a new line
			if (text.regionMatches(false, i, "/ln/", 0, 4)) {
				x = lineStart;
				y += font.getLineHeight();
				// Skips the marker and draws the character after it.
				i += 4;
				ch = text.charAt(i);
			}
			int glyph = ch - firstChar;
			if (glyph >= 0 && glyph < glyphCount && ch != ' ') {
				g.setClip(x, y, widths[glyph], lineHeight);
				g.drawImage(sheet, x - offsetsX[glyph] - 128, y - offsetsY[glyph] - 128, 20);
				x += widths[glyph];
			} else {
				x += spaceWidth;
			}
		}
	}

	/**
	 * Sums glyph widths up to the first /ln/; spaces and unknown characters count as the space
	 * width.
	 */
	private static int measureText(GlyphMap font, String text) {
		char firstChar = font.separator;
		int glyphCount = font.glyphCount;
		byte[] widths = font.widths;
		int width = 0;
		byte spaceWidth = widths[font.glyphCount];
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (text.regionMatches(false, i, "/ln/", 0, 4)) {
				break;
			}
			int glyph = ch - firstChar;
			if (glyph >= 0 && glyph < glyphCount && ch != ' ') {
				width += widths[glyph];
			} else {
				width += spaceWidth;
			}
		}
		return width;
	}

	public final void loadFrameTiles() {
		cellImage = ImageLoader.load((byte)8);
		tileWidth = cellImage.getWidth() / 9;
		tileHeight = cellImage.getHeight();
	}

	/**
	 * Adds 9 pixels across and 19 down for borders, rounds up to whole tiles, centres the frame on
	 * screen moved by offsetY, and centres the box in the content area. Example, tileWidth 8 and
	 * width 100: 109 rounds to 112, frameX 8, contentX 12, innerW 103, innerX 14.
	 */
	private void layoutFrame(int width, int height, int offsetY) {
		boxX = width;
		boxY = height;
		width += 9;
		height += 19;
		frameWidth = (width + tileWidth - 1) / tileWidth * tileWidth;
		frameHeight = (height + tileHeight - 1) / tileHeight * tileHeight;
		// The content area excludes 4 pixels on the left, 5 on the right, 13 at the top and 6 at
		// the bottom.
		innerW = frameWidth - 4 - 5;
		innerH = frameHeight - 13 - 6;
		frameX = 128 - frameWidth + 1 >> 1;
		frameY = (160 - frameHeight + 1 >> 1) + offsetY;
		contentX = frameX + 4;
		contentY = frameY + 13;
		innerX = contentX + (innerW - boxX + 1 >> 1);
		innerY = contentY + (innerH - boxY + 1 >> 1);
	}

	/**
	 * Edges use tiles 1, 3, 5 and 7 and corners 0, 2, 6 and 8; the title and the fill follow. The
	 * caller's clip is restored before each tile, so every tile is cut to both. Nothing is drawn
	 * if tiles are unloaded or the frame misses the clip.
	 */
	private void drawFrame(int x, int y, int width, int height, String title, Graphics g) {
		if (cellImage != null) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int clipRight = clipX + clipWidth;
			int clipBottom = clipY + clipHeight;
			// Only whole tiles are drawn; any remainder of width or height beyond a tile multiple
			// is dropped.
			int columns = width / tileWidth;
			int rows = height / tileHeight;
			int right = x + columns * tileWidth;
			int bottom = y + rows * tileHeight;
			if (x < clipRight && right > clipX && y < clipBottom && bottom > clipY) {
				int lastX = right - tileWidth;
				int lastY = bottom - tileHeight;
				// tile sheet: corners and edges in 9 cells, fill is the 5th
				int leftEdge = tileWidth * 3;
				int fill = tileWidth << 2;
				int rightEdge = tileWidth * 5;
				int bottomEdge = tileWidth * 7;
				for (int tileX = x + tileWidth; tileX <= lastX - tileWidth; tileX += tileWidth) {
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(tileX, y, tileWidth, tileHeight);
					g.drawImage(cellImage, tileX - tileWidth, y, 20);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(tileX, lastY, tileWidth, tileHeight);
					g.drawImage(cellImage, tileX - bottomEdge, lastY, 20);
				}

				for (int tileY = y + tileHeight; tileY <= lastY - tileHeight; tileY += tileHeight) {
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(x, tileY, tileWidth, tileHeight);
					g.drawImage(cellImage, x - leftEdge, tileY, 20);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(lastX, tileY, tileWidth, tileHeight);
					g.drawImage(cellImage, lastX - rightEdge, tileY, 20);
				}

				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(x, y, tileWidth, tileHeight);
				g.drawImage(cellImage, x, y, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(lastX, y, tileWidth, tileHeight);
				g.drawImage(cellImage, lastX - tileWidth - tileWidth, y, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(x, lastY, tileWidth, tileHeight);
				g.drawImage(cellImage, x - tileWidth * 6, lastY, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(lastX, lastY, tileWidth, tileHeight);
				g.drawImage(cellImage, lastX - (tileWidth << 3), lastY, 20);
				// The title is drawn over the top edge in clip mode.
				if (title != null) {
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					drawText(g, highlightFont, title, x + 5, y + 1, 4, true);
				}

				int fillLeft = x + tileWidth;
				int fillTop = y + tileHeight;
				int fillRight = lastX - tileWidth;
				int fillBottom = lastY - tileHeight;
				for (int tileY = fillTop; tileY <= fillBottom; tileY += tileHeight) {
					for (int tileX = fillLeft; tileX <= fillRight; tileX += tileWidth) {
						g.setClip(clipX, clipY, clipWidth, clipHeight);
						g.clipRect(tileX, tileY, tileWidth, tileHeight);
						g.drawImage(cellImage, tileX - fill, tileY, 20);
					}
				}
			}
		}
	}

	/**
	 * While loading, draws a frame image and a two-half bar strip: the filled part shows the right
	 * half, the rest the left half. Example: progress 3 of 6 with barWidth 40 fills 20 pixels.
	 */
	private static void drawProgressBar(Graphics g) {
		if (ImageLoader.progress != ImageLoader.total) {
			Image frame = ImageLoader.load((byte)0);
			Image bar = ImageLoader.load((byte)1);
			int height = frame.getHeight();
			int width = frame.getWidth();
			int barWidth = bar.getWidth() / 2;
			int x = 128 - width - barWidth >> 1;
			int y = Metrics.scaleY(860);
			int filled = ImageLoader.progress * barWidth / ImageLoader.total;
			g.setClip(0, 0, 128, 160);
			g.drawImage(frame, x, y, 20);
			int barX = x + width;
			g.setClip(barX, y, filled, height);
			g.drawImage(bar, barX - barWidth, y, 20);
			g.setClip(barX + filled, y, barWidth - filled, height);
			g.drawImage(bar, barX, y, 20);
		}
	}

	private void loadTitle(String title) {
		headerImage = ImageLoader.load((byte)7);
		headerHeight = headerImage.getHeight();
		titleText = title;
	}

	/**
	 * The header is centred at the top (anchor 17), with the title text at x 28, y 7.
	 */
	private void drawTitle(Graphics g) {
		if (titleText != null) {
			g.setClip(0, 0, 128, 160);
			g.drawImage(ImageLoader.load((byte)7), 64, 0, 17);
			drawText(g, highlightFont, titleText, 28, 7, 4, false);
		}

	}

	/**
	 * The strip has four frames: left, right, up and down, in the order drawOverlay uses them.
	 */
	public static void setOverlayImage(Image image) {
		cursorImage = image;
		cursorWidth = image.getWidth() / 4;
		cursorHeight = cursorImage.getHeight();
	}

	/**
	 * Centres each cursor on its point and switches all four and the overlay on; callers then
	 * clear the ones they do not want.
	 */
	public static void setOverlayBounds(int leftX, int leftY, int rightX, int rightY, int upX, int upY, int downX, int downY) {
		arrowX1 = leftX - (cursorWidth >> 1);
		arrowY1 = leftY - (cursorHeight >> 1);
		arrowX2 = rightX - (cursorWidth >> 1);
		arrowY2 = rightY - (cursorHeight >> 1);
		arrowX3 = upX - (cursorWidth >> 1);
		arrowY3 = upY - (cursorHeight >> 1);
		arrowX4 = downX - (cursorWidth >> 1);
		arrowY4 = downY - (cursorHeight >> 1);
		showDownArrow = true;
		showUpArrow = true;
		showRightArrow = true;
		showLeftArrow = true;
		cursorOn = true;
	}

	public static void drawOverlay(Graphics g) {
		if (cursorOn && (RaceGame.frameCount / Metrics.blinkPeriod & 1) == 0) {
			if (showLeftArrow) {
				g.setClip(arrowX1, arrowY1, cursorWidth, cursorHeight);
				g.drawImage(cursorImage, arrowX1, arrowY1, 20);
			}

			if (showRightArrow) {
				g.setClip(arrowX2, arrowY2, cursorWidth, cursorHeight);
				g.drawImage(cursorImage, arrowX2 - cursorWidth, arrowY2, 20);
			}

			if (showUpArrow) {
				g.setClip(arrowX3, arrowY3, cursorWidth, cursorHeight);
				g.drawImage(cursorImage, arrowX3 - cursorWidth - cursorWidth, arrowY3, 20);
			}

			if (showDownArrow) {
				g.setClip(arrowX4, arrowY4, cursorWidth, cursorHeight);
				g.drawImage(cursorImage, arrowX4 - cursorWidth * 3, arrowY4, 20);
			}
		}
	}

	/**
	 * Loads the four-frame soft-key strip and sets both directions, each marked for redraw with no
	 * pressed time.
	 */
	public final void loadArrows(int leftDir, int rightDir) {
		arrowImage = ImageLoader.load((byte)11);
		arrowWidth = arrowImage.getWidth() / 4;
		arrowHeight = arrowImage.getHeight();
		arrowDir[0] = leftDir;
		triggerArrow(0, 0);
		arrowDir[1] = rightDir;
		triggerArrow(1, 0);
	}

	private void drawArrows(Graphics g) {
		drawArrow(g, 0, 0);
		drawArrow(g, 128 - arrowWidth, 1);
	}

	/**
	 * Direction d uses frame 2d normally and 2d + 1 while pressed. The pressed frame lasts while
	 * the timer counts down, and the timer reaching 0 forces one redraw in the normal frame. A
	 * negative direction erases a visible arrow once.
	 */
	private void drawArrow(Graphics g, int x, int index) {
		if (arrowDir[index] >= 0) {
			int pressed = 0;
			if (arrowTimer[index] > 0) {
				if (--arrowTimer[index] > 0) {
					pressed = 1;
				} else {
					arrowVisible[index] = true;
				}
			}
			if (arrowVisible[index] || redrawAll) {
				g.setClip(x, 160 - arrowHeight, arrowWidth, arrowHeight);
				paintBackBuffer(g);
				// Anchor 36 is bottom-left, so the arrow sits on the bottom edge of the screen.
				g.drawImage(arrowImage, x - ((arrowDir[index] << 1) + pressed) * arrowWidth, 160, 36);
				arrowVisible[index] = false;
			}
		} else if (arrowVisible[index]) {
			g.setClip(x, 160 - arrowHeight, arrowWidth, arrowHeight);
			paintBackBuffer(g);
			arrowVisible[index] = false;
		}
	}

	public final void startLeftArrow() {
		triggerArrow(0, Metrics.arrowTime);
	}

	public final void startRightArrow() {
		triggerArrow(1, Metrics.arrowTime);
	}

	private void triggerArrow(int index, int ticks) {
		arrowTimer[index] = ticks;
		arrowVisible[index] = true;
	}

	/**
	 * The item strip stacks five frames vertically, and the selection strip has five side by side;
	 * the footer is centred on baseY.
	 */
	public final void loadSlider() {
		itemImage = ImageLoader.load((byte)4);
		itemWidth = itemImage.getWidth();
		itemHeight = itemImage.getHeight() / 5;
		selImage = ImageLoader.load((byte)5);
		selWidth = selImage.getWidth() / 5;
		selHeight = selImage.getHeight();
		selFrame = 0;
		footerImage = ImageLoader.load((byte)6);
		footerWidth = footerImage.getWidth();
		footerHeight = footerImage.getHeight();
		footerX = 128 - footerWidth >> 1;
		footerY = baseY - (footerHeight >> 1);
	}

	/**
	 * Centres the list on listCenterY and starts the slide-in: item i begins at 3072 + (i + 1) *
	 * 1024, so each needs 1024 more travel than the one above.
	 */
	public final void setItems(String[] strings, int selected) {
		itemNames = strings;

		itemCount = strings.length;
		if (itemNames == GameText.softKeyLabels) {
			setOverlayImage(ImageLoader.load((byte) 64));
		}

		selectedItem = selected;
		int itemsHeight = itemHeight * itemCount;
		// The gap is 4 pixels while the list fits in maxSpacing; otherwise it shrinks so the list
		// fills maxSpacing, never below 0. Example: four 20-pixel items with maxSpacing 90 give
		// (90 - 80) / 3 = 3.
		int gap = Math.max((Math.min(itemsHeight + 4 * (itemCount - 1), maxSpacing) - itemsHeight) / (itemCount - 1), 0);
		int totalHeight = itemsHeight + gap * (itemCount - 1);
		int step = gap + itemHeight;
		itemY = new int[itemCount];
		itemScrollX = new int[itemCount];
		itemVelocity = new int[itemCount];
		int y = listCenterY - (totalHeight >> 1);

		for (int i = 0; i < itemCount; ++i) {
			itemY[i] = y;
			itemScrollX[i] = 3072 + (i + 1 << 10);
			itemVelocity[i] = -slideDistance;
			y += step;
		}

		pendingSteps = 0;
		refreshHighlight();
	}

	public final void releaseItems() {
		itemNames = null;
		itemScrollX = null;
		itemVelocity = null;
		itemY = null;
		itemImage = null;
		selImage = null;
		footerImage = null;
	}

	public static void resetOverlay() {
		setOverlayImage(ImageLoader.load((byte)64));
	}

	public static void clearOverlay() {
		cursorImage = null;
	}

	/**
	 * Ignored during a blink. The old item slides back toward 0, the selection wraps at the ends,
	 * and the new item restarts at slideDistance, rising toward 3072.
	 */
	public final void selectPreviousItem() {
		if (pendingSteps == 0) {
			itemVelocity[selectedItem] = -slideDistance;
			--selectedItem;
			if (selectedItem < 0) {
				selectedItem = itemCount - 1;
			}

			itemScrollX[selectedItem] = itemVelocity[selectedItem] = slideDistance;
		}
		refreshHighlight();
	}

	public final void selectNextItem() {
		if (pendingSteps == 0) {
			itemVelocity[selectedItem] = -slideDistance;
			++selectedItem;
			if (selectedItem >= itemCount) {
				selectedItem = 0;
			}

			itemScrollX[selectedItem] = itemVelocity[selectedItem] = slideDistance;
		}
		refreshHighlight();
	}

	/**
	 * For the second soft-key item, places cursors beside the label. The left one shows while
	 * scoreboard.count is above 10, the right one while it is below 100.
	 */
	public final void refreshHighlight() {
		if (itemNames == GameText.softKeyLabels && selectedItem == 1) {
			int y = itemY[selectedItem] + (itemHeight >> 1);
			setOverlayBounds(textX - measureText(highlightFont, itemNames[selectedItem]) - cursorWidth, y, textX + (cursorWidth >> 1), y, 0, 0, 0, 0);
			showDownArrow = false;
			showUpArrow = false;
			showLeftArrow = RaceGame.scoreboard.count > 10;
			showRightArrow = RaceGame.scoreboard.count < 100;
		}

	}

	/**
	 * Lines per page come from scaleY(650), and the width is the widest line. The height leaves
	 * room for a cursor above and below the text; the cursors end at x 64 at the top and bottom of
	 * the box.
	 */
	public final void loadPopupPanel() {
		helpLines = GameText.getInstructionLines();
		helpImage = ImageLoader.load((byte)64);
		helpCellWidth = helpImage.getWidth() / 4;
		helpCellHeight = helpImage.getHeight();
		helpScroll = 0;
		helpLinesPerPage = Metrics.scaleY(650) / smallFont.getLineHeight();
		int widest = 0;
		for (int i = 0; i < helpLines.length; ++i) {
			widest = Math.max(widest, measureText(smallFont, helpLines[i]));
		}

		this.helpWidth = widest;
		this.helpHeight = this.helpLinesPerPage * smallFont.getLineHeight() + this.helpCellHeight + this.helpCellHeight;
		layoutFrame(this.helpWidth, this.helpHeight, 0);
		this.helpLeftX = 64 - this.helpCellWidth;
		this.helpLeftY = this.innerY;
		this.helpRightY = this.innerY + this.boxY - this.helpCellHeight;
		this.helpDirty = true;
		this.helpShown = true;
	}

	public final void releasePopupPanel() {
		helpImage = null;
		helpLines = null;
		helpShown = false;
	}

	/**
	 * Drawn only on a full redraw or after a scroll. layoutFrame runs again because the frame
	 * geometry is shared with other screens.
	 */
	private void drawPopupPanel(Graphics g) {
		if (helpShown && (redrawAll || helpDirty)) {
			paintBackBuffer(g);
			layoutFrame(helpWidth, helpHeight, 0);
			g.setClip(0, 0, 128, 160);
			drawFrame(frameX, frameY, frameWidth, frameHeight, GameText.helpTitle, g);
			drawLines(g, smallFont, helpLines, helpScroll, helpLinesPerPage, innerY + helpCellHeight);
			if (helpScroll > 0) {
				g.setClip(helpLeftX, helpLeftY, helpCellWidth, helpCellHeight);
				// The up cursor uses strip frame 2; the down cursor uses frame 3.
				g.drawImage(helpImage, helpLeftX - helpCellWidth - helpCellWidth, helpLeftY, 20);
			}
			if (helpScroll + helpLinesPerPage < helpLines.length) {
				g.setClip(helpLeftX, helpRightY, helpCellWidth, helpCellHeight);
				g.drawImage(helpImage, helpLeftX - helpCellWidth * 3, helpRightY, 20);
			}
			helpDirty = false;
		}
	}

	public final void scrollPopupUp() {
		if (helpScroll > 0) {
			--helpScroll;
			helpDirty = true;
		}

	}

	public final void scrollPopupDown() {
		if (helpScroll + helpLinesPerPage < helpLines.length) {
			++helpScroll;
			helpDirty = true;
		}

	}

	/**
	 * The width is the prompt's first line; the height covers its lines, a gap and the button row.
	 * Forces a full redraw.
	 */
	public final void showPopup() {
		popupImage = ImageLoader.load((byte)9);
		popupCellWidth = popupImage.getWidth() / 4;
		popupCellHeight = popupImage.getHeight();
		popupTextWidth = measureText(smallFont, GameText.cancelGamePrompt);
		int lineHeight = smallFont.getLineHeight();
		String prompt = GameText.cancelGamePrompt;
		int lines = 1;

		// Counts /ln/ markers to get the line count; one marker means two lines.
		for (int i = 0; i < prompt.length(); ++i) {
			prompt.charAt(i);
			if (prompt.regionMatches(false, i, "/ln/", 0, 4)) {
				++lines;
				i += 4;
			}
		}

		popupHeight = lineHeight * lines + Metrics.scaleY(40) + popupCellHeight + 2;
		popupDirty = true;
		popupShown = true;
		redrawAll = true;
	}

	/**
	 * Forces a full redraw so the screen under the popup is restored.
	 */
	public final void hidePopup() {
		popupImage = null;
		popupShown = false;
		redrawAll = true;
	}

	/**
	 * Buttons come from a four-frame strip. With toggleState 0 the right button shows frame 0 and
	 * the left frame 3; with 1, frames 1 and 2.
	 */
	private void drawPopup(Graphics g) {
		if (popupShown && (redrawAll || popupDirty)) {
			layoutFrame(popupTextWidth, popupHeight, 0);
			g.setClip(0, 0, 128, 160);
			// State -1 uses the info title; every other state uses the warning title.
			if (RaceGame.currentState == -1) {
				drawFrame(frameX, frameY, frameWidth, frameHeight, GameText.infoTitle, g);
			} else {
				drawFrame(frameX, frameY, frameWidth, frameHeight, GameText.warningTitle, g);
			}

			drawText(g, smallFont, GameText.cancelGamePrompt, 64, innerY, 1, false);
			int leftX = 64 - Metrics.scaleX(60) - popupCellWidth;
			int rightX = 64 + Metrics.scaleX(60);
			int y = innerY + boxY - popupCellHeight - 2;
			g.setClip(rightX, y, popupCellWidth, popupCellHeight);
			g.drawImage(popupImage, rightX - owner.toggleState * popupCellWidth, y, 20);
			g.setClip(leftX, y, popupCellWidth, popupCellHeight);
			g.drawImage(popupImage, leftX - (owner.toggleState ^ 1) * popupCellWidth - popupCellWidth - popupCellWidth, y, 20);
			popupDirty = false;
		}

	}

	static {
		// Runs when the class initialises, so Metrics scaling must be ready by then.
		baseY = Metrics.scaleY(190);
		listX = Metrics.scaleX(880);
		panelWidth = Metrics.scaleX(800);
		panelWidthAlt = Metrics.scaleX(800);
		maxHeight = Metrics.scaleY(575);
	}
}
