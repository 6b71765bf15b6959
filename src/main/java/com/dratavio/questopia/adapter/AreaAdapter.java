/*
 * Supplies the rows of an area picker, each row showing an area name and a check mark. Every row
 * starts grey with its check mark hidden. Only an open area that still has room gets a brown name
 * and a visible check mark: fewer than 20 decorations for the decoration type, or fewer than 5
 * towers for the tower type. The checked state of each row comes from a boolean array passed in by
 * the caller and indexed by row position, so that array must be at least as long as the area list.
 */
package com.dratavio.questopia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Area;
import com.dratavio.widgets.CheckView;

import java.util.ArrayList;

/**
 * 区域适配器
 */
public class AreaAdapter extends BaseAdapter {

	/** 装饰型 **/
	public static final int TYPE_DECORATION = 0x00;
	/** 塔型 **/
	public static final int TYPE_TOWER = 0x01;

	/**
	 * Caches a row's child views so that a recycled row does not need to look them up again.
	 */
	class ViewHolder {
		TextView tvAreaName;
		CheckView ivCheck;
	}

	/** 各区域是否选中 **/
	private boolean[] isAreasChecked;
	private Bitmap checkBmp;
	private Bitmap noCheckBmp;

	private Resources resources;
	private LayoutInflater mInflater;

	/** 数据集合 **/
	private ArrayList<Area> areas;
	/** 类型 **/
	private int type;
	private Typeface typeface;

	/**
	 * 构造方法
	 * @param context
	 * @param areas 区域集合
	 * @param isAreasChecked 各区域是否选中
	 * @param type 类型
	 * @param typeface 字体
	 */
	public AreaAdapter(Context context, ArrayList<Area> areas, boolean[] isAreasChecked, int type,
			Typeface typeface) {
		resources = context.getResources();
		mInflater = LayoutInflater.from(context);
		this.areas = areas;
		this.isAreasChecked = isAreasChecked;
		// Both bitmaps are decoded once here and handed to every newly inflated CheckView; the
		// casts assume the drawables are bitmap drawables.
		this.checkBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.check)).getBitmap();
		this.noCheckBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.no_check)).getBitmap();
		this.type = type;
		this.typeface = typeface;
	}

	public int getCount() {
		return areas.size();
	}

	public Object getItem(int position) {
		return areas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final Area nowArea = areas.get(position);
		ViewHolder holder;
		// A row is inflated only when no recycled view is passed in; otherwise the holder stored
		// in the view's tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.area_item, null);
			holder.tvAreaName = (TextView) convertView.findViewById(R.id.tvAreaName);

			holder.ivCheck = (CheckView) convertView.findViewById(R.id.ivCheck);
			holder.ivCheck.setBitmaps(checkBmp, noCheckBmp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 初始化为不显示选中按钮
		holder.ivCheck.setVisibility(View.INVISIBLE);
		// The grey reset is needed because a recycled row may still carry the brown colour and
		// visible check mark of the area it showed before.
		setViewTypfaceWithColor(holder.tvAreaName, nowArea.getName(), Color.GRAY);

		// Only the value 1 counts as open. For the decoration type, an open area with 19
		// decorations gets the check mark, while one with 20 stays grey.
		if (nowArea.getIsOpen() == 1) {
			if (type == TYPE_DECORATION) {
				if (nowArea.getCurrentDecorations() < 20) {
					// 如果装饰数小于20个,显示选中按钮
					holder.ivCheck.setVisibility(View.VISIBLE);
					setViewTypfaceWithColor(holder.tvAreaName, nowArea.getName(),
							resources.getColor(R.color.brown));
				}
			} else if (type == TYPE_TOWER) {
				// 如果塔数小于5个,显示选中按钮
				if (nowArea.getCurrentTowers() < 5) {
					holder.ivCheck.setVisibility(View.VISIBLE);
					setViewTypfaceWithColor(holder.tvAreaName, nowArea.getName(),
							resources.getColor(R.color.brown));
				}
			}
		}

		// The checked state is applied even when the check mark is hidden, and the same boolean is
		// also stored as the CheckView's tag.
		holder.ivCheck.setIsCheck(isAreasChecked[position]);
		holder.ivCheck.setTag(isAreasChecked[position]);
		return convertView;
	}

	/**
	 * Views that are not a TextView are left unchanged.
	 */
	private void setViewTypfaceWithColor(View v, String str, int color) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setTypeface(typeface);
			tv.setTextColor(color);
			tv.setText(str);
		}
	}

}
