/*
 * Draws either a whole image or one tile cut from a tile sheet. Tile size comes from the static
 * game, which must be set before a tile is constructed or drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTile {

   public static GameCanvas game;

   public Image image;
   public short originX, originY;
   public boolean clipped;
   
   public ImageTile(Image image, int tileX, int tileY) {
      this.image = image;
      // Tile (3,2) with 16x16 tiles gives an origin of (48,32).
      this.originX = (short)( tileX * game.tileWidth );
      this.originY = (short)( tileY * game.tileHeight );
      this.clipped = true;
   }
   
   public ImageTile(Image image) {
      this.image = image;
      this.clipped = false;
   }

   public final void draw(Graphics g, int screenX, int screenY) {
      if ( clipped ) {
         int cx = g.getClipX();
         int cy = g.getClipY();
         int cw = g.getClipWidth();
         int ch = g.getClipHeight();
         // The clip shrinks to one tile, trimmed to the old clip on the right and bottom. The
         // sheet is shifted so the tile lands at screenX, screenY, and the old clip is restored
         // after.
         g.setClip(screenX, screenY, Math.min(screenX+game.tileWidth, cx+cw) - screenX,
               Math.min(screenY+game.tileHeight, cy+ch) - screenY);
         g.drawImage(image, screenX - originX, screenY - originY, Graphics.TOP | Graphics.LEFT);
         g.setClip(cx, cy, cw, ch);
      } else {
         g.drawImage(image, screenX, screenY, Graphics.TOP | Graphics.LEFT);
      }
   }

}
