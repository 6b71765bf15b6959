/*
 * Shows a one-screen tutorial for one of three round types, then forwards to that round's
 * activity. The TUTORIAL_TYPE extra, defaulting to ROUND_1, selects the title, body and button
 * text. A click of type 0 records in QuestopiaPref that the tutorial was seen, then reuses the
 * incoming intent, extras included, to start SelectQuestionsActivity, WatchActivity or
 * GuessActivity before finishing.
 */
package com.dratavio.questopia;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.widgets.HowToPlayView;
import com.dratavio.widgets.OnViewClick;

public class HowToPlayActivity extends BaseActivity implements OnViewClick {
	
	public static final int ROUND_1 = 1;
	public static final int ROUND_2 = 2;
	public static final int ROUND_3 = 3;
	public static final String TUTORIAL_TYPE = "tutorialType";

	private HowToPlayView howToPlayView;
	private QuestopiaPref questopiaPref;
	/**
	 * Kept so the forwarded activity receives the same extras this one was started with.
	 */
	private Intent intent;
	private int tutorialType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.how_to_play_activity);

		intent = getIntent();
		tutorialType = intent.getIntExtra(TUTORIAL_TYPE, ROUND_1);
		
		howToPlayView = (HowToPlayView) findViewById(R.id.howToPlayView);
		howToPlayView.setOnViewClick(this);
		
		questopiaPref = new QuestopiaPref(this);
	
		String title = "";
		String message = "";
		String button = "";
		
		howToPlayView.setTutorialType(tutorialType);
		
		// An unknown type leaves all three strings empty.
		if (tutorialType == ROUND_1){
			title = getString(R.string.first_puchase_base_house_title);
			message = getString(R.string.first_puchase_base_house_body);
			button = getString(R.string.play_now);
			
		} else if (tutorialType == ROUND_2){
			title = getString(R.string.first_watch_title);
			message = getString(R.string.first_watch_body);
			button = getString(R.string.play_now);
		} else if (tutorialType == ROUND_3){
			title = getString(R.string.first_guess_title);
			message = getString(R.string.first_guess_body);
			button = getString(R.string.enter_button);
		}
		
		howToPlayView.setText(title, message, button);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed, so the screen is left only through its button.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onViewClick(int type) {
		// Other click types are ignored, and an unknown tutorialType forwards nowhere.
		if (type == 0){
			if (tutorialType == ROUND_1){
				questopiaPref.putBoolean("isFirstPuchasBasehouse", true);
				intent.setClass(HowToPlayActivity.this, SelectQuestionsActivity.class);

				this.startActivity(intent);
				finish();
			} else if (tutorialType == ROUND_2){
				questopiaPref.putBoolean("isFirstWatch", true);
				intent.setClass(HowToPlayActivity.this, WatchActivity.class);

				this.startActivity(intent);
				finish();
			} else if (tutorialType == ROUND_3){
				questopiaPref.putBoolean("isFirstGuess", true);
				intent.setClass(HowToPlayActivity.this, GuessActivity.class);

				this.startActivity(intent);
				finish();
			}
		}
	}
}
