/*
 * Runs a full-screen MIDP game screen. Key callbacks on the event thread set static key flags, and
 * the game thread reads them. Each updateFrame() paces frames at about 33 ms, calls render() and
 * then either handles the pause screen or runs scheduled sounds. render() centres a 128x160 game
 * area on any screen with black borders and draws either the menu view or a scrolling pause
 * message, then flushes. pause() and resume(), also driven by hideNotify() and showNotify(), move
 * state between 0 (stopped), 1 (running) and 2 (paused). clearKeys() resets the key flags whenever
 * play resumes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen
  extends GameCanvas
  implements Runnable
{
  midlet midlet;
  /**
   * Lifecycle state: start() and resume() set 1, pause() sets 2 and stop() sets 0.
   */
  private static int state = 0;
  
  private Thread gameThread = null;
  
  /**
   * Incremented once per updateFrame(), after render().
   */
  public static int frameCount = 0;
  
  static MenuView menu = null;
  
  static SoundPlayer sound = null;
  
  /**
   * Each key flag below is set in a key callback and cleared on release or by clearKeys();
   * soundPending follows the # key and keyStar the * key.
   */
  public static boolean soundPending;
  
  public static boolean keyStar;
  
  public static boolean selectPressed;
  
  public static boolean leftPressed;
  
  public static boolean rightPressed;
  
  public static boolean upPressed;
  
  public static boolean downPressed;
  
  public static boolean softLeftPressed;
  
  public static boolean softRightPressed;
  
  /**
   * The four repeat flags are set only by keyRepeated() and stay set until that direction is
   * released.
   */
  public static boolean keyLeftRepeated;
  
  public static boolean keyRightRepeated;
  
  public static boolean keyUpRepeated;
  
  public static boolean keyDownRepeated;
  
  static long frameStartTime;
  /**
   * Start time of the last frame; updateFrame() waits until 33 ms after it.
   */
  private static long lastTick;
  private Graphics screenGraphics;
  private boolean letterboxed;
  /**
   * -1 until initScreen() first measures the canvas, so the offsets are computed only once.
   */
  private int screenWidth = -1;
  private int screenHeight;
  int offsetX;
  private int offsetY;
  private int gameRight;
  private int gameBottom;
  /**
   * True while the pause screen shows; set in onPause() and cleared only in updateFrame() after
   * fire, so it can outlast state 2.
   */
  private boolean paused;
  /**
   * True only during render()'s flushGraphics() call.
   */
  private boolean flushing;
  private Font font;
  /**
   * Pause message position; textX starts at the right edge and moves left on each paused frame.
   */
  private int textX;
  private int textY;
  private int textWidth;
  
  public GameScreen(midlet midlet)
  {
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
  }
  
  /**
   * Resets all 13 key flags, so a key held across a pause is not still seen as down.
   */
  private static void clearKeys() {
    keyRightRepeated = (keyLeftRepeated = keyUpRepeated = keyDownRepeated = softLeftPressed = softRightPressed = false);
    downPressed = (upPressed = rightPressed = leftPressed = selectPressed = keyStar = soundPending = false);
  }
  
  protected void keyPressed(int keyCode)
  {
    // While paused, only game action 8 (fire) is recorded. updateFrame() uses it to leave the pause
    // screen.
    if (paused) {
      if (getGameAction(keyCode) == 8) {
        selectPressed = true;
      }
    }
    else {
      // Soft keys are matched by key name and return early, so they never also set a direction or
      // fire flag.
      String keyText = getKeyName(keyCode);
      if (keyText.equals("SOFT1")) {
        softLeftPressed = true;
        return;
      }
      if (keyText.equals("SOFT2")) {
        softRightPressed = true;
        return;
      }
      // No return here, so the same press may also set a direction or fire flag.
      switch (keyCode) {
      case KEY_POUND:
        soundPending = true;
        break;
      case KEY_STAR:
        keyStar = true;
      }
      
      // Canvas game actions: 5 RIGHT, 2 LEFT, 1 UP, 6 DOWN, 8 FIRE.
      switch (getGameAction(keyCode)) {
      case 5: 
        rightPressed = true;
        return;
      case 2: 
        leftPressed = true;
        return;
      case 1: 
        upPressed = true;
        return;
      case 6: 
        downPressed = true;
        return;
      case 8: 
        selectPressed = true;
      }
      
    }
  }
  
  /**
   * Marks auto-repeat for the four directions only; soft keys and fire are ignored, and nothing
   * here clears a flag.
   */
  protected void keyRepeated(int keyCode) {
    String keyText = getKeyName(keyCode);
    if (keyText.equals("SOFT1"))
      return;
    if (keyText.equals("SOFT2"))
      return;
    switch (getGameAction(keyCode)) {
    case 5: 
      keyRightRepeated = true;
      return;
    case 2: 
      keyLeftRepeated = true;
      return;
    case 1: 
      keyUpRepeated = true;
      return;
    case 6: 
      keyDownRepeated = true;
      return;
    case 8: 
      return;
    }
  }
  

  protected void keyReleased(int keyCode)
  {
    String keyText = getKeyName(keyCode);
    if (keyText.equals("SOFT1")) {
      softLeftPressed = false;
      return;
    }
    if (keyText.equals("SOFT2")) {
      softRightPressed = false;
      return;
    }
    switch (keyCode) {
    case KEY_POUND:
      soundPending = false;
      break;
    case KEY_STAR:
      keyStar = false;
    }
    
    // A release clears both the pressed and the repeated flag of that direction.
    switch (getGameAction(keyCode)) {
    case 5: 
      rightPressed = false;
      keyRightRepeated = false;
      return;
    case 2: 
      leftPressed = false;
      keyLeftRepeated = false;
      return;
    case 1: 
      upPressed = false;
      keyUpRepeated = false;
      return;
    case 6: 
      downPressed = false;
      keyDownRepeated = false;
      return;
    case 8: 
      selectPressed = false;
    }
    
  }
  

  public final void start()
  {
    // Both timers start now, so the first updateFrame() waits about a full 33 ms frame.
    lastTick = frameStartTime = System.currentTimeMillis();
    gameThread = new Thread(this);
    // state is set before the thread starts, so the new thread sees it as running.
    state = 1;
    gameThread.start();
  }
  
  public synchronized void hideNotify() {
    pause();
  }
  
  public synchronized void showNotify() {
    resume();
  }
  
  public final synchronized void pause() {
    // Repeated calls, such as hideNotify() after pause(), run onPause() only once.
    if (state != 2) {
      state = 2;
      onPause();
    }
  }
  
  public final synchronized void resume() {
    // onResume() runs before state changes, and also when resuming from state 0.
    if (state != 1) {
      onResume();
      state = 1;
    }
    // Wakes the loop if it is waiting in updateFrame().
    notifyAll();
  }
  
  private synchronized void onPause() {
    if (sound != null) {
      sound.stopPlayer(sound.currentSound);
    }
    if (menu != null) {
      MenuView.redrawAll = true;
      if (RaceGame.currentState == 4) {
        menu.selectionChanged = true;
      }
    }
    
    // Small plain system font; the message is centred in the 160-pixel height and starts just past
    // the right edge at x 128.
    font = Font.getFont(0, 0, 8);
    textY = (160 - font.getHeight() >> 1);
    textX = 128;
    textWidth = font.stringWidth(GameText.pausedMessage);
    paused = true;
  }
  
  private synchronized void onResume() {
    // Stores a fresh Graphics; the offsets from the first measurement are kept.
    initScreen(getGraphics());
    clearKeys();
    // When the pause screen is up, the menu is resumed later by updateFrame(), after fire is pressed.
    if ((sound != null) && (!paused)) {
      sound.replay();
    }
    if (menu != null)
      MenuView.redrawAll = true;
  }
  
  public synchronized void stop() {
    state = 0;
    gameThread = null;
    if (sound != null) {
      sound.stopAndClear();
    }
  }
  
  /**
   * Stores what must outlive the MIDlet. The base has nothing to store.
   */
  public void saveSettings() {
  }
  
  public void updateFrame(boolean useSleep) {
    // Time left in the 33 ms frame: last tick at 1000 and now 1020 gives 13 ms; at 0 or less the
    // frame is late and the thread only yields.
    long sleepTime = lastTick - System.currentTimeMillis() + 33L;
    if (sleepTime > 0L) {
      try {
        synchronized (this) {
          // Waiting on this monitor lets resume()'s notifyAll() end the wait early.
          wait(sleepTime);
        }
      } catch (Exception ex) {
      }
      
    } else {
      Thread.yield();
    }
    
    lastTick = System.currentTimeMillis();
    render();
    frameCount += 1;
    
    if (paused) {
      if (selectPressed) {
        // wait up to a second for the fire key to be released
        long deadline = System.currentTimeMillis() + 1000L;
        // keyReleased() clears selectPressed on the event thread, which ends this loop before the
        // deadline.
        do {
          try {
            synchronized (this) {
              wait(50L);
            }
          } catch (Exception ex) {
          }
        }
        while ((selectPressed) && (System.currentTimeMillis() < deadline));
        // Leaves the pause screen: the font is released, a full redraw is requested, sound
        // restarts and the key flags are reset.
        selectPressed = false;
        font = null;
        paused = false;
        MenuView.redrawAll = true;
        if (sound != null) {
          sound.replay();
        }
        clearKeys();
        if (menu != null) {
          MenuView.redrawAll = true;
        }
      }
    }
    else if (sound != null) {
      // Scheduled sounds run only while the pause screen is not shown.
      sound.runScheduled();
    }
  }
  

  private void initScreen(Graphics g)
  {
    screenGraphics = g;
    if (screenWidth == -1) {
      screenWidth = getWidth();
      screenHeight = getHeight();
      // Centres the 128x160 game area. A 240x320 screen gives offsets 56 and 80.
      offsetX = screenWidth - 128 >> 1;
      offsetY = screenHeight - 160 >> 1;
      gameRight = (offsetX + 128);
      gameBottom = (offsetY + 160);
      // On an exact 128x160 screen both offsets are 0, so no borders are drawn and no translation
      // is applied.
      letterboxed = ((offsetX != 0) || (offsetY != 0));
    }
  }
  
  /**
   * Shows the buffer; any repaint but the flush also marks a full redraw. Drawing itself happens in
   * render() on the game thread.
   */
  public synchronized void paint(Graphics g) {
    // MicroEmulator's flushGraphics() shows the off-screen buffer through paint(); only the other
    // repaints mark a full redraw.
    super.paint(g);
    if (menu != null && !flushing) {
      MenuView.redrawAll = true;
    }
  }
  
  public final void render() {
    if ((menu == null) || (!isShown())) {
      return;
    }
    
    // render() can run before onResume() has stored a Graphics.
    if (screenGraphics == null)
      initScreen(getGraphics());
    if (letterboxed) {
      if (MenuView.redrawAll) {
        // Removes any translation so the top, bottom, left and right border strips are drawn in
        // screen coordinates around the game area.
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, offsetY);
        screenGraphics.fillRect(0, gameBottom, screenWidth, screenHeight - gameBottom);
        
        // scaleY(1000) is 160, so the side borders cover the game height.
        screenGraphics.fillRect(0, offsetY, offsetX, MathUtil.scaleY(1000));
        screenGraphics.fillRect(gameRight, offsetY, screenWidth - gameRight, MathUtil.scaleY(1000));
        
        screenGraphics.translate(offsetX, offsetY);
      } else {
        // Sets the translation absolutely to the game offset, so repeated frames don't add up
        // offsets.
        screenGraphics.translate(-screenGraphics.getTranslateX() + offsetX, -screenGraphics.getTranslateY() + offsetY);
      }
    }
    if (!paused) {
      // Clipping to the game area keeps the menu from drawing over the borders.
      screenGraphics.setClip(0, 0, 128, MathUtil.scaleY(1000));
      menu.paint(screenGraphics);
    }
    else {
      Graphics g = screenGraphics;
      g.setClip(0, 0, 128, 160);
      // The message is drawn twice, first in black 2 pixels down and right as a shadow, then in a
      // second colour on top; anchor 20 is TOP|LEFT.
      g.setColor(5267584);
      g.fillRect(0, 0, 128, 160);
      g.setColor(0, 0, 0);
      g.drawString(GameText.pausedMessage, textX + 2, textY + 2, 20);
      g.setColor(16316664);
      g.drawString(GameText.pausedMessage, textX, textY, 20);
      // scroll the pause message to the left and wrap around
      textX -= MathUtil.scaleX(10) + 1;
      if (textX < -textWidth) {
        textX = 128;
      }
    }
    // flushing tells paint() that this repaint is the buffer flush, so it requests no further full
    // redraw.
    flushing = true;
    flushGraphics();
    flushing = false;
  }
}
