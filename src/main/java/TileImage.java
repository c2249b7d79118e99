/*
 * Treats an image as a grid of equal frames and draws the frame at a given column and row at a
 * screen position through ChessGame.drawClipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileImage
{
    public int frameHeight;
    public int frameWidth;
    public Image image;
    public TileImage(Image image,int width,int height)
    {
        frameWidth = width;
        frameHeight = height; 
        this.image = image;
    }

    public final void drawTile(Graphics g, int x, int y, int column, int row)
    {
        // Column 2 of 16-pixel-wide frames starts at source x 32.
        ChessGame.drawClipped(g, this.image, x, y, frameWidth * column, frameHeight * row, frameWidth, frameHeight);
    }
}
