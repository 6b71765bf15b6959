package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.utils.QuestopiaPref;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint("DrawAllocation")
public class SlotMachineView extends View {
	private float widthRate;
	private float heightRate;
	private Resources resources;
	private StaticLayout sl;
	private TextPaint textPaint;
	private float scrollY;
	private SlotQuestion slotQuestion;
	private volatile boolean flag;
	private Random random;
	private Question selectedQuestion;
	private String questionContent;
	private int questionSize;
	private float scrollTop;
	private float scrollBottom;
	private float finalScrollY;
	private float detalScrollY;
	private Rect refreshRect;
	private ArrayList<Question> questions;
	private int mCount;
	private int lastRandomId;
	private boolean isHadPrize;

	/**
	 * 
	 * @description 생성자
	 */
	public SlotMachineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Rates scale design pixels to the screen. The scroll bounds and the per-tick step are in
		// design pixels. The redraw rectangle spans x 60 to 804 and y 228 to 475, and the added
		// 0.5 rounds each edge to the nearest pixel.
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		resources = getResources();
		random = new Random();
		scrollTop = 160 * heightRate;
		scrollBottom = 475 * heightRate;
		detalScrollY = 16 * widthRate;
		refreshRect = new Rect((int) (60 * widthRate + 0.5), (int) (228 * heightRate + 0.5), (int) (804 * widthRate + 0.5), (int) (475 * heightRate + 0.5));
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.translate(60 * widthRate, scrollY);
		sl.draw(canvas);
	}

	/**
	 * 
	 * @description 슬롯머신방식으로 계속 스크롤해준다
	 */
	public void startSelectQuestion() {
		// The loop swaps the text 13 times: 12 random questions, then selectedQuestion on the wrap
		// where mCount is 1. It stops once mCount is 0 and scrollY is less than one step below
		// finalScrollY or past it. Callbacks run on this worker thread, not the UI thread.
		flag = true;
		mCount = 13;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (flag) {
					scrollY += detalScrollY;
					if (scrollY >= scrollBottom) {
						scrollY = scrollTop;
						if (mCount != 1) {
							// questionSize must be above zero here, since Random.nextInt throws on
							// a bound of zero.
							int randomId = random.nextInt(questionSize);
							// 질문이 하나뿐이면 다른 번호를 뽑을 수 없으므로 반복하지 않는다
							while (questionSize > 1 && lastRandomId == randomId) {
								randomId = random.nextInt(questionSize);
							}
							lastRandomId = randomId;
							Question question = questions.get(randomId);
							questionContent = question.getContent();
						} else {// 마지막 순번때 선정된 질문으로 선정한다
							questionContent = selectedQuestion.getContent();
							if (isHadPrize) {
								questionContent = "";
							}
						}
						sl = new StaticLayout(questionContent, textPaint, (int) (720 * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
						if (mCount == 1) {
							// Centers the final text on 350 design pixels. A 100px-high layout at
							// heightRate 1 stops at 300.
							finalScrollY = 350 * heightRate - sl.getHeight() / 2;
						}
						if (slotQuestion != null) {
							slotQuestion.sloting(mCount);
						}
						mCount--;
					}
					if (mCount == 0) {
						if (scrollY - finalScrollY > -detalScrollY) {
							flag = false;
							scrollY = finalScrollY;
							if (slotQuestion != null) {
								slotQuestion.afterSelectedQuestion(selectedQuestion);
							}
						}
					}
					// Only the slot area is redrawn, about every 10 ms.
					SlotMachineView.this.postInvalidate(refreshRect.left, refreshRect.top, refreshRect.right, refreshRect.bottom);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Must run before startSelectQuestion and the first draw, because it creates textPaint and sl.
	 * Text wraps at 720 design pixels.
	 */
	public void setTypeface(Typeface typeface, String questionContent) {
		this.questionContent = questionContent;
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(50 * widthRate);
		textPaint.setColor(resources.getColor(R.color.brown));
		textPaint.setTypeface(typeface);
		sl = new StaticLayout(questionContent, textPaint, (int) (720 * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
		scrollY = 350 * heightRate - sl.getHeight() / 2;
	}

	/**
	 * 
	 * @description 스크롤 중간에 랜덤으로 보여줄 질문 목록을 세팅한다
	 * @param questions
	 */
	public void setQuestions(ArrayList<Question> questions) {
		this.questions = questions;
		this.questionSize = questions.size();
	}

	/**
	 * 
	 * @description 마지막 순번때 보여줄 질문을 세팅한다
	 * @param selectedQuestion
	 * @param isHadPrize
	 */
	public void setSelectedQuestion(Question selectedQuestion, boolean isHadPrize) {
		this.selectedQuestion = selectedQuestion;
		this.isHadPrize = isHadPrize;
	}

	/**
	 * 
	 * @description 스크롤 진행 및 종료를 전달받을 콜백을 세팅한다
	 * @param slotQuestion
	 */
	public void setSlotQuestion(SlotQuestion slotQuestion) {
		this.slotQuestion = slotQuestion;
	}

	/**
	 * The worker loop ends after its current step.
	 */
	public void destroyView() {
		flag = false;
	}

	public interface SlotQuestion {

		/**
		 * 
		 * @description 질문이 바뀔 때마다 남은 순번과 함께 호출된다
		 */
		void sloting(int mCount);

		/**
		 * 
		 * @description 최종 스크롤이 종료되었을때의 후처리를 하는 메소드이다
		 * @param question
		 */
		void afterSelectedQuestion(Question question);
	}
}
