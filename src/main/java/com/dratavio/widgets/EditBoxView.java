/*
 * Hosts a single text input and places it at a fixed rectangle, given in design units and scaled
 * by the width and height rates read from QuestopiaPref. Each layout pass takes the first child,
 * positions it and applies the stored typeface, a gray hint color, the brown text color and a
 * 40-character length filter. getAnswer reads the child that onLayout stored, so it needs at least
 * one layout pass with a child present.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

public class EditBoxView extends ViewGroup {

	private InputFilter[] filters;
	private EditText editBox;
	private float widthRate;
	private float heightRate;
	private Rect editBoxRect;
	private Typeface typeface;
	
	private static final int MAX_CHARACTER_LIMIT = 40;
	
	public EditBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        QuestopiaPref pref = new QuestopiaPref(context);
        widthRate = pref.getFloat("widthRate");
        heightRate = pref.getFloat("heightRate");
        // Adding 0.5 before the int cast rounds to the nearest pixel: at rate 0.5, left
        // (int)(7.5+0.5)=8, top (int)(343+0.5)=343, right (int)(523.5+0.5)=524, bottom
        // (int)(802+0.5)=802.
        editBoxRect = new Rect((int)(15*widthRate+0.5), (int)(686*heightRate+0.5), (int)(1047*widthRate+0.5), (int)(1604*heightRate+0.5));
        
        filters = new InputFilter[1]; 
    	filters[0] = new InputFilter.LengthFilter(MAX_CHARACTER_LIMIT);  
	}

	@Override
	@SuppressLint("DrawAllocation") 
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		
	    if(count > 0){
		    // Only child 0 is cast and placed; any further children get no layout here.
		    editBox = (EditText)getChildAt(0);
		    editBox.layout(editBoxRect.left, editBoxRect.top, editBoxRect.right, editBoxRect.bottom);
		    editBox.setHintTextColor(Color.GRAY);
		    // The typeface is applied only during layout, so setTypeface takes effect at the next
		    // layout pass.
		    editBox.setTypeface(typeface);
		    editBox.setTextColor(getResources().getColor(R.color.brown));
		    editBox.setFilters(filters);
	    }
	}
	
	public void setTypeface(Typeface fontType) {
		this.typeface = fontType;
	}
	
	public void resetAnswer() {
		if(null != editBox) {
			editBox.setText("");
		}
	}
	
	public String getAnswer() {
		return editBox.getText().toString();
	}
}
