/*
 * Converts percentages of the screen size and density units to pixels, using the context from
 * Session.currentSession(). The static fields fetch the default display once, when the class first
 * loads, so a session context must already exist by then.
 */
package com.milevo.android.helpers;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.milevo.android.models.Session;

public class DisplaySize {

    private static Point size = new Point();
    private static WindowManager wm = (WindowManager) Session.currentSession().getContext().getSystemService(Context.WINDOW_SERVICE);
    private static Display display = wm.getDefaultDisplay();

    public static int getPercentageWidth(int percent) {
        display.getSize(size);
        int width = size.x;
        // The float division keeps fractions: percent 50 on a 1080-pixel-wide screen gives 1080 *
        // 0.5 = 540 before truncation.
        return (int) (width * ((float) percent/100));
    }

    public static int getPercentageHeight(Integer percent) {
        display.getSize(size);
        int height = size.y;
        return (int) (height * ((float) percent/100));
    }

    public static int DPtoPX(float dp){
        float scale = Session.currentSession().getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, so 1.5 dp at density 2.0 gives 3 px.
        return Math.round(dp * scale);
    }

    public static float PXtoDP(int px) {
        float scale = Session.currentSession().getContext().getResources().getDisplayMetrics().density;
        return px / scale;
    }
}
