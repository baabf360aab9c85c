/*
 * Stand-in for the vendor's full-screen Canvas, which no registry serves. It is a plain MIDP 2.0
 * Canvas that turns full-screen mode on when it is made; nothing else of the vendor's API is used.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public FullCn() {
        setFullScreenMode(true);
    }
}
