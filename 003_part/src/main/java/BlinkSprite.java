import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite holding two images in one column: the first at the top, offset by 9 from startY, and the
 * second 9 above levelHeight. Either image can blink or take an overlay.
 */
public final class BlinkSprite extends SpriteBase {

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
        this.x = startX;
        this.y = startY;
        // The sprite is 26 wide, so firstX (x + 13) is its horizontal centre.
        this.right = this.x + 26;
        this.bottom = levelHeight;
        this.imageFirst = ImageLoader.getImage((byte) (typeIdFirst + 15));
        this.imageSecond = ImageLoader.getImage((byte) (typeIdSecond + 15));
        this.firstX = this.x + 13;
        this.firstY = this.y + 9;
        this.secondY = levelHeight - 9;

        // Only the side with the lower map state gets the overlay. Equal states give neither side
        // one.
        if (mapStateFirst < mapStateSecond) {
            this.hasOverlayFirst = true;
        } else if (mapStateFirst > mapStateSecond) {
            this.hasOverlaySecond = true;
        }

        if (mode == Config.activeMode) {
            // The first id is checked first, so if both ids equal the selected one, only the first
            // blinks. The other id becomes the paired one.
            if (typeIdFirst == GameState.selectedTypeId) {
                this.blinkFirst = true;
                Camera.focusSprite = this;
                GameState.pairedTypeId = typeIdSecond;
            } else if (typeIdSecond == GameState.selectedTypeId) {
                this.blinkSecond = true;
                Camera.focusSprite = this;
                GameState.pairedTypeId = typeIdFirst;
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        int screenX = this.firstX - Camera.scrollX;
        int cameraOffset = -Camera.scrollY;

        // Draw first image with blinking
        if (!this.blinkFirst || (GameState.frameCounter / Timer.blinkPeriod & 1) == 0) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the stored point.
            g.drawImage(this.imageFirst, screenX, this.firstY + cameraOffset, 3);
            if (this.hasOverlayFirst) {
                g.drawImage(ImageLoader.getImage((byte) 48), screenX, this.firstY + cameraOffset, 3);
            }
        }

        // Draw second image with blinking
        if (!this.blinkSecond || (GameState.frameCounter / Timer.blinkPeriod & 1) == 0) {
            g.drawImage(this.imageSecond, screenX, this.secondY + cameraOffset, 3);
            if (this.hasOverlaySecond) {
                g.drawImage(ImageLoader.getImage((byte) 48), screenX, this.secondY + cameraOffset, 3);
            }
        }
    }
}
