import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs the game loop on its own thread. Key state lives in static flags. State 0 means stopped, 1
 * running and 2 paused.
 */
public abstract class GameScreen
  extends GameCanvas
  implements Runnable
{
  midlet midlet;
  private static int state = 0;
  
  private Thread gameThread = null;
  
  public static int frameCount = 0;
  
  static Match match = null;
  
  static Menu menu = null;
  
  public static boolean keyHash;
  
  public static boolean keyStar;
  
  public static boolean keyFire;
  
  public static boolean keyLeft;
  
  public static boolean keyRight;
  
  public static boolean keyUp;
  
  public static boolean keyDown;
  
  public static boolean keySoft1;
  
  public static boolean keySoft2;
  
  public static boolean keyLeftRepeated;
  
  public static boolean keyRightRepeated;
  
  public static boolean keyUpRepeated;
  
  public static boolean keyDownRepeated;
  
  static long frameStartTime;
  private static long lastTick;
  private Graphics screenGraphics;
  private boolean letterboxed;
  private int screenWidth = -1;
  private int screenHeight;
  int offsetX;
  private int offsetY;
  private int gameRight;
  private int gameBottom;
  private boolean paused;
  private Font font;
  private int textX;
  private int textY;
  private int textWidth;
  
  public GameScreen(midlet midlet)
  {
    // Passing false keeps keyPressed and keyReleased callbacks coming while GameCanvas is used.
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
  }
  
  /**
   * Called on resume and unpause, so keys held while pausing don't stay set.
   */
  private static void clearKeys() {
    keyRightRepeated = (keyLeftRepeated = keyUpRepeated = keyDownRepeated = keySoft1 = keySoft2 = false);
    keyDown = (keyUp = keyRight = keyLeft = keyFire = keyStar = keyHash = false);
  }
  
  protected void keyPressed(int keyCode)
  {
    // While paused, only game action 8 (fire) is recorded. tick() uses it to leave the pause
    // screen.
    if (paused) {
      if (getGameAction(keyCode) == 8) {
        keyFire = true;
      }
    }
    else {
      String keyText = getKeyName(keyCode);
      if (keyText.equals("SOFT1")) {
        keySoft1 = true;
        return;
      }
      if (keyText.equals("SOFT2")) {
        keySoft2 = true;
        return;
      }
      // Codes 35 and 42 are the '#' and '*' keys. No return here, so the same press may also set a
      // direction or fire flag.
      switch (keyCode) {
      case 35: 
        keyHash = true;
        break;
      case 42: 
        keyStar = true;
      }
      
      switch (getGameAction(keyCode)) {
      case 5: 
        keyRight = true;
        return;
      case 2: 
        keyLeft = true;
        return;
      case 1: 
        keyUp = true;
        return;
      case 6: 
        keyDown = true;
        return;
      case 8: 
        keyFire = true;
      }
      
    }
  }
  
  /**
   * Repeat flags are cleared only by keyReleased or clearKeys.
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
      keySoft1 = false;
      return;
    }
    if (keyText.equals("SOFT2")) {
      keySoft2 = false;
      return;
    }
    switch (keyCode) {
    case 35: 
      keyHash = false;
      break;
    case 42: 
      keyStar = false;
    }
    
    switch (getGameAction(keyCode)) {
    case 5: 
      keyRight = false;
      keyRightRepeated = false;
      return;
    case 2: 
      keyLeft = false;
      keyLeftRepeated = false;
      return;
    case 1: 
      keyUp = false;
      keyUpRepeated = false;
      return;
    case 6: 
      keyDown = false;
      keyDownRepeated = false;
      return;
    case 8: 
      keyFire = false;
    }
    
  }
  

  public final void start()
  {
    lastTick = frameStartTime = System.currentTimeMillis();
    gameThread = new Thread(this);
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
    if (state != 2) {
      state = 2;
      onPause();
    }
  }
  
  public final synchronized void resume() {
    if (state != 1) {
      onResume();
      state = 1;
    }
    // Wakes the loop if it is waiting in tick().
    notifyAll();
  }
  
  private synchronized void onPause() {
    if (menu != null) {
      Menu currentMenu = menu;
      currentMenu.suspend(currentMenu.current);
    }
    if (match != null) {
      Match.redrawAll = true;
      if (Game.state == 4) {
        match.pauseRequested = true;
      }
    }
    
    font = Font.getFont(0, 0, 8);
    // The message is centred vertically and starts just past the right edge.
    textY = (205 - font.getHeight() >> 1);
    textX = 176;
    textWidth = font.stringWidth(Texts.pauseMessage);
    paused = true;
  }
  
  private synchronized void onResume() {
    initScreen(getGraphics());
    clearKeys();
    // When the pause screen is up, the menu is resumed later by tick(), after fire is pressed.
    if ((menu != null) && (!paused)) {
      menu.resume();
    }
    if (match != null)
      Match.redrawAll = true;
  }
  
  public synchronized void stop() {
    state = 0;
    gameThread = null;
    if (menu != null) {
      menu.close();
    }
  }
  
  public void tick(boolean useSleep) {
    menu.update();
    
    // Frames are paced to 33 ms. If the last tick was 10 ms ago, the wait is 23 ms.
    long sleepTime = lastTick - System.currentTimeMillis() + 33L;
    if (sleepTime > 0L) {
      try {
        synchronized (this) {
          // wait() rather than sleep(), so notifyAll() in resume() can end it early.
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
      if (keyFire) {
        // wait up to a second for the fire key to be released
        long deadline = System.currentTimeMillis() + 1000L;
        do {
          try {
            synchronized (this) {
              wait(50L);
            }
          } catch (Exception ex) {
          }
        }
        while ((keyFire) && (System.currentTimeMillis() < deadline));
        // Cleared even after the one-second timeout, so a key still held doesn't count again.
        keyFire = false;
        font = null;
        paused = false;
        Match.redrawAll = true;
        if (menu != null) {
          menu.resume();
        }
        clearKeys();
        if (menu != null) {
          menu.resume();
        }
        if (match != null) {
          Match.redrawAll = true;
        }
      }
    }
    else if (menu != null) {
      menu.update();
    }
  }
  

  private void initScreen(Graphics g)
  {
    screenGraphics = g;
    // Layout is computed on the first call only.
    if (screenWidth == -1) {
      screenWidth = getWidth();
      screenHeight = getHeight();
      // Centres the 176x205 game area. A 240x320 screen gives offsets 32 and 57.
      offsetX = screenWidth - 176 >> 1;
      offsetY = screenHeight - 205 >> 1;
      gameRight = (offsetX + 176);
      gameBottom = (offsetY + 205);
      letterboxed = ((offsetX != 0) || (offsetY != 0));
    }
  }
  
  /**
   * Only marks a full redraw. Drawing itself happens in render() on the game thread.
   */
  public synchronized void paint(Graphics g) {
    if (match != null) {
      Match.redrawAll = true;
    }
  }
  
  public final void render() {
    if ((match == null) || (!isShown())) {
      return;
    }
    
    if (screenGraphics == null)
      initScreen(getGraphics());
    if (letterboxed) {
      if (Match.redrawAll) {
        // Translation is cumulative, so it goes back to the absolute origin before the black
        // borders are painted.
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, offsetY);
        screenGraphics.fillRect(0, gameBottom, screenWidth, screenHeight - gameBottom);
        
        // scaleToHeight(1000) is 205, so the side borders cover the game height.
        screenGraphics.fillRect(0, offsetY, offsetX, Timer.scaleToHeight(1000));
        screenGraphics.fillRect(gameRight, offsetY, screenWidth - gameRight, Timer.scaleToHeight(1000));
        
        screenGraphics.translate(offsetX, offsetY);
      } else {
        // Resets the translation and applies the offset in one call.
        screenGraphics.translate(-screenGraphics.getTranslateX() + offsetX, -screenGraphics.getTranslateY() + offsetY);
      }
    }
    if (!paused) {
      screenGraphics.setClip(0, 0, 176, Timer.scaleToHeight(1000));
      match.draw(screenGraphics);
    }
    else {
      Graphics g = screenGraphics;
      g.setClip(0, 0, 176, 205);
      g.setColor(5267584);
      g.fillRect(0, 0, 176, 205);
      g.setColor(0, 0, 0);
      g.drawString(Texts.pauseMessage, textX + 2, textY + 2, 20);
      g.setColor(16316664);
      g.drawString(Texts.pauseMessage, textX, textY, 20);
      // scroll the pause message to the left and wrap around
      textX -= (Timer.scaleToWidth(10) + 1) / 1;
      if (textX < -textWidth) {
        textX = 176;
      }
    }
    flushGraphics();
  }
}
