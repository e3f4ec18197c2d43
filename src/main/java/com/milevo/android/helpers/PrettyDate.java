/*
 * Formats a past date relative to now: seconds, minutes or hours within a day, "Yesterday" for one
 * to two days, and MM/dd/yyyy otherwise.
 */
package com.milevo.android.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PrettyDate {

	   public PrettyDate(){
	       
	   }



	    public String formatDate(Date myDate) {
	        int unit = -1;
	        String interval = "Second";
	  
	        final Date today = new Date();
	 
	        final int sec_to_day = 60 * 60 * 24;
	  
	        // This is a whole-second difference, so a future date gives a negative value and falls
	        // through to the date format.
	        int sec_interval = (int) ((today.getTime() / 1000L) - (myDate.getTime() / 1000L));
	 
	        if((sec_interval < sec_to_day * 2) && (sec_interval >= sec_to_day)) {
	        	interval = "Yesterday";
	        } else if ((sec_interval < sec_to_day) && (sec_interval >= 60 * 60)) {
	          unit = sec_interval / (60 * 60);
	          interval = "Hour";
	        } else if ((sec_interval < (60 * 60)) && (sec_interval >= 60)) {
	          unit = sec_interval / 60;
	          interval = "Min";
	        } else if ((sec_interval < 60) && (sec_interval >= 0)) {
	          unit = sec_interval;
	          interval = "Second";
	        } else {
	          SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	          return sdf.format(myDate);
	        }
	        // The plural starts from 2, so 7300 seconds gives "2 Hours" while 0 seconds gives "0
	        // Second"; "Yesterday" keeps unit at -1 and is returned alone.
	        if (unit >= 2)
	          interval += "s";
	        
	        if (unit != -1)
	        	return unit + " " + interval ;
	        else
	        	return interval;
	      }
	  }
