package com.dratavio.questopia;

import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.PrivacyPolicyPageView;

/**
 * Shows the privacy policy (htmlType 0) or the terms of service (htmlType 1). Both pages ship in
 * the assets. The web view sits between the top board and the bottom board, where the back
 * button is.
 */
public class PrivacyPolicyPageActivity extends BaseActivity implements OnViewClick {

	private static final int HTML_TYPE_PRIVACY_POLICY = 0;
	private static final int HTML_TYPE_TERMS_OF_SERVICE = 1;
	/**
	 * Design y of the bottom board's back button, as PrivacyPolicyPageView draws it.
	 */
	private static final int BOTTOM_BOARD_Y = 1689;

	private PrivacyPolicyPageView privacyPolicyPageView;
	private WebView webView;
	private Typeface typeface;
	private QuestopiaPref questopiaPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy_page_activity);
		questopiaPref = new QuestopiaPref(this);
		float heightRate = questopiaPref.getFloat("heightRate");
		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia_Bold.ttf");

		privacyPolicyPageView = (PrivacyPolicyPageView) findViewById(R.id.privacyPolicyPageView);
		privacyPolicyPageView.setTypeface(typeface);
		privacyPolicyPageView.setOnViewClick(this);

		webView = (WebView) findViewById(R.id.webView);
		// The top board is drawn at its bitmap height scaled by heightRate, so the page starts
		// right below it and ends where the bottom board starts.
		int topBoardHeight = getResources().getDrawable(R.drawable.top_cardboard).getIntrinsicHeight();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		params.topMargin = (int) (topBoardHeight * heightRate);
		params.height = (int) (BOTTOM_BOARD_Y * heightRate) - params.topMargin;
		webView.setLayoutParams(params);

		// Any other value shows the privacy policy.
		int htmlType = getIntent().getIntExtra("htmlType", HTML_TYPE_PRIVACY_POLICY);
		if (htmlType == HTML_TYPE_TERMS_OF_SERVICE) {
			webView.loadUrl("file:///android_asset/terms_of_service.html");
		} else {
			webView.loadUrl("file:///android_asset/privacy_policy.html");
		}
	}

	@Override
	public void onViewClick(int type) {
		if (type == PrivacyPolicyPageView.TAP_IN_BACK_BUTTON) {
			GameSoundPlay.playSound(this, 4);
			finish();
		}
	}
}
