/*
 * Shows the header of a user profile: image, name, verified badge, audio bio button, about text,
 * follow counts and, when a friend request was received, an accept bar, all read from a User kept
 * in the fragment's arguments. onCreateView sizes the container from the gravity and height values
 * and then fills the views; an exception while filling is swallowed, so the header can be left
 * partly filled. Tapping the audio icon toggles a MediaPlayer that streams the bio from the
 * server, and onDestroy releases it. The menu icon opens one of two popup menus, chosen by whether
 * the shown user is the session's user. The other-user menu reflects the follow state, sends
 * follow or unfollow through the User model, and updates is_following when a matching broadcast
 * arrives.
 */
package com.milevo.android.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.milevo.android.EditProfileActivity;
import com.milevo.android.R;
import com.milevo.android.SettingsActivity;
import com.milevo.android.UserProfileActivity;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;
import com.milevo.android.models.User;
import com.vellevan.restclient.RestClient;

import java.io.IOException;

public class ProfileHeaderFragment extends Fragment
{
    /**
     * Flipped by each tap on the audio icon and reset to false by stopPlaying. True means the last
     * tap asked for playback, not that sound is already playing, since preparation runs in the
     * background.
     */
    private boolean mIsPlaying = false;
    /**
     * Player for the current audio bio. A new one is made on every start, and it is null before
     * the first start and after each release.
     */
    private MediaPlayer mPlayer;
    private ImageView mProfileMenu;
    /**
     * Full stream URL of the audio bio, built in onCreateView. It stays null when the user has no
     * audio profile, and onPlayCurrent then skips playback.
     */
    private String mAudioBioCurrentFile;
    ProgressDialog progDailog;

    /**
     * Gravity for the container's FrameLayout params, and the value passed to
     * DisplaySize.getPercentageHeight for its height.
     */
    Integer gravity;
    Integer height;
    User   user;

    /**
     * putInt unboxes gravity and height, so a null for either throws a NullPointerException here.
     */
    public ProfileHeaderFragment( User user, Integer gravity, Integer height )
    {
        this.gravity = gravity;
        this.height = height;
        this.user = user;
        // Kept in the arguments too: the system hands them back when it recreates the fragment
        // through the no-argument constructor, e.g. after a rotation.
        Bundle args = new Bundle( );
        args.putSerializable( "user", user );
        args.putInt( "gravity", gravity );
        args.putInt( "height", height );
        setArguments( args );
    }

    /**
     * Android recreates fragments through this no-argument constructor; onCreateView then takes
     * the values given to the other constructor back from the arguments.
     */
    public ProfileHeaderFragment()
    {
        // required for the fragment
        gravity = 0;
        height = 0;
        user = new User( );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.profile_header, container, false );
        // Arguments take precedence over the constructor's fields. getInt gives 0 for a missing
        // key, the same as the no-argument defaults.
        if ( getArguments( ) != null )
        {
            user = (User) getArguments( ).getSerializable( "user" );
            gravity = getArguments( ).getInt( "gravity" );
            height = getArguments( ).getInt( "height" );
        }

        // set the gravity for the fragment
        container.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                DisplaySize.getPercentageHeight( height ), gravity ) );

        // fill in the user's profile data (image, name, audio bio, about, stats)
        try
        {
            LinearLayout header_container = (LinearLayout) rootView.findViewById( R.id.header_container );
            // The background uses the theme colour that Theme picks from the session's backpeddler
            // value.
            header_container.setBackgroundColor( getResources( ).getColor( Theme.getThemeColor( Session.currentSession( ).getBackpeddler( ) ) ) );

            FrameLayout headerTitle = (FrameLayout)rootView.findViewById( R.id.header_title );

            FrameLayout userInfo = (FrameLayout)rootView.findViewById( R.id.user_info );

            ImageView user_image = (ImageView) rootView.findViewById( R.id.user_image );
            // An empty image string makes no image request. A null image would throw here, and the
            // catch below would skip the rest of the header.
            if ( !user.getImage( ).equals( "" ) )
            {
                PicassoLoader.load_circle( user.getImage( ), "140", user_image );
            }

            TextView user_name = (TextView) rootView.findViewById( R.id.user_name );
            user_name.setText( user.getUsername( ) );

            // The flags arrive as strings, so only the exact text "true" shows the badge.
            if ( user.getIs_verified_person( ).equals( "true" ) )
            {
                ImageView is_verified = (ImageView)rootView.findViewById( R.id.user_is_verified );
                is_verified.setVisibility( View.VISIBLE );
            }

            // The URL, the visible icon and its click handler are set up only when the user has an
            // audio profile.
            if ( ! user.getAudio_profile( ).equals( "" ) )
            {
                String api_key = Session.currentSession().getApi_key( );
                String username = Session.currentSession().getUsername( );

                // For an audio_profile of abc.mp3 this gives baseURL +
                // "/media/abc.mp3?api_key=<key>&username=<name>", with the session values appended
                // as they are.
                mAudioBioCurrentFile = RestClient.baseURL() + "/media/" + user.getAudio_profile( ) +
                        "?api_key=" + api_key + "&username=" + username;

                ImageView audio_bio = (ImageView)rootView.findViewById( R.id.user_audio_bio );
                audio_bio.setVisibility( View.VISIBLE );
                audio_bio.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Each tap flips the flag: the first tap starts, the next stops and
                        // releases, also a player that failed to prepare.
                        mIsPlaying = !mIsPlaying;
                        onPlayCurrent( mIsPlaying );
                    }
                } );
            }

            mProfileMenu = (ImageView)rootView.findViewById( R.id.profile_menu );
            mProfileMenu.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick( View v )
                {
                    // The ids are compared with equals, so the session's user id must match the
                    // shown user's id in both type and value to open the own-profile menu.
                    if ( user.getId( ).equals( Session.currentSession().getUser_id() ) )
                    {
                        // is my profile
                        CreateMyProfileMenu( mProfileMenu );
                    }
                    else
                    {
                        // different user
                        CreateUserProfileMenu( mProfileMenu );
                    }
                }
            } );

            TextView user_about = (TextView) rootView.findViewById( R.id.user_about );
            user_about.setText( user.getAbout( ) );

            FrameLayout layout2 = (FrameLayout)rootView.findViewById( R.id.user_stats );

            TextView count_following = (TextView)rootView.findViewById( R.id.count_following );
            count_following.setText( user.getFollowing_count( ) );

            TextView count_followers = (TextView)rootView.findViewById( R.id.count_followers );
            count_followers.setText( user.getFollower_count( ) );

            TextView count_posts = (TextView)rootView.findViewById( R.id.count_posts );
            count_posts.setText( user.getPost_count( ) );

            // accept bar
           LinearLayout accept_user_bar = (LinearLayout)rootView.findViewById( R.id.user_accept_container );
            // Only the exact string "true" shows the accept bar, which is given wrap-content size
            // before being made visible.
            if ( user.getReceived_friend_request( ).equals( "true" ) )
            {
                Log.e( "****USER PROFILE", "Request: " + user.getReceived_friend_request( ) );
                accept_user_bar.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                accept_user_bar.setVisibility( View.VISIBLE  );

            }

        }
        catch ( Exception e )
        {
            // do nothing for the moment
        }

        // Returned even when filling failed, showing whatever was set before the exception.
        return rootView;
    }

    /**
     * Entry point for the audio toggle. True starts a stream only if a URL was built, and false
     * releases any player and clears the flag.
     */
    private void onPlayCurrent( boolean start )
    {
        if ( start )
        {
            // With no URL, a start does nothing but mIsPlaying stays true. The next tap then calls
            // stopPlaying on a null player, which only resets the flag.
            if (mAudioBioCurrentFile != null)
            {
                startPlayingCurrent( );
            }
        }
        else
        {
            stopPlaying( );
        }
    }

    /**
     * The stream is prepared in the background, so this call returns at once; the player starts
     * when it is prepared.
     */
    private void startPlayingCurrent()
    {
        // A fresh player is made for each start, and stopPlaying is what releases and clears it.
        mPlayer = new MediaPlayer( );
        try
        {
            // The data source is opened with the session's context, not the fragment's activity.
            mPlayer.setDataSource( Session.currentSession().getContext( ), Uri.parse( mAudioBioCurrentFile ) );
            mPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener( )
            {
                @Override
                public void onPrepared( MediaPlayer mp )
                {
                    // Playback begins only here, once the background preparation finishes.
                    mp.start( );
                }
            } );
            mPlayer.prepareAsync( );
        }
        catch ( IOException e )
        {
            // Only an IOException from setDataSource is caught and logged. The player is left in
            // mPlayer so stopPlaying can release it.
            Log.e( "****AUDIO BIO", "prepare() failed" );
        }
    }

    private void stopPlaying()
    {
        if ( mPlayer != null )
        {
            // Release frees the player's resources, and setting the field to null makes a repeated
            // stop do nothing.
            mPlayer.release( );
            mPlayer = null;
        }

        // Resetting the flag here too means a stop from onDestroy leaves the toggle ready to start
        // on the next tap.
        mIsPlaying = false;
    }

    @Override
    public void onDestroy( )
    {
        super.onDestroy( );
        // a player still playing when the screen goes is released with it
        stopPlaying( );
    }

    /**
     * Builds the own-profile menu. Items are matched by their title text, so renaming "Edit
     * Profile" or "Settings" in the menu resource makes them do nothing.
     */
    private void CreateMyProfileMenu( View v )
    {
        PopupMenu mypopupmenu = new PopupMenu( getActivity(), v );
        MenuInflater inflater = mypopupmenu.getMenuInflater();
        inflater.inflate( R.menu.popup_my_profile, mypopupmenu.getMenu() );
        mypopupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick( MenuItem menuItem )
            {

                if ( menuItem.toString( ).equals( "Edit Profile" ) )
                {
                    // The shown user is passed to the edit screen. The NEW_TASK flag is what lets
                    // a context that is not an activity start an activity.
                    Intent intent = new Intent( Session.currentSession( ).getContext( ), EditProfileActivity.class );
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    intent.putExtra( "user", user );
                    Session.currentSession( ).getContext( ).startActivity( intent );

                }
                else if ( menuItem.toString( ).equals( "Settings" ) )
                {
                    Intent intent = new Intent( Session.currentSession( ).getContext( ), SettingsActivity.class );
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    // Started through the fragment itself, so the session context only resolves
                    // the Intent's class here.
                    startActivity( intent );

                }

                // False reports the click as not consumed.
                return false;
            }
        });

        mypopupmenu.show();
    }

    /**
     * Builds the menu for another user's profile. Exactly one of Pending, Follow and Unfollow is
     * shown, plus Message when is_follower is "true".
     */
    private void CreateUserProfileMenu( View v )
    {
        PopupMenu mypopupmenu = new PopupMenu( getActivity(), v );
        MenuInflater inflater = mypopupmenu.getMenuInflater();
        inflater.inflate( R.menu.popup_user_profile, mypopupmenu.getMenu() );

        // determine which menu is visible
        MenuItem follow = mypopupmenu.getMenu().findItem( R.id.action_follow_user );
        MenuItem unfollow = mypopupmenu.getMenu().findItem( R.id.action_unfollow_user );
        MenuItem pending = mypopupmenu.getMenu().findItem( R.id.action_pending );
        MenuItem message = mypopupmenu.getMenu().findItem( R.id.action_message_user );

        // A sent request takes precedence over the follow state. Otherwise any is_following value
        // other than "false" shows Unfollow; for example, sent "false" and following "true" gives
        // Unfollow.
        if ( user.getSent_friend_request( ).equals( "true" ) )
        {
            pending.setVisible( true );
            follow.setVisible( false );
            unfollow.setVisible( false );
        }
        else if ( user.getIs_following( ).equals( "false" ) )
        {
            pending.setVisible( false );
            follow.setVisible( true );
            unfollow.setVisible( false );
        }
        else
        {
            pending.setVisible( false );
            follow.setVisible( false );
            unfollow.setVisible( true );
        }

        // Message is shown only for the exact string "true"; any other value hides it.
        if ( user.getIs_follower( ).equals( "true" ) )
        {
            message.setVisible( true );
        }
        else
        {
            message.setVisible( false );
        }


        // receive callback of the menu item
        mypopupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick( MenuItem menuItem )
            {

                // Items are matched by title text here too: "Follow", "Unfollow", "Follow Request
                // Pending" and "Message".
                if ( menuItem.toString( ).equals( "Follow" ) )
                {
                    // The receiver is registered on the session context on every Follow tap. The
                    // answer for this user marks the user as followed, whatever its "result"
                    // value, and unregisters it.
                    user.follow( );
                    IntentFilter filter_follow = new IntentFilter( );
                    filter_follow.addAction( "com.milevo.USER_FOLLOW" );
                    Session.currentSession().getContext().registerReceiver( new BroadcastReceiver( )
                    {
                        @Override
                        public void onReceive( Context context, Intent intent )
                        {
                            Bundle extras = intent.getExtras( );

                            // Broadcasts for other users, or with no extras, are ignored and leave
                            // the receiver registered.
                            if ( extras != null && user.getId( ).equals( extras.getString( "user_id" ) ) )
                            {
                                Session.currentSession().getContext().unregisterReceiver( this );
                                Log.d( "****FOLLOW RECEIVER", "Success: " + extras.get( "result" ) );
                                // Only the in-memory User changes, so the next time the menu opens
                                // it shows Unfollow.
                                user.setIs_following( "true" );
                            }
                        }
                    }, filter_follow );
                }
                else if ( menuItem.toString( ).equals( "Unfollow" ) )
                {
                    // Same pattern as Follow: the answer for this user sets is_following to
                    // "false".
                    user.unfollow();
                    IntentFilter filter_unfollow = new IntentFilter( );
                    filter_unfollow.addAction( "com.milevo.USER_UNFOLLOW" );
                    Session.currentSession().getContext().registerReceiver( new BroadcastReceiver( )
                    {
                        @Override
                        public void onReceive( Context context, Intent intent )
                        {
                            Bundle extras = intent.getExtras( );

                            if ( extras != null && user.getId( ).equals( extras.getString( "user_id" ) ) )
                            {
                                Session.currentSession().getContext().unregisterReceiver( this );
                                Log.d( "****UNFOLLOW RECEIVER", "Success: " + extras.get( "result" ) );
                                user.setIs_following( "false" );
                            }
                        }
                    }, filter_unfollow );

                }
                else if ( menuItem.toString( ).equals( "Follow Request Pending" ) )
                {
                    // Uses the session context rather than the fragment's activity.
                    Toast.makeText( Session.currentSession().getContext(),
                            "Your request is pending acceptance",
                            Toast.LENGTH_LONG  ).show();
                }
                else if ( menuItem.toString( ).equals( "Message") )
                {
                    ((UserProfileActivity)getActivity( )).messageUser( v );
                }

                return false;
            }
        });


        mypopupmenu.show();
    }

}
