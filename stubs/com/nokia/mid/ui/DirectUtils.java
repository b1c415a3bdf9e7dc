// Stand-in for the phone's Nokia UI API: wraps a MIDP Graphics as a DirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            // Draws the image at its anchor, mirrored when FLIP_HORIZONTAL is set.
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Only this bit is honoured; Nokia's DirectGraphics also applies vertical flips
                // and rotations.
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    graphics.drawImage(image, x, y, anchor);
                }
            }

            // MIDP Graphics has no alpha, so only the RGB part is set.
            public void setARGBColor(int argbColor) {
                graphics.setColor(argbColor & 0xFFFFFF);
            }
        };
    }
}
