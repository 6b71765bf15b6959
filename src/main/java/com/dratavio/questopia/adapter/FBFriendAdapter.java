/*
 * Builds the rows of an alphabetically grouped friend list. Each row has a section letter, a
 * friend view with name and portrait, and one button. A row shows its letter only when the
 * upper-cased first character of the friend's pinyin name differs from the previous friend's, so
 * headers group correctly only if the list is sorted by that name. The type field chooses the
 * button label, and either label reports the row position through the OnClickButton callback given
 * to the constructor. One typeface loaded from assets and one message box bitmap are shared by all
 * rows.
 */
package com.dratavio.questopia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dratavio.questopia.R;
import com.dratavio.questopia.model.User;
import com.dratavio.widgets.FBFriendtemView;

import java.util.ArrayList;

/**
 * facebook好友适配器
 */
public class FBFriendAdapter extends BaseAdapter {

	class ViewHolder {
		FBFriendtemView fbFriendItemView;
		TextView tvCharacter;
		Button btn;
	}

	/**
	 * 点击事件监听
	 */
	public interface OnClickButton {
		/**
		 * Receives the position of the row whose button was tapped.
		 */
		public void onClick(int position);
	}

	private LayoutInflater mInflater;
	private Context context;

	private Bitmap messageBoxBmp;
	private ArrayList<User> facebookFriends;

	private OnClickButton onClickButton;
	/**0为玩,其他为发*/
	private int type;

	private Resources resources;
	private Typeface typeface;

	/**
	 * 构造方法
	 * @param context
	 * @param facebookFriends facebook好友
	 */
	public FBFriendAdapter(Context context, ArrayList<User> facebookFriends, int type,
			OnClickButton onClickButton) {
		this.context = context;
		this.facebookFriends = facebookFriends;
		this.onClickButton = onClickButton;
		this.type = type;
		mInflater = LayoutInflater.from(context);
		resources = context.getResources();
		messageBoxBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.message_box)).getBitmap();
		// The font is loaded once per adapter rather than once per row.
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Constantia.ttf");
	}

	public int getCount() {
		return facebookFriends.size();
	}

	public Object getItem(int position) {
		return facebookFriends.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final User facebookFriend = facebookFriends.get(position);
		// The new holder is filled only for a freshly inflated row; for a recycled row it is
		// replaced by the holder stored in the view's tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fb_friend_item, null);
			holder.tvCharacter = (TextView) convertView.findViewById(R.id.tvCharacter);
			holder.fbFriendItemView = (FBFriendtemView) convertView
					.findViewById(R.id.fbFriendItemView);
			holder.btn = (Button) convertView.findViewById(R.id.btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// These setters run on every bind, recycled or not, so each row always shows its current
		// friend.
		holder.fbFriendItemView.setBitmaps(typeface, messageBoxBmp);
		holder.fbFriendItemView.setPlayerName(facebookFriend.getDisplayname());
		String imgUrl = facebookFriend.getImgUrl();
		// The image URL is stored as the view's tag, and the portrait is requested only when that
		// URL is non-null.
		holder.fbFriendItemView.setTag(imgUrl);
		if (imgUrl != null) {
			holder.fbFriendItemView.setPortraitBmp(imgUrl, facebookFriend.getId());
		}

		// The first row compares its letter against a space, so it normally shows a header. For
		// example, the names anna, Alex, bob give the headers A, none, B.
		char previewName = ' ';
		if (position - 1 >= 0) {
			// charAt(0) requires a non-empty pinyin name for both the previous friend and the
			// current one.
			previewName = facebookFriends.get(position - 1).getPinyinName().charAt(0);
		}
		char nowName = facebookFriend.getPinyinName().charAt(0);

		previewName = Character.toUpperCase(previewName);
		nowName = Character.toUpperCase(nowName);

		if (nowName != previewName) {
			holder.tvCharacter.setVisibility(View.VISIBLE);
			setViewTypface(holder.tvCharacter, String.valueOf(nowName));
		} else {
			holder.tvCharacter.setVisibility(View.GONE);
		}

		// Type 0 shows the play label and any other value shows the send label; both branches make
		// the button visible and bind the same callback.
		if (type == 0) {
			holder.btn.setVisibility(View.VISIBLE);
			setViewTypface(holder.btn, context.getString(R.string.play));
			// The listener captures this row's position, so it is rebuilt on every bind to follow
			// recycled views.
			holder.btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickButton.onClick(position);
				}
			});
		} else {
			holder.btn.setVisibility(View.VISIBLE);
			setViewTypface(holder.btn, context.getString(R.string.send));
			holder.btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickButton.onClick(position);
				}
			});
		}
		return convertView;
	}

	/**
	 * Text set through this method is always shown in brown with the shared typeface.
	 */
	private void setViewTypface(View view, String str) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setTypeface(typeface);
			tv.setTextColor(resources.getColor(R.color.brown));
			tv.setText(str);
		}
	}

}
