/*
 * Builds every comment row in code: a RelativeLayout with a round picture on the left, the name
 * and message stacked in the middle, and a delete label on the right. Each getView call makes a
 * new row and does not reuse convertView. The adapter keeps the list it was given, not a copy.
 * Removing a comment on delete therefore changes the caller's list too, and the count in the
 * broadcast is the size after removal.
 */
package com.milevo.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milevo.android.helpers.DisplaySize;
import com.milevo.android.helpers.PicassoLoader;
import com.milevo.android.helpers.Theme;
import com.milevo.android.models.Comment;
import com.milevo.android.models.Post;
import com.milevo.android.models.Session;

import java.util.ArrayList;

/**
 * One row per comment: the commenter's image, name and message. The commenter and the owner of
 * the post see a delete control; deleting removes the row and sends the new count as the int
 * extra "comments" of com.milevo.REMOVE_COMMENT.
 */
public class CommentsAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Holds Comment objects; getView casts each item to Comment.
	 */
	ArrayList mComments;

	/**
	 * Its user id, together with the commenter's, decides who may delete.
	 */
	Post mPost;

	// Constructor
	public CommentsAdapter(Context c, ArrayList comments, Post post) {
		mContext = c;
		mComments = comments;
		mPost = post;
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift after a delete.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Comment oComment = (Comment) mComments.get(position);

		RelativeLayout fView = new RelativeLayout(mContext);
		fView.setPadding(0, DisplaySize.DPtoPX(3.0F), 0, DisplaySize.DPtoPX(3.0F));

		ImageView imageView = new ImageView(mContext);
		// Ids 1 and 2 exist so the text column's RIGHT_OF and LEFT_OF rules can point at the image
		// and the delete label.
		imageView.setId(1);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(DisplaySize.DPtoPX(50.0F), DisplaySize.DPtoPX(50.0F)));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setPadding(DisplaySize.DPtoPX(3.0F), DisplaySize.DPtoPX(3.0F), 0, DisplaySize.DPtoPX(3.0F));
		// An empty image string falls back to the bundled default picture.
		if (!oComment.getUser_image().equals("")) {
			PicassoLoader.load_circle(oComment.getUser_image(), "40", imageView);
		} else {
			imageView.setImageResource(R.drawable.ic_user_image_default);
		}
		fView.addView(imageView);

		String me = Session.currentSession().getUser_id();
		// True when the session user wrote the comment or owns the post.
		boolean canDelete = me.equals(oComment.getUser_id()) || me.equals(mPost.getUser_id());

		TextView btn_delete = new TextView(mContext);
		btn_delete.setId(2);
		// When false, the label stays empty but is still added below, because the text column is
		// laid out LEFT_OF it.
		if (canDelete) {
			btn_delete.setText("Delete");
			btn_delete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			btn_delete.setTextColor(mContext.getResources().getColor(Theme.getThemeColor(Session.currentSession().getBackpeddler())));
			btn_delete.setPadding(DisplaySize.DPtoPX(7.0F), DisplaySize.DPtoPX(1.0F), DisplaySize.DPtoPX(7.0F), DisplaySize.DPtoPX(1.0F));
			btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The row is removed and notifyDataSetChanged runs at once, without waiting
					// for any answer from delete().
					oComment.delete();
					mComments.remove(oComment);
					notifyDataSetChanged();

					// No package is set on this intent, unlike Message's broadcasts. The extra is
					// the size after removal: 5 comments before the click gives 4.
					Intent broadcast = new Intent();
					broadcast.setAction("com.milevo.REMOVE_COMMENT");
					broadcast.putExtra("comments", mComments.size());
					Session.currentSession().getContext().sendBroadcast(broadcast);
				}
			});
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		fView.addView(btn_delete, lp);

		LinearLayout texts = new LinearLayout(mContext);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_VERTICAL);
		texts.setPadding(DisplaySize.DPtoPX(7.0F), 0, DisplaySize.DPtoPX(3.0F), 0);

		TextView username = new TextView(mContext);
		username.setTextColor(Color.parseColor("#000000"));
		username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		username.setTypeface(null, Typeface.BOLD);
		username.setText(oComment.getUsername());
		texts.addView(username);

		TextView message = new TextView(mContext);
		message.setTextColor(Color.parseColor("#333333"));
		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		message.setText(oComment.getMessage());
		texts.addView(message);

		// MATCH_PARENT width between the two anchors lets long messages wrap instead of running
		// under the delete label.
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		lp.addRule(RelativeLayout.LEFT_OF, btn_delete.getId());
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		fView.addView(texts, lp);

		return fView;
	}
}
