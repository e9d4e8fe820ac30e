/*
 * Draws one map entry as two team images stacked in a column, one near the node's top and one just
 * above levelHeight, both centred on the same x. The constructor fixes positions, picks which
 * image gets the marker image and, for the current round, makes the player's image blink, gives
 * this node focus and records the other team as opponent. paint shifts everything by the map
 * scroll offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlinkSprite extends MapNode {

    private boolean blinkFirst = false;
    private boolean blinkSecond = false;
    private boolean hasOverlayFirst = false;
    private boolean hasOverlaySecond = false;
    private int firstX;
    private int firstY;
    private int secondY;
    private Image imageFirst;
    private Image imageSecond;

    public BlinkSprite(int startX, int startY, int levelHeight, int mode,
                       int typeIdFirst, int typeIdSecond, int mapStateFirst, int mapStateSecond) {
        this.left = startX;
        this.top = startY;
        // The sprite is 26 wide, so firstX (left + 13) is its horizontal centre.
        this.right = this.left + 26;
        this.bottom = levelHeight;
        this.imageFirst = Assets.image((byte) (typeIdFirst + 15));
        this.imageSecond = Assets.image((byte) (typeIdSecond + 15));
        this.firstX = this.left + 13;
        this.firstY = this.top + 9;
        this.secondY = levelHeight - 9;

        // The marker goes on the side with the smaller map state; equal states put no marker on
        // either side.
        if (mapStateFirst < mapStateSecond) {
            this.hasOverlayFirst = true;
        } else if (mapStateFirst > mapStateSecond) {
            this.hasOverlaySecond = true;
        }

        // If the player's team is on neither side, nothing blinks and focus and opponent stay
        // unchanged.
        if (mode == LevelData.currentRound) {
            if (typeIdFirst == RaceGame.playerTeam) {
                this.blinkFirst = true;
                MenuView.focusNode = this;
                RaceGame.opponentTeam = typeIdSecond;
            } else if (typeIdSecond == RaceGame.playerTeam) {
                this.blinkSecond = true;
                MenuView.focusNode = this;
                RaceGame.opponentTeam = typeIdFirst;
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        int screenX = this.firstX - MenuView.mapX;
        int cameraOffset = -MenuView.mapY;

        // Draw first image with blinking
        if (!this.blinkFirst || (RaceGame.frameCount / MathUtil.blinkPeriod & 1) == 0) {
            // Anchor 3 is HCENTER|VCENTER, so the given point is the image centre.
            g.drawImage(this.imageFirst, screenX, this.firstY + cameraOffset, 3);
            if (this.hasOverlayFirst) {
                g.drawImage(Assets.image((byte) 48), screenX, this.firstY + cameraOffset, 3);
            }
        }

        // Draw second image with blinking
        if (!this.blinkSecond || (RaceGame.frameCount / MathUtil.blinkPeriod & 1) == 0) {
            g.drawImage(this.imageSecond, screenX, this.secondY + cameraOffset, 3);
            if (this.hasOverlaySecond) {
                g.drawImage(Assets.image((byte) 48), screenX, this.secondY + cameraOffset, 3);
            }
        }
    }
}
