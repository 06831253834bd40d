// Stand-in for the phone's Nokia UI API, which no registry serves: the full-screen canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas made full-screen at construction; only the two soft-key codes are defined, fewer than
 * the Nokia class offers.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
