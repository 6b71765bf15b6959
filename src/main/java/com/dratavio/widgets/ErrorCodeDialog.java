/*
 * Builds and shows a dialog for an error code string. It finds the string resource whose name
 * equals the code in the app package, falls back to a default body, and shows the message followed
 * by the code in brackets. The close and OK buttons both dismiss the dialog, and the dismiss
 * listener passes the same code to the optional callback. The constants are code values that
 * callers can compare with what the callback receives.
 */
package com.dratavio.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dratavio.questopia.R;

public class ErrorCodeDialog {
	public static final String NOT_YOU_TURN="GB3105115";
	public static final String NOT_GUESS_YET="GB3105116";
	public static final String NOT_ANSWER_YET="GB3105117";
	public static final String GAGME_IS_DELETE="GB3105118";
	public static final String GAME_NO_LONGER_EXISTS="GB3105113";
	public static final String AREA_HAD_UNLOCK = "GB3105124";
	public static final String CAN_NOT_ANSWER_ALL_PLAY = "GB3105135";
	public static final String HAD_JOIN_SPEED_BUILD_GAME = "GB3105134";
	public static final String THIS_GIFT_NOT_EXIST = "GB3105139";
	public static final String ANSWER_HAS_BEEN_SEND = "GB3105136";
	public static final String LINE_HAS_BEEN_SEND = "GB3105138";
	public static final String CAN_NOT_LINE_ALL_PLAY = "GB3105137";
	/**
	 * Receives the code after dismissal; when it is null, dismissal does nothing further.
	 */
	public HandleAfterTapButton handleAfterTapButton;
	
	public interface HandleAfterTapButton{
		public void handle(String code);
	}
	
	public ErrorCodeDialog(HandleAfterTapButton handleAfterTapButton){
		super();
		this.handleAfterTapButton=handleAfterTapButton;
	}
	
	public void  showErrorDialog(Context context ,final String code ){
		// The font is loaded from assets again on every call.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Constantia.ttf");
		Resources resources = context.getResources();
		int fontColor = resources.getColor(R.color.brown);		
		
        final Dialog dialog = new Dialog(context,R.style.dialog);
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.error_code_dialog, null);
		dialog.setContentView(view);
		
		// setViewTypface skips any view that is not a TextView, so a missing or differently typed
		// title is left unstyled.
		setViewTypface(view.findViewById(R.id.tvTitle), typeface,resources.getString(R.string.error_title), fontColor);
		TextView tvMessage=(TextView)view.findViewById(R.id.tvMessage);
		Button btnOk=(Button)view.findViewById(R.id.btnOk);
		setViewTypface(btnOk, typeface,resources.getString(R.string.close), fontColor);
		String message=resources.getString(R.string.error_default_body);
		try{
			// getIdentifier returns 0 when no string has that name; for example, a code with no
			// matching resource shows the default body followed by "[code]".
			int resID = context.getResources().getIdentifier(code, "string", "com.dratavio.questopia");
			if(resID!=0){
				message=context.getString(resID);
			}
		}catch(Exception e){
			// Any lookup failure resets the message to the default body.
			message=resources.getString(R.string.error_default_body);
		}
		setViewTypface(tvMessage, typeface,message+"["+code+"]", fontColor);
		
		view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		// The listener is registered right after show, still on the same thread, so dismissals
		// from either button reach the callback.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				if(handleAfterTapButton!=null){
					handleAfterTapButton.handle(code);
				}
			}
			
		});
	}
	
	
	/**
	 * Button extends TextView, so the OK button gets the font, color and text here as well.
	 */
	private void setViewTypface(View view,Typeface typeface,String text,int color){
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setTypeface(typeface);
			textView.setTextColor(color);
			textView.setText(text);
		}
	}
}
