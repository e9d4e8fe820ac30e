import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite extends Actor {
	
	Image image;
	
	int width;
	int height;
	

	/**
	 * x and y become the top-left corner on screen; z is stored as is.
	 */
	public ImageSprite(int x, int y, int z, Image i) {
		
		offsetX = x;
		offsetY = y;
		offsetZ = z;
		
		image = i;
		
		width = image.getWidth();
		height = image.getHeight();
	}
	public void draw(Graphics graphics) {
		
		// The clip is limited to the image bounds before drawing.
		graphics.setClip(offsetX, offsetY, width, height);
		graphics.drawImage(image, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
		
	}

}
