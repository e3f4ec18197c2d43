/*
 * Share targets, whose declaration order sets the EnumSet iteration order in the upload receiver.
 */
package com.milevo.android.helpers;

public enum Shares  {
		FACEBOOK, TWITTER, GOOGLE_PLUS, MILEVO;
}
