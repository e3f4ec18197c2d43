/*
 * Shows a dialog listing ten post-expiry choices, from Now to Never, with each row coloured by a
 * colour resource looked up by name and a radio image on the selected row. The starting row is
 * found by turning the "expires" argument into a label and matching it against the choices. A tap
 * moves the radio image to the tapped row and passes the chosen label to
 * SettingsActivity.onPositiveClick under the key "expire_post". The Back text takes the theme
 * colour and dismisses the activity's dialog.
 */
package com.milevo.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milevo.android.R;
import com.milevo.android.SettingsActivity;
import com.milevo.android.helpers.PostExpiration;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;

import java.util.ArrayList;

public class SettingsMileVoInDialogFragment extends DialogFragment
{
    /**
     * Set in onCreateDialog and reassigned from the list's adapter on each tap.
     */
    public SettingsDialogMileVoInAdapter adapter;
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        // get the back-peddle in duration from the arguments passed
        String expires_in = Integer.toString( getArguments().getInt( "expires" ) );
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        // Inflated with no parent, and the AlertDialog builder takes the view through setView.
        View v = getActivity( ).getLayoutInflater( ).inflate( R.layout.settings_dialog_post_expire, null );
        builder.setView( v );

        // add theme color to back button
        TextView back = (TextView) v.findViewById( R.id.settings_back );
        back.setTextColor( getResources().getColor( Theme.getThemeColor( Session.currentSession( ).getBackpeddler( ) ) ) );
        back.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ( (SettingsActivity)getActivity() ).getDialog().dismiss();
            }
        } );

        // get the share list view
        ListView share_list = (ListView)v.findViewById( R.id.ListView_expire_post );

        // create the custom adapter
        adapter = new SettingsDialogMileVoInAdapter( Session.currentSession().getContext(), expires_in );
        share_list.setAdapter( adapter );

        // list view listener
        share_list.setOnItemClickListener( new AdapterView.OnItemClickListener( )
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // swap out images to draw a selection
                adapter = ( (SettingsDialogMileVoInAdapter)parent.getAdapter() );
                // The position before the tap, used to clear the old radio image. getChildAt
                // counts only visible rows, so the first visible position is subtracted; for
                // example, selection 7 with row 3 first visible gives child 4. A null child means
                // the old row is off screen, and getView redraws it from mPosition.
                int selectedIndex = ( (SettingsDialogMileVoInAdapter)parent.getAdapter() ).getPosition( );
                View selectedView = parent.getChildAt( selectedIndex - parent.getFirstVisiblePosition( ) );
                if ( selectedView != null )
                {
                    ( (ImageView)selectedView.findViewById( R.id.radio_img ) ).setImageResource( R.drawable.settings_dialog_deselected );
                }
                ( (SettingsDialogMileVoInAdapter) parent.getAdapter( ) ).setPosition( position );
                ( (ImageView)view.findViewById( R.id.radio_img ) ).setImageResource( R.drawable.settings_dialog_selected );


                // send it up the pipeline
                ((SettingsActivity)getActivity()).onPositiveClick(
                        "expire_post",
                        ( (SettingsDialogMileVoInAdapter) parent.getAdapter( ) ).getSelected() );
            }
        } );


        return builder.create();
    }

    // SettingsDialogMileVoInAdapter --------------------------------------------------------------------------------------------------

    private class SettingsDialogMileVoInAdapter extends BaseAdapter
    {
        /**
         * Labels and colour resource names are parallel lists, where index i of one belongs with
         * index i of the other. Both must keep the same length and order.
         */
        private ArrayList<String> mChoices = new ArrayList<String>( );
        private ArrayList<String> mChoices_colors = new ArrayList<String>( );
        /**
         * Index of the selected choice, shared by getView, getSelected and the click handler.
         */
        private int mPosition = 0;
        private Context mContext;

        /**
         *  Initialize the adapter and populate the item array
         */
        public SettingsDialogMileVoInAdapter( Context c, String expires )
        {
            mContext = c;

            mChoices.add( "Now" );
            mChoices.add( "5 Minutes" );
            mChoices.add( "30 Minutes" );
            mChoices.add( "1 Hour" );
            mChoices.add( "6 Hours" );
            mChoices.add( "12 Hours" );
            mChoices.add( "1 Day" );
            mChoices.add( "7 Days" );
            mChoices.add( "30 Days" );
            mChoices.add( "Never" );

            mChoices_colors.add( "now" );
            mChoices_colors.add( "five_min" );
            mChoices_colors.add( "thirty_min" );
            mChoices_colors.add( "one_hour" );
            mChoices_colors.add( "six_hours" );
            mChoices_colors.add( "twelve_hours" );
            mChoices_colors.add( "one_day" );
            mChoices_colors.add( "seven_days" );
            mChoices_colors.add( "thirty_days" );
            mChoices_colors.add( "never" );

            String e = "";
            // Maps the expires value to a label: null or "-1" gives "never", "0" gives "now", and
            // any other value is turned by PostExpiration into number-and-unit text.
            if ( expires != null && !expires.equals( "-1" ) )
            {
                if ( expires.equals( "0" ) )
                {
                    e = "now";
                }
                else
                {
                    // The number and the label are joined with one space and compared
                    // case-insensitively below. The result must read like a choice, such as "30
                    // Minutes", for that row to be picked.
                    e = PostExpiration.getExactExpiration( Integer.parseInt( expires ) ) + " " + PostExpiration.getExactExpirationLabel( Integer.parseInt( expires ) );
                }
            }
            else
            {
                e = "never";
            }

            int ndx = 0;
            // Falls back to row 0, "Now", when no label matches.
            mPosition = 0;
            for ( String val: mChoices )
            {
                if ( val.trim( ).toLowerCase( ).equals( e.trim( ).toLowerCase( ) ) )
                {
                    mPosition = ndx;
                }
                ndx++;
            }

        }

        /**
         * Only moves the index and does not redraw any rows, so the click handler swaps the radio
         * images itself.
         */
        public void setPosition( int position )
        {
            mPosition = position;
        }

        public int getPosition( )
        {
            return mPosition;
        }


        /**
         * The number of items in the list is determined by the number of choices
         * in our array.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount()
        {
            return mChoices.size( );
        }

        /**
         * Returns the label of the choice at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public String getItem( int position )
        {
            return mChoices.get( position );
        }

        public String getItemColor( int position )
        {
            return mChoices_colors.get( position );
        }

        /**
         * Returns the selected position rather than a per-row id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId( int position ) {
            // Returns mPosition for every row, so the id given to the click listener is the
            // selection from before the tap, not the tapped row.
            return mPosition;
        }

        public String getSelected( )
        {
            // Label of the selected row, the value handed to the activity.
            return getItem( mPosition );
        }

        /**
         * Make a view to hold each item row in the list.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Each row is inflated anew and convertView is not reused, so every row starts from
            // the layout's own radio image.
            LayoutInflater inflater = ( LayoutInflater ) Session.currentSession().getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View v = inflater.inflate( R.layout.settings_dialog_share_with_item, null );
            // get the label title
            TextView tv = (TextView)v.findViewById( R.id.share_with );
            tv.setText( getItem( position ) );

            // set the background color of the row
            LinearLayout item_row = (LinearLayout) v.findViewById( R.id.share_with_row );
            // The colour is looked up by name at run time. getIdentifier returns 0 for a name with
            // no colour resource, and getColor(0) then throws Resources.NotFoundException.
            int color = v.getResources().getIdentifier( getItemColor( position ), "color", Session.currentSession().getContext().getPackageName() );
            item_row.setBackgroundColor( v.getResources().getColor( color ) );

            // select the default item
            if ( mPosition == position )
            {
                ((ImageView)v.findViewById( R.id.radio_img ) ).setImageResource( R.drawable.settings_dialog_selected );
            }

            return v;
        }

    }
  
}
