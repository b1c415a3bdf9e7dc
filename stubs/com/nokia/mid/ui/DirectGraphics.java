// Stand-in for the phone's Nokia UI API: the drawing calls the game makes beyond MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void setARGBColor(int argbColor);
}
