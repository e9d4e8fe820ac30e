/**
 * Holds static lookup tables and integer helpers: resource names listed by index, tuning
 * constants, column layouts, and conversions from a 0..1000 unit range to the 128x160 game area.
 * Every member is static, so the class is used without instances.
 */
public final class MathUtil
{
  static String[] imageNames = { "", "loading2", "", "bg", "menu", "balonm", "", "header", 
    "win", "", "selector", "", "tabla", "numeros", "winner", "s1", 
    "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "s10", "s11", 
    "s12", "s13", "s14", "s15", "s16", "s17", "s18", "s19", "s20", 
    "s21", "s22", "s23", "s24", "s25", "s26", "s27", "s28", "s29", 
    "s30", "s31", "s32", "svacio", "x", "bg1", "publico", "bg2", 
    "mup", "mdowna", "mdownb", "spor1", "balon", "sbalon", "red", 
    "palo", "larguero", "porteria", "balone", "puntoe", "fuerza", 
    "indi", "indi2" };
  

  /**
   * MIDI sound files by sound index; some names repeat, so two indices can play the same file.
   */
  static final String[] soundFiles = { "splash.mid", "menu.mid", "win.mid", "lose.mid", "champion.mid", "tiro1.mid", "tiro1.mid", "parada1.mid", "parada1.mid", "poste.mid", "gente1.mid", "gente1.mid", "silbato.mid", "gol.mid", "fallo.mid" };
  

  static final int arrowStep = 20;
  

  static final int curveStep = 10;
  

  static final int powerStep = 5;
  

  static final int carouselStep = 6;
  

  static final int blinkPeriod = 6;
  

  static final int pressDuration = 5;
  

  /**
   * squadAligns and squadWidths pair by column, seven columns each; tableAligns and tableWidths do
   * the same for three.
   */
  static final int[] squadAligns = { 8, 4, 4, 8, 8, 8, 8 };
  

  static final int scrollStep = 4;
  

  static final int[] squadWidths = { 2, 10, 3, 3, 3, 3, 3 };
  

  static final int[] tableAligns = { 8, 4, 4 };
  

  static final int[] tableWidths = { 2, 9, 9 };
  

  /**
   * dataNames and dataSizes are parallel arrays of 14 entries, one size for the name at the same
   * index.
   */
  public static final String[] dataNames = { "lfont", "sfont", "lfontw", "sfontw", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "pheader", "pend" };
  

  public static final short[] dataSizes = { 988, 458, 221, 221, 84, 72, 18, 462, 189, 48, 9, 12, 253, 12 };
  
  /**
   * ticks() and step() multiply by 100 and then divide by 100, so they return the input while
   * n*100 fits in an int; step(768) is 768.
   */
  public static int ticks(int n)
  {
    return n * 100 / 100;
  }
  
  public static int step(int millis)
  {
    return millis * 100 / 100;
  }
  
  /**
   * Maps 0..1000 units to 0..128 pixels. For example, 500 gives 64 and 10 gives 1.
   */
  public static int scaleX(int units)
  {
    return units * 128 / 1000;
  }
  
  /**
   * Maps 0..1000 units to 0..160 pixels, so 1000 gives the full 160-pixel height.
   */
  public static int scaleY(int units)
  {
    return units * 160 / 1000;
  }
  

  /**
   * Same mapping as scaleX(): 1000 units give 128 and 250 give 32.
   */
  public static int scale(int units)
  {
    return units * 128 / 1000;
  }
}
