/*
 * Shows a flat list of warehouse objects as a grid with four cells per list row. The number of
 * rows is the object count divided by four, rounded up, and cell i of row p shows object p*4+i.
 * Cells past the end of the list are cleared and hidden. The object count is read once in the
 * constructor, and getCount, getItem and getView all use that stored value. The context must
 * implement OnGoodsItemClickListenter, because it receives the tag of any tapped cell.
 */
package com.dratavio.questopia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dratavio.questopia.R;
import com.dratavio.questopia.model.DecorationInfo;
import com.dratavio.widgets.ItemView;

import java.util.ArrayList;

public class WareHouseAdapter extends BaseAdapter {

	
	/**
	 * Holds the four cells of one row, in left-to-right order.
	 */
	class ViewHolder {
		ItemView[] ivItems;
	}
	
	private static final int NUM_OF_ONE_ROW = 4;
	
	private LayoutInflater mInflater;
	
	private ArrayList<Object> infos;
	private int decorationNum;
	
	private OnGoodsItemClickListenter onGoodsItemClickListenter;
	
	/**
	 * 物品点击的监听
	 */
	public interface OnGoodsItemClickListenter {
		
		public void onClick(Object object);
		
	}
	
	/**构造方法
	 * @param context
	 * @param infos 物品集合
	 */
	public WareHouseAdapter(Context context,ArrayList<Object> infos) {
		mInflater = LayoutInflater.from(context);
		// The cast throws ClassCastException when the context does not implement the listener
		// interface.
		this.onGoodsItemClickListenter = (OnGoodsItemClickListenter) context;
		this.infos = infos;
		this.decorationNum = infos.size();
	}

	
	public int getCount() {
		// For example, 9 objects give 9 % 4 = 1, so the count is 9 / 4 + 1 = 3 rows.
		return decorationNum % NUM_OF_ONE_ROW == 0 ? decorationNum / NUM_OF_ONE_ROW : decorationNum / NUM_OF_ONE_ROW + 1;
	}

	
	public Object getItem(int position) {
		int start = position * NUM_OF_ONE_ROW;
		// Returns a new list holding this row's slice. For example, row 2 of 9 objects has start 8
		// and end min(12, 9) = 9, so it holds one object.
		return new ArrayList<Object>(infos.subList(start, Math.min(start + NUM_OF_ONE_ROW, decorationNum)));
	}

	
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			holder.ivItems = new ItemView[NUM_OF_ONE_ROW];
			convertView = mInflater.inflate(R.layout.warehouse_adapter,null);
			holder.ivItems[0] = (ItemView) convertView.findViewById(R.id.ivItem1);
			holder.ivItems[1] = (ItemView) convertView.findViewById(R.id.ivItem2);
			holder.ivItems[2] = (ItemView) convertView.findViewById(R.id.ivItem3);
			holder.ivItems[3] = (ItemView) convertView.findViewById(R.id.ivItem4);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 依次遍历本行的物品
		for(int i = 0; i < NUM_OF_ONE_ROW; i++) {
			// Each cell is made visible again first, because a recycled row may have hidden cells
			// from a shorter last row.
			holder.ivItems[i].setVisibility(View.VISIBLE);
			int index = position * NUM_OF_ONE_ROW + i;
			if(index < decorationNum) {
				Object info = infos.get(index);
				if(info instanceof DecorationInfo) {
					DecorationInfo di = (DecorationInfo) info;
					// The cell gets state code 1 when the item is locked, 2 when it is unlocked
					// but none are held, and 3 with the held count when some are held.
					if(di.isUnLocked()) {
						if(di.getHadItemNum() > 0) {
							holder.ivItems[i].setItemTypeAndNum(di.getName(), di.getHadItemNum(), null,3,1);
						}
						else {
							holder.ivItems[i].setItemTypeAndNum(di.getName(), 0, null, 2, 1);
						}
					}
					else {
						holder.ivItems[i].setItemTypeAndNum(di.getName(), 0, null, 1, 1);
					}
					
					// This tag is the value the click callback receives.
					holder.ivItems[i].setTag(di);
				}
				// The listener forwards the cell's current tag, which is the DecorationInfo set
				// above when the object is one.
				holder.ivItems[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 物品点击事件
						if(onGoodsItemClickListenter != null) {
							onGoodsItemClickListenter.onClick(v.getTag());
						}
					}
				});
			}
			else {
				// INVISIBLE, unlike GONE, keeps the cell's space, so a short last row still lines
				// up with the four columns above it.
				holder.ivItems[i].setItemNoneType();
				holder.ivItems[i].setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}
	

}
