/*
 * Maps a theme name, compared exactly and case-sensitively, to a color resource id and a
 * message-reveal drawable id. Names outside the known themes fall back to a default.
 */
package com.milevo.android.helpers;

import com.milevo.android.R;

public class Theme {
	
	  public static int getThemeColor(String theme){

		  int color_resource;
		  
		  	  
			  if (theme.equals("cindy")){
				  color_resource =  R.color.cindy;
			  }else if(theme.equals("al")){
				  color_resource =  R.color.al;
			  }else if(theme.equals("becky")){
				  color_resource =  R.color.becky;
		      }else if(theme.equals("ken")){
		    	  color_resource =  R.color.ken;
		      }else if(theme.equals("none")){
		    		  // The "none" branch and any unknown name both give R.color.none.
		    		  color_resource =  R.color.none;
		      }else{
		    		  color_resource =  R.color.none;
		      }

			  
	  		return color_resource;


	  }
	  public static int getThemeMessageMonster(String theme){
		  
		  int monster_resource;
		  
		  	  
			  if (theme.equals("cindy")){
				  monster_resource =  R.drawable.monster_messages_reveal_cindy;
			  }else if(theme.equals("al")){
				  monster_resource =  R.drawable.monster_messages_reveal_al;
			  }else if(theme.equals("becky")){
				  monster_resource =  R.drawable.monster_messages_reveal_becky;
		      }else if(theme.equals("ken")){
		    	  monster_resource =  R.drawable.monster_messages_reveal_ken;
		      }else if(theme.equals("none")){
		    		  // Every theme other than the first three, including "none" and unknown
		    		  // names, uses the ken drawable.
		    		  monster_resource =  R.drawable.monster_messages_reveal_ken;
		      }else{
		    		  monster_resource =  R.drawable.monster_messages_reveal_ken;
		      }

			  
	  		return monster_resource;


	  }
	
}
