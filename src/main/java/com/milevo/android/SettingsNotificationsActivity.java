/*
 * Shows switches for each push-notification type, tints their icons and the back label in a theme
 * color, and writes every change back to the server-side settings through the current session. At
 * creation each switch is set from its session getter before its listener is attached, so the
 * initial setChecked calls do not trigger a save. Each toggle updates one session flag and then
 * calls saveState. saveState copies the complete settings set into a fresh Setting and saves it.
 * onResume and onPause report this screen's visibility to MilevoApp.
 */
package com.milevo.android;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.milevo.android.models.Setting;

public class SettingsNotificationsActivity extends Activity {

    /**
     * Captured once when the activity instance is built; every switch listener and saveState read
     * and write this same object, while the tinting code fetches Session.currentSession() again
     * for each call.
     */
    private final Session session = Session.currentSession();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ImageView icon_follower_accepted = (ImageView) findViewById(R.id.notifications_icon_follower_accepted);
        // The color resource comes from Theme.getThemeColor keyed on the session's backpeddler
        // value; SRC_ATOP keeps the icon's own alpha shape and paints the color only over its
        // opaque pixels, so each icon turns a solid theme color.
        icon_follower_accepted.setColorFilter( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler()) ), PorterDuff.Mode.SRC_ATOP);
        ImageView icon_new_follower = (ImageView) findViewById(R.id.notifications_icon_new_follower);
        icon_new_follower.setColorFilter( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler()) ), PorterDuff.Mode.SRC_ATOP);
        ImageView icon_new_message = (ImageView) findViewById(R.id.notifications_icon_new_message);
        icon_new_message.setColorFilter( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler()) ), PorterDuff.Mode.SRC_ATOP);
        ImageView icon_post_backpeddled = (ImageView) findViewById(R.id.notifications_icon_post_backpeddled);
        icon_post_backpeddled.setColorFilter( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler()) ), PorterDuff.Mode.SRC_ATOP);
        ImageView icon_screenshot = (ImageView) findViewById(R.id.notifications_icon_screenshot);
        icon_screenshot.setColorFilter( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler()) ), PorterDuff.Mode.SRC_ATOP);
        ImageView icon_wink = (ImageView) findViewById(R.id.notifications_icon_wink);
        icon_wink.setColorFilter( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler()) ), PorterDuff.Mode.SRC_ATOP);
        ImageView icon_comment = (ImageView) findViewById(R.id.notifications_icon_comment);
        icon_comment.setColorFilter( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler()) ), PorterDuff.Mode.SRC_ATOP);


        TextView back_button = (TextView)findViewById(R.id.settings_back);
        // The back label uses the same theme color as the icons so the header matches them.
        back_button.setTextColor( getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())) );
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes this screen; no result is returned, and nothing is saved here
                // because every switch has already saved on change.
                finish();
            }
        });

        ((Switch)findViewById(R.id.new_follower_switch)).setChecked(session.getPush_new_friend_request());
        ((Switch)findViewById(R.id.new_follower_switch)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new-follower switch drives the new-friend-request flag; the session is
                // updated first so saveState reads the new value.
                session.setPush_new_friend_request(isChecked);
                saveState();
            }
        });

        ((Switch)findViewById(R.id.notification_follower_accepted)).setChecked(session.getPush_friend_request_accepted());
        ((Switch)findViewById(R.id.notification_follower_accepted)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The follower-accepted switch drives the friend-request-accepted flag.
                session.setPush_friend_request_accepted(isChecked);
                saveState();
            }
        });

        ((Switch)findViewById(R.id.notifications_new_message)).setChecked(session.getPush_new_message());
        ((Switch)findViewById(R.id.notifications_new_message)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle causes its own full save, so flipping three switches issues three
                // saves.
                session.setPush_new_message(isChecked);
                saveState();
            }
        });

        ((Switch)findViewById(R.id.notifications_post_backpeddled)).setChecked(session.getPush_friend_post_expiring());
        ((Switch)findViewById(R.id.notifications_post_backpeddled)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The post-backpeddled switch drives the friend-post-expiring flag, not a flag
                // with a matching name.
                session.setPush_friend_post_expiring(isChecked);
                saveState();
            }
        });

        ((Switch)findViewById(R.id.notifications_screenshot)).setChecked(session.getPush_message_screenshot());
        ((Switch)findViewById(R.id.notifications_screenshot)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The screenshot switch drives the message-screenshot flag.
                session.setPush_message_screenshot(isChecked);
                saveState();
            }
        });

        ((Switch)findViewById(R.id.notifications_wink)).setChecked(session.getPush_winks());
        ((Switch)findViewById(R.id.notifications_wink)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The wink switch drives the winks flag.
                session.setPush_winks(isChecked);
                saveState();
            }
        });

        ((Switch)findViewById(R.id.notifications_comment)).setChecked(session.getPush_comments());
        ((Switch)findViewById(R.id.notifications_comment)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The comment switch drives the comments flag.
                session.setPush_comments(isChecked);
                saveState();
            }
        });

	}

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so MilevoApp hears about each transition of this
        // screen into and out of the foreground.
        MilevoApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MilevoApp.activityPaused();
    }

    /**
     * Builds the Setting from every session value, not only the flag that changed. A save
     * therefore carries the sharing, privacy and default-duration fields as well, and two quick
     * toggles each send a complete, current snapshot.
     */
    private void saveState() {

        final Setting setting = new Setting();
        setting.setBackpeddler(session.getBackpeddler());
        setting.setShare_facebook(session.getShare_facebook());
        setting.setShare_twitter(session.getShare_twitter());
        setting.setShare_google(session.getShare_google());
        setting.setShare_milevo(session.getShare_milevo());
        setting.setIs_private(session.getIs_private());
        setting.setDefault_post_friends_only(session.getDefault_post_friends_only());
        setting.setDefault_post_expires(session.getDefault_post_expires());
        setting.setDefault_message_duration(session.getDefault_message_duration());
        // By this point the listener has already written the toggled flag into the session, so the
        // copied push flags include the change.
        setting.setPush_friend_post_expiring(session.getPush_friend_post_expiring());
        setting.setPush_friend_request_accepted(session.getPush_friend_request_accepted());
        setting.setPush_message_screenshot(session.getPush_message_screenshot());
        setting.setPush_new_friend_request(session.getPush_new_friend_request());
        setting.setPush_new_message(session.getPush_new_message());
        setting.setPush_winks(session.getPush_winks());
        setting.setPush_comments(session.getPush_comments());

        setting.save();
    }
}
