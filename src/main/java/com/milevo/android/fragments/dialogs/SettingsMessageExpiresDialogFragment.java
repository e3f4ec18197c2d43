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
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Session;

import java.util.ArrayList;

/**
 * Lists message expiry choices in seconds, and the chosen label goes to SettingsActivity under
 * "expire_message".
 */
public class SettingsMessageExpiresDialogFragment extends DialogFragment
{
    public SettingsDialogMessageExpiresAdapter adapter;

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        // get the message duration in seconds from the arguments passed
        Integer duration = getArguments().getInt( "duration" );

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        View v = getActivity( ).getLayoutInflater( ).inflate( R.layout.settings_dialog_message_expire, null );
        builder.setView( v );

        // add theme color to back button
        TextView back = (TextView) v.findViewById( R.id.settings_back );
        back.setTextColor( getResources().getColor( Theme.getThemeColor( Session.currentSession( ).getBackpeddler( ) ) ) );
        back.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ( (SettingsActivity)getActivity() ).getDialog().dismiss( );
            }
        } );

        // get the share list view
        ListView share_list = (ListView)v.findViewById(R.id.ListView_expire_message);

        // create the custom adapter
        adapter = new SettingsDialogMessageExpiresAdapter( Session.currentSession().getContext(), duration.toString() );
        share_list.setAdapter( adapter );

        // list view listener
        share_list.setOnItemClickListener( new AdapterView.OnItemClickListener( )
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // unselected the previous row button
                adapter = ( (SettingsDialogMessageExpiresAdapter)parent.getAdapter() );
                // The position is read before setPosition replaces it, so it names the previously
                // marked row.
                int selectedIndex = ( (SettingsDialogMessageExpiresAdapter)parent.getAdapter() ).getPosition( );
                // getChildAt counts only visible rows; an off-screen row is redrawn from the adapter.
                View selectedView = parent.getChildAt(selectedIndex - parent.getFirstVisiblePosition( ));
                if ( selectedView != null )
                {
                    ( (ImageView)selectedView.findViewById( R.id.radio_img ) ).setImageResource( R.drawable.settings_dialog_deselected );
                }

                // mark the current row button
                ( (SettingsDialogMessageExpiresAdapter)parent.getAdapter() ).setPosition(position);
                ( (ImageView)view.findViewById( R.id.radio_img ) ).setImageResource( R.drawable.settings_dialog_selected );


                // pass the selection to the activity
                ( (SettingsActivity)getActivity() ).onPositiveClick(
                        "expire_message",
                        ( (SettingsDialogMessageExpiresAdapter) parent.getAdapter( ) ).getSelected() );
            }
        } );


        return builder.create();
    }

    // SettingsDialogMessageExpiresAdapter ------------------------------------------------------------------------------------------------

    private class SettingsDialogMessageExpiresAdapter extends BaseAdapter
    {
        /**
         * The labels and color names are parallel lists; keep them the same length and order.
         */
        private ArrayList<String> mChoices = new ArrayList<String>( );
        private ArrayList<String> mChoices_colors = new ArrayList<String>( );
        private int      mPosition;
        private Context  mContext;

        /**
         *  Initialize the adapter and populate the item array
         */
        public SettingsDialogMessageExpiresAdapter( Context c , String duration )
        {
            mContext = c;

            mChoices.add( "5 Seconds" );
            mChoices.add( "10 Seconds" );
            mChoices.add( "15 Seconds" );
            mChoices.add( "30 Seconds" );

            // Color resource names are shared with the post-expiry dialog; each name must exist as
            // a color resource or getView throws.
            mChoices_colors.add( "five_min" );
            mChoices_colors.add( "one_hour" );
            mChoices_colors.add( "one_day" );
            mChoices_colors.add( "thirty_days" );

            int ndx = 0;
            int position = 0;

            // compare the leading number (at most two characters) of the duration with each choice
            String d = duration.substring( 0, Math.min( 2, duration.length( ) ) ).trim( ).toLowerCase( );

            for ( String val: mChoices )
            {
                // Every label must be at least two characters, or substring(0, 2) throws.
                String v = val.substring( 0, 2 ).trim( ).toLowerCase( );

                if ( v.equals( d ) )
                {
                    position = ndx;
                }

                ndx++;
            }

            mPosition = position;
        }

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
            return mPosition;
        }

        public String getSelected( )
        {
            return getItem( mPosition );
        }

        /**
         * Make a view to hold each item row in the list.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // Rows are inflated fresh on each call, so the radio image starts from the layout
            // state.
            LayoutInflater inflater = ( LayoutInflater ) Session.currentSession().getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View v = inflater.inflate( R.layout.settings_dialog_share_with_item, null );
            // get the label title
            TextView tv = (TextView)v.findViewById( R.id.share_with );
            tv.setText( getItem( position ) );

            // set the background color of the row
            LinearLayout item_row = (LinearLayout) v.findViewById( R.id.share_with_row );
            // An unknown color name resolves to 0, and getColor then throws.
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
