/*
 * Feeds one page of the emoji panel grid. Each face becomes a centered TextView showing its
 * description, and one extra cell after the last face acts as the delete key. getCount, getItem
 * and getView share one rule: positions below faces.size() are faces, and the position equal to it
 * is that key.
 */
package adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.List;

/**
 * 表情面板一页的表格：27个表情格，第28格为删除键。
 */
public class FaceAdapter extends BaseAdapter
{
	private final Context context;
	private final List<FaceEntity> faces;

	/**
	 * @param startIndex 本页第一个表情在整个表情列表中的位置
	 */
	public FaceAdapter(Context context, List<FaceEntity> faces, int startIndex)
	{
		this.context = context;
		this.faces = faces;
	}

	@Override
	public int getCount()
	{
		// One more than the number of faces, so the delete key always sits last; with 27 faces the
		// grid has 28 cells and position 27 is the key.
		return faces.size() + 1;
	}

	@Override
	public Object getItem(int position)
	{
		// The delete-key cell has no data item, so callers get null there.
		return position < faces.size() ? faces.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		// Each cell fills its column's width and is 40dp tall, converted to pixels with the
		// current display density.
		tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics())));
		tv.setText(position < faces.size() ? faces.get(position).getDesc() : "⌫");
		return tv;
	}
}
