/*
 * Shows the inbox as a list of message rows and opens ViewMessageActivity for a tapped row.
 * onCreateView sizes the container from gravity and height. onActivityCreated registers
 * MessageListReceiver, asks Message.getMessages for the inbox and attaches an empty adapter;
 * onDestroyView unregisters the receiver. When the list broadcast arrives, the receiver refills
 * the adapter and writes the message count into the host's title.
 */
package com.milevo.android.fragments;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milevo.android.MyMessagesActivity;
import com.milevo.android.R;
import com.milevo.android.ViewMessageActivity;
import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.PrettyDate;
import com.milevo.android.models.Message;
import com.milevo.android.models.Session;

import java.util.ArrayList;
import java.util.List;

public class MessageListFragment extends ListFragment {

    /**
     * Replaced by each received list; the adapter keeps the backing list it was created with.
     */
    private ArrayList<Message> messages = null;
    private MessageListAdapter adapter = null;
    private MessageListReceiver receiver = null;

    /**
     * Gravity for the container and the value passed to DisplaySize.getPercentageHeight for its
     * height; both are 0 unless given to the constructor or found in the arguments.
     */
    Integer gravity;
    Integer height;

    public MessageListFragment() {
        gravity = 0;
        height = 0;
    }

    public MessageListFragment(Integer gravity, Integer height) {
        this.gravity = gravity;
        this.height = height;
        // Kept in the arguments too: the system hands them back when it recreates the fragment
        // through the no-argument constructor, e.g. after a rotation.
        Bundle args = new Bundle();
        args.putInt("gravity", gravity);
        args.putInt("height", height);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments, when present, override the fields, so a fragment rebuilt through the
        // no-argument constructor keeps its placement.
        if (getArguments() != null) {
            gravity = getArguments().getInt("gravity");
            height = getArguments().getInt("height");
        }
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                DisplaySize.getPercentageHeight(height), gravity));

        // The default ListFragment view supplies the list that setListAdapter fills later.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // register custom receiver; onDestroyView unregisters it
        receiver = new MessageListReceiver();
        IntentFilter filter = new IntentFilter("com.milevo.message.list.successful");
        Session.currentSession().getContext().registerReceiver(receiver, filter);

        // custom static method to request messages
        Message.getMessages();

        // create an adapter for the message list
        messages = new ArrayList<Message>();
        // Creating the adapter after the request still works, because a receiver registered this
        // way runs on the main thread, so no answer is handled before this method returns.
        adapter = new MessageListAdapter(Session.currentSession().getContext(), messages);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onActivityCreated, since the receiver uses this
        // fragment's adapter and activity.
        Session.currentSession().getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        Message message = adapter.getItem(position);
        Intent intent = new Intent(Session.currentSession().getContext(), ViewMessageActivity.class);
        // The tapped Message is passed whole under "message", so it travels as a Serializable or
        // Parcelable extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    private class MessageListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();

            // Broadcasts without extras are ignored. With extras, the list is refilled first and
            // then the title is set, e.g. "Inbox - 3 Messages" for three items. Any exception
            // there, such as a host that is not MyMessagesActivity, is swallowed, and the list
            // stays updated.
            if (extras!=null) {

                // The field now points at the received list, while clear and addAll refill the
                // adapter's original backing list.
                messages = (ArrayList<Message>) extras.get("message_list");

                // each answer holds the whole inbox, so it replaces what the list shows
                adapter.clear();
                adapter.addAll(messages);

                // update the activity messages counter
                try {
                    ((MyMessagesActivity) getActivity()).mTitleTop.setText("Inbox - " + messages.size() + " Messages");
                    ((MyMessagesActivity) getActivity()).mTitleTop.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }

            }

        }
    }

    /**
     * Inflates a new message_row on every call without reusing convertView, then fills in the
     * avatar, username and a relative date.
     */
    private class MessageListAdapter extends ArrayAdapter<Message> {

        private MessageListAdapter(Context context, List<Message> messages) {
            super(context, R.layout.message_row, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Message message = getItem(position);

            LayoutInflater inflater = (LayoutInflater)getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.message_row, parent, false);

            ImageView userImage = (ImageView) rowView.findViewById(R.id.message_user_image);
            // An empty image string shows the bundled default avatar; any other value is loaded as
            // a circle at size "70".
            if (!message.getUser_image().equals("")) {
                // load with a circle transform
                PicassoLoader.load_circle(message.getUser_image(), "70", userImage);
            } else {
                userImage.setImageResource(R.drawable.ic_user_image_default);
            }

            TextView username = (TextView) rowView.findViewById(R.id.message_user_name);
            username.setText(message.getUsername());

            TextView messageDate = (TextView) rowView.findViewById(R.id.message_date);

            // generate a timestamp to display for the date, e.g: "10 Minutes Ago", "2 Hours Ago", etc
            PrettyDate pd = new PrettyDate();
            messageDate.setText(pd.formatDate(message.getCreated()));

            return rowView;
        }
    }
}
