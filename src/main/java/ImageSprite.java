/*
 * Draws an image with its top-left corner at actorX and actorY, clipped to the image's own size;
 * actorZ is stored but never read by draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite extends Sprite {
	
	Image image;
	
	int width;
	int height;
	

	public ImageSprite(int x, int y, int z, Image i) {
		
		actorX = x;
		actorY = y;
		actorZ = z;
		
		image = i;
		
		width = image.getWidth();
		height = image.getHeight();
	}
	public void draw(Graphics graphics) {
		
		graphics.setClip(actorX, actorY, width, height);
		graphics.drawImage(image, actorX, actorY, Graphics.LEFT | Graphics.TOP);
		
	}

}
