/*
 * Looks up the "activity_fire_1" drawable id in the app's package, ignoring count; a missing
 * resource gives 0.
 */
package com.milevo.android.helpers;

import android.content.Context;

import junit.framework.Assert;

public class PostActivity {

    public static Integer getActivityIcon(Context context, String count) {
        Assert.assertNotNull(context);
        return context.getResources().getIdentifier("activity_fire_1", "drawable", context.getPackageName());
    }
}
