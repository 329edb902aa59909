/*
 * Drives the POI list area of a location picker, switching between the list, a spinning progress
 * image and a message text. poiList is owned here and filled by callers through getPoiList(),
 * after which refreshList() selects the first entry. Every content switch, refresh or item click
 * goes through updateStatus. It publishes the selected index to LocationUtils, or -1 when the list
 * is hidden, then calls onStatusChanged. The adapter's getLocationMeta turns the selected POI into
 * a LocationMeta.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;

import java.util.ArrayList;
import java.util.List;

import location.LocationUtils;
import locationutil.ItemClickCallback;

/**
 * 选择位置页面底部的POI列表（现位置、附近位置），以及列表的进度条、提示文字状态。
 * <p>
 * 列表中被选中的位置序号作为 {@link LocationUtils#getLocationStatus()}，
 * 显示进度条或提示文字时为-1；状态每次变化后调用 {@link #onStatusChanged()}。
 */
public abstract class GetLocationPOIListUIWrapper {

	/** 列表区域的内容类型 */
	public enum ContentType {
		data, progress, message
	}

	private final RecyclerView recyclerView;
	private final ImageView progressView;
	private final TextView messageView;
	private final Animation loadingAnimation;

	/**
	 * Shared with the adapter, which reads it directly, so changes must be followed by refreshList
	 * for rows and status to match.
	 */
	private final List<PoiItem> poiList = new ArrayList<PoiItem>();
	private final PoiAdapter poiAdapter;
	/**
	 * Starts as progress, but no view visibility is set until setContentType is first called.
	 */
	private ContentType contentType = ContentType.progress;

	public GetLocationPOIListUIWrapper(Activity activity) {
		recyclerView = (RecyclerView) activity.findViewById(R.id.chatting_get_location_activity_recyclerview);
		progressView = (ImageView) activity.findViewById(R.id.chatting_get_location_activity_progress_view);
		messageView = (TextView) activity.findViewById(R.id.chatting_get_location_activity_tv_message);
		loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.widget_loading_big1);
		poiAdapter = new PoiAdapter(activity);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setAdapter(poiAdapter);
	}

	/** 状态（{@link LocationUtils#getLocationStatus()}）变化了 */
	protected abstract void onStatusChanged();

	private void updateStatus() {
		// Example: with the list shown and the third row selected this stores 2; while progress or
		// message is shown it stores -1, whatever the adapter holds.
		LocationUtils.setLocationStatus(contentType == ContentType.data ? poiAdapter.selectedPosition : -1);
		onStatusChanged();
	}

	/**
	 * 切换列表区域显示的内容。
	 */
	public void setContentType(ContentType type) {
		contentType = type;
		// Each type leaves exactly one of the three views visible, and the progress image starts
		// or clears its loading animation to match.
		recyclerView.setVisibility(type == ContentType.data ? View.VISIBLE : View.GONE);
		messageView.setVisibility(type == ContentType.message ? View.VISIBLE : View.GONE);
		if (type == ContentType.progress) {
			progressView.setVisibility(View.VISIBLE);
			progressView.startAnimation(loadingAnimation);
		} else {
			progressView.clearAnimation();
			progressView.setVisibility(View.GONE);
		}
		updateStatus();
	}

	/**
	 * 在列表区域显示提示文字。
	 */
	public void showMessage(String message) {
		// Text is set before the switch, so the view shows the new text from the moment it becomes
		// visible.
		messageView.setText(message);
		setContentType(ContentType.message);
	}

	public List<PoiItem> getPoiList() {
		return poiList;
	}

	public PoiAdapter getPoiAdapter() {
		return poiAdapter;
	}

	/**
	 * 列表数据已更新：选中第一项（“当前位置”）并刷新。
	 */
	public void refreshList() {
		// Resets any earlier pick: a non-empty list selects row 0, while an empty one gives -1,
		// and getLocationMeta then returns null.
		poiAdapter.selectedPosition = poiList.isEmpty() ? -1 : 0;
		poiAdapter.notifyDataSetChanged();
		updateStatus();
	}

	/**
	 * POI列表的适配器，点击的项目成为选中的位置。
	 */
	public class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.Holder> {
		private final Activity activity;
		/**
		 * -1 means nothing is selected; the outer class also writes this in refreshList.
		 */
		private int selectedPosition = -1;
		private ItemClickCallback itemClickCallback;

		PoiAdapter(Activity activity) {
			this.activity = activity;
		}

		public void setItemClickCallback(ItemClickCallback itemClickCallback) {
			this.itemClickCallback = itemClickCallback;
		}

		/**
		 * Scrolls the outer recyclerView that this adapter is attached to.
		 */
		public void scrollToPosition(int position) {
			recyclerView.scrollToPosition(position);
		}

		/**
		 * @return 选中位置的位置消息模型，没有选中时为null
		 */
		public LocationMeta getLocationMeta() {
			// Guards both -1 and an index left over after poiList shrank.
			if (selectedPosition < 0 || selectedPosition >= poiList.size()) {
				return null;
			}
			PoiItem item = poiList.get(selectedPosition);
			// Longitude goes before latitude to match the LocationMeta constructor; the preview
			// file name is left null for the caller to set.
			return new LocationMeta(item.getTitle(), item.getSnippet(), item.getLatLonPoint().getLongitude(),
					item.getLatLonPoint().getLatitude(), null);
		}

		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new Holder(LayoutInflater.from(activity).inflate(R.layout.chatting_location_poi_list_item, parent, false));
		}

		@Override
		public void onBindViewHolder(final Holder holder, int position) {
			PoiItem item = poiList.get(position);
			holder.titleView.setText(item.getTitle());
			holder.contentView.setText(item.getSnippet());
			// Only the selected row shows its check image.
			holder.selectedView.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the live position rather than the bound one; -1 means the row is no
					// longer in the adapter, so the click is ignored.
					int pos = holder.getAdapterPosition();
					if (pos < 0) {
						return;
					}
					selectedPosition = pos;
					// A full refresh redraws both the previously selected row and the new one.
					notifyDataSetChanged();
					// Status is published before the callback, so the callback already sees the
					// new selection in LocationUtils.
					updateStatus();
					if (itemClickCallback != null) {
						itemClickCallback.onItemClick(pos);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return poiList.size();
		}

		class Holder extends RecyclerView.ViewHolder {
			final TextView titleView;
			final TextView contentView;
			final ImageView selectedView;

			Holder(View itemView) {
				super(itemView);
				titleView = (TextView) itemView.findViewById(R.id.chatting_location_poi_list_item_tv_title);
				contentView = (TextView) itemView.findViewById(R.id.chatting_location_poi_list_item_tv_content);
				selectedView = (ImageView) itemView.findViewById(R.id.chatting_location_poi_list_item_iv_selected);
			}
		}
	}
}
