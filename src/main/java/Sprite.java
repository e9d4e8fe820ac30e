import javax.microedition.lcdui.Graphics;

/**
 * Something a scene draws. actorZ is the world depth the scene sorts by, the farthest first.
 */
public abstract class Sprite {
    /**
     * SpriteAnimation reads X and Y as fixed point with 10 fraction bits.
     */
    int actorX;
    int actorY;
    int actorZ;

    public abstract void draw(Graphics g);
}
