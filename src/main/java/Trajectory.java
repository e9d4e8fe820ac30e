/*
 * Draws one connector that joins two entries 23 pixels apart into one exit in the next column. The
 * six points run from the two starts to a vertical at spreadX, down or up to the exit height, then
 * on to the column end. The constructor fixes the points in map coordinates and sets the bounds.
 * It also picks one of three variants from the scores. paint() shifts by the map scroll and draws
 * thin lines, or one branch as 3-pixel bars.
 */
import javax.microedition.lcdui.Graphics;

public final class Trajectory extends MapNode
{
  private int variant;
  private int[] xs = new int[] { MenuView.linkStub, MenuView.linkStub, 0, 0, 0, MenuView.nodeGap - MenuView.linkStub };
  private int[] ys = new int[] { 0, 23, 0, 23, 0, 0 };
  private int xSpan1;
  private int minYa;
  private int ySpan1;
  private int xSpan2;
  private int xSpan3;
  private int minYb;
  private int ySpan2;
  private int xSpan4;
  private boolean evenSide;
  
  public Trajectory(int baseX, int baseY, int index, int count, boolean forward, int winnerTeam, int teamId, int scoreA, int scoreB) {
    // Even and odd indices get different line colours in paint().
    evenSide = ((index & 0x1) == 0);
    // Spacing is 0 when count is 4..7, and the vertical then sits at mid-span. For count 8 it is
    // 1, and index 1 lands a full linkSpan from linkMargin.
    int spacing = count / 4 - 1;
    int baseSpread = MenuView.linkMargin;
    int spreadX = spacing == 0 ? baseSpread + (MenuView.linkSpan >> 1) : baseSpread + MenuView.linkSpan / spacing * index;
    xs[2] = (this.xs[3] = spreadX);
    xs[4] = spreadX;
    // Exit height grows by 23 per row pair and 28 per gap: index 0 gives 23, index 1 gives 51 and
    // index 2 gives 74.
    ys[4] = (ys[5] = 23 * ((index >> 1) + 1) + 28 * ((index + 1 >> 1)));
    for (int i = 0; i < xs.length; i++) {
      xs[i] += baseX;
      if (forward) {
        ys[i] += baseY;
      } else {
        // Reversed paths flip y inside the row pair, so point 0 lands at baseY + 23 and point 1 at
        // baseY.
        ys[i] = (baseY + 23 - ys[i]);
      }
    }
    left = baseX;
    top = Math.min(ys[0], ys[5]);
    right = (left + MenuView.nodeGap);
    bottom = Math.max(ys[0], ys[5]);
    // Bar extents are computed once: variant 0 uses the first four and variant 1 the last four.
    xSpan1 = (xs[2] - xs[0]);
    minYa = Math.min(ys[2], ys[4]);
    ySpan1 = Math.abs(ys[4] - ys[2]);
    xSpan2 = (xs[5] - xs[4]);
    xSpan3 = (xs[3] - xs[1]);
    minYb = Math.min(ys[3], ys[4]);
    ySpan2 = Math.abs(ys[4] - ys[3]);
    xSpan4 = (xs[5] - xs[4]);
    // A player win with scoreA above scoreB picks 0 forward and 1 reversed; teamId losing picks
    // the opposite; any other case draws no bars.
    if ((winnerTeam == RaceGame.playerTeam) && (scoreA > scoreB)) {
      variant = (forward ? 0 : 1);
    } else if ((teamId == RaceGame.playerTeam) && (scoreA < scoreB)) {
      variant = (forward ? 1 : 0);
    } else {
      variant = 2;
    }
  }
  
  public final void paint(Graphics g)
  {
    // Subtracting the map scroll turns map points into screen coordinates.
    int x = -MenuView.mapX;
    int y = -MenuView.mapY;
    if (evenSide) {
      g.setColor(9389366);
    } else
      g.setColor(3556751);
    switch (variant) {
    case 0: 
      g.drawLine(xs[1] + x, ys[1] + y, xs[3] + x, ys[3] + y);
      g.setColor(16711680);
      // Bars are 3 pixels thick, centred on the line by the -1 offset.
      g.fillRect(xs[0] + x, ys[0] + y - 1, xSpan1, 3);
      g.fillRect(xs[2] + x - 1, minYa + y, 3, ySpan1);
      g.fillRect(xs[4] + x, ys[4] + y - 1, xSpan2, 3);
      break;
    case 1: 
      g.drawLine(xs[0] + x, ys[0] + y, xs[2] + x, ys[2] + y);
      g.drawLine(xs[2] + x, ys[2] + y, xs[3] + x, ys[3] + y);
      g.setColor(16711680);
      g.fillRect(xs[1] + x, ys[1] + y - 1, xSpan3, 3);
      g.fillRect(xs[3] + x - 1, minYb + y, 3, ySpan2);
      g.fillRect(xs[4] + x, ys[4] + y - 1, xSpan4, 3);
      break;
    case 2: 
      g.drawLine(xs[0] + x, ys[0] + y, xs[2] + x, ys[2] + y);
      g.drawLine(xs[1] + x, ys[1] + y, xs[3] + x, ys[3] + y);
      g.drawLine(xs[2] + x, ys[2] + y, xs[4] + x, ys[4] + y);
      g.drawLine(xs[4] + x, ys[4] + y, xs[5] + x, ys[5] + y);
    }
  }
}
