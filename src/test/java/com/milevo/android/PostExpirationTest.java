/*
 * Checks the PostExpiration helper against seconds-left values at its unit edges: the exact count
 * and its unit label, the rounded count and short label shown in feed corners, the parsing of
 * expiry choices into seconds, and the corner drawable chosen by the time left.
 */
package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.milevo.android.helpers.PostExpiration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The expiry rules that the post screens and the expiry board rest on. */
@RunWith(RobolectricTestRunner.class)
public class PostExpirationTest {

    @Test
    public void labelsAndCountsFollowTheUnitBoundaries() {
        // -1 means the post never expires and 0 means it is due, so neither gets a number.
        assertEquals("Never", PostExpiration.getExactExpiration(-1));
        assertEquals("Now", PostExpiration.getExactExpiration(0));
        assertEquals("59", PostExpiration.getExactExpiration(59));
        // 60 seconds is the first value counted in minutes, 60 / 60 = 1, while 59 is still counted
        // in seconds; 7200 / 3600 = 2 hours, and 604800 / 86400 = 7 days.
        assertEquals("1", PostExpiration.getExactExpiration(60));
        assertEquals("2", PostExpiration.getExactExpiration(7200));
        assertEquals("7", PostExpiration.getExactExpiration(604800));
        assertEquals("Minute", PostExpiration.getExactExpirationLabel(60));
        assertEquals("Hours", PostExpiration.getExactExpirationLabel(7200));
        assertEquals("", PostExpiration.getExactExpirationLabel(-1));
        // rounded-up counts for the corners of the feed
        assertEquals("2", PostExpiration.getExpiration(3601));
        // At exactly 3600 the feed label is still minutes; one second more, 3601 above, is counted
        // in hours and rounded up to 2.
        assertEquals("mins", PostExpiration.getExpirationLabel(3600));
        assertEquals("", PostExpiration.getExpirationLabel(0));
    }

    @Test
    public void choicesParseToSecondsAndUnknownIsNever() {
        assertEquals(Integer.valueOf(300), PostExpiration.parseExpiration("5 Minutes"));
        assertEquals(Integer.valueOf(2592000), PostExpiration.parseExpiration("30 Days"));
        // 5 × 60 = 300 and 30 × 86400 = 2592000; a choice the parser does not know gives -1, the
        // same value that shows as Never.
        assertEquals(Integer.valueOf(-1), PostExpiration.parseExpiration("Forever"));
    }

    @Test
    public void cornerColourTightensAsTimeRunsOut() {
        Context context = RuntimeEnvironment.getApplication();
        int month = PostExpiration.getExpirationColor(context, 2592000);
        int minute = PostExpiration.getExpirationColor(context, 30);
        assertNotEquals(0, month);
        // The expected id is looked up by name, so 30 seconds left must pick the corner_red_1
        // drawable; getIdentifier gives 0 when nothing matches, which is why the month value is
        // checked against 0.
        assertEquals(context.getResources().getIdentifier("corner_red_1", "drawable", context.getPackageName()), minute);
        assertNotEquals(month, minute);
    }
}
