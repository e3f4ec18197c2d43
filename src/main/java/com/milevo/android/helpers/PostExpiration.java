/*
 * Converts a remaining lifetime in seconds into a display number, a unit label and a corner
 * drawable, and parses menu labels back into seconds. getExpiration pairs with getExpirationLabel,
 * and getExactExpiration pairs with getExactExpirationLabel. The first pair rounds up to the
 * smallest fitting unit, and the second pair truncates. parseExpiration yields -1 for unknown
 * labels, which getExactExpiration shows as "Never".
 */
package com.milevo.android.helpers;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class PostExpiration {

	/**
	 * Each later test narrows the range and overwrites exp, so the smallest matching unit wins,
	 * and sec - 1 followed by + 1 rounds up. For example, 90 gives toMinutes(89)+1 = "2", and 3601
	 * gives toHours(3600)+1 = "2". Above 2592000 no test matches and null is returned.
	 */
	public static String getExpiration(Integer sec){
    	String exp = null;
    	
        if (sec <= 2592000){
            long difference = TimeUnit.SECONDS.toDays(sec - 1);
            exp = String.format("%d", difference+1);
        }
        if (sec <= 86400){
        	long difference = TimeUnit.SECONDS.toHours(sec - 1);
			exp = String.format("%d", difference+1);
        }
        if (sec <= 3600){
        	long difference = TimeUnit.SECONDS.toMinutes(sec - 1);
			exp = String.format("%d", difference+1);
        }
        // Seconds are not rounded, so 60 gives "60" rather than one minute.
        if (sec <= 60){
        	long difference = TimeUnit.SECONDS.toSeconds(sec);
			exp = String.format("%d", difference);
        }
		return exp;

	}
	
	/**
	 * Truncates with TimeUnit's integer division, so 90 gives "1" in minutes and 5400 gives "1" in
	 * hours.
	 */
	public static String getExactExpiration(Integer sec){
    	String exp = null;
        if (sec == -1){
        	exp = "Never";
        }else if (sec == 0){
        	exp = "Now";
        }
        else if (sec < 60){
        	long difference = TimeUnit.SECONDS.toSeconds(sec);
			exp = String.format("%d", difference);
        }else if(sec < 3600){
        	long difference = TimeUnit.SECONDS.toMinutes(sec);
			exp = String.format("%d", difference);
        }else if ((sec < 86400) ){
            long difference = TimeUnit.SECONDS.toHours(sec);
			exp = String.format("%d", difference);
        }else if (sec >= 86400){
            long difference = TimeUnit.SECONDS.toDays(sec);            	
            exp = String.format("%d", difference);
        }
		return exp;

	}
	
	/**
	 * The singular forms appear only at exactly 60, 3600 and 86400; above 2592000 the empty string
	 * is returned.
	 */
	public static String getExactExpirationLabel(Integer sec){
    	String exp = "";
        if (sec == -1 || sec == 0){
        	exp = "";
        }
        else if (sec < 60){
            exp = "Seconds";
        }else if (sec == 60){
            exp = "Minute";
        }else if (sec < 3600){
            exp = "Minutes";
        }else if (sec == 3600){
            exp = "Hour";
        }else if (sec < 86400){
            exp = "Hours";
        }else if (sec == 86400){
            exp = "Day";
        }else if (sec <= 2592000){
            exp = "Days";
        }

		return exp;

	}
	
	/**
	 * Uses the same thresholds as getExpiration, so the units match its numbers; the -1/0 test
	 * runs last so that it overrides "secs".
	 */
	public static String getExpirationLabel(Integer sec){
    	String exp = null;
        if (sec <= 2592000){
            exp = "days";
        }
        if (sec <= 86400){
            exp = "hours";
        }
        if (sec <= 3600){
            exp = "mins";
        }
        if (sec <= 60){
            exp = "secs";
        }
        if(sec == -1 || sec == 0){
        	exp = "";
        }
		return exp;

	}

	/**
	 * The last match wins, so 7200 passes the 2592000 through 21600 tests but not 3600 and gives
	 * corner_orange_1. Ids are looked up by name, so a missing drawable gives 0, and above 2592000
	 * null is returned.
	 */
	public static Integer getExpirationColor(Context context, Integer sec){
    	Integer color = null;
    	
    	Assert.assertNotNull(context);
    	
        if (sec <= 2592000){
            color = context.getResources().getIdentifier("corner_green_2", "drawable",context.getPackageName());
        }
        if (sec <= 604800){
            color = context.getResources().getIdentifier("corner_green_1", "drawable",context.getPackageName());
        }
        if (sec <= 86400){
            color = context.getResources().getIdentifier("corner_yellow_1", "drawable",context.getPackageName());
        }
        if (sec <= 43200){
            color = context.getResources().getIdentifier("corner_yellow_2", "drawable",context.getPackageName());
        }
        if (sec <= 21600){
            color = context.getResources().getIdentifier("corner_orange_1", "drawable",context.getPackageName());
        }
        if (sec <= 3600){
            color = context.getResources().getIdentifier("corner_orange_2", "drawable",context.getPackageName());
        }
        if (sec <= 60){
            color = context.getResources().getIdentifier("corner_red_1", "drawable",context.getPackageName());
        }

		return color;

	}
	
	
	 /**
	  * Labels must match exactly, including case; any other string, "Never" included, maps to -1.
	  */
	 public static Integer parseExpiration(String expiration){
	       	return expiration.equals("Now") ? 0 :
	       		expiration.equals("5 Minutes") ? 300 :
	       		expiration.equals("30 Minutes") ? 1800 :
	       		expiration.equals("1 Hour") ? 3600 :
	       		expiration.equals("6 Hours") ? 21600 :
	       		expiration.equals("12 Hours") ? 43200 :
	       		expiration.equals("1 Day") ? 86400 :
	       		expiration.equals("7 Days") ? 604800 :
	       		expiration.equals("28 Days") ? 2419200 :
	       		expiration.equals("30 Days") ? 2592000 : -1; 
			}
	
}
