// Stand-in for the social network sign-in library's Scopes: the one scope the app asks for.
package com.google.android.gms.common;

public class Scopes {

    public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
