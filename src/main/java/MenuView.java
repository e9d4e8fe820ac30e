/*
 * Draws every menu and overlay screen of the game onto the 128x160 MIDP Graphics. Screens covered
 * are the choice and sound screens, the main menu with sliding items and a wobbling logo, the team
 * carousel, the squad and qualification tables, the tournament bracket, the match screen with its
 * message ticker, dialogs and a zoom effect. paint is the per-frame entry point: it switches on
 * RaceGame.currentState, then layers the text panel, the notice dialog and the loading bar on top.
 * The show and open methods load images and compute layout once, often prerendering into the
 * shared back buffer or table image. The draw methods then repaint only dirty regions unless
 * redrawAll is set, and much of the shared layout state, such as fonts, arrows and the ticker, is
 * static.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuView {

   /**
    * Layout values converted from design units by MathUtil.scaleX and scaleY. The logo is centred
    * vertically on logoCenterY, showMenu centres the item column on menuCenterY, itemStripX is the
    * right edge of the item frames and textX is the right edge of the item labels.
    */
   private static final int logoCenterY = MathUtil.scaleY(190);
   public static int menuCenterY = MathUtil.scaleY(630);
   private static final int itemStripX = MathUtil.scaleX(880);
   private static int textX = MathUtil.scaleX(780);
   /**
    * pageWidth caps the squad frame width and settingsWidth caps the qualification table width;
    * tableMaxHeight caps that table's height before it is rounded up to whole cells.
    */
   private static final int pageWidth = MathUtil.scaleX(800);
   private static final int settingsWidth = MathUtil.scaleX(800);
   private static final int tableMaxHeight = MathUtil.scaleY(575);
   /**
    * Slack kept beyond the first and last bracket columns when the horizontal scroll limits are
    * computed.
    */
   private static int edgeMargin = MathUtil.scaleX(40);
   /**
    * Caps the total height of the menu items plus their gaps in showMenu.
    */
   static int maxListSpan = MathUtil.scaleY(490);

   // Slide speed of the menu items.
   private static int slideDistance = MathUtil.step(512);

   /**
    * Game state read for the current screen, selection indices and team choice; some of its
    * fields, such as teamIndex and selectedRow, are written here.
    */
   private RaceGame state;
   /**
    * When set, paint repaints whole screens instead of dirty regions; paint clears it at the end
    * of each frame unless pendingFrames is positive.
    */
   public static boolean redrawAll = true;
   /**
    * While positive, each paint call consumes one and leaves redrawAll set for the next frame.
    */
   private static int pendingFrames = 0;
   /**
    * When set, paint skips the screen content unless redrawAll is set; the overlays are still
    * drawn.
    */
   public static boolean paused = false;

   // Bitmap fonts shared across the menus.
   private static BitmapFont boldFont;
   /**
    * Null until loadFonts runs; drawText and textWidth dereference the font they are given, so
    * loadFonts must come before any text drawing.
    */
   private static BitmapFont labelFont;
   private static BitmapFont titleFont;
   private static BitmapFont smallFont;

   // Background image id drawn when there is no back buffer.
   private byte screenId;
   // Offscreen back buffer the menu composites into before blitting to the display.
   private Image buffer;
   // Image drawn over the centre of the team carousel.
   private Image headerBanner;

   // Team carousel layout and scroll state.
   private int visibleRows;
   /**
    * visibleRows is the even number of 26-pixel crest slots across the frame and halfRows is half
    * of it. textBaseY is the centre line of the crest strip, textTop the top of its 20-pixel clip,
    * labelY the team name's row and bottomY the top of the first info line.
    */
   private int halfRows;
   private int textBaseY;
   private int labelY;
   private int bottomY;
   /**
    * First info line shown for the selected team; reset to 0 when a slide to another team starts.
    */
   private int rowScroll;
   /**
    * listDirty is set when the info text scrolled or the team changed, and listReset when the team
    * changed. Either one makes drawWheel repaint the text area.
    */
   private boolean listDirty;
   private int textTop;
   private boolean listReset;
   /**
    * Pixel offset of the carousel slide. A positive value slides toward the previous team, a
    * negative value toward the next, and zero means the carousel is at rest.
    */
   int slideOffset;

   // Kit images drawn beside the squad table.
   private Image keeperKitImage;
   private Image outfieldKitImage;
   private int kitWidth;
   private int kitHeight;
   /**
    * Set when the selected squad row changes, so that paint redraws the kit image on the next
    * frame.
    */
   boolean selectionChanged;

   // Visible window onto the prerendered table.
   private int viewLeft;
   /**
    * viewLeft and viewTop place the table window on screen, viewX and viewY scroll it within
    * tableImage, and viewWidth and viewHeight are its size. cellWidth and cellHeight come from one
    * tile of the table tile strip.
    */
   private int viewTop;
   private int viewWidth;
   private int viewHeight;
   private int viewX;
   private int viewY;
   private int rowCount;
   private int cellWidth;
   private int cellHeight;

   // Frame tile image, arrow sprite strip, and the prerendered list buffer.
   private Image tileImage;
   private int markerWidth;
   private int markerHeight;
   private Image markerStrip;
   /**
    * Created only when null and reused by later buildTable calls; freeTableImage drops it so that
    * the next table allocates an image of its own size.
    */
   private Image tableImage;
   /**
    * Pixel size of the whole table including the header row; the scroll methods clamp viewX and
    * viewY against these.
    */
   private int maxGridX;
   private int maxGridY;
   private int columnUnits;
   private String[][] tableRows;
   /**
    * Row indices that get a marker sprite and a raised style; a row's position in this array picks
    * its marker frame.
    */
   private int[] markedRows;
   private int[] columnWidths;
   private int[] columnAligns;
   /**
    * Tile style per body row, indexed by row; restoreRow repaints a row with it.
    */
   int[] rowStyles;
   /**
    * drawList counts this down, alternating between restoring and highlighting the selected row.
    */
   int flashCount;
   /**
    * Column whose label is shifted right to make room for the marker; -1 means no marker column.
    */
   private int arrowColumn;

   // Tournament bracket view.
   private int mapViewWidth;
   private int mapViewHeight;
   private int mapHeight;
   private int minMapX;
   private int maxMapX;
   int minMapY;
   int maxMapY;
   static int mapX;
   static int mapY;
   /**
    * Index into mapNodes of the current column; match columns are even and the connector columns
    * between them are odd.
    */
   private int mapColumn;
   /**
    * Read by showBracket to centre the view vertically, so it must be set before showBracket runs;
    * closeBracket clears it.
    */
   static MapNode focusNode;
   private MapNode[][] mapNodes;
   /**
    * Spacing values set per round in showBracket before that round's nodes are built. nodeGap is
    * the horizontal gap after a column, linkSpan is nodeGap minus two linkMargin, and linkStub is
    * linkMargin capped at 4.
    */
   static int nodeGap;
   static int linkMargin;
   static int linkSpan;
   static int linkStub;
   /**
    * When set, the vertical scroll limits come from the column two to the left of mapColumn
    * instead of from mapColumn itself.
    */
   private boolean showPrevColumn;
   /**
    * State of the scroll animation from startMapX, startMapY by deltaMapX, deltaMapY; animPhase
    * rises by animStep each frame up to 512.
    */
   boolean animating = false;
   private int startMapX;
   private int startMapY;
   private int animPhase;
   private int deltaMapX;
   private int deltaMapY;
   private int animStep;

   // Team icons shown on the match screen.
   private Image leftIcon;
   private Image rightIcon;

   // Message ticker at the top of the match screen.
   private static boolean tickerDirty;
   private static Image tickerImage;
   static int tickerHeight;
   private static String noticeMsg;
   private static int tickerX;
   private static int tickerY;
   private static int tickerStep;
   private static int[] tickerModes;
   private static int tickerTargetX;
   private static int tickerTimer;
   static final int[] infoStyle = {0};
   static final int[] scrollSequence = {1};
   /**
    * Step sequences passed to showPageMessage; each entry is a mode that nextTickerStep and
    * drawMatchScreen act on.
    */
   private static int[] goalSequence = {3, 4, 7, 10};
   private static int[] alertSequence = {9, 3, 4, 7, 10};

   // Team name plates and the marks below them.
   private Image[] teamLabels = new Image[2];
   /**
    * Five mark frames per team, taken from image 54. Values above 2 blink while markBlinkTimer
    * runs and then drop by 2.
    */
   byte[][] penaltyMarks = new byte[2][5];
   int markBlinkTimer;
   private int labelWidth;
   private int labelHeight;
   private int markWidth;
   private int markHeight;

   // Tiled frame drawn around dialogs.
   private Image frameImage;
   /**
    * Starts at 1 so that the division in layoutFrame is defined before loadFrameImage runs.
    */
   private int frameTileW = 1;
   private int frameTileH = 1;
   /**
    * frameX through frameH is the outer frame rounded to whole tiles, the box is the area inside
    * the border, and the inner rectangle is the requested content size centred in the box.
    */
   private int frameX;
   private int frameY;
   private int frameW;
   private int frameH;
   private int innerX;
   private int innerY;
   private int innerW;
   private int innerH;
   private int boxX;
   private int boxY;
   private int boxW;
   private int boxH;

   // Header bar at the top of a screen.
   private String headerText;
   private Image headerBar;
   private int headerHeight;

   // Blinking arrow sprites.
   private static Image cursorImage;
   private static int cursorW;
   private static int cursorH;
   /**
    * arrowsEnabled is set by placeArrows; the four show flags pick which arrows drawIndicators
    * blinks.
    */
   private static boolean arrowsEnabled;
   private static boolean showLeftArrow;
   private static boolean showRightArrow;
   private static boolean showUpArrow;
   private static boolean showDownArrow;
   private static int leftArrowX;
   private static int leftArrowY;
   private static int cursor2X;
   private static int cursor2Y;
   private static int upArrowX;
   private static int upArrowY;
   private static int downArrowX;
   private static int downArrowY;

   // Soft key labels at the bottom corners.
   private Image softKeyImage;
   private int softKeyWidth;
   private int softKeyHeight;
   int[] softKeyIcons = new int[2];
   int[] softKeyTimers = new int[2];
   private boolean[] softKeyDirty = new boolean[2];

   // Menu items and their slide-in state.
   private int itemCount;
   /**
    * selectedItem indexes menuItems. itemY is each item's top, itemSlide is its frame in 10-bit
    * fixed point (frame = itemSlide >> 10), and itemSpeed is the change per frame.
    */
   int selectedItem;
   String[] menuItems;
   private int[] itemSlide;
   private int[] itemSpeed;
   private int[] itemY;
   /**
    * While positive, the item being drawn flips between frames 3 and 4; when it reaches 0,
    * drawMenuItems sets state.frameReady.
    */
   int introTimer;

   // Menu item frames and the spinner beside the selected item.
   private Image itemFrames;
   /**
    * itemFrames stacks five item frames vertically, spinnerStrip holds five spinner frames side by
    * side, and spinnerFrame is the current one.
    */
   private int itemFrameWidth;
   private int itemFrameHeight;
   private Image spinnerStrip;
   private int spinnerFrameWidth;
   private int spinnerFrameHeight;
   private int spinnerFrame;

   // Logo above the menu and its wobble effect.
   private Image logoImage;
   private int logoX;
   private int logoY;
   private int logoWidth;
   private int logoHeight;
   /**
    * wobbleAmount is the logo wave amplitude in 10-bit fixed point, and wobblePhase is the sine
    * phase of the logo's top row. blinkOn toggles the font of the blinking menu item.
    */
   private int wobbleAmount;
   private int wobblePhase;
   private boolean blinkOn = true;

   // Scrollable text panel.
   private boolean textPanelOpen = false;
   private boolean textPanelDirty = false;
   private Image scrollArrows;
   private int scrollArrowWidth;
   private int scrollArrowHeight;
   private int scrollArrowX;
   private int scrollArrowTopY;
   private int scrollArrowBottomY;
   private int panelTextWidth;
   private int panelHeight;
   private int panelScroll;
   private int panelRows;
   private String[] helpLines;

   // Two-button dialog.
   private boolean noticeOpen = false;
   /**
    * noticeWidth and noticeHeight are the dialog's content size; buttonStrip has four frames, two
    * per button.
    */
   boolean noticeDirty = false;
   private Image buttonStrip;
   private int buttonWidth;
   private int buttonHeight;
   private int noticeWidth;
   private int noticeHeight;

   // Zoom effect: source image, run-length tables and 16.16 scale.
   private Image sourceImage;
   private int sourceW;
   private int sourceH;
   private int[] runLengths;
   private int[] spanX;
   private int[] spanY;
   private int sourceCenterX;
   private int sourceCenterY;
   /**
    * scrollPhase is the current scale in 16.16 fixed point and moves by scrollSpeed each frame
    * until it equals scrollTarget; at 65536 the image is drawn at its own size.
    */
   int scrollPhase;
   int scrollTarget;
   private int scrollSpeed;

   public MenuView(RaceGame state) {
      this.state = state;
   }

   /**
    * Draws one frame. The screen selected by RaceGame.currentState is drawn only on a full redraw,
    * or once all assets are loaded while nothing is paused and neither the text panel nor the
    * notice is open. The text panel, the notice and the loading bar are then drawn on top in that
    * order, and each checks its own flags.
    */
   public final void paint(Graphics g) {
      if (redrawAll || Assets.loadedCount == Assets.totalCount && !paused && !textPanelOpen && !noticeOpen) {
         switch (RaceGame.currentState) {
            // Choice list: labels are centred horizontally in 9-pixel rows around y 80. For
            // example, three labels give a first row at y = 80 - 1 * 9 = 71, so the rows sit at
            // 71, 80 and 89.
            case -3: {
               g.setColor(16777215);
               g.setClip(0, 0, 128, 160);
               g.fillRect(0, 0, 128, 160);
               BitmapFont font = smallFont;
               int count = Assets.choiceLabels.length;
               for (int row = 0; row < count; row++) {
                  String label = Assets.choiceLabels[row];
                  // Shift binds looser than minus, so this is (128 - width) / 2, the left edge
                  // that centres the label.
                  int x = 128 - textWidth(font, label) >> 1;
                  int y = 80 - count / 2 * 9 + row * 9;
                  g.setClip(0, 0, 128, 160);
                  drawText(g, font, label, x, y, 20, false);
               }
               // The cursor centre sits 10 pixels left of the selected label; storing it in
               // cursor2X and cursor2Y also moves the shared right-arrow position.
               int cursorX = (128 - textWidth(font, Assets.choiceLabels[Assets.choiceIndex]) >> 1) - 10;
               int cursorY = 80 - count / 2 * 9 + Assets.choiceIndex * 9;
               cursor2X = cursorX - (cursorW >> 1);
               cursor2Y = cursorY - (cursorH >> 1) + 4;
               // The cursor blinks, drawn only while frameCount / blinkPeriod is even. The strip
               // is shifted by one frame so that the clip shows its right-pointing frame.
               if (cursorImage != null && (RaceGame.frameCount / MathUtil.blinkPeriod & 1) == 0) {
                  g.setClip(cursor2X, cursor2Y, cursorW, cursorH);
                  g.drawImage(cursorImage, cursor2X - cursorW, cursor2Y, 20);
               }
               break;
            }
            // Two-option screen: the first label's top is at y 71 and the second's at y 89, and
            // the cursor row 80 + direction * 9 lands on those same rows.
            case -2: {
               g.setColor(16777215);
               g.setClip(0, 0, 128, 160);
               g.fillRect(0, 0, 128, 160);
               BitmapFont font = smallFont;
               String first = GameText.soundOnLabel.toUpperCase();
               drawText(g, font, first, 128 - textWidth(font, first) >> 1, 71, 20, false);
               String second = GameText.soundOffLabel.toUpperCase();
               drawText(g, font, second, 128 - textWidth(font, second) >> 1, 89, 20, false);
               int direction;
               String selected;
               if (Assets.firstChoice) {
                  direction = -1;
                  selected = first;
               } else {
                  direction = 1;
                  selected = second;
               }
               int cursorX = (128 - textWidth(font, selected) >> 1) - 10;
               int cursorY = 80 + direction * 9;
               cursor2X = cursorX - (cursorW >> 1);
               cursor2Y = cursorY - (cursorH >> 1) + 4;
               if (cursorImage != null && (RaceGame.frameCount / MathUtil.blinkPeriod & 1) == 0) {
                  g.setClip(cursor2X, cursor2Y, cursorW, cursorH);
                  g.drawImage(cursorImage, cursor2X - cursorW, cursor2Y, 20);
               }
               break;
            }
            // Centres the intro backdrop image on the screen over its fill colour; nothing is
            // drawn until the image exists.
            case 0:
               if (state.intro != null) {
                  Backdrop backdrop = state.intro;
                  if (backdrop.image != null) {
                     g.setClip(0, 0, 128, 160);
                     g.setColor(backdrop.color);
                     g.fillRect(0, 0, 128, 160);
                     g.drawImage(backdrop.image, 64, 80, 3);
                  }
               }
               break;
            // Fills the screen black.
            case 1:
               g.setColor(0);
               g.fillRect(0, 0, 128, 160);
               break;
            case 2:
               drawMenuItems(g);
               break;
            case 3:
               drawWheel(g);
               break;
            // Squad screen. On a partial redraw the clip covers the arrow box widened by half a
            // cursor on each side, so restoring the buffer only touches the table and its arrows.
            case 4: {
               if (!redrawAll) {
                  g.setClip(boxX - (cursorW >> 1), boxY - (cursorH >> 1), boxW + cursorW, boxH + cursorH);
               }
               drawBuffer(g);
               g.setClip(0, 0, 128, 160);
               int x = frameX;
               // The kit row sits above the frame, by half the larger of 14 and the kit height
               // plus a scaled 10 pixels.
               int y = frameY - (Math.max(14, kitHeight) >> 1) - MathUtil.scale(10);
               // The kit image is redrawn only when the selection changed or on a full redraw.
               // Any position but the keeper's shows the outfield kit.
               if (selectionChanged || redrawAll) {
                  if (state.getSelectedPosition() != 0) {
                     g.drawImage(outfieldKitImage, x, y, 6);
                  } else {
                     g.drawImage(keeperKitImage, x, y, 6);
                  }
                  selectionChanged = false;
               }
               // The team crest, anchored by its right edge at the frame's right, and the team
               // name are drawn only on a full redraw; x + scaleX(50) + kitWidth leaves room after
               // the kit.
               if (redrawAll) {
                  g.drawImage(leftIcon, frameX + frameW, y, 10);
                  drawText(g, smallFont, LevelData.teamNames[RaceGame.playerTeam], x + MathUtil.scaleX(50) + kitWidth, y - (titleFont.lineHeight() >> 1), 4, false);
               }
               drawList(g);
               // Each arrow shows only while more of the table lies beyond that side of the
               // window.
               showLeftArrow = viewX > 0;
               showRightArrow = viewX + viewWidth < maxGridX;
               showUpArrow = viewY > 0;
               showDownArrow = viewY + viewHeight < maxGridY;
               drawIndicators(g);
               drawSoftKeys(g);
               break;
            }
            case 5:
               drawBracket(g);
               break;
            case 6:
               drawMatchScreen(g);
               break;
            // Zoom screen. While scrollPhase moves toward scrollTarget every frame is a full
            // redraw; once it settles, only the press-key prompt is drawn.
            case 7: {
               boolean redraw = redrawAll;
               if (scrollPhase != scrollTarget) {
                  scrollPhase += scrollSpeed;
                  redraw = true;
               }
               if (redraw) {
                  // Example: sourceW 128 and scrollPhase 32768 (0.5) give halfW = 32 << 16, so
                  // startX = 32 << 16 and source columns 32 to 96 are stretched across 128 screen
                  // columns. At 65536, startX is 0 and the image is drawn 1:1.
                  int halfW = sourceW * scrollPhase >> 1;
                  int halfH = sourceH * scrollPhase >> 1;
                  int startX = sourceCenterX - halfW;
                  int startY = sourceCenterY - halfH;
                  // This equals scrollPhase, the source advance per destination pixel in 16.16.
                  int stepX = sourceW * scrollPhase / sourceW;
                  int stepY = sourceH * scrollPhase / sourceH;
                  buildScanlines(startX, stepX, sourceW + 1, spanX);
                  // Only the fraction is passed because the horizontal pass already shifts the
                  // image up by srcY, so buffer row 0 holds source row srcY.
                  buildScanlines(startY & 0xffff, stepY, sourceH + 1, spanY);
                  int srcY = startY >> 16;
                  // halfH >> 15 is the visible source height in whole pixels; two extra rows cover
                  // the fractional start.
                  int stripH = (halfH >> 15) + 2;
                  // Scale horizontally into the back buffer first.
                  Graphics offscreen = buffer.getGraphics();
                  int index = 0;
                  int srcX = spanX[index++];
                  int run = spanX[index++];
                  int dstX = 0;
                  while (srcX != -1) {
                     // A negative run repeats source column srcX across -run destination columns.
                     if (run < 0) {
                        int count = -run;
                        if (count < 4) {
                           int end = dstX + count;
                           for (; dstX < end; dstX++) {
                              offscreen.setClip(dstX, 0, 1, stripH);
                              offscreen.drawImage(sourceImage, dstX - srcX, -srcY, 20);
                           }
                        } else {
                           // Example for a run of 5: one column is copied from the source, then
                           // the buffer copies onto itself shifted right by 1, 2 and then min(4,
                           // 1) columns. That gives 1 + 1 + 2 + 1 = 5 columns in four blits
                           // instead of five.
                           offscreen.setClip(dstX, 0, 1, stripH);
                           offscreen.drawImage(sourceImage, dstX - srcX, -srcY, 20);
                           // Double the copied column until the run is filled.
                           for (int width = 1; width < count; width <<= 1) {
                              offscreen.setClip(dstX + width, 0, width < count - width ? width : count - width, stripH);
                              offscreen.drawImage(buffer, width, 0, 20);
                           }
                           dstX += count;
                        }
                     } else {
                        // A positive run copies run consecutive source columns 1:1 in a single
                        // blit.
                        offscreen.setClip(dstX, 0, run, stripH);
                        offscreen.drawImage(sourceImage, dstX - srcX, -srcY, 20);
                        dstX += run;
                     }
                     srcX = spanX[index++];
                     run = spanX[index++];
                  }
                  // Then scale the buffer vertically onto the screen.
                  index = 0;
                  int srcRow = spanY[index++];
                  run = spanY[index++];
                  int dstY = 0;
                  while (srcRow != -1) {
                     // Repeated rows are drawn one at a time, each copying buffer row srcRow into
                     // a one-pixel clip.
                     if (run < 0) {
                        int end = dstY - run;
                        for (; dstY < end; dstY++) {
                           g.setClip(0, dstY, sourceW, 1);
                           g.drawImage(buffer, 0, dstY - srcRow, 20);
                        }
                     } else {
                        g.setClip(0, dstY, sourceW, run);
                        // Keeps the copy inside the source image's own width and height.
                        g.clipRect(0, 0, sourceW, sourceH);
                        g.drawImage(buffer, 0, dstY - srcRow, 20);
                        dstY += run;
                     }
                     srcRow = spanY[index++];
                     run = spanY[index++];
                  }
                  // Skips the prompt on frames where the zoom was redrawn.
                  break;
               }
               if (Assets.showPressKey) {
                  BitmapFont font = titleFont;
                  String text = GameText.pressToStartPrompt;
                  int x = 128 - textWidth(font, text) >> 1;
                  if (font != null) {
                     g.setClip(0, 0, 128, 160);
                     drawText(g, font, text, x, 98, 20, false);
                  }
               }
               break;
            }
            // Qualification table: the buffer, header and frame are drawn only on a full redraw,
            // while the table window, arrows and soft keys are drawn every frame.
            case 8:
               if (redrawAll) {
                  drawBuffer(g);
                  drawHeader(g);
                  g.setClip(0, 0, 128, 160);
                  drawFrame(frameX, frameY, frameW, frameH, GameText.exclamation, g);
               }
               drawList(g);
               showLeftArrow = viewX > 0;
               showRightArrow = viewX + viewWidth < maxGridX;
               showUpArrow = viewY > 0;
               showDownArrow = viewY + viewHeight < maxGridY;
               drawIndicators(g);
               drawSoftKeys(g);
               break;
            default:
               break;
         }
      }
      // The overlays come last so they stay above the screen, and the loading bar is drawn over
      // everything.
      drawTextPanel(g);
      drawNotice(g);
      drawTransition(g);
      // Keeps full redraws going while pendingFrames lasts; otherwise the next frame repaints only
      // dirty regions.
      if (pendingFrames > 0) {
         pendingFrames--;
         redrawAll = true;
         return;
      }
      redrawAll = false;
   }

   /**
    * The glyph table starts at '!', so a space, or any character below '!' or past the glyph
    * count, takes the space advance in drawText and textWidth.
    */
   private static BitmapFont loadFont(byte[] palette) {
      return new BitmapFont(Assets.getRecoloredImage((byte) 1, palette), '!', Assets.getData((byte) 3), 7);
   }

   private static BitmapFont loadSmallFont(byte[] palette) {
      return new BitmapFont(Assets.getRecoloredImage((byte) 0, palette), '!', Assets.getData((byte) 2), 9);
   }

   /**
    * Each font is created once and recoloured by its three-byte palette; the two small fonts are
    * loaded with Assets mode 1 set, and mode 0 is restored afterwards.
    */
   public static void loadFonts() {
      if (labelFont == null) {
         labelFont = loadFont(new byte[]{51, 51, 53});
      }
      if (boldFont == null) {
         boldFont = loadFont(new byte[]{-9, -1, 20});
      }
      Assets.setMode((byte) 1);
      if (smallFont == null) {
         smallFont = loadSmallFont(new byte[]{0, 0, 0});
      }
      if (titleFont == null) {
         titleFont = loadSmallFont(new byte[]{-5, -5, -5});
      }
      Assets.setMode((byte) 0);
   }

   public final void setBufferEnabled(boolean enabled) {
      // The buffer is created once and reused. showTeamChooser, showSquad and showBracket draw into
      // it, so it must be enabled before they run.
      if (enabled && buffer == null) {
         buffer = Image.createImage(128, MathUtil.scaleY(1000));
      }
      // Without the buffer, drawBuffer paints the image chosen by screenId instead.
      if (!enabled) {
         buffer = null;
      }
   }

   /**
    * Sets screenId to 3 and paints that same image into the buffer, so the buffer and the fallback
    * show the same background.
    */
   public final void clearBuffer() {
      screenId = 3;
      if (buffer != null) {
         buffer.getGraphics().drawImage(Assets.image((byte) 3), 0, 0, 20);
      }
   }

   /**
    * Partial redraws restore the background by calling this under a narrow clip.
    */
   private void drawBuffer(Graphics g) {
      if (buffer != null) {
         g.drawImage(buffer, 0, 0, 20);
         return;
      }
      g.drawImage(Assets.image(screenId), 0, 0, 20);
   }

   /**
    * Prerenders the header and frame into the buffer and computes the carousel geometry; it needs
    * the buffer, boldFont and titleFont. The frame height stacks padding, the banner, padding, the
    * team name, a gap and rowsH of info lines.
    */
   public final void showTeamChooser(String title) {
      setSoftKeys(0, 1);
      headerBanner = Assets.image((byte) 10);
      clearBuffer();
      Graphics g = buffer.getGraphics();
      setHeader(title);
      drawHeader(g);
      int pad = MathUtil.scaleY(20);
      int gap = MathUtil.scaleY(30);
      // This is one line more than the scaleY(350) / 7 visible info lines.
      int rowsH = (MathUtil.scaleY(350) / 7 + 1) * boldFont.lineHeight();
      layoutFrame(MathUtil.scaleX(800), pad + headerBanner.getHeight() + pad + titleFont.lineHeight() + gap + rowsH, MathUtil.scaleY(30));
      g.setClip(0, 0, 128, 160);
      drawFrame(frameX, frameY, frameW, frameH, GameText.teamsLabel, g);
      // Centre of the crest strip, half a banner below the top padding.
      textBaseY = innerY + pad + (headerBanner.getHeight() >> 1);
      bottomY = innerY + innerH - rowsH;
      labelY = bottomY - gap - titleFont.lineHeight();
      // bottomY first marks the top of rowsH, and labelY sits a gap plus one title line above it;
      // the 3-pixel shift is applied after labelY has been taken.
      bottomY += 3;
      setCursorImage(Assets.image((byte) 66));
      showRightArrow = true;
      showLeftArrow = true;
      showUpArrow = false;
      // scaleY(350) / 7 info rows are visible. showTeamChooser, drawWheel and scrollInfoDown must use
      // the same expression.
      showDownArrow = rowScroll + MathUtil.scaleY(350) / 7 < LevelData.teamInfo[state.teamIndex].length;
      // The left and right arrows flank the crest strip. boxX + boxX + boxW >> 1 is the box
      // centre, where the up and down arrows sit above and below the info lines.
      placeArrows(innerX + (cursorW >> 1), textBaseY, innerX + innerW - (cursorW >> 1), textBaseY - 1,
            boxX + boxX + boxW >> 1, bottomY - 3, boxX + boxX + boxW >> 1, bottomY + rowsH - 5);
      // Crests are 26 pixels apart, and & ~1 rounds down to an even count. Example: innerW 100
      // gives 106 / 26 = 4, plus 1 makes 5, rounded down to 4, so halfRows is 2.
      visibleRows = (innerW + 6) / 26 + 1 & ~1;
      halfRows = visibleRows >> 1;
      textTop = textBaseY - 10;
   }

   /**
    * Draws the sliding crest strip, the banner, and the selected team's name and info lines, then
    * advances the slide animation; teamIndex changes here when a slide completes.
    */
   private void drawWheel(Graphics g) {
      if (!redrawAll) {
         // With unchanged text, only the up and down arrow cells are restored and the final clip
         // limits the main restore to the crest strip; otherwise everything from the strip down is
         // restored.
         if (!listReset && !listDirty) {
            g.setClip(upArrowX, upArrowY, cursorW, cursorH);
            drawBuffer(g);
            g.setClip(downArrowX, downArrowY, cursorW, cursorH);
            drawBuffer(g);
            g.setClip(innerX, textTop, innerW, 20);
         } else {
            g.setClip(innerX, textTop, innerW, innerY + innerH - textTop);
         }
      }
      drawBuffer(g);
      // Crests are clipped to the space between the side arrows.
      g.setClip(innerX + cursorW, textTop, innerW - cursorW - cursorW, 20);
      int slot = 0;
      // Example: halfRows 2 gives x = 64 - 78 + slideOffset = -14 at rest, and visibleRows + 2 = 6
      // crests at -14, 12, 38, 64, 90 and 116. The fourth crest, at the centre, is teamIndex
      // because team starts at teamIndex - 3.
      int x = 64 - (halfRows + 1) * 26 + slideOffset;
      // Adding teamCount keeps the modulo non-negative.
      int team = (state.teamIndex - halfRows - 1 + LevelData.teamCount) % LevelData.teamCount;
      while (slot < visibleRows + 2) {
         g.drawImage(Assets.image((byte) (team + 15)), x, textBaseY, 3);
         slot++;
         x += 26;
         team = (team + 1) % LevelData.teamCount;
      }
      g.setClip(0, 0, 128, 160);
      g.drawImage(headerBanner, 64, textBaseY, 3);
      // The text area is redrawn only when it changed or on a full redraw.
      if (listReset || listDirty || redrawAll) {
         drawText(g, titleFont, LevelData.teamNames[state.teamIndex], 64, labelY, 1, false);
         String[] lines = LevelData.teamInfo[state.teamIndex];
         drawLines(g, boldFont, lines, rowScroll, Math.min(lines.length, MathUtil.scaleY(350) / 7), bottomY);
         listDirty = false;
         listReset = false;
      }
      showUpArrow = rowScroll > 0;
      showDownArrow = rowScroll + MathUtil.scaleY(350) / 7 < LevelData.teamInfo[state.teamIndex].length;
      drawIndicators(g);
      drawSoftKeys(g);
      // After each 26-pixel slide, teamIndex steps once: a positive offset moves to the previous
      // team and a negative one to the next.
      if (slideOffset > 0) {
         slideOffset += MathUtil.carouselStep;
         if (slideOffset >= 26) {
            state.teamIndex = (state.teamIndex - 1 + LevelData.teamCount) % LevelData.teamCount;
            if (state.teamIndex != state.lastChoice) {
               slideOffset = 0;
               listReset = true;
               listDirty = true;
               return;
            }
            // Skip the excluded team and keep sliding.
            slideOffset = 1;
            return;
         }
      } else if (slideOffset < 0) {
         slideOffset -= MathUtil.carouselStep;
         if (slideOffset <= -26) {
            state.teamIndex = (state.teamIndex + 1) % LevelData.teamCount;
            if (state.teamIndex != state.lastChoice) {
               slideOffset = 0;
               listReset = true;
               listDirty = true;
               return;
            }
            // Same skip as above for the forward direction, but without returning early.
            slideOffset = -1;
         }
      }
   }

   /**
    * Starts a slide that ends on the next team and resets the info scroll; drawWheel carries out
    * the slide.
    */
   public final void nextTeam() {
      slideOffset = -MathUtil.carouselStep;
      rowScroll = 0;
   }

   /**
    * Starts a slide that ends on the previous team and resets the info scroll.
    */
   public final void previousTeam() {
      slideOffset = MathUtil.carouselStep;
      rowScroll = 0;
   }

   /**
    * Prerenders the header and frame into the buffer, loads the kit images and the player team's
    * crest, and builds the squad table with RaceGame.slotIds as marked rows and markers in column
    * 1. The buffer and fonts must already be loaded.
    */
   public final void showSquad(String title, int leftKey) {
      setSoftKeys(leftKey, 1);
      clearBuffer();
      Graphics g = buffer.getGraphics();
      setHeader(title);
      drawHeader(g);
      keeperKitImage = Assets.getKitImage((byte) 83, null, LevelData.getKeeperKit(RaceGame.playerTeam), null);
      outfieldKitImage = Assets.getKitImage((byte) 84, null, LevelData.getOutfieldKit(RaceGame.playerTeam), null);
      kitWidth = keeperKitImage.getWidth();
      kitHeight = keeperKitImage.getHeight();
      leftIcon = Assets.image((byte) (15 + RaceGame.playerTeam));
      setCursorImage(Assets.image((byte) 66));
      int rows = LevelData.squadSize;
      int[] rowStyles = new int[rows];
      for (int row = 0; row < rows; row++) {
         // Body rows alternate between tile styles 4 and 6: row 0 gets 4 and row 1 gets 6.
         rowStyles[row] = (new int[]{4, 6})[row & 1];
      }
      buildTable(LevelData.squadRows(RaceGame.squad), GameText.statHeaders, MathUtil.squadWidths, MathUtil.squadAligns, RaceGame.slotIds, 1, rowStyles);
      // The expression + cellHeight - 1 & -cellHeight rounds the height up to a whole cell when
      // cellHeight is a power of two; for example, 100 with 8-pixel cells gives 104. The positive
      // offset moves the frame down to leave room above it for the kit and the team name.
      layoutFrame(Math.min(pageWidth, maxGridX), Math.min(maxGridY, MathUtil.scaleY(400)) + cellHeight - 1 & -cellHeight,
            (Math.max(14, kitHeight) >> 1) + MathUtil.scale(40));
      g.setClip(0, 0, 128, 160);
      drawFrame(frameX, frameY, frameW, frameH, GameText.teamLabel, g);
      viewWidth = innerW;
      viewHeight = innerH;
      viewLeft = innerX;
      viewTop = innerY;
      viewX = 0;
      viewY = 0;
      // The arrows sit at the midpoints of the box edges.
      int left = boxX;
      int right = boxX + boxW;
      int top = boxY;
      int bottom = boxY + boxH;
      int midX = left + right >> 1;
      int midY = top + bottom >> 1;
      placeArrows(left, midY, right, midY, midX, top, midX, bottom);
   }

   /**
    * Releases the kit images and the table sources; tableImage is kept until freeTableImage is
    * called.
    */
   public final void closeSquad() {
      keeperKitImage = null;
      outfieldKitImage = null;
      releaseTable();
   }

   private void buildTable(String[][] rows, String[] headers, int[] widths, int[] aligns, int[] marked, int arrowCol, int[] styles) {
      tableRows = rows;
      columnWidths = widths;
      columnAligns = aligns;
      markedRows = marked;
      arrowColumn = arrowCol;
      rowCount = tableRows.length;
      rowStyles = styles;
      tileImage = Assets.image((byte) 12);
      // The tile strip holds 20 tiles indexed by style, and the marker strip holds 6 markers.
      cellWidth = tileImage.getWidth() / 20;
      cellHeight = tileImage.getHeight();
      markerStrip = Assets.image((byte) 13);
      markerWidth = markerStrip.getWidth() / 6;
      markerHeight = markerStrip.getHeight();
      columnUnits = 0;
      for (int col = 0; col < columnWidths.length; col++) {
         columnUnits += columnWidths[col];
      }
      // Each column unit is one cell wide; the extra row is the header.
      maxGridX = columnUnits * cellWidth;
      maxGridY = (rowCount + 1) * cellHeight;
      if (tableImage == null) {
         tableImage = Image.createImage(maxGridX, maxGridY);
      }
      Graphics g = tableImage.getGraphics();
      drawRow(headers, 0, 0, true, g);
      for (int row = 0; row < rowCount; row++) {
         drawRow(tableRows[row], row + 1, rowStyles[row], true, g);
      }
      flashCount = 0;
   }

   private void releaseTable() {
      tileImage = null;
      markerStrip = null;
      tableRows = null;
      markedRows = null;
      columnWidths = null;
      columnAligns = null;
      rowStyles = null;
   }

   public final void freeTableImage() {
      tableImage = null;
   }

   private void drawRow(String[] cells, int line, int style, boolean building, Graphics g) {
      int row = line - 1;
      int x = 0;
      int y = line * cellHeight;
      int markerX = 0;
      int marker = -1;
      if (markedRows != null && row >= 0) {
         for (int i = 0; i < markedRows.length; i++) {
            if (markedRows[i] == row) {
               if (building) {
                  // Rows listed in markedRows use their style + 4. While building, the raised
                  // style is stored back into rowStyles so restoreRow repaints them the same way.
                  style += 4;
                  rowStyles[row] = style;
               }
               marker = i;
               break;
            }
         }
      }
      for (int col = 0; col < columnWidths.length; col++) {
         // Labels start 2 pixels into the column; in the marker column they are moved past the
         // marker.
         int labelX = x + 2;
         if (col == arrowColumn) {
            markerX = labelX;
            labelX += markerWidth + 2;
         }
         int cell = 0;
         while (cell < columnWidths[col] - 1) {
            drawCell(x, y, style, g);
            cell++;
            x += cellWidth;
         }
         drawCell(x, y, style + 1, g);
         x += cellWidth;
         int anchor;
         // Body cells take their anchor from columnAligns, and with bit 8 set the label is
         // right-aligned 2 pixels inside the column's end. Header labels are always left-aligned.
         if (line > 0) {
            anchor = columnAligns[col];
            if ((anchor & 8) != 0) {
               labelX = x - 2;
            }
         } else {
            anchor = 4;
         }
         drawText(g, labelFont, cells[col], labelX, y - 1, anchor, false);
      }
      // The marker frame is chosen by the row's position in markedRows.
      if (arrowColumn >= 0 && marker >= 0) {
         g.setClip(markerX, y, markerWidth, markerHeight);
         g.drawImage(markerStrip, markerX - marker * markerWidth, y, 20);
      }
   }

   /**
    * Selects tile number style from the strip by shifting the strip left under a one-tile clip.
    */
   private void drawCell(int x, int y, int style, Graphics g) {
      g.setClip(x, y, cellWidth, cellHeight);
      g.drawImage(tileImage, x - style * cellWidth, y, 20);
   }

   /**
    * Example: flashCount 4 gives restore, highlight, restore, highlight over four frames, ending
    * highlighted.
    */
   private void drawList(Graphics g) {
      if (flashCount > 0) {
         if ((flashCount & 1) == 0) {
            restoreRow(state.selectedRow);
         } else {
            highlightRow(state.selectedRow);
         }
         flashCount--;
      }
      // The header row stays fixed while the body scrolls vertically.
      g.setClip(viewLeft, viewTop, viewWidth, cellHeight);
      g.drawImage(tableImage, viewLeft - viewX, viewTop, 20);
      // The body draws the same image shifted up by viewY and clipped below the header, so at
      // viewY 0 body row 0 sits just under the header.
      g.setClip(viewLeft, viewTop + cellHeight, viewWidth, viewHeight - cellHeight);
      g.drawImage(tableImage, viewLeft - viewX, viewTop - viewY, 20);
   }

   /**
    * Horizontal scrolling is clamped to the table: on the left at 0, on the right so that the
    * window's right edge stays at maxGridX.
    */
   public final void scrollLeft() {
      viewX -= MathUtil.scrollStep;
      if (viewX < 0) {
         viewX = 0;
      }
   }

   public final void scrollRight() {
      viewX += MathUtil.scrollStep;
      if (viewX + viewWidth > maxGridX) {
         viewX = maxGridX - viewWidth;
      }
   }

   public final void scrollUp() {
      viewY -= MathUtil.scrollStep;
      if (viewY < 0) {
         viewY = 0;
      }
   }

   /**
    * scrollInfoUp and scrollInfoDown move the first visible info line by one and mark the text
    * dirty; scrolling down stops once the last line is visible.
    */
   public final void scrollInfoUp() {
      if (rowScroll != 0) {
         rowScroll--;
         listDirty = true;
      }
   }

   public final void scrollInfoDown() {
      if (rowScroll + MathUtil.scaleY(350) / 7 < LevelData.teamInfo[state.teamIndex].length) {
         rowScroll++;
         listDirty = true;
      }
   }

   /**
    * Returns true when the window was clamped at the table's bottom.
    */
   public final boolean scrollTableDown() {
      viewY += MathUtil.scrollStep;
      if (viewY + viewHeight > maxGridY) {
         viewY = maxGridY - viewHeight;
         return true;
      }
      return false;
   }

   /**
    * Body row r is fully below the header when r >= viewY / cellHeight. For example, viewY 24 with
    * 8-pixel cells shows rows from 3 onward, so selecting row 2 scrolls up to 16.
    */
   public final void selectPrevRow() {
      if (state.selectedRow > 0) {
         restoreRow(state.selectedRow);
         state.selectedRow--;
         highlightRow(state.selectedRow);
         if (state.selectedRow < viewY / cellHeight) {
            viewY -= cellHeight;
         }
         selectionChanged = true;
      }
   }

   /**
    * Returns true without changing anything when the last row is already selected. Otherwise the
    * window scrolls down one cell once the new row reaches the last row that fits.
    */
   public final boolean selectNextRow() {
      if (state.selectedRow < rowCount - 1) {
         restoreRow(state.selectedRow);
         state.selectedRow++;
         highlightRow(state.selectedRow);
         if (state.selectedRow >= (viewY + viewHeight) / cellHeight - 1) {
            viewY += cellHeight;
         }
         selectionChanged = true;
         return false;
      }
      return true;
   }

   /**
    * Repaints the row in tableImage with highlight style 2; drawList shows the change on the next
    * frame.
    */
   public final void highlightRow(int row) {
      drawRow(tableRows[row], row + 1, 2, false, tableImage.getGraphics());
   }

   private void restoreRow(int row) {
      drawRow(tableRows[row], row + 1, rowStyles[row], false, tableImage.getGraphics());
   }

   /**
    * Prerenders the header, places the arrows, then builds the bracket with two columns per round
    * in mapNodes: match nodes at even indices and connectors at odd ones, the last round having no
    * connector. It then sets the horizontal range and starts with the given round's column at the
    * right of the view, falling back to an edge when clamped.
    */
   public final void showBracket(int round) {
      clearBuffer();
      setHeader(GameText.roundNames[round]);
      drawHeader(buffer.getGraphics());
      int top = headerHeight + 3;
      int midY = top + 157 >> 1;
      setCursorImage(Assets.image((byte) 66));
      placeArrows(3, midY, 125, midY, 64, top, 64, 157);
      // The window is inset 6 pixels from each edge and starts below the header.
      mapViewWidth = 116;
      mapViewHeight = 160 - headerHeight - 6 - 6;
      mapNodes = new MapNode[LevelData.lastColumn + 1][];
      int x = 0;
      int columnY = 0;
      int rounds = LevelData.bracketScores.length;
      for (int r = 0; r < rounds; r++) {
         // Example with four rounds: gaps of 60, 40, 40 and 40 pixels, because rounds - r - 1 is
         // raised to at least 2.
         nodeGap = 20 * Math.max(rounds - r - 1, 2);
         linkMargin = 10;
         linkSpan = nodeGap - linkMargin - linkMargin;
         linkStub = Math.min(linkMargin, 4);
         int entries = LevelData.bracketTeams[r].length;
         int column = r + r;
         mapNodes[column] = new MapNode[entries >> 1];
         if (column < mapNodes.length - 1) {
            mapNodes[column + 1] = new MapNode[entries >> 1];
         }
         int entry = 0;
         int y = columnY;
         // Entries come in pairs. Match nodes are 31 pixels tall (34 in the final round) and 37
         // apart.
         while (entry < entries) {
            int slot = entry >> 1;
            byte firstTeam = LevelData.bracketTeams[r][entry];
            byte secondTeam = LevelData.bracketTeams[r][entry + 1];
            byte firstScore = LevelData.bracketScores[r][entry];
            byte secondScore = LevelData.bracketScores[r][entry + 1];
            if (r < rounds - 1) {
               mapNodes[column][slot] = new BlinkSprite(x, y, y + 31, r, firstTeam, secondTeam, firstScore, secondScore);
               mapNodes[column + 1][slot] = new Trajectory(x + 20, y + 7, Math.abs(entry + 1 - (entries >> 1)) >> 1, entries,
                     entry < entries >> 1, firstTeam, secondTeam, firstScore, secondScore);
            } else {
               mapNodes[column][slot] = new BlinkSprite(x, y, y + 34, r, firstTeam, secondTeam, firstScore, secondScore);
            }
            entry += 2;
            y += 37;
         }
         x += 20 + nodeGap;
         // The next column starts lower by 37 pixels per eight entries, or by 17 when there are
         // fewer than eight; for example, 16 entries shift it by 74.
         int shift = (entries >> 3) * 37;
         if (shift == 0) {
            shift = 17;
         }
         columnY += shift;
      }
      // Height of the first column, which updateMapLimits uses to centre the view when a column is
      // shorter than the view.
      mapHeight = mapNodes[0][mapNodes[0].length - 1].bottom - mapNodes[0][0].top;
      mapColumn = round + round;
      minMapX = -edgeMargin - 6;
      maxMapX = mapNodes[LevelData.lastColumn][0].right - mapViewWidth + edgeMargin - 6;
      showPrevColumn = true;
      // Puts the current column's right edge edgeMargin + 6 pixels in from the view's right edge.
      // Below minMapX the view starts at column 0, and the earlier column is not used for the
      // limits.
      if ((mapX = mapNodes[mapColumn][0].right - mapViewWidth + edgeMargin - 6) < minMapX) {
         mapX = minMapX;
         mapColumn = 0;
         showPrevColumn = false;
      } else if (mapX > maxMapX) {
         mapX = maxMapX;
         mapColumn = LevelData.lastColumn;
      }
      int column = mapColumn;
      if (showPrevColumn && column >= 2) {
         column -= 2;
      }
      updateMapLimits(column);
      // Centres focusNode vertically, clamped to the limits; subtracting the header and margin
      // turns node coordinates into scroll offsets.
      mapY = Math.min(Math.max((focusNode.top + focusNode.bottom - mapViewHeight >> 1) - headerHeight - 6, minMapY), maxMapY);
   }

   public final void closeBracket() {
      focusNode = null;
      mapNodes = null;
   }

   /**
    * mapY is allowed to range so that the column's first node top and last node bottom can both be
    * shown. If the column is shorter than the view, both limits fix the view at the centre of the
    * whole map.
    */
   private void updateMapLimits(int column) {
      minMapY = mapNodes[column][0].top - headerHeight - 6;
      maxMapY = mapNodes[column][mapNodes[column].length - 1].bottom - mapViewHeight - headerHeight - 6;
      if (minMapY > maxMapY) {
         minMapY = maxMapY = (mapHeight - mapViewHeight >> 1) - headerHeight - 6;
      }
   }

   /**
    * Moves right by the span from this column's left to the next connector column's right and
    * advances two columns, snapping to the last column when clamped at maxMapX.
    */
   public final void nextColumn() {
      if (mapColumn < LevelData.lastColumn) {
         int target = mapX + mapNodes[mapColumn + 1][0].right - mapNodes[mapColumn][0].left;
         mapColumn += 2;
         if (target > maxMapX) {
            target = maxMapX;
            mapColumn = LevelData.lastColumn;
            showPrevColumn = true;
         }
         int column = mapColumn;
         if (showPrevColumn && column >= 2) {
            column -= 2;
         }
         updateMapLimits(column);
         animateMapTo(target);
      }
   }

   /**
    * Mirror of nextColumn; clamping at minMapX snaps to column 0 and stops using an earlier column
    * for the limits.
    */
   public final void previousColumn() {
      if (mapColumn > 0) {
         int target = mapX - mapNodes[mapColumn][0].right + mapNodes[mapColumn - 1][0].left;
         mapColumn -= 2;
         if (target < minMapX) {
            target = minMapX;
            mapColumn = 0;
            showPrevColumn = false;
         }
         int column = mapColumn;
         if (showPrevColumn && column >= 2) {
            column -= 2;
         }
         updateMapLimits(column);
         animateMapTo(target);
      }
   }

   /**
    * Keeps mapY inside the new limits. Each frame interpolates from the saved start, so rounding
    * errors do not accumulate.
    */
   private void animateMapTo(int targetX) {
      int targetY = Math.min(Math.max(mapY, minMapY), maxMapY);
      animPhase = 0;
      deltaMapX = targetX - mapX;
      deltaMapY = targetY - mapY;
      // Example: ticks(12) = 12 gives a step of 42, so the phase is clamped to 512 on the 13th
      // frame.
      animStep = 512 / MathUtil.ticks(12);
      startMapX = mapX;
      startMapY = mapY;
      animating = true;
   }

   private void drawBracket(Graphics g) {
      // Once animating clears, mapX and mapY keep their final values and later frames skip this
      // block.
      if (animating) {
         animPhase += animStep;
         if (animPhase >= 512) {
            animPhase = 512;
            animating = false;
         }
         // Ease the scroll with a sine curve in 10-bit fixed point.
         int weight = Trig.sin(animPhase);
         // Adding 512 before >> 10 rounds to the nearest pixel.
         mapX = startMapX + (deltaMapX * weight + 512 >> 10);
         mapY = startMapY + (deltaMapY * weight + 512 >> 10);
      }
      // Partial redraws leave the header untouched.
      if (!redrawAll) {
         g.setClip(0, headerHeight, 128, 160 - headerHeight);
      }
      drawBuffer(g);
      // Window edges in map coordinates.
      int left = mapX + 6;
      int top = mapY + headerHeight + 6;
      int right = left + mapViewWidth;
      int bottom = top + mapViewHeight;
      g.setClip(6, headerHeight + 6, mapViewWidth, mapViewHeight);
      // Columns are visited left to right and nodes top to bottom, so the loops stop at the first
      // column past the right edge and the first node past the bottom; nodes that end before the
      // window are skipped.
      for (int col = 0; col < mapNodes.length && mapNodes[col][0].left <= right; col++) {
         if (mapNodes[col][0].right > left) {
            for (int i = 0; i < mapNodes[col].length && mapNodes[col][i].top <= bottom; i++) {
               if (mapNodes[col][i].bottom > top) {
                  mapNodes[col][i].paint(g);
               }
            }
         }
      }
      // Each arrow shows while there is still room to scroll that way.
      showLeftArrow = mapX > minMapX;
      showRightArrow = mapX < maxMapX;
      showUpArrow = mapY > minMapY;
      showDownArrow = mapY < maxMapY;
      drawIndicators(g);
   }

   /**
    * Loads both team crests, the ticker strip and the mark sizes, clears the marks, and draws each
    * team's uppercase name onto its plate. createTeamLabels must have run first so that teamLabels
    * hold images.
    */
   public final void prepareMatchScreen() {
      leftIcon = Assets.image((byte) (15 + RaceGame.playerTeam));
      rightIcon = Assets.image((byte) (15 + RaceGame.opponentTeam));
      resetMarks();
      tickerHeight = (tickerImage = Assets.image((byte) 52)).getHeight();
      Image plate = Assets.image((byte) 53);
      labelWidth = plate.getWidth();
      labelHeight = plate.getHeight();
      Image marks = Assets.image((byte) 54);
      // Image 54 holds three mark frames side by side.
      markWidth = marks.getWidth() / 3;
      markHeight = marks.getHeight();
      Graphics homeGraphics = teamLabels[0].getGraphics();
      homeGraphics.drawImage(plate, 0, 0, 20);
      drawText(homeGraphics, labelFont, RaceGame.playerTeamName.toUpperCase(), 3, -1, 4, false);
      Graphics awayGraphics = teamLabels[1].getGraphics();
      awayGraphics.drawImage(plate, 0, 0, 20);
      drawText(awayGraphics, labelFont, RaceGame.opponentTeamName.toUpperCase(), 3, -1, 4, false);
      tickerDirty = true;
   }

   /**
    * Allocates the two name-plate images once, sized from the plate image.
    */
   public final void createTeamLabels() {
      Image plate = Assets.image((byte) 53);
      labelWidth = plate.getWidth();
      labelHeight = plate.getHeight();
      if (teamLabels[0] == null) {
         teamLabels[0] = Image.createImage(labelWidth, labelHeight);
      }
      if (teamLabels[1] == null) {
         teamLabels[1] = Image.createImage(labelWidth, labelHeight);
      }
   }

   public final void releaseTeamLabels() {
      teamLabels[1] = null;
      teamLabels[0] = null;
   }

   public final void releaseMatchScreen() {
      rightIcon = null;
      leftIcon = null;
      tickerImage = null;
      noticeMsg = null;
      tickerModes = null;
   }

   /**
    * Clips g to the area below the ticker strip.
    */
   public static void clipBelowTicker(Graphics g) {
      g.setClip(0, tickerHeight, 128, 160 - tickerHeight);
   }

   /**
    * Advances the ticker message, repaints the ticker when it changed, and paints
    * state.currentScene. It then draws the name plates and marks at the bottom and finally a frame
    * chosen by state.phase.
    */
   private void drawMatchScreen(Graphics g) {
      boolean visible = true;
      if (noticeMsg != null) {
         int stepX = MathUtil.step(2);
         int stepY = MathUtil.step(1);
         if (tickerModes[tickerStep] == 4 || tickerModes[tickerStep] == 8) {
            tickerModes[tickerStep] = 1;
         }
         // Modes 1 and 5 slide left and modes 2 and 6 slide right by step(2) per frame until they
         // pass tickerTargetX. Modes 3, 4, 7 and 8 move vertically by step(1), and modes 9 and 10
         // count tickerTimer down.
         switch (tickerModes[tickerStep]) {
            case 1:
            case 5:
               if ((tickerX -= stepX) <= tickerTargetX) {
                  nextTickerStep();
               }
               tickerDirty = true;
               break;
            case 2:
            case 6:
               if ((tickerX += stepX) >= tickerTargetX) {
                  nextTickerStep();
               }
               tickerDirty = true;
               break;
            case 3:
               if ((tickerY += stepY) >= tickerHeight) {
                  nextTickerStep();
               }
               tickerDirty = true;
               break;
            case 4:
               if ((tickerY -= stepY) <= -tickerHeight) {
                  nextTickerStep();
               }
               tickerDirty = true;
               break;
            case 7:
               if ((tickerY += stepY) >= 1) {
                  nextTickerStep();
               }
               tickerDirty = true;
               break;
            case 8:
               if ((tickerY -= stepY) <= 1) {
                  nextTickerStep();
               }
               tickerDirty = true;
               break;
            case 9:
               // Blink the message while the timer runs.
               if (tickerTimer > 0) {
                  int before = tickerTimer / 8 & 1;
                  int after = --tickerTimer / 8 & 1;
                  if (before != after) {
                     tickerDirty = true;
                  }
                  if (after == 0) {
                     visible = false;
                  }
                  break;
               }
               nextTickerStep();
               break;
            case 10:
               // Holds the message in place until the timer runs out.
               if (--tickerTimer <= 0) {
                  nextTickerStep();
               }
               break;
            default:
               break;
         }
      }
      // The ticker strip is redrawn only on a full redraw or after it changed.
      if (redrawAll || tickerDirty) {
         g.setClip(0, 0, 128, 160);
         g.drawImage(tickerImage, 0, 0, 20);
         if (noticeMsg != null && visible) {
            // Clips inside a one-pixel border; clipped mode lets sliding text run off both ends.
            g.setClip(1, 1, 126, tickerHeight - 1 - 1);
            drawText(g, titleFont, noticeMsg, tickerX, tickerY, 4, true);
         }
         tickerDirty = false;
      }
      state.currentScene.paint(g);
      int x = 4;
      for (int team = 0; team < 2; team++) {
         // The plates sit at the bottom of the screen with the marks beneath them.
         int y = 160 - labelHeight - markHeight - 2;
         g.setClip(0, 0, 128, 160);
         g.drawImage(teamLabels[team], x, y, 20);
         int markY = y + labelHeight;
         int markX = x;
         for (int i = 0; i < penaltyMarks[team].length; i++) {
            g.setClip(markX, markY, markWidth, markHeight);
            int frame;
            // Blinks between frame 0 and value - 2. markBlinkTimer is shared and counts down once
            // per blinking mark per frame; when it reaches 0, the mark settles at value - 2.
            if ((frame = penaltyMarks[team][i]) > 2) {
               if ((markBlinkTimer / MathUtil.blinkPeriod & 1) == 0) {
                  frame = 0;
               } else {
                  frame -= 2;
               }
               if (--markBlinkTimer == 0) {
                  penaltyMarks[team][i] -= 2;
               }
            }
            g.drawImage(Assets.image((byte) 54), markX - frame * markWidth, markY, 20);
            markX += markWidth;
         }
         // Mirrors x: 4 becomes 124 - labelWidth, so the second plate sits 4 pixels from the right
         // edge.
         x = -x + 128 - labelWidth;
      }
      switch (state.phase) {
         case 0: {
            // (lineHeight + 2) << 1 leaves room for two title lines, and the negative offset lifts
            // the frame above centre. Inside, the home name is left-aligned, the versus label
            // centred and the away name right-aligned, with the crests beside them.
            layoutFrame(MathUtil.scaleX(700), (titleFont.lineHeight() + 2 << 1) + 20, -MathUtil.scaleY(80));
            g.setClip(0, 0, 128, 160);
            drawFrame(frameX, frameY, frameW, frameH, GameText.roundNames[LevelData.currentRound], g);
            int iconY = innerY + titleFont.lineHeight() + 2 + 10;
            int right = innerX + innerW;
            int awayY = iconY + 10 + 2;
            drawText(g, titleFont, RaceGame.playerTeamName, innerX, innerY, 4, false);
            drawText(g, titleFont, GameText.versusLabel, frameX + (frameW >> 1), iconY - (titleFont.lineHeight() >> 1), 1, false);
            drawText(g, titleFont, RaceGame.opponentTeamName, right, awayY, 8, false);
            g.setClip(0, 0, 128, 160);
            g.drawImage(leftIcon, innerX + 10, iconY, 3);
            g.drawImage(rightIcon, right - 10, iconY, 3);
            return;
         }
         case 2: {
            // headerGap fits the result line and namesGap the team names; the frame grows by one
            // line per scorer, up to five, using the higher score.
            int headerGap = 9 + MathUtil.scaleY(20);
            int namesGap = boldFont.lineHeight() + MathUtil.scaleY(40);
            layoutFrame(MathUtil.scaleX(800), headerGap + namesGap + 20
                  + Math.min(Math.max(RaceGame.scoreA, RaceGame.scoreB), 5) * boldFont.lineHeight() + 1, -MathUtil.scaleY(50));
            g.setClip(0, 0, 128, 160);
            drawFrame(frameX, frameY, frameW, frameH, GameText.resultLabel, g);
            int right = innerX + innerW + 1;
            int result = state.winnerSide;
            // resultMessages is indexed by winnerSide, plus 2 in the round before the last and plus
            // 4 when currentRound equals roundTotal.
            if (LevelData.currentRound == LevelData.roundTotal - 1) {
               result += 2;
            } else if (LevelData.currentRound == LevelData.roundTotal) {
               result += 4;
            }
            drawText(g, titleFont, GameText.resultMessages[result], 64, innerY, 1, false);
            int y = innerY + headerGap + 10;
            g.setClip(0, 0, 128, 160);
            g.drawImage(leftIcon, innerX + 10, y, 3);
            g.drawImage(rightIcon, right - 10, y, 3);
            // The score line "A - B" is centred between the crests.
            drawText(g, titleFont, new StringBuffer().append("").append(RaceGame.scoreA).append(" - ").append(RaceGame.scoreB).toString(),
                  frameX + (frameW >> 1), y - (titleFont.lineHeight() >> 1), 1, false);
            y += 11;
            drawText(g, boldFont, RaceGame.playerTeamName.toUpperCase(), innerX, y, 4, false);
            drawText(g, boldFont, RaceGame.opponentTeamName.toUpperCase(), right, y, 8, false);
            int awayY;
            int homeY = awayY = y + namesGap;
            // Scorers are listed per slot i, with home names at slotIds[i + 1] and away names at
            // awayLineup[i + 1]. Names are cut to eight characters, and a count above 1 is added,
            // e.g. "SMITH (2)" on the left and "(2) SMITH" on the right.
            for (int i = 0; i < RaceGame.roundsA.length; i++) {
               if (RaceGame.roundsA[i] > 0) {
                  String name = RaceGame.squad[RaceGame.slotIds[i + 1]].name;
                  if (name.length() > 8) {
                     name = name.substring(0, 8);
                  }
                  if (RaceGame.roundsA[i] > 1) {
                     name = new StringBuffer().append(name).append(" (").append(RaceGame.roundsA[i]).append(")").toString();
                  }
                  drawText(g, boldFont, name.toUpperCase(), innerX, homeY, 4, false);
                  homeY += boldFont.lineHeight();
               }
               if (RaceGame.roundsB[i] > 0) {
                  String name = RaceGame.opponentSquad[LevelData.awayLineup[i + 1]].name;
                  if (name.length() > 8) {
                     name = name.substring(0, 8);
                  }
                  if (RaceGame.roundsB[i] > 1) {
                     name = new StringBuffer().append("(").append(RaceGame.roundsB[i]).append(") ").append(name).toString();
                  }
                  drawText(g, boldFont, name.toUpperCase(), right, awayY, 8, false);
                  awayY += boldFont.lineHeight();
               }
            }
            return;
         }
         case 3: {
            // Writes the player's team name into the shared victoryMessage array before drawing
            // it.
            GameText.victoryMessage[1] = RaceGame.playerTeamName;
            int count = GameText.victoryMessage.length;
            Image trophy = Assets.image((byte) 14);
            int pad = MathUtil.scaleY(20);
            layoutFrame(MathUtil.scaleX(800), titleFont.lineHeight() * count + trophy.getHeight() + pad, 0);
            g.setClip(0, 0, 128, 160);
            drawFrame(frameX, frameY, frameW, frameH, GameText.cupFinalLabel, g);
            g.setClip(0, 0, 128, 160);
            // The trophy is anchored top-centre at the inner top, with the message lines below it
            // after the padding.
            g.drawImage(trophy, 64, innerY, 17);
            drawLines(g, titleFont, GameText.victoryMessage, 0, GameText.victoryMessage.length, innerY + trophy.getHeight() + pad);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Sets every mark of both teams back to frame 0.
    */
   public final void resetMarks() {
      for (int team = 0; team < 2; team++) {
         for (int i = 0; i < 5; i++) {
            penaltyMarks[team][i] = 0;
         }
      }
   }

   /**
    * Replaces any current message. Starting at step -1 makes nextTickerStep begin the sequence at
    * entry 0; modes is kept by reference.
    */
   public static void showPageMessage(String text, int[] modes) {
      noticeMsg = text;
      tickerModes = modes;
      tickerStep = -1;
      nextTickerStep();
   }

   /**
    * Moves to the next mode, resetting the message to a centred x and y 1 before the mode sets its
    * start. Past the last mode it clears noticeMsg, and the requested repaint leaves the strip
    * empty.
    */
   private static void nextTickerStep() {
      if (tickerStep < tickerModes.length - 1) {
         int width = textWidth(titleFont, noticeMsg);
         tickerX = 128 - width >> 1;
         tickerY = 1;
         tickerStep++;
         switch (tickerModes[tickerStep]) {
            case 3:
            case 4:
            case 7:
            case 8:
               tickerModes[tickerStep] = 1;
               break;
            default:
               break;
         }
         switch (tickerModes[tickerStep]) {
            // Mode 1 enters at the right edge and leaves past the left, and mode 2 does the
            // reverse. Modes 5 and 6 enter from one side and stop at the centred position saved in
            // tickerTargetX.
            case 1:
               tickerX = 128;
               tickerTargetX = -width;
               break;
            case 2:
               tickerX = -width;
               tickerTargetX = 128;
               break;
            case 3:
            case 7:
               tickerY = -tickerHeight;
               break;
            case 4:
            case 8:
               tickerY = tickerHeight;
               break;
            case 5:
               tickerTargetX = tickerX;
               tickerX = 128;
               break;
            case 6:
               tickerTargetX = tickerX;
               tickerX = -width;
               break;
            // Mode 9 blinks for 80 frames and mode 10 holds for 60 frames.
            case 9:
               tickerTimer = 80;
               break;
            case 10:
               tickerTimer = 60;
               break;
            default:
               break;
         }
      } else {
         noticeMsg = null;
      }
      tickerDirty = true;
   }

   /**
    * The message is the save text, the pose name and an exclamation, played with goalSequence.
    */
   public static void showSave(ItemRef event) {
      showPageMessage(new StringBuffer().append(GameText.greatSaveMessage).append(event.currentPose.name).append(GameText.exclamation).toString(), goalSequence);
   }

   public static void showGoal() {
      showPageMessage(GameText.goalMessage, alertSequence);
   }

   /**
    * Builds the qualification table without markers and places the arrows half a cursor inside the
    * inner area; paint draws the frame itself on full redraws.
    */
   public final void showTable() {
      setSoftKeys(-1, 1);
      clearBuffer();
      setHeader(GameText.qualificationLabel);
      setCursorImage(Assets.image((byte) 66));
      // drawRow indexes this 32-entry style array by row, so LevelData.tableRows() must return at
      // most 32 rows.
      buildTable(LevelData.tableRows(), GameText.tableHeaders, MathUtil.tableWidths, MathUtil.tableAligns, null, -1,
            new int[]{12, 14, 16, 16, 18, 18, 18, 18, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 4});
      layoutFrame(Math.min(settingsWidth, maxGridX), Math.min(maxGridY, tableMaxHeight) + cellHeight - 1 & -cellHeight, MathUtil.scaleY(40));
      viewWidth = innerW;
      viewHeight = innerH;
      viewLeft = innerX;
      viewTop = innerY;
      viewX = 0;
      viewY = 0;
      int left = innerX + (cursorW >> 1);
      int right = innerX + innerW - (cursorW >> 1);
      int top = innerY + (cursorH >> 1);
      int bottom = innerY + innerH - (cursorH >> 1);
      int midX = left + right >> 1;
      int midY = top + bottom >> 1;
      placeArrows(left, midY, right, midY, midX, top, midX, bottom);
   }

   public final void closeTable() {
      releaseTable();
   }

   /**
    * Draws count lines starting at first, each centred on x 64, and stops at the end of the array.
    */
   private static void drawLines(Graphics g, BitmapFont font, String[] lines, int first, int count, int y) {
      int end = Math.min(first + count, lines.length);
      while (first < end) {
         drawText(g, font, lines[first], 64, y, 1, false);
         first++;
         y += font.lineHeight();
      }
   }

   /**
    * Draws text with a bitmap font. Anchor bit 4 draws from x, bit 1 centres on x, and otherwise
    * the text ends at x, so anchor 8 right-aligns. The width comes from textWidth, so text with
    * line breaks is aligned by its first line.
    */
   private static void drawText(Graphics g, BitmapFont font, String text, int x, int y, int anchor, boolean clipped) {
      int count = font.glyphCount;
      char first = font.firstChar;
      int height = font.lineHeight;
      Image glyphs = font.image;
      byte[] offsetX = font.offsetX;
      byte[] offsetY = font.offsetY;
      byte[] advances = font.advances;
      // The advance stored after the last glyph is the space width.
      byte spaceWidth = advances[count];
      int length = text.length();
      if ((anchor & 4) == 0) {
         int width = textWidth(font, text);
         if ((anchor & 1) != 0) {
            width >>= 1;
         }
         x -= width;
      }
      // Clipped mode draws only if the line meets the current clip, stops once x passes the clip's
      // right edge, clips each glyph to the saved clip and restores that clip at the end. It does
      // not handle line breaks.
      if (clipped) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int clipRight = clipX + clipWidth;
         if (y < clipY + clipHeight && y + height > clipY) {
            for (int i = 0; i < length && x < clipRight; i++) {
               char c = text.charAt(i);
               int glyph = c - first;
               if (glyph >= 0 && glyph < count && c != ' ') {
                  int glyphX = x;
                  if ((x += advances[glyph]) > clipX) {
                     g.setClip(clipX, clipY, clipWidth, clipHeight);
                     g.clipRect(glyphX, y, advances[glyph], height);
                     g.drawImage(glyphs, glyphX - offsetX[glyph] - 128, y - offsetY[glyph] - 128, 20);
                  }
               } else {
                  x += spaceWidth;
               }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
         return;
      }
      // Unclipped mode clips each glyph to its cell and leaves the clip on the last glyph, so
      // later drawing must set its own clip.
      int lineStart = x;
      for (int i = 0; i < length; i++) {
         char c = text.charAt(i);
         // "/ln/" starts a new line.
         if (text.regionMatches(false, i, "/ln/", 0, 4)) {
            x = lineStart;
            y += font.lineHeight();
            i += 4;
            c = text.charAt(i);
         }
         int glyph = c - first;
         if (glyph >= 0 && glyph < count && c != ' ') {
            g.setClip(x, y, advances[glyph], height);
            g.drawImage(glyphs, x - offsetX[glyph] - 128, y - offsetY[glyph] - 128, 20);
            x += advances[glyph];
         } else {
            x += spaceWidth;
         }
      }
   }

   /**
    * Sums glyph advances up to the first "/ln/", so only the first line is measured. Example: "AB
    * C" adds the advances of A and B, the space width, then the advance of C.
    */
   private static int textWidth(BitmapFont font, String text) {
      char first = font.firstChar;
      int count = font.glyphCount;
      byte[] advances = font.advances;
      int width = 0;
      byte spaceWidth = advances[font.glyphCount];
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (text.regionMatches(false, i, "/ln/", 0, 4)) {
            break;
         }
         int glyph = c - first;
         if (glyph >= 0 && glyph < count && c != ' ') {
            width += advances[glyph];
         } else {
            width += spaceWidth;
         }
      }
      return width;
   }

   /**
    * The strip has nine tiles: corners at 0, 2, 6 and 8, top and bottom edges at 1 and 7, left and
    * right edges at 3 and 5, and the centre at 4.
    */
   public final void loadFrameImage() {
      frameImage = Assets.image((byte) 8);
      frameTileW = frameImage.getWidth() / 9;
      frameTileH = frameImage.getHeight();
   }

   /**
    * Sizes a frame around content of the given width and height, centred on screen with offsetY
    * added. Example: width 100, height 50, 8-pixel tiles and offset 0 round 109 to frameW 112 and
    * 69 to frameH 72, giving frameX 8, frameY 44, boxW 103, boxH 53, innerX 14 and innerY 59. The
    * border leaves 4 pixels on the left, 5 on the right, 13 at the top and 6 at the bottom.
    */
   private void layoutFrame(int width, int height, int offsetY) {
      innerW = width;
      innerH = height;
      width += 9;
      height += 19;
      frameW = (width + frameTileW - 1) / frameTileW * frameTileW;
      frameH = (height + frameTileH - 1) / frameTileH * frameTileH;
      boxW = frameW - 4 - 5;
      boxH = frameH - 13 - 6;
      frameX = 128 - frameW + 1 >> 1;
      frameY = (160 - frameH + 1 >> 1) + offsetY;
      boxX = frameX + 4;
      boxY = frameY + 13;
      innerX = boxX + (boxW - innerW + 1 >> 1);
      innerY = boxY + (boxH - innerH + 1 >> 1);
   }

   /**
    * Tiles the frame from frameImage. It does nothing until loadFrameImage has run, or when the
    * frame lies outside the current clip. Each tile is clipped to the caller's clip, and the title
    * is drawn in smallFont on the top border.
    */
   private void drawFrame(int x, int y, int width, int height, String title, Graphics g) {
      if (frameImage != null) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int clipRight = clipX + clipWidth;
         int clipBottom = clipY + clipHeight;
         int cols = width / frameTileW;
         int rows = height / frameTileH;
         int right = x + cols * frameTileW;
         int bottom = y + rows * frameTileH;
         if (x < clipRight && right > clipX && y < clipBottom && bottom > clipY) {
            int lastX = right - frameTileW;
            int lastY = bottom - frameTileH;
            // Offsets of the edge and centre tiles in the frame strip.
            int leftEdge = frameTileW * 3;
            int centre = frameTileW << 2;
            int rightEdge = frameTileW * 5;
            int bottomEdge = frameTileW * 7;
            // Edge tiles run between the corners; the corners are drawn afterwards.
            for (int tx = x + frameTileW; tx <= lastX - frameTileW; tx += frameTileW) {
               g.setClip(clipX, clipY, clipWidth, clipHeight);
               g.clipRect(tx, y, frameTileW, frameTileH);
               g.drawImage(frameImage, tx - frameTileW, y, 20);
               g.setClip(clipX, clipY, clipWidth, clipHeight);
               g.clipRect(tx, lastY, frameTileW, frameTileH);
               g.drawImage(frameImage, tx - bottomEdge, lastY, 20);
            }
            for (int ty = y + frameTileH; ty <= lastY - frameTileH; ty += frameTileH) {
               g.setClip(clipX, clipY, clipWidth, clipHeight);
               g.clipRect(x, ty, frameTileW, frameTileH);
               g.drawImage(frameImage, x - leftEdge, ty, 20);
               g.setClip(clipX, clipY, clipWidth, clipHeight);
               g.clipRect(lastX, ty, frameTileW, frameTileH);
               g.drawImage(frameImage, lastX - rightEdge, ty, 20);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(x, y, frameTileW, frameTileH);
            g.drawImage(frameImage, x, y, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(lastX, y, frameTileW, frameTileH);
            g.drawImage(frameImage, lastX - frameTileW - frameTileW, y, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(x, lastY, frameTileW, frameTileH);
            g.drawImage(frameImage, x - frameTileW * 6, lastY, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(lastX, lastY, frameTileW, frameTileH);
            g.drawImage(frameImage, lastX - (frameTileW << 3), lastY, 20);
            if (title != null) {
               g.setClip(clipX, clipY, clipWidth, clipHeight);
               drawText(g, smallFont, title, x + 5, y + 1, 4, true);
            }
            // The centre fill covers every tile inside the border.
            int fillLeft = x + frameTileW;
            int fillTop = y + frameTileH;
            int fillRight = lastX - frameTileW;
            int fillBottom = lastY - frameTileH;
            for (int ty = fillTop; ty <= fillBottom; ty += frameTileH) {
               for (int tx = fillLeft; tx <= fillRight; tx += frameTileW) {
                  g.setClip(clipX, clipY, clipWidth, clipHeight);
                  g.clipRect(tx, ty, frameTileW, frameTileH);
                  g.drawImage(frameImage, tx - centre, ty, 20);
               }
            }
         }
      }
   }

   // Loading progress bar, shown while assets are still being loaded.
   private static void drawTransition(Graphics g) {
      // The bar image is two halves side by side: the filled width shows its right half and the
      // rest shows its left half. Example: 3 of 10 loaded with barWidth 40 fills 12 pixels.
      if (Assets.loadedCount != Assets.totalCount) {
         Image label = Assets.image((byte) 0);
         Image bar = Assets.image((byte) 1);
         int height = label.getHeight();
         int width = label.getWidth();
         int barWidth = bar.getWidth() / 2;
         int x = 128 - width - barWidth >> 1;
         int y = MathUtil.scaleY(860);
         int filled = Assets.loadedCount * barWidth / Assets.totalCount;
         g.setClip(0, 0, 128, 160);
         g.drawImage(label, x, y, 20);
         int barX = x + width;
         g.setClip(barX, y, filled, height);
         g.drawImage(bar, barX - barWidth, y, 20);
         g.setClip(barX + filled, y, barWidth - filled, height);
         g.drawImage(bar, barX, y, 20);
      }
   }

   /**
    * Loads the header bar and stores the text; drawHeader paints them.
    */
   void setHeader(String text) {
      headerBar = Assets.image((byte) 7);
      headerHeight = headerBar.getHeight();
      headerText = text;
   }

   private void drawHeader(Graphics g) {
      if (headerText != null) {
         g.setClip(0, 0, 128, 160);
         g.drawImage(Assets.image((byte) 7), 64, 0, 17);
         drawText(g, smallFont, headerText, 28, 7, 4, false);
      }
   }

   /**
    * Each frame is a quarter of the image width, ordered left, right, up and down.
    */
   public static void setCursorImage(Image image) {
      cursorImage = image;
      cursorW = image.getWidth() / 4;
      cursorH = cursorImage.getHeight();
   }

   /**
    * Takes arrow centres and stores top-left corners. All four arrows are switched on, so callers
    * clear the ones they don't want afterwards.
    */
   public static void placeArrows(int leftX, int leftY, int rightX, int rightY, int upX, int upY, int downX, int downY) {
      leftArrowX = leftX - (cursorW >> 1);
      leftArrowY = leftY - (cursorH >> 1);
      cursor2X = rightX - (cursorW >> 1);
      cursor2Y = rightY - (cursorH >> 1);
      upArrowX = upX - (cursorW >> 1);
      upArrowY = upY - (cursorH >> 1);
      downArrowX = downX - (cursorW >> 1);
      downArrowY = downY - (cursorH >> 1);
      showDownArrow = true;
      showUpArrow = true;
      showRightArrow = true;
      showLeftArrow = true;
      arrowsEnabled = true;
   }

   public static void drawIndicators(Graphics g) {
      // All arrows blink together, and each is drawn by shifting the strip so that its frame falls
      // inside the arrow's clip.
      if (arrowsEnabled && (RaceGame.frameCount / MathUtil.blinkPeriod & 1) == 0) {
         if (showLeftArrow) {
            g.setClip(leftArrowX, leftArrowY, cursorW, cursorH);
            g.drawImage(cursorImage, leftArrowX, leftArrowY, 20);
         }
         if (showRightArrow) {
            g.setClip(cursor2X, cursor2Y, cursorW, cursorH);
            g.drawImage(cursorImage, cursor2X - cursorW, cursor2Y, 20);
         }
         if (showUpArrow) {
            g.setClip(upArrowX, upArrowY, cursorW, cursorH);
            g.drawImage(cursorImage, upArrowX - cursorW - cursorW, upArrowY, 20);
         }
         if (showDownArrow) {
            g.setClip(downArrowX, downArrowY, cursorW, cursorH);
            g.drawImage(cursorImage, downArrowX - cursorW * 3, downArrowY, 20);
         }
      }
   }

   /**
    * Sets the soft key icons, where -1 means none, and marks both corners for repaint with no
    * pressed time.
    */
   public final void setSoftKeys(int leftIcon, int rightIcon) {
      softKeyImage = Assets.image((byte) 11);
      softKeyWidth = softKeyImage.getWidth() / 4;
      softKeyHeight = softKeyImage.getHeight();
      softKeyIcons[0] = leftIcon;
      setSoftKeyTimer(0, 0);
      softKeyIcons[1] = rightIcon;
      setSoftKeyTimer(1, 0);
   }

   private void drawSoftKeys(Graphics g) {
      drawSoftKey(g, 0, 0);
      drawSoftKey(g, 128 - softKeyWidth, 1);
   }

   /**
    * Draws frame icon * 2 + pressed, anchored bottom-left at the screen bottom. A pressed timer of
    * N shows the pressed frame for N - 1 frames, then marks the key dirty so the normal frame
    * returns.
    */
   private void drawSoftKey(Graphics g, int x, int key) {
      if (softKeyIcons[key] >= 0) {
         int pressed = 0;
         if (softKeyTimers[key] > 0) {
            if (--softKeyTimers[key] > 0) {
               pressed = 1;
            } else {
               softKeyDirty[key] = true;
            }
         }
         if (softKeyDirty[key] || redrawAll) {
            g.setClip(x, 160 - softKeyHeight, softKeyWidth, softKeyHeight);
            drawBuffer(g);
            g.drawImage(softKeyImage, x - ((softKeyIcons[key] << 1) + pressed) * softKeyWidth, 160, 36);
            softKeyDirty[key] = false;
         }
         return;
      }
      // A key with no icon only restores its corner background when it is marked dirty.
      if (softKeyDirty[key]) {
         g.setClip(x, 160 - softKeyHeight, softKeyWidth, softKeyHeight);
         drawBuffer(g);
         softKeyDirty[key] = false;
      }
   }

   public final void startLeftArrow() {
      setSoftKeyTimer(0, MathUtil.pressDuration);
   }

   public final void startRightArrow() {
      setSoftKeyTimer(1, MathUtil.pressDuration);
   }

   private void setSoftKeyTimer(int key, int frames) {
      softKeyTimers[key] = frames;
      softKeyDirty[key] = true;
   }

   /**
    * Loads the item frames, the spinner and the logo, and centres the logo horizontally; the
    * wobble starts at full amplitude with a random phase below 1024.
    */
   public final void loadMenuImages() {
      itemFrames = Assets.image((byte) 4);
      itemFrameWidth = itemFrames.getWidth();
      itemFrameHeight = itemFrames.getHeight() / 5;
      spinnerStrip = Assets.image((byte) 5);
      spinnerFrameWidth = spinnerStrip.getWidth() / 5;
      spinnerFrameHeight = spinnerStrip.getHeight();
      spinnerFrame = 0;
      logoImage = Assets.image((byte) 6);
      logoWidth = logoImage.getWidth();
      logoHeight = logoImage.getHeight();
      logoX = 128 - logoWidth >> 1;
      logoY = logoCenterY - (logoHeight >> 1);
      // The wobble amplitude is in 10-bit fixed-point pixels and decays by step(1024) each
      // frame. At 0 the logo is drawn only on full redraws.
      wobbleAmount = MathUtil.scaleX(300) << 10;
      wobblePhase = RaceGame.randomInt(1024);
   }

   /**
    * Lays out the items in a centred column with gaps of 4 pixels, shrunk so that items plus gaps
    * fit maxListSpan but never below 0. For example, four 20-pixel items need 80 + 12 within the
    * cap, giving gap 4 and stride 24. The option menu also loads the arrow cursor.
    */
   public final void showMenu(String[] items, int selected) {
      menuItems = items;
      itemCount = items.length;
      if (menuItems == GameText.optionItems) {
         setCursorImage(Assets.image((byte) 66));
      }
      selectedItem = selected;
      int itemsHeight = itemFrameHeight * itemCount;
      int gap = Math.max((Math.min(itemsHeight + 4 * (itemCount - 1), maxListSpan) - itemsHeight) / (itemCount - 1), 0);
      int totalHeight = itemsHeight + gap * (itemCount - 1);
      int stride = gap + itemFrameHeight;
      itemY = new int[itemCount];
      itemSlide = new int[itemCount];
      itemSpeed = new int[itemCount];
      int y = menuCenterY - (totalHeight >> 1);
      for (int i = 0; i < itemCount; i++) {
         itemY[i] = y;
         // Item i starts at frame i + 4 and slides down, so the items appear one after another;
         // for example, item 0 starts at 4096 and shows once it drops below that.
         itemSlide[i] = 3072 + (i + 1 << 10);
         itemSpeed[i] = -slideDistance;
         y += stride;
      }
      introTimer = 0;
      updateVolumeArrows();
   }

   public final void releaseMenu() {
      menuItems = null;
      itemSlide = null;
      itemSpeed = null;
      itemY = null;
      itemFrames = null;
      spinnerStrip = null;
      logoImage = null;
   }

   public static void showCursor() {
      setCursorImage(Assets.image((byte) 66));
   }

   public static void hideCursor() {
      cursorImage = null;
   }

   public static void showArrows() {
      setCursorImage(Assets.image((byte) 66));
   }

   public static void hideArrows() {
      cursorImage = null;
   }

   /**
    * Draws the wobbling logo and each menu item. The selected item settles at frame 3 and carries
    * the spinner, while the others slide down to frame 0.
    */
   private void drawMenuItems(Graphics g) {
      boolean blink = Assets.blinkMenuItem;
      if (wobbleAmount == 0) {
         if (redrawAll) {
            drawBuffer(g);
            g.drawImage(logoImage, logoX, logoY, 20);
         }
      } else {
         // amplitude is the wave size before this frame's decay; the partial clip widens by it on
         // both sides to erase the logo's old position.
         int amplitude = wobbleAmount >> 10;
         if (!redrawAll) {
            g.setClip(logoX - amplitude, logoY, logoWidth + amplitude + amplitude, logoHeight);
         }
         wobbleAmount = Math.max(0, wobbleAmount - MathUtil.step(1024));
         drawBuffer(g);
         Image image = logoImage;
         int amount = wobbleAmount >> 10;
         int phase = wobblePhase;
         int width = image.getWidth();
         int height = image.getHeight();
         int baseX = logoX << 10;
         int endY = logoY + height;
         // Draw the logo one row at a time, each shifted along a sine wave.
         if (state.offsetX > 0) {
            int row = logoY;
            while (row < endY) {
               // Each row is shifted by sin(phase) * amount in 10-bit fixed point. phase rises 24
               // per row, and wobblePhase moves back each frame so the wave travels.
               int x = baseX + Trig.sin(phase) * amount >> 10;
               g.setClip(x, row, width, 1);
               g.clipRect(0, row, 128, 1);
               g.drawImage(image, x, logoY, 20);
               row++;
               phase += 24;
            }
         } else {
            int row = logoY;
            while (row < endY) {
               int x = baseX + Trig.sin(phase) * amount >> 10;
               g.setClip(x, row, width, 1);
               g.drawImage(image, x, logoY, 20);
               row++;
               phase += 24;
            }
         }
         wobblePhase -= MathUtil.step(54);
      }
      for (int i = 0; i < itemCount; i++) {
         // Rising items stop at 3072 (frame 3); falling items stop at 3072 if selected and at 0
         // otherwise.
         if (itemSpeed[i] > 0) {
            itemSlide[i] = Math.min(itemSlide[i] + itemSpeed[i], 3072);
         } else if (i == selectedItem) {
            itemSlide[i] = Math.max(itemSlide[i] + itemSpeed[i], 3072);
         } else {
            itemSlide[i] = Math.max(itemSlide[i] + itemSpeed[i], 0);
         }
         // An item is drawn while its itemSlide is above 0, on full redraws, or as the blinking
         // item 2 after the intro.
         if (itemSlide[i] > 0 || redrawAll || blink && i == 2 && introTimer == 0) {
            g.setClip(itemStripX - itemFrameWidth, itemY[i], itemFrameWidth, itemFrameHeight);
            if (!redrawAll && introTimer == 0) {
               drawBuffer(g);
            }
            int frame;
            // Frames 4 and above are not drawn.
            if ((frame = itemSlide[i] >> 10) < 4) {
               if (introTimer > 0) {
                  frame = 5 - (introTimer-- & 1) - 1;
                  if (introTimer == 0) {
                     state.frameReady = true;
                  }
               }
               BitmapFont font = titleFont;
               // The selected item switches to smallFont only once it has fully slid in.
               boolean selected = i == selectedItem && itemSlide[i] == 3072;
               if (selected) {
                  font = smallFont;
               }
               // Anchor 24 puts the frame's right edge at itemStripX, and the strip is shifted up
               // so that frame number frame fills the clip.
               g.drawImage(itemFrames, itemStripX, itemY[i] - frame * itemFrameHeight, 24);
               // The blinking item alternates between titleFont and smallFont, swapping every 10
               // frames, and only when the menu has as many items as GameText.menuItems.
               if (blink && i == 2 && itemCount == GameText.menuItems.length) {
                  if (blinkOn) {
                     drawText(g, titleFont, menuItems[i], textX, itemY[i] + (itemFrameHeight - 9 >> 1), 8, false);
                  } else {
                     drawText(g, smallFont, menuItems[i], textX, itemY[i] + (itemFrameHeight - 9 >> 1), 8, false);
                  }
                  if (RaceGame.frameCount % 10 == 0) {
                     blinkOn = !blinkOn;
                  }
               } else {
                  drawText(g, font, menuItems[i], textX, itemY[i] + (itemFrameHeight - 9 >> 1), 8, false);
               }
               if (selected) {
                  if (menuItems == GameText.optionItems && selectedItem == 1) {
                     drawIndicators(g);
                  }
                  int spinnerX = itemStripX - itemFrameWidth + MathUtil.scaleX(50);
                  int spinnerY = itemY[i] + (itemFrameHeight - spinnerFrameHeight >> 1);
                  g.setClip(spinnerX, spinnerY, spinnerFrameWidth, spinnerFrameHeight);
                  g.drawImage(spinnerStrip, spinnerX - spinnerFrame * spinnerFrameWidth, spinnerY, 20);
                  // The spinner advances through its five frames every other frame.
                  if ((RaceGame.frameCount & 1) == 0) {
                     spinnerFrame = (spinnerFrame + 1) % 5;
                  }
               }
            }
         }
      }
   }

   /**
    * Ignored during the intro. Otherwise the old item starts falling, the selection wraps around,
    * and the new item starts rising from slideDistance.
    */
   public final void selectPrevItem() {
      if (introTimer == 0) {
         itemSpeed[selectedItem] = -slideDistance;
         if (--selectedItem < 0) {
            selectedItem = itemCount - 1;
         }
         itemSlide[selectedItem] = itemSpeed[selectedItem] = slideDistance;
      }
      updateVolumeArrows();
   }

   public final void selectNextItem() {
      if (introTimer == 0) {
         itemSpeed[selectedItem] = -slideDistance;
         if (++selectedItem >= itemCount) {
            selectedItem = 0;
         }
         itemSlide[selectedItem] = itemSpeed[selectedItem] = slideDistance;
      }
      updateVolumeArrows();
   }

   /**
    * For options item 1, the arrows flank the label, and each hides at its volume limit of 10 or
    * 100.
    */
   public final void updateVolumeArrows() {
      if (menuItems == GameText.optionItems && selectedItem == 1) {
         int y = itemY[selectedItem] + (itemFrameHeight >> 1);
         placeArrows(textX - textWidth(smallFont, menuItems[selectedItem]) - cursorW, y, textX + (cursorW >> 1), y, 0, 0, 0, 0);
         showDownArrow = false;
         showUpArrow = false;
         showLeftArrow = RaceGame.sound.volume > 10;
         showRightArrow = RaceGame.sound.volume < 100;
      }
   }

   /**
    * Loads the instruction lines and sizes the panel: as many lines as fit in scaleY(650), as wide
    * as the widest line, with one arrow row above and one below.
    */
   public final void openTextPanel() {
      helpLines = GameText.getInstructionLines();
      scrollArrows = Assets.image((byte) 66);
      scrollArrowWidth = scrollArrows.getWidth() / 4;
      scrollArrowHeight = scrollArrows.getHeight();
      panelScroll = 0;
      panelRows = MathUtil.scaleY(650) / boldFont.lineHeight();
      int widest = 0;
      for (int i = 0; i < helpLines.length; i++) {
         widest = Math.max(widest, textWidth(boldFont, helpLines[i]));
      }
      panelTextWidth = widest;
      panelHeight = panelRows * boldFont.lineHeight() + scrollArrowHeight + scrollArrowHeight;
      layoutFrame(panelTextWidth, panelHeight, 0);
      // The arrows' right edge sits on the screen centre.
      scrollArrowX = 64 - scrollArrowWidth;
      scrollArrowTopY = innerY;
      scrollArrowBottomY = innerY + innerH - scrollArrowHeight;
      textPanelDirty = true;
      textPanelOpen = true;
   }

   public final void closeTextPanel() {
      scrollArrows = null;
      helpLines = null;
      textPanelOpen = false;
   }

   /**
    * Recomputes the layout on each repaint because other screens reuse the shared frame fields.
    */
   private void drawTextPanel(Graphics g) {
      if (textPanelOpen && (redrawAll || textPanelDirty)) {
         drawBuffer(g);
         layoutFrame(panelTextWidth, panelHeight, 0);
         g.setClip(0, 0, 128, 160);
         drawFrame(frameX, frameY, frameW, frameH, GameText.instructionsLabel, g);
         drawLines(g, boldFont, helpLines, panelScroll, panelRows, innerY + scrollArrowHeight);
         if (panelScroll > 0) {
            g.setClip(scrollArrowX, scrollArrowTopY, scrollArrowWidth, scrollArrowHeight);
            g.drawImage(scrollArrows, scrollArrowX - scrollArrowWidth - scrollArrowWidth, scrollArrowTopY, 20);
         }
         // The down arrow shows while lines remain below the panel.
         if (panelScroll + panelRows < helpLines.length) {
            g.setClip(scrollArrowX, scrollArrowBottomY, scrollArrowWidth, scrollArrowHeight);
            g.drawImage(scrollArrows, scrollArrowX - scrollArrowWidth * 3, scrollArrowBottomY, 20);
         }
         textPanelDirty = false;
      }
   }

   public final void scrollPanelUp() {
      if (panelScroll > 0) {
         panelScroll--;
         textPanelDirty = true;
      }
   }

   public final void scrollPanelDown() {
      if (panelScroll + panelRows < helpLines.length) {
         panelScroll++;
         textPanelDirty = true;
      }
   }

   /**
    * Sizes the dialog from the prompt: the width of its first line, one line per "/ln/", spacing,
    * and the buttons. Also forces a full redraw.
    */
   public final void openNotice() {
      buttonStrip = Assets.image((byte) 9);
      buttonWidth = buttonStrip.getWidth() / 4;
      buttonHeight = buttonStrip.getHeight();
      noticeWidth = textWidth(boldFont, GameText.cancelGamePrompt);
      int lineHeight = boldFont.lineHeight();
      String text = GameText.cancelGamePrompt;
      int lines = 1;
      for (int i = 0; i < text.length(); i++) {
         if (text.regionMatches(false, i, "/ln/", 0, 4)) {
            lines++;
            i += 4;
         }
      }
      noticeHeight = lineHeight * lines + MathUtil.scaleY(40) + buttonHeight + 2;
      noticeDirty = true;
      noticeOpen = true;
      redrawAll = true;
   }

   public final void closeNotice() {
      buttonStrip = null;
      noticeOpen = false;
      // A full redraw repaints what the dialog covered.
      redrawAll = true;
   }

   private void drawNotice(Graphics g) {
      if (noticeOpen && (redrawAll || noticeDirty)) {
         // In state -1, the background is restored first when either the blinking item or the
         // press-key prompt is active.
         if (Assets.blinkMenuItem && RaceGame.currentState == -1) {
            drawBuffer(g);
         }
         if (Assets.showPressKey && RaceGame.currentState == -1) {
            drawBuffer(g);
         }
         layoutFrame(noticeWidth, noticeHeight, 0);
         g.setClip(0, 0, 128, 160);
         if (RaceGame.currentState == -1) {
            drawFrame(frameX, frameY, frameW, frameH, GameText.infoTitle, g);
         } else {
            drawFrame(frameX, frameY, frameW, frameH, GameText.warningTitle, g);
         }
         drawText(g, boldFont, GameText.cancelGamePrompt, 64, innerY, 1, false);
         // The buttons sit scaleX(60) on either side of the centre, 2 pixels above the inner
         // bottom.
         int leftX = 64 - MathUtil.scaleX(60) - buttonWidth;
         int rightX = 64 + MathUtil.scaleX(60);
         int y = innerY + innerH - buttonHeight - 2;
         g.setClip(rightX, y, buttonWidth, buttonHeight);
         // toggleState must be 0 or 1. The right button uses frame toggleState and the left
         // uses 2 + (toggleState ^ 1), so exactly one shows as chosen.
         g.drawImage(buttonStrip, rightX - state.toggleState * buttonWidth, y, 20);
         g.setClip(leftX, y, buttonWidth, buttonHeight);
         g.drawImage(buttonStrip, leftX - (state.toggleState ^ 1) * buttonWidth - buttonWidth - buttonWidth, y, 20);
         noticeDirty = false;
      }
   }

   /**
    * Sizes the scanline tables for the image: runLengths holds one entry per sample plus a
    * terminator, and spanX and spanY hold (position, run) pairs. The centre is stored in 16.16.
    */
   public final void setZoomImage(Image image) {
      sourceImage = image;
      sourceW = sourceImage.getWidth();
      sourceH = sourceImage.getHeight();
      runLengths = new int[Math.max(sourceW, sourceH) + 2];
      spanX = new int[sourceW + 2 << 1];
      spanY = new int[sourceH + 2 << 1];
      sourceCenterX = sourceW << 15;
      sourceCenterY = sourceH << 15;
   }

   public final void releaseZoomImage() {
      sourceImage = null;
      spanY = null;
      spanX = null;
      runLengths = null;
   }

   /**
    * Starts at scale 0, where the centre pixel fills the view, and grows by 2048 per frame to
    * 65536 in 32 frames; 65536 % 2048 = 0 makes the steps land exactly on the target.
    */
   public final void startZoomIn() {
      scrollSpeed = Math.abs(2048);
      scrollTarget = 65536;
      scrollPhase = scrollTarget % scrollSpeed;
   }

   /**
    * Rounds the phase toward zero to a multiple of 8192 so that the steps land on 0; for example,
    * 30000 becomes 24576, which reaches 0 in three frames.
    */
   public final void startZoomOut() {
      scrollSpeed = -Math.abs(8192);
      scrollPhase = scrollPhase / scrollSpeed * scrollSpeed;
      scrollTarget = 0;
   }

   // Builds (source position, run) pairs for a scaled line; a negative run repeats one
   // source pixel, and the list ends with -1.
   private void buildScanlines(int start, int step, int count, int[] spans) {
      // The first pass counts how many consecutive samples fall on the same source pixel. Example:
      // start 0, step 0x8000 and count 4 give samples 0, 0.5, 1 and 1.5, so runLengths becomes 2,
      // 2, then the terminator -1.
      int i = 0;
      int run = -1;
      int pos = start;
      int last = -1;
      while (i < count) {
         int src;
         if ((src = pos >> 16) != last) {
            run++;
            runLengths[run] = 1;
            last = src;
         } else {
            runLengths[run]++;
         }
         i++;
         pos += step;
      }
      runLengths[run + 1] = -1;
      int read = 0;
      int write = 0;
      int src = start >> 16;
      int pending = 0;
      int skip = 1;
      int length;
      // The second pass turns the counts into spans: single-sample runs are gathered in pending
      // and written together as a positive span of consecutive source pixels, while longer runs
      // become negative repeat spans.
      do {
         if ((length = runLengths[read++]) > 1) {
            if (pending > 0) {
               spans[write++] = src;
               spans[write++] = pending + 1;
               src += pending;
               pending = 0;
               if (--length > 1) {
                  spans[write++] = src;
                  spans[write++] = -(length - skip);
                  skip = 2;
               } else {
                  pending++;
               }
            } else {
               if (skip > 1) {
                  spans[write++] = src;
                  spans[write++] = 2;
                  src++;
               }
               spans[write++] = src;
               spans[write++] = -(length - skip);
               skip = 2;
            }
         } else if (length == 1) {
            pending++;
         } else {
            if (pending > 0) {
               spans[write++] = src;
               spans[write++] = Math.max(pending, 2);
            }
            // The terminating -1 ends the caller's loop.
            spans[write] = -1;
         }
      } while (length >= 0);
   }
}
