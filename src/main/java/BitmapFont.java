/*
 * Works out where each glyph sits in a font sheet from the list of glyph widths, so text can be
 * cut from it.
 */
import javax.microedition.lcdui.Image;

// フォントイメージのグリフ配置
public final class BitmapFont
{
	Image image;
	char firstChar;
	int glyphCount;
	public int lineHeight;
	private byte padding;
	byte advances[];
	byte offsetX[];
	byte offsetY[];

	/**
	 * sep is not stored, and firstChar is always '!'.
	 */
	public BitmapFont(Image imgFont, char sep, byte[] widthList, int lh)
	{
		padding = 1;
		try {
			image = imgFont;
			firstChar = '!';
			glyphCount = widthList.length - 1;
			lineHeight = lh;
			advances = widthList;
			offsetX = new byte[glyphCount];
			offsetY = new byte[glyphCount];
			int w = imgFont.getWidth();
			int x = 0;
			int y = 0;
			for (int i = 0; i < glyphCount; i++) {
				// Glyphs fill rows left to right and wrap when the next would cross the image
				// width. Widths 8, 8 on a 12-pixel image put the second glyph at x 0, y lh.
				// Offsets are stored minus 128 to fit a signed byte.
				if (x + widthList[i] > w) {
					x = 0;
					y += lh;
				}
				offsetX[i] = (byte)(x - 128);
				offsetY[i] = (byte)(y - 128);
				x += widthList[i];
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int lineHeight()
	{
		return lineHeight + padding;
	}
}
