/*
 * Shows one user's profile photos (resource type 0) in a grid. DataLoadableActivity calls doLoad
 * to fetch the data and onDataLoaded with the result. The JSON rows become PhotoItem objects in
 * the photos list that backs the grid. Tapping a cell opens the large-photo page. On one's own
 * album, a title-bar button picks a gallery image and passes it to the upload page. The list
 * reloads in onRestart after returning from another screen.
 */
package com.selsatec.chat.logic.profile.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.Vector;

import app.chat.util.ActivityIntents;
import app.config.AppConfig;

/**
 * 个人相册：按网格列出某用户的资料照片（REST 1008/10/9，每行 [资源id, 文件名, 大小文字, 下载次数, 用户uid, 创建时间]）。
 * 点击查看大图（自己的相册可在大图页删除），自己的相册可从标题栏按钮挑选图片上传。
 */
public class PhotosViewActivity extends DataLoadableActivity {
    /**
     * Request code that onActivityResult checks to recognise the gallery pick.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private String userUid = null;
    /**
     * Chooses the title and whether the add button shows, and is passed on to the large-photo
     * page.
     */
    private boolean ownProfile = false;
    private GridView gridView = null;
    private View emptyView = null;
    private final ArrayList<PhotoItem> photos = new ArrayList<>();
    private PhotosAdapter adapter = null;

    /**
     * 查询某用户某类（0 照片，1 语音介绍）的个人资源列表。
     */
    public static DataFromServer fetchPhotos(String userUid, int type) {
        // This screen uses type 0 for photos. The same call returns voice introductions for type
        // 1.
        return HttpRestHelper.queryUserResourcesByType(userUid, type);
    }

    /**
     * 把资源列表的一行转成列表项。
     */
    public static PhotoItem toPhotoItem(Vector row, String userUid, int type) {
        // Indexes 0 and 1 are required. A missing size text becomes "" and a missing download
        // count becomes "0". For example, the row ["5","a.jpg"] yields id "5", name "a.jpg", size
        // "" and count "0".
        return new PhotoItem(String.valueOf(row.get(0)), String.valueOf(row.get(1))
                , row.size() > 2 ? String.valueOf(row.get(2)) : ""
                , row.size() > 3 ? String.valueOf(row.get(3)) : "0"
                , userUid, type);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The parsed list holds the user uid at index 0 and the own-profile flag, as a Boolean, at
        // index 1.
        ArrayList args = ActivityIntents.parsePhotoArgs(getIntent());
        userUid = (String) args.get(0);
        ownProfile = (Boolean) args.get(1);

        titleBarId = R.id.main_more_profile_photos_titleBar;
        setContentView(R.layout.main_more_profile_photos);
        setTitle(ownProfile ? R.string.main_more_profile_photos_forme_title : R.string.main_more_profile_photos_forother_title);

        gridView = findViewById(R.id.main_more_profile_photos_gridView);
        emptyView = findViewById(R.id.main_more_profile_photos_emptyView);
        adapter = new PhotosAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            PhotoItem item = photos.get(position);
            // 大图页按下载地址（Uri）显示照片，删除照片时按资源id和文件名删除
            startActivity(ActivityIntents.createViewPhotoIntent(this, 1, item.getUrl(this), item.getId(), ownProfile
                    , item.getFileName(), null));
        });

        View addButton = getCustomeTitleBar().getRightGeneralButton();
        // Hidden on other users' albums, so the upload flow can be reached from here only on one's
        // own album.
        addButton.setVisibility(ownProfile ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_PICK_IMAGE));
    }

    /**
     * 从大图页（可能已删除照片）或上传页回到本页时重新加载。
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when coming back from another activity, not on the first start.
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no Uri, is ignored. The chosen image goes to the upload
        // page as a Uri string along with this user's uid.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            startActivity(ActivityIntents.createPreviewAndUploadIntent(this, 0, data.getData().toString(), userUid));
        }
    }

    @Override
    protected DataFromServer doLoad(String... params) {
        // params is ignored. Only this user's photos (type 0) are requested.
        return fetchPhotos(userUid, 0);
    }

    @Override
    protected void onDataLoaded(Object result) {
        // Cleared first, so a null result shows an empty grid with the empty view.
        photos.clear();
        if (result != null) {
            // Each row is parsed as an untyped Vector and read by position in toPhotoItem.
            Vector<Vector> rows = new Gson().fromJson((String) result, new TypeToken<Vector<Vector>>() {
            }.getType());
            if (rows != null) {
                for (Vector row : rows)
                    photos.add(toPhotoItem(row, userUid, 0));
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class PhotosAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only an ImageView is reused, and its size and scale type are reset on every bind.
            // The cell height comes from a dimen resource, while the width fills the column.
            ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PhotosViewActivity.this);
            iv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.main_more_profile_photos_cell)));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder shows until Glide delivers the image, and also on a recycled cell
            // while its new image loads.
            Glide.with(PhotosViewActivity.this).load(photos.get(position).getUrl(PhotosViewActivity.this))
                    .placeholder(R.drawable.default_avatar_for_contact_40dp_21pxround).into(iv);
            return iv;
        }
    }

    /**
     * 个人资源（照片或语音介绍）列表中的一项及其下载状态。
     */
    public static class PhotoItem {
        private final String id;
        private final String fileName;
        private final String fileSizeText;
        private final String downloadCount;
        private final String userUid;
        private final int type;
        /**
         * Each item gets its own state object, starting with status 0 and progress 0.
         */
        private final DownloadState downloadState = new DownloadState();

        public PhotoItem(String id, String fileName, String fileSizeText, String downloadCount, String userUid, int type) {
            this.id = id;
            this.fileName = fileName;
            this.fileSizeText = fileSizeText;
            this.downloadCount = downloadCount;
            this.userUid = userUid;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileSizeText() {
            return fileSizeText;
        }

        public String getDownloadCount() {
            return downloadCount;
        }

        public DownloadState getDownloadState() {
            return downloadState;
        }

        /**
         * 照片的下载地址（按本资源所属用户）。
         */
        String getUrl(android.content.Context context) {
            // For example, user "u1", type 0 and file "a.jpg" give binaryDownloadUrl +
            // "?action=photo_d&user_uid=u1&file_name=a.jpg". Any type other than 0 uses pvoice_d.
            return AppConfig.binaryDownloadUrl + "?action=" + (type == 0 ? "photo_d" : "pvoice_d")
                    + "&user_uid=" + userUid + "&file_name=" + fileName;
        }
    }

    /**
     * 下载状态：status 0 未下载、1 下载中、2 已下载、3 下载失败；progress 为百分比。
     */
    public static class DownloadState {
        private int status = 0;
        private int progress = 0;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
    }
}
