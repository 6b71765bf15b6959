/*
 * Turns a list of messages into checkable rows, each drawn by one MessageItemView with text, a
 * check state and the sender's portrait. The text is built from a string resource chosen by the
 * type code. Types 4, 2, 1 and 5 each format the sender's display name and the requested item
 * name, and any other code leaves the text empty. The check state is kept on each Message, so
 * checkOrUnCheckAll changes only the model, and rows show the change the next time they are bound.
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

import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Message;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.MessageItemView;

import java.util.ArrayList;

/**
 * 消息适配器
 */
public class MessageAdapter extends BaseAdapter {
	
	private Context context;
	// 消息
	private ArrayList<Message> messages;
	
	private Bitmap messageBoxBmp;
	private Bitmap checkBmp;
	private Bitmap noCheckBmp;
	
	class ViewHolder {
		MessageItemView messageItemView;
	}
	
	private LayoutInflater mInflater;
	
	/**
	 * 构造方法
	 * @param context
	 * @param messages
	 */
	public MessageAdapter(Context context, ArrayList<Message> messages,Typeface typeface) {
		this.context = context;
		this.messages = messages;
		mInflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		messageBoxBmp = ((BitmapDrawable)res.getDrawable(R.drawable.message_box)).getBitmap();
		checkBmp = ((BitmapDrawable)res.getDrawable(R.drawable.check)).getBitmap();
		noCheckBmp = ((BitmapDrawable)res.getDrawable(R.drawable.no_check)).getBitmap();
		this.typeface = typeface;
	}
	
	/**
	 * Visible rows redraw only after the list is refreshed, for example through
	 * notifyDataSetChanged.
	 */
	public void checkOrUnCheckAll(boolean isCheck) {
		for(Message message : messages) {
			message.setCheck(isCheck);
		}
	}

	
	public int getCount() {
		return messages.size();
	}

	
	public Object getItem(int position) {
		// Returns null for every position, so message data has to be read from the messages list
		// instead.
		return null;
	}

	
	public long getItemId(int position) {
		return position;
	}
	
	private Typeface typeface;

	
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = messages.get(position);
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.message_item, null);
			holder.messageItemView = (MessageItemView) convertView.findViewById(R.id.messageItemView);
			// The typeface and bitmaps are set only when a view is inflated; recycled views keep
			// the ones they already have.
			holder.messageItemView.setBitmaps(typeface, messageBoxBmp,checkBmp,noCheckBmp);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The text stays empty for any type code other than 4, 2, 1 or 5.
		String messageStr = "";
		User fromUser = message.getFromUser();
		
		int messageType = message.getType();
		
		if(messageType == 4) {
			
			messageStr = context.getString(R.string.friend_send_you_a_present,fromUser.getDisplayname(),message.getRequestItemName());
			
		}
		else if(messageType == 2) {
			
			messageStr = context.getString(R.string.invite_unlock_item,fromUser.getDisplayname(),message.getRequestItemName());
			
		}
		else if(messageType == 1) {
			String userDisplayname = fromUser.getDisplayname();
			// Only type 1 falls back to the system string, and only when the sender name is null
			// or blank. Its format arguments are the item first and then the sender, the reverse
			// of the other types.
			if(userDisplayname == null || userDisplayname.trim().equals("")) {
				userDisplayname = context.getString(R.string.system);
			}
			messageStr = context.getString(R.string.you_have_received_something,message.getRequestItemName(),userDisplayname);
			
		}
		else if(messageType == 5) {
			
			messageStr = context.getString(R.string.get_help_from_friend,fromUser.getDisplayname(),message.getRequestItemName());
			
		}
		// The check state is applied on every bind, so recycled rows follow the model.
		holder.messageItemView.setIsCheckAndMessage(message.isCheck());
		holder.messageItemView.setMessage(messageStr);
		
		User user = message.getFromUser();
		
		// The sender's third-party id is turned into a portrait URL by Util; when the id is null,
		// no portrait is requested.
		String facebookId = user.getThirdPartyId();
		if(facebookId != null) {
			String imgUrl = Util.getImgUrlByFacebookId(facebookId);
			holder.messageItemView.setPortraitBmp(imgUrl,user.getId());
		}
		
		return convertView;
	}
	
}
