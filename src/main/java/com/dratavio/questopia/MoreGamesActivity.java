/*
 * Shows a page of other games and opens each game's store or web page when tapped; type 0 closes
 * the screen instead.
 */
package com.dratavio.questopia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;

import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.widgets.MoreGamesView;
import com.dratavio.widgets.OnViewClick;

public class MoreGamesActivity extends BaseActivity implements OnViewClick {
	private Typeface typefaceBold;
	private MoreGamesView moreGamesView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_games_activity);
		typefaceBold = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia_Bold.ttf");
		moreGamesView = (MoreGamesView) findViewById(R.id.moreGamesView);
		moreGamesView.setTypeface(typefaceBold);
		// Taps in the view come back through onViewClick with a type number.
		moreGamesView.setOnViewClick(this);
	}

	@Override
	public void onViewClick(int type) {
		// Every case plays sound 4 first, including close. The try spans all cases, so when no
		// installed app can handle a link the tap is ignored and the app does not crash.
		try {
			if (type == 0) {
				GameSoundPlay.playSound(this, 4);
				finish();
			} else if (type == 1) {
				GameSoundPlay.playSound(this, 4);
				// Type 1 opens an https web page, which a browser can handle; types 2 to 6 use the
				// market scheme, which needs an installed app that handles it.
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://itunes.apple.com/us/app/animove/id592686330?mt=8&ign-mpt=uo%3D4")));
			} else if (type == 2) {
				GameSoundPlay.playSound(this, 4);
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=air.com.dratavio.game.kiwibird")));
			} else if (type == 3) {
				GameSoundPlay.playSound(this, 4);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.peacetech.slicestreet")));
			} else if (type == 4) {
				GameSoundPlay.playSound(this, 4);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.minetia.tasklabels")));
			} else if (type == 5) {
				GameSoundPlay.playSound(this, 4);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.minetia")));
			}else if (type==6) {
				GameSoundPlay.playSound(this, 4);
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.minetia.bigram")));
			}
		} catch (ActivityNotFoundException e) {
			// No installed app can open the store page.
		}
	}
}
