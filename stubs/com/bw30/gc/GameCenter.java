package com.bw30.gc;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's ranking and social service, which is not rebuilt here. It opens
 * nothing and sends nothing.
 */
public final class GameCenter {
    public static void enter(MIDlet midlet, Display display, Canvas canvas) {
    }

    public static void sendRankData(int id, int value) {
    }
}
