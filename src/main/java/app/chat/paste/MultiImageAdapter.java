/*
 * Backs an image-picker list. Each row shows a thumbnail and a checkbox for one file path.
 * Selection is kept in a list that the caller passes in, and toggling a checkbox adds the path to
 * that list or removes it. Thumbnails are decoded on demand in getView and cached in an array with
 * the same indexes as the item list, and setItems replaces both together. The adapter starts empty
 * until setItems is called.
 */
package app.chat.paste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.selsatec.chat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.BitmapSaver;

public class MultiImageAdapter extends BaseAdapter {
    private static final String TAG = "MultiImageAdapter";

    private Context context;
    /**
     * Starts empty, so getCount returns 0 until setItems supplies paths.
     */
    private List<String> items = new ArrayList<>();
    /**
     * Parallel to items: slot i caches the decoded thumbnail of items.get(i), and null means not
     * yet decoded or decoding failed.
     */
    private Bitmap[] thumbnails;
    /**
     * Owned by the caller and changed in place by onItemChecked, so the caller sees the selection
     * without any extra callback.
     */
    private List<String> selected;

    private static class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
    }

    public MultiImageAdapter(Context context, List<String> selected) {
        this.context = context;
        this.selected = selected;
        // items is still empty at this point, so the cache starts with length 0.
        this.thumbnails = new Bitmap[items.size()];
    }

    public void setItems(List<String> items) {
        // Copies the list so that later changes to the caller's list do not shift positions, then
        // discards all cached thumbnails because their indexes no longer match.
        this.items = new ArrayList<>(items);
        this.thumbnails = new Bitmap[this.items.size()];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row reuses its ViewHolder from the tag, which avoids calling findViewById
        // again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_multiple_image, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.iv_image);
            holder.checkBox = convertView.findViewById(R.id.cb_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String imagePath = items.get(position);
        boolean isSelected = selected.contains(imagePath);

        // Decoding happens synchronously on the thread that calls getView whenever the cache slot
        // is empty.
        Bitmap thumbnail = loadThumbnail(imagePath);
        holder.imageView.setImageBitmap(thumbnail);

        holder.checkBox.setVisibility(View.VISIBLE);
        // 复用视图时先移除旧监听，避免 setChecked 以旧位置触发选中变化
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isSelected);
        // The row's current position is stored on the checkbox so that onItemChecked can map a
        // toggle back to its path after the row is recycled.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onItemChecked(buttonView, isChecked));

        return convertView;
    }

    /**
     * 加载缩略图
     */
    private Bitmap loadThumbnail(String imagePath) {
        // indexOf returns the first match, so duplicate paths share the cache slot of their first
        // occurrence.
        int index = items.indexOf(imagePath);
        if (index >= 0 && index < thumbnails.length && thumbnails[index] != null) {
            return thumbnails[index];
        }

        try {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                // Decoding uses options from BitmapSaver built for a 100x100 target, keeping
                // thumbnail memory small.
                BitmapFactory.Options options = BitmapSaver.createDecodeOptions(imagePath, 100, 100);
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

                if (bitmap != null) {
                    if (index >= 0 && index < thumbnails.length) {
                        thumbnails[index] = bitmap;
                    }
                    return bitmap;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "【MultiImage】加载图片失败: " + imagePath, e);
        }

        // Missing files and failed decodes are not cached, so they are tried again on every
        // getView for that row.
        return null;
    }

    private void onItemChecked(CompoundButton buttonView, boolean isChecked) {
        // Reads the position stored in getView; the tag is always an Integer because getView sets
        // it before attaching this listener.
        final int position = (int) buttonView.getTag();
        final String imagePath = items.get(position);

        // 更新选中状态
        if (isChecked) {
            // The contains check keeps a path from appearing twice in the shared selection list.
            if (!selected.contains(imagePath)) {
                selected.add(imagePath);
            }
        } else {
            if (selected.contains(imagePath)) {
                // remove(Object) drops the first equal path, which is the only one because of the
                // duplicate check above.
                selected.remove(imagePath);
            }
        }

        Log.d(TAG, "【MultiImage】图片 " + position + " 选中状态: " + isChecked + ", 总选中数: " + selected.size());
    }
}
