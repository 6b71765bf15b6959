/*
 * Lets a player link each question row on the left to a user row on the right, draws those links,
 * and then reveals and scores them one row at a time. Children alternate between left row views at
 * even indices and right row views at odd indices, each tagged with its row number. onLayout
 * stacks the children, records each row's line anchor and installs click listeners that fill
 * leftReferRightNums, which onDraw reads. Scrolling runs through the Scroller, fed by the
 * GestureDetector only while finger scrolling is on. getResult expects every row linked and
 * reports the end through ResultAnimation.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.SpeedQuestion;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaPref;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({"DrawAllocation", "UseSparseArrays"})
public class AllPlayGameLineView extends ViewGroup implements GestureDetector.OnGestureListener {

	// Length of the horizontal stub drawn at each end of a link between different rows, in design
	// units multiplied by widthRate.
	private static final int LINE_ROW_LENGTH = 40;

	private Paint mPaint;
	private Typeface typeface;
	private Context context;
	private int screenWidth, screenHeight;
	private float widthRate;
	// Bottom edge of the last child laid out, set in onLayout; the scroll limits subtract the
	// screen height from it.
	private int maxScrollY;
	private boolean isCanTapView, isCanScrollByFinger;
	private Scroller scroller = null; // 滚动Scroller
	private GestureDetector gestureDetector = null;
	private ArrayList<User> users;
	private ArrayList<SpeedQuestion> questions;
	private ArrayList<Point> leftViewsPositions;
	private ArrayList<Point> rightViewsPositions;
	// Index is a left row number, value the linked right row number or -1 when unlinked; linking
	// first frees the left row that pointed at the same right row, so a right row is held by one
	// left row.
	private ArrayList<Integer> leftReferRightNums;
	// One score per revealed row in reveal order, 0 for a wrong link; filled by the handler.
	private ArrayList<Integer> questionsScore;
	private HashMap<Integer, PointF> startCoinAnimPointFs; // Key: left row (as in questionsScore)，
															// Value: coin animation
															// start point
	private int leftStartX, rightEndX;
	// Row number of the selected left or right view, -1 when none; a second tap on the other side
	// links and resets both, so at most one side is set, and selectedView holds that view.
	private int selectedLeftNum = -1, selectedRightNum = -1;
	private View selectedView;
	private int paddingTopHeight, paddingBottomHeight;
	private ResultAnimation resultAnimation;
	private boolean isHadOneAnswerCorrect;

	public AllPlayGameLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setWillNotDraw(false);

		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		screenWidth = pref.getInt("screenWidth", 1080);
		screenHeight = pref.getInt("screenHeight", 1920);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(8f * widthRate);
		mPaint.setColor(context.getResources().getColor(R.color.brown));

		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(this);

		// Left rows start 20 units from the left edge and right rows end 30 units before the
		// stored screen width, e.g. widthRate 1.0 on 1080 gives 20 and 1049.
		leftStartX = (int) (20 * widthRate + 0.5f);
		rightEndX = (int) (screenWidth - (30 * widthRate + 0.5));
		leftViewsPositions = new ArrayList<Point>();
		rightViewsPositions = new ArrayList<Point>();
		leftReferRightNums = new ArrayList<Integer>();
		startCoinAnimPointFs = new HashMap<Integer, PointF>();
		questionsScore = new ArrayList<Integer>();
		isCanTapView = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Positions are looked up by row number while onLayout appends them in child order, so
		// children must be added in row order for the lists to line up.
		int totalNum = leftReferRightNums.size();
		for (int i = 0; i < totalNum; i++) {
			Integer rightViewNum = leftReferRightNums.get(i);
			if (rightViewNum == null || rightViewNum == -1) {
				continue;
			}

			Point leftPoint = leftViewsPositions.get(i);
			Point rightPoint = rightViewsPositions.get(rightViewNum);
			// A link within one row is a straight line; otherwise it leaves the left anchor
			// horizontally, crosses diagonally and enters the right anchor horizontally.
			if (rightViewNum == i) {
				canvas.drawLine(leftPoint.x, leftPoint.y, rightPoint.x, rightPoint.y, mPaint);
			} else {
				// Draw 3 segments line
				canvas.drawLine(leftPoint.x, leftPoint.y, leftPoint.x + LINE_ROW_LENGTH * widthRate, leftPoint.y, mPaint);
				canvas.drawLine(leftPoint.x + LINE_ROW_LENGTH * widthRate, leftPoint.y, rightPoint.x - LINE_ROW_LENGTH
						* widthRate, rightPoint.y, mPaint);
				canvas.drawLine(rightPoint.x - LINE_ROW_LENGTH * widthRate, rightPoint.y, rightPoint.x, rightPoint.y,
						mPaint);
			}
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Negative distanceY means the finger moves down, so the content scrolls back toward the
		// top, allowed only above 0; the other branch stops at maxScrollY minus the screen height.
		// Each step starts from the previous target, so moves accumulate.
		if (distanceY < 0 && scroller.getCurrY() > 0) { // 向下
			scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), 0, (int) (distanceY));
			invalidate();
		} else if (distanceY > 0 && scroller.getCurrY() < maxScrollY - screenHeight) { // 向上
			scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), 0, (int) (distanceY));
			invalidate();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// E.g. maxScrollY 2400, screen 1920 and bottom padding 100 give 580; when this is 0 or
		// less both bounds are 0 and the fling cannot move. Velocity is negated because dragging
		// up must increase the offset.
		int maxMoveY = maxScrollY - screenHeight + paddingBottomHeight;
		if (maxMoveY <= 0) {
			scroller.fling(0, scroller.getCurrY(), 0, -(int) velocityY, 0, 0, 0, 0);
		} else {
			scroller.fling(0, scroller.getCurrY(), 0, -(int) velocityY, 0, 0, 0, maxMoveY);
		}
		invalidate();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void computeScroll() {
		// Applies the Scroller position each frame and keeps posting invalidations until it
		// finishes; with finger scrolling on, negative positions and content shorter than the
		// screen are held at 0.
		if (scroller.computeScrollOffset()) {
			if (isCanScrollByFinger) {
				if (scroller.getCurrY() < 0) {
					scrollTo(0, 0);
				} else {
					int maxMoveY = maxScrollY - screenHeight + paddingBottomHeight;
					if (maxMoveY < 0) {
						scrollTo(0, 0);
					} else {
						scrollTo(0, scroller.getCurrY());
					}
				}
			} else {
				scrollTo(0, scroller.getCurrY());
			}
			postInvalidate();
		}
	}

	// Returns true for every event so the gesture keeps arriving here; the detector sees it only
	// while finger scrolling is enabled.
	public boolean onTouchEvent(MotionEvent event) {
		if (isCanScrollByFinger) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/********************************
	 * custom method
	 *************************************/

	public void scrollView(int viewIndex) {
		// Scrolls by the distance between the tops of child 1 and child 9 (right rows 0 and 4),
		// e.g. rows 200 px high raise the offset by 800 over 500 ms.
		int valueY = getChildAt(1).getTop() - getChildAt(9).getTop();
		scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), 0, -valueY, 500);
		postInvalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Anchors and click listeners are rebuilt on every layout, while leftReferRightNums only
		// grows, so links survive relayout.
		int childNum = getChildCount();
		leftViewsPositions.clear();
		rightViewsPositions.clear();
		int childHeight = 0, childWidth = 0, childBottomPadding = 0;
		for (int i = 0; i < childNum; i++) {
			if (i % 2 == 0) {
				GameLineLeftView childView = (GameLineLeftView) getChildAt(i);
				childWidth = childView.getViewWidth();
				childHeight = childView.getViewHeight();

				int viewNum = (Integer) childView.getTag();
				int childLeftPadding = leftStartX;
				// Rows stack by tag: row n sits n row heights below the top padding, e.g. height
				// 150 and padding 60 put row 2 at 360.
				int childTopPadding = childHeight * viewNum + paddingTopHeight;
				int childRightPadding = childLeftPadding + childWidth;
				childBottomPadding = childTopPadding + childHeight;

				childView.layout(childLeftPadding, childTopPadding, childRightPadding, childBottomPadding);
				leftViewsPositions.add(new Point(childLeftPadding + childView.getLinePointX(), childTopPadding
						+ childView.getLinePointY()));

				if (viewNum >= leftReferRightNums.size()) {
					leftReferRightNums.add(-1);
				}

				childView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isCanTapView) {
							int clickedViewNum = (Integer) v.getTag();
							// A right row is already chosen, so this tap completes the link: that
							// right row is taken from whichever left row held it and given to the
							// tapped left row.
							if (selectedRightNum != -1) {
								if (selectedView != null) {
									((GameLineRightView) selectedView).setSelected(false);
								}

								int len = leftReferRightNums.size();
								for (int i = 0; i < len; i++) {
									int referRightNum = leftReferRightNums.get(i);
									if (referRightNum == selectedRightNum) {
										leftReferRightNums.set(i, -1);
										break;
									}
								}

								leftReferRightNums.set(clickedViewNum, selectedRightNum);
								invalidate();
								selectedView = null;
								selectedLeftNum = -1;
								selectedRightNum = -1;
							} else {
								// No right row is chosen, so this left row becomes the selection,
								// replacing any earlier left selection.
								if (selectedView != null) {
									((GameLineLeftView) selectedView).setSelected(false);
								}
								selectedLeftNum = clickedViewNum;
								selectedView = v;
								((GameLineLeftView) v).setSelected(true);
							}
						}
					}
				});
			} else if (i % 2 == 1) {
				GameLineRightView childView = (GameLineRightView) getChildAt(i);
				int viewNum = (Integer) childView.getTag();
				// Right row n shows the name of users[n], so a user must exist for every right
				// tag.
				childView.setShowUserName(users.get(viewNum).getDisplayname(), true);
				childWidth = childView.getViewWidth();
				childHeight = childView.getViewHeight();

				int childLeftPadding = rightEndX - childWidth;
				int childTopPadding = childHeight * viewNum + paddingTopHeight;
				int childRightPadding = rightEndX;
				childBottomPadding = childTopPadding + childHeight;

				childView.layout(childLeftPadding, childTopPadding, childRightPadding, childBottomPadding);
				rightViewsPositions.add(new Point(childLeftPadding + childView.getLinePointX(), childTopPadding
						+ childView.getLinePointY()));

				childView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isCanTapView) {
							int clickedViewNum = (Integer) v.getTag();
							// With a left row chosen, the tapped right row is freed from any other
							// left row and linked to the chosen one.
							if (selectedLeftNum != -1) {
								if (selectedView != null) {
									((GameLineLeftView) selectedView).setSelected(false);
								}

								int len = leftReferRightNums.size();
								for (int i = 0; i < len; i++) {
									int referRightNum = leftReferRightNums.get(i);
									if (referRightNum == clickedViewNum) {
										leftReferRightNums.set(i, -1);
										break;
									}
								}

								leftReferRightNums.set(selectedLeftNum, clickedViewNum);
								invalidate();
								selectedView = null;
								selectedLeftNum = -1;
								selectedRightNum = -1;
							} else {
								if (selectedView != null) {
									((GameLineRightView) selectedView).setSelected(false);
								}
								selectedRightNum = clickedViewNum;
								selectedView = v;
								((GameLineRightView) v).setSelected(true);
							}
						}
					}
				});
			}
		}

		// With rows stacked in order this is the content height; it stays 0 when there are no
		// children.
		maxScrollY = childBottomPadding;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public void setCanTapView(boolean isCanTapView) {
		this.isCanTapView = isCanTapView;
		// Drops all links; the next layout refills the list with -1 for each row.
		leftReferRightNums.clear();
	}

	public void setCanScrollByFinger(boolean isCanScrollByFinger) {
		this.isCanScrollByFinger = isCanScrollByFinger;
	}

	public void setPaddingTopAndBottomHeight(int topHeight, int bottomHeight) {
		this.paddingTopHeight = topHeight;
		this.paddingBottomHeight = bottomHeight;
	}

	public void setUsers(ArrayList<User> users) {
		this.users = users;
	}

	public void setQuestions(ArrayList<SpeedQuestion> questions) {
		this.questions = questions;
	}

	public ArrayList<Integer> getQuestionsScore() {
		return questionsScore;
	}

	// Toasts and returns false at the first unlinked row; an empty list counts as complete.
	public boolean isLineOver() {
		for (Integer number : leftReferRightNums) {
			if (number == -1) {
				Toast.makeText(context, context.getString(R.string.line_all_the_answers), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	public void getResult() {
		isCanTapView = false;
		if (selectedView != null) {
			if (selectedView instanceof GameLineLeftView) {
				((GameLineLeftView) selectedView).setSelected(false);
			} else if (selectedView instanceof GameLineRightView) {
				((GameLineRightView) selectedView).setSelected(false);
			}
		}

		startCoinAnimPointFs.clear();
		questionsScore.clear();
		isHadOneAnswerCorrect = false;

		// The worker sends one message per user, a second apart, so rows 0, 1, 2 are revealed in
		// order on the handler's thread rather than on the worker.
		GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {

			@Override
			public void run() {
				int totalNum = users.size();
				for (int i = 0; i < totalNum; i++) {
					if (i > 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					Message message = new Message();
					message.obj = i;
					handler.sendMessage(message);
				}
			}
		}));
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int viewPosition = (Integer) msg.obj;
			// Row n uses child 2n on the left and child 2k+1 for its linked right row k; an
			// unlinked row has no such child.
			int referRightNum = leftReferRightNums.get(viewPosition);
			SpeedQuestion question = questions.get(viewPosition);
			String whoseAnswer = question.getWhoseAnswer();
			User leftUser = null;
			for (User user : users) {
				if (user.getId().equals(whoseAnswer)) {
					leftUser = user;
					break;
				}
			}
			GameLineLeftView leftChildView = (GameLineLeftView) getChildAt(viewPosition * 2);
			if (leftUser != null) {
				leftChildView.setText(leftUser.getDisplayname(), typeface, 1);
			}

			User rightUser = users.get(referRightNum);
			GameLineRightView rightChildView = (GameLineRightView) getChildAt(referRightNum * 2 + 1);
			rightChildView.setShowUserName(rightUser.getDisplayname(), true);

			// Check whether the linked user is the one who gave the answer
			if (question.getWhoseAnswer().equals(rightUser.getId())) {
				questionsScore.add(question.getScore());
				isHadOneAnswerCorrect = true;
				GameSoundPlay.playSound(context, 7);
				leftChildView.setLineCorrect(true);
				rightChildView.setLineCorrect(true);
				PointF lineToPointF = new PointF();
				// From row 4 on the point is lifted by the child 1 to child 9 distance, the same
				// amount scrollView scrolls, so it lines up with scrolled content.
				if (viewPosition < 4) { // Scroll or not
					lineToPointF = new PointF(getChildAt(referRightNum * 2 + 1).getLeft(), getChildAt(referRightNum * 2 + 1).getTop());
				} else {
					lineToPointF = new PointF(getChildAt(referRightNum * 2 + 1).getLeft(), getChildAt(referRightNum * 2 + 1).getTop()
							- (getChildAt(9).getTop() - getChildAt(1).getTop()));
				}
				startCoinAnimPointFs.put(viewPosition, lineToPointF);
			} else {
				// A miss scores 0 and stores a null point, so questionsScore and the map keep one
				// entry per revealed row.
				questionsScore.add(0);
				GameSoundPlay.playSound(context, 8);
				startCoinAnimPointFs.put(viewPosition, null);
			}

			// After the last row the listener is told; if no link matched, one more sound plays a
			// second later from the pool.
			if (viewPosition == (users.size() - 1)) {
				if (resultAnimation != null) {
					resultAnimation.resultAnimationEnd();
				}
				if (!isHadOneAnswerCorrect) {
					GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							GameSoundPlay.playSound(context, 9);
						}
					}));
				}
			}
		}
	};

	public HashMap<Integer, PointF> getNeedAnimPointFs() {
		return startCoinAnimPointFs;
	}

	public void setResultAnimation(ResultAnimation resultAnimation) {
		this.resultAnimation = resultAnimation;
	}

	public interface ResultAnimation {
		void resultAnimationEnd();
	}

}
