// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: a Canvas that takes
// the whole screen, so that the soft keys reach keyPressed (-6 left, -7 right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, this stub declares no KEY_SOFTKEY constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
