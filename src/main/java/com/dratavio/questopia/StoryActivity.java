/*
 * Plays a four-page intro by cross-fading two StoryView instances: storyView1 shows the current
 * page between taps, while storyView2 shows the next page only while storyView1 fades out.
 * storyNum counts pages from 1 to 4, and animationFlag ignores taps while a fade runs. After page
 * 4 the incoming intent is forwarded to AreaMapActivity, and Back does nothing on this screen.
 */
package com.dratavio.questopia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.widgets.StoryView;

@SuppressLint("HandlerLeak")
public class StoryActivity extends BaseActivity implements View.OnClickListener {

	private StoryView storyView1;
	private StoryView storyView2;

	private Animation fadeOutAnim;
	private Animation fadeInAnim;

	private Resources resources;

	private Typeface typeface;

	private Bitmap bearCaracterBmp;
	private Bitmap texBoxBmp;

	private int storyNum;
	/**
	 * True from the start of a fade until its end callback, so a tap during the fade is ignored.
	 */
	private boolean animationFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_activity);
		resources = getResources();

		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia_Bold_Italic.ttf");
		bearCaracterBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.bear_caracter)).getBitmap();
		texBoxBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.tex_box))
				.getBitmap();

		storyNum = 1;

		storyView1 = (StoryView) findViewById(R.id.storyView1);
		storyView1.setOnClickListener(this);
		storyView1.setTypeface(typeface);
		storyView1.setBitmaps(storyNum, bearCaracterBmp, texBoxBmp);
		storyView1.setStoryNum(storyNum);

		storyView2 = (StoryView) findViewById(R.id.storyView2);

		animationFlag = false;
		
		GameSoundPlay.playSound(this, 19);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.storyView1:
			if (!animationFlag) {
				// While isFlag reports true, a tap calls showAllText instead of turning the page;
				// only a later tap advances.
				if (storyView1.isFlag()) {
					storyView1.showAllText();
				} else {
					if (storyNum == 4) {
						// Reusing getIntent() carries the extras this activity was started with on
						// to the map screen.
						Intent intent = getIntent();
						intent.setClass(this, AreaMapActivity.class);
						startActivity(intent);
						finish();
						break;
					}

					animationFlag = true;
					fadeOutAnim = AnimationUtils.loadAnimation(this,
							R.anim.fade_out_anim);
					fadeInAnim = AnimationUtils.loadAnimation(this,
							R.anim.fade_in_anim);

					storyView1.setAnimation(fadeOutAnim);

					// Pre-increment: storyNum becomes the new page before storyView2 draws it, so
					// from page 1 it shows page 2.
					storyView2.setBitmaps(++storyNum, bearCaracterBmp,
							texBoxBmp);

					storyView2.setAnimation(fadeInAnim);
					storyView2.setVisibility(View.VISIBLE);

					fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Moves the new page into storyView1 and hides storyView2, which
							// restores the one-view state for the next tap; the sound for pages 2
							// to 4 plays once the page is shown.
							animationFlag = false;
							storyView1.setVisibility(View.GONE);
							storyView1.setBitmaps(storyNum,
									bearCaracterBmp, texBoxBmp);
							storyView1.setStoryNum(storyNum);
							storyView2.setVisibility(View.GONE);
							storyView1.setVisibility(View.VISIBLE);
							
							if (storyNum == 2) {
        						   GameSoundPlay.playSound(StoryActivity.this,
        								   29);
        					   } else if (storyNum == 3) {
        						   GameSoundPlay.playSound(StoryActivity.this,
        								   21);
        					   } else if (storyNum == 4) {
        						   GameSoundPlay.playSound(StoryActivity.this,
        								   22);
        					   }
						}
					});
				}
			}

			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes Back, so it neither finishes the activity nor reaches the
			// base class.
			flag = true;
			break;
			
		default:
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
