package com.dratavio.questopia;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.adapter.FBFriendAdapter;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.CreateGameTask;
import com.dratavio.questopia.task.SendAskMessageTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.CreateGameTopView;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.QuestopiaDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Friend list with two uses, given by the "selectFriendType" extra.
 * 0: the questions just picked in SelectQuestionsActivity become a new game with the chosen
 * Facebook friend, at areaId (0-based page index) and buildingId. Then the city page opens.
 * 1: the decoration in "selectedObject" is given to the chosen friend, and the result goes back
 * to WareHouseActivity as the GIVE_GIFT_RESULT broadcast.
 * A guest is asked to log in first; the friends are listed once they are known.
 */
public class SelectFriendsActivity extends BaseLoginActivity implements
		OnViewClick, FBFriendAdapter.OnClickButton {

	private CreateGameTopView createGameTopView;
	private ListView friendListView;
	private FBFriendAdapter adapter;
	private Typeface typeface;

	private List<Question> questions;
	private int areaId;
	private int buildingId;
	private Decoration decoration;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_game_activity);

		Bundle bundle = getIntent().getExtras();
		selectFriendType = bundle.getInt("selectFriendType");
		if (selectFriendType == 0) {
			questions = (List<Question>) bundle.getSerializable("questions");
			areaId = bundle.getInt("areaId");
			buildingId = bundle.getInt("buildingId");
		} else {
			decoration = (Decoration) bundle.getSerializable("selectedObject");
		}

		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia_Bold.ttf");
		createGameTopView = (CreateGameTopView) findViewById(R.id.createGameTopView);
		createGameTopView.setTypeface(typeface);
		createGameTopView.setSelectFriendType(selectFriendType);
		createGameTopView.setOnViewClick(this);
		friendListView = (ListView) findViewById(R.id.friendListView);

		// The friend lookup ends in initFacebookFriends. For a guest it runs after the login.
		if (loginType == 0) {
			findFacebookFriends(true);
		} else {
			loginToQuestopia(true);
		}
	}

	/**
	 * Type 0 lists the Facebook friends, type 1 the friends the server knows (they carry the
	 * server id a gift is sent to).
	 */
	@Override
	protected void initFacebookFriends() {
		// FBFriendAdapter puts a letter header where the first letter changes, so the list is
		// sorted by that name first.
		Collections.sort(facebookFriends, new Comparator<User>() {

			@Override
			public int compare(User user1, User user2) {
				return user1.getPinyinName().compareToIgnoreCase(
						user2.getPinyinName());
			}
		});
		adapter = new FBFriendAdapter(this, facebookFriends, selectFriendType,
				this);
		friendListView.setAdapter(adapter);
	}

	/**
	 * Nothing here shows server data; the base class has already re-read the user.
	 */
	@Override
	protected void afterGetAllData() {

	}

	@Override
	public void onViewClick(int type) {
		// Only type 1 draws the back button.
		if (type == CreateGameTopView.TAP_IN_BACK_BUTTON) {
			GameSoundPlay.playSound(this, 4);
			finish();
		}
	}

	@Override
	public void onClick(int position) {
		GameSoundPlay.playSound(this, 6);
		User friend = facebookFriends.get(position);
		if (selectFriendType == 0) {
			createGame(friend);
		} else {
			giveGift(friend);
		}
	}

	/**
	 * The server's area ids are 1-based, so the page index is sent plus one. Whether or not the
	 * place was still free, the city page reloads all data, so it shows the towers as the server
	 * has them.
	 */
	private void createGame(User friend) {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info),
					Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			CreateGameTask createGameTask = new CreateGameTask(this,
					user.getToken(), "en_US", areaId + 1, buildingId, 0,
					friend.getThirdPartyId(), friend.getDisplayname(),
					friend.getImgUrl(),
					QuestopiaConstants.LOGIN_WITH_FACEBOOK_TYPE, questions,
					new CreateGameTask.IsCreateGameSuccessful() {

						@Override
						public void isCreateGameSuccful(boolean isSuccesful,
								Award award) {
							Intent intent = new Intent(SelectFriendsActivity.this,
									MainActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("areaId", areaId);
							bundle.putBoolean("isCreateGameSuccessful", isSuccesful);
							bundle.putInt("isNeedGetAllData",
									MainActivity.NEED_GET_ALL_DATA);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						}
					});
			GBExecutionPool.getExecutor().execute(createGameTask);
		} catch (Exception e) {
			if (e instanceof NullPointerException) {
				Util.restartApplication(this);
			}
		}
	}

	/**
	 * Sends a decoration of this kind (its DecorationInfo id, as every item message names it) as a
	 * gift message to the friend's server id. On success the decoration leaves the local list, which
	 * WareHouseActivity counts again when the result arrives. When the gift no longer exists (GB3105139) the result is false, and the
	 * warehouse reloads everything.
	 */
	private void giveGift(User friend) {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info),
					Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			SendAskMessageTask sendAskMessageTask = new SendAskMessageTask(this,
					user.getToken(), "en_US",
					QuestopiaConstants.ITEM_TYPE_DECORATION, decoration.getType(),
					friend, QuestopiaConstants.MESSAGE_SEND_TYPE_GIVE_GIFT, null,
					null, new AfterSendData() {

						@Override
						public void afterSend(Award award) {
							removeGivenDecoration();
							sendGiveGiftResult(true);
							if (award != null
									&& (award.getCoin() > 0 || (award.getDecorations() != null && !award
											.getDecorations().isEmpty()))) {
								new QuestopiaDialog(SelectFriendsActivity.this,
										new QuestopiaDialog.OnDialogInterface() {

											@Override
											public void dialogDissmiss() {
												finish();
											}

											@Override
											public void clickButton2() {

											}

											@Override
											public void clickButton1() {

											}
										}).showAwardDialog(award);
							} else {
								finish();
							}
						}

						@Override
						public void sendError(String errorCode) {
							sendGiveGiftResult(false);
							finish();
						}
					});
			GBExecutionPool.getExecutor().execute(sendAskMessageTask);
		} catch (Exception e) {
			if (e instanceof NullPointerException) {
				Util.restartApplication(this);
			}
		}
	}

	/**
	 * The decoration came through the intent as a copy, so it is found by id.
	 */
	private void removeGivenDecoration() {
		ArrayList<Decoration> decorations = application.getDecorations();
		if (decorations != null) {
			for (Decoration d : decorations) {
				if (d.getId() == decoration.getId()) {
					decorations.remove(d);
					break;
				}
			}
		}
	}

	private void sendGiveGiftResult(boolean isGiveSuccessful) {
		Intent intent = new Intent(WareHouseActivity.GIVE_GIFT_RESULT);
		intent.putExtra("isGiveSuccessful", isGiveSuccessful);
		sendBroadcast(intent);
	}
}
