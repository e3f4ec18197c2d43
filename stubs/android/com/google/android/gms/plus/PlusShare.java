// Stand-in for the social network share builder: builds a plain ACTION_SEND intent from what it is given.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    public static final String EXTRA_DEEP_LINK_ID = "deep_link_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_THUMBNAIL = "thumbnail";

    public static class Builder {

        private final Intent mIntent = new Intent(Intent.ACTION_SEND);

        /**
         * Both arguments are ignored here, while the library's builder uses the client for the
         * signed-in account.
         */
        public Builder(Activity activity, PlusClient plusClient) {
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String url, Uri thumbnail) {
            mIntent.putExtra(EXTRA_DEEP_LINK_ID, deepLinkId);
            mIntent.putExtra(EXTRA_TITLE, title);
            mIntent.putExtra(EXTRA_URL, url);
            mIntent.putExtra(EXTRA_THUMBNAIL, thumbnail);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
