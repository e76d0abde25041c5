/*
 * Shows a grid in which custom buttons come first and album images or videos follow, and keeps the
 * user's ordered selection. Album loads fill mImageModels and setCustomButtons fills
 * mCustomModels. Each load rebuilds the adapter list as the custom models followed by the matching
 * album models, then calls reloadAlbum. reloadAlbum recomputes every item's badge number and
 * whether it can still be checked, using mSelectedModels and the image or video limit. Taps go to
 * JS through the callback given to setEventCallback, and check taps also go to the
 * OnCheckedChangedListener. The grid appears only after setupRecyclerView has run.
 */
package com.velrotor.album.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.maning.imagebrowserlibrary.ImageEngine;
import com.velrotor.album.R;
import com.velrotor.album.take.VelrotorTakeManager;
import com.velrotor.album.take.util.BitmapUtil;
import com.velrotor.album.util.CallbackUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VelrotorAlbumView extends FrameLayout {

    public static int REQUEST_CODE;
    private UniJSCallback mEventCallback = null;
    private RecyclerView mRecyclerView = null;
    private GridLayoutManager mGridLayoutManager = null;

    /**
     * Passed to the album manager as the type of media to load. setAlbumType changes it and
     * reloads at once.
     */
    private int mAlbumType = 0;
    /**
     * Used as the grid's span count, and setupRecyclerView also multiplies the adapter's page size
     * by it.
     */
    private int mColumnCount = 4;
    /**
     * Selection limits for the kind of the first selected item. For example, with 9 here and nine
     * images selected, reloadAlbum covers every unselected item.
     */
    private int mMaxImageCount = 9;
    private int mMaxVideoCount = 1;

    /**
     * Models built from setCustomButtons, with type 3. Every rebuild of the adapter list puts them
     * first.
     */
    private List<VelrotorAlbumModel> mCustomModels = new ArrayList<>();
    /**
     * Every model from the last album load, unfiltered. loadAlbum filters from this cache and does
     * not query the manager again.
     */
    private List<VelrotorAlbumModel> mImageModels = new ArrayList<>();
    /**
     * Selection order. The item at index i shows badge number i + 1. It holds the same model
     * objects as the adapter list, so numbers written here appear in the grid.
     */
    private List<VelrotorAlbumModel> mSelectedModels = new ArrayList<>();

    private OnCheckedChangedListener mCheckedChangedListener = null;

    /**
     * Receives mSelectedModels itself after each check tap, not a copy.
     */
    public interface OnCheckedChangedListener {
        void onChanged(List<VelrotorAlbumModel> models);
    }

    public VelrotorAlbumView(Context context) {
        this(context, null);
    }

    public VelrotorAlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VelrotorAlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the grid with mColumnCount; a later setColumnCount changes the grid's span count.
     * Each call adds another RecyclerView and multiplies the page size again.
     */
    void setupRecyclerView() {
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mRecyclerView);
        // Each cell gets 1dp on every side, so two neighbouring cells end up 2dp apart.
        final int spacing = dp2px(1);

        mGridLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(spacing, spacing, spacing, spacing);
            }
        });
        // For example, with 4 columns a page size of 10 becomes 40.
        mAdapter.setPageSize(mAdapter.getPageSize() * mColumnCount);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * 重新加载相册
     */
    private void reloadAlbum() {
        // With nothing selected, every item becomes checkable and has its badge cleared.
        if (mSelectedModels.size() == 0) {
            for (VelrotorAlbumModel model : mAdapter.getDatas()) {
                model.setCheckEnable(true);
                model.setNumber(0);
            }
        } else {
            // The first selected item's type sets the kind of the whole selection. With a video
            // first, images are disabled; with an image first, videos are disabled. Custom buttons
            // are marked disabled too, but convert hides their cover.
            int type = mSelectedModels.get(0).getType();
            boolean isVideo = type == 2;
            boolean isImage = type == 1;

            // For example, with mMaxVideoCount 1 and one video selected, max is true. Every item
            // is then disabled, and the loop below re-enables only the selected ones.
            boolean max = (isImage && mSelectedModels.size() >= mMaxImageCount) || (isVideo && mSelectedModels.size() >= mMaxVideoCount);

            for (VelrotorAlbumModel model : mAdapter.getDatas()) {
                if (max) {
                    model.setCheckEnable(false);
                } else {
                    if (model.getType() != type) {
                        model.setCheckEnable(false);
                    } else {
                        model.setCheckEnable(true);
                    }
                }
                model.setNumber(0);
            }

            // Selected items stay enabled so they can be unchecked, and they are numbered in
            // selection order. With three selected, the last one tapped shows 3.
            for (int i = 0; i < mSelectedModels.size(); i++) {
                VelrotorAlbumModel model = mSelectedModels.get(i);
                model.setCheckEnable(true);
                model.setNumber(i + 1);
            }
        }
        // Any cell's cover or badge may have changed, so the whole list is rebound.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Treats requestCode as a position in the adapter list and sets that item's path from the
     * "path" extra. data must be non-null and requestCode a valid index. Selection numbers are
     * left as they are.
     */
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        String path = data.getStringExtra("path");
        mAdapter.getDatas().get(requestCode).setPath(path);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Expects {data: {savePath, oldPath}}. Only the first item whose path equals oldPath is
     * replaced and appended to the selection, unless it is already selected, when it keeps its
     * place. No match leaves everything unchanged.
     */
    public void changeListEditImage(JSONObject obj) {
        JSONObject data = obj.getJSONObject("data");
        String savePath = data.getString("savePath");
        String oldPath = data.getString("oldPath");
        for (int i = 0; i < mAdapter.getDatas().size(); i++) {
            VelrotorAlbumModel model = mAdapter.getDatas().get(i);
            if (model.getPath().equals(oldPath)) {
                model.setPath(savePath);
                model.setNumber(1);
                if (!mSelectedModels.contains(model)) {
                    mSelectedModels.add(model);
                }
                reloadAlbum();
                break;
            }
        }
    }

    /**
     * Loads all media of mAlbumType through the manager. In the result callback it replaces the
     * cache, reports the buckets to cb if given, and rebuilds the grid.
     */
    public void getAlbumTypeNames(UniJSCallback cb) {
        VelrotorAlbumManager.getInstance().loadAlbums(getContext(), mAlbumType, null, new VelrotorAlbumManager.OnResultListener() {
            @Override
            public void onResult(List<VelrotorAlbumModel> models) {
                mImageModels.clear();
                mImageModels.addAll(models);

                if (cb != null) {
                    JSONArray jsonArray = new JSONArray();

                    // The leading entry has an empty albumId, which loadAlbum treats as "no
                    // filter", and its total is the count of all models.
                    JSONObject allObj = new JSONObject();
                    allObj.put("albumId", "");
                    allObj.put("name", "所有图片");
                    allObj.put("total", models.size());
                    jsonArray.add(allObj);

                    // Counts models per bucket id and keeps the first name seen for each id. For
                    // example, three models in bucket A and one in B give totals of 3 and 1.
                    Map<String, String> maps = new HashMap<>();
                    Map<String, Integer> counts = new HashMap<>();
                    for (VelrotorAlbumModel model : models) {
                        if (!maps.containsKey(model.getBucketId())) {
                            maps.put(model.getBucketId(), model.getBucketName());
                            counts.put(model.getBucketId(), 1);
                        } else {
                            Integer v = counts.get(model.getBucketId());
                            counts.put(model.getBucketId(), ++v);
                        }
                    }

                    // Bucket entries follow HashMap key order, so after the leading entry they
                    // come in no fixed order.
                    for (String id : maps.keySet()) {
                        JSONObject obj = new JSONObject();
                        obj.put("albumId", id);
                        obj.put("name", maps.get(id));
                        obj.put("total", counts.get(id));
                        jsonArray.add(obj);
                    }
                    cb.invoke(jsonArray);
                }

                // Runs even when cb is null, so setAlbumType also refreshes the grid. The
                // selection list is kept.
                mAdapter.getDatas().clear();
                mAdapter.getDatas().addAll(mCustomModels);
                mAdapter.getDatas().addAll(mImageModels);
                reloadAlbum();
            }
        });
    }

    public void setEventCallback(UniJSCallback eventCallback) {
        this.mEventCallback = eventCallback;
    }

    /**
     * Shows the custom buttons plus the cached models whose bucket id matches albumId, ignoring
     * case. A null or empty albumId shows every cached model. getAlbumTypeNames must have filled
     * the cache first.
     */
    public void loadAlbum(String albumId) {
        mAdapter.getDatas().clear();
        mAdapter.getDatas().addAll(mCustomModels);

        if (TextUtils.isEmpty(albumId)) {
            mAdapter.getDatas().addAll(mImageModels);
        } else {
            for (VelrotorAlbumModel model : mImageModels) {
                if (!albumId.equalsIgnoreCase(model.getBucketId())) {
                    continue;
                }
                mAdapter.getDatas().add(model);
            }
        }
        reloadAlbum();
    }

    /**
     * Each JSON object that has "imagePath" becomes a type 3 model. Its "tag" is stored as the
     * mime type and is sent back as the "onClickCustomButton" payload. Objects without "imagePath"
     * are skipped, and a null or empty array clears the buttons.
     */
    public void setCustomButtons(JSONArray jsonArray) {
        mCustomModels.clear();
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj != null && obj.containsKey("imagePath")) {
                    VelrotorAlbumModel model = new VelrotorAlbumModel();
                    model.setType(3);
                    model.setPath(obj.getString("imagePath"));
                    model.setMimeType(obj.getString("tag"));
                    mCustomModels.add(model);
                }
            }
        }
        mAdapter.getDatas().clear();
        mAdapter.getDatas().addAll(mCustomModels);
        mAdapter.getDatas().addAll(mImageModels);
        reloadAlbum();
    }

    /**
     * Writes a new output file for each selected model, in selection order, and returns the new
     * paths. A video yields "videoPath,thumbPath", with a thumbnail saved at quality 85 and
     * registered as image media. An image is decoded and saved again to a new image path. With a
     * null callback nothing is written.
     */
    public void getCheckedImagePaths(UniJSCallback callback) {
        if (callback != null) {
            List<String> paths = new ArrayList<>();
            for (VelrotorAlbumModel model : mSelectedModels) {
                String path;
                if (model.getType() == 2) {
                    path = VelrotorTakeManager.getInstance().getVideoOutputPath(getContext());
                    BitmapUtil.copy(getContext(), model.getPath(), path);
                    Bitmap bitmap = BitmapUtil.getVideoThumb(model.getPath());
                    String thumbPath = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                    BitmapUtil.saveBitmap(bitmap, thumbPath, 85);
                    VelrotorTakeManager.getInstance().updateImageMedia(getContext(), thumbPath);
                    path += "," + thumbPath;
                } else {
                    Bitmap bitmap = BitmapUtil.getDiskBitmap(model.getPath());
                    path = VelrotorTakeManager.getInstance().getImageOutputPath(getContext());
                    BitmapUtil.saveImgToDisk(bitmap, path);
                }
                paths.add(path);
            }
            callback.invoke(paths);
        }
    }

    /**
     * Clears the selection and re-enables every item. Neither the listener nor JS is told.
     */
    public void clearCheckedImages() {
        mSelectedModels.clear();
        reloadAlbum();
    }

    /**
     * Reloads media of the new type. No bucket list is reported because the callback is null.
     */
    public void setAlbumType(int albumType) {
        mAlbumType = albumType;
        getAlbumTypeNames(null);
    }

    /**
     * 列数
     */
    public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * Before setupRecyclerView the value is only stored. After it, the span changes and the cells
     * rebind, so convert recomputes their heights. The page size is not scaled again.
     */
    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
        if (mGridLayoutManager != null) {
            mGridLayoutManager.setSpanCount(columnCount);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 最大图片数量
     */
    public int getMaxImageCount() {
        return mMaxImageCount;
    }

    /**
     * Takes effect at the next reloadAlbum; covers already shown do not change until then.
     */
    public void setMaxImageCount(int maxImageCount) {
        mMaxImageCount = maxImageCount;
    }

    /**
     * 最大视频数量
     */
    public int getMaxVideoCount() {
        return mMaxVideoCount;
    }

    public void setMaxVideoCount(int maxVideoCount) {
        mMaxVideoCount = maxVideoCount;
    }

    /**
     * 获取已选择图片列表
     */
    public List<VelrotorAlbumModel> getSelectedModels() {
        // Returns the field itself, so changes a caller makes alter the selection without a
        // reload.
        return mSelectedModels;
    }

    /**
     * 添加选中改变监听
     */
    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        mCheckedChangedListener = listener;
    }

    /**
     * Truncates toward zero. For example, at density 2.75, 1dp gives 2.75 and becomes 2px.
     */
    public int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * adapter data
     */
    private DataAdapter<VelrotorAlbumModel> mAdapter = new DataAdapter<VelrotorAlbumModel>() {

        // Reads the position stored in the view tag by convert. Images and videos send
        // "onClickEditImage" with their path, index and kind, and custom buttons send their tag.
        private View.OnClickListener mItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                // Skips tags that no longer point into the list, for example after the list has
                // shrunk.
                if (position >= 0 && position < getDatas().size()) {
                    VelrotorAlbumModel model = getDatas().get(position);
                    if (model.getType() == 1) {
                        JSONObject obj = new JSONObject();
                        obj.put("path", model.getPath());
                        obj.put("index", position);
                        obj.put("type", "image");
                        CallbackUtil.onKeepAliveCallback("onClickEditImage", obj, mEventCallback);
                    } else if (model.getType() == 3) {
                        CallbackUtil.onKeepAliveCallback("onClickCustomButton", model.getMimeType(), mEventCallback);
                    } else if (model.getType() == 2) {
                        JSONObject obj = new JSONObject();
                        obj.put("path", model.getPath());
                        obj.put("index", position);
                        obj.put("type", "video");
                        CallbackUtil.onKeepAliveCallback("onClickEditImage", obj, mEventCallback);
                    }
                }
            }
        };

        private ImageEngine mImageEngine = new ImageEngine() {
            @Override
            public void loadImage(Context context, String url, ImageView imageView, View view) {
                Glide.with(context).load(url).into(imageView);
            }
        };

        // Toggles the tapped item. A number above zero means it is selected, since reloadAlbum
        // numbers only selected items.
        private View.OnClickListener mCheckClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                if (position >= 0 && position < getDatas().size()) {
                    VelrotorAlbumModel model = getDatas().get(position);
                    JSONObject obj = new JSONObject();
                    obj.put("imagePath", model.getPath());
                    if (model.getNumber() > 0) {
                        mSelectedModels.remove(model);
                        obj.put("state", false);
                    } else {
                        // Added at the end of the selection, so reloadAlbum gives it the next
                        // number. With two already selected it shows 3.
                        model.setNumber(0);
                        mSelectedModels.add(model);
                        obj.put("state", true);
                    }
                    // Runs before the listener and JS are told, so they see the renumbered state.
                    reloadAlbum();
                    if (mCheckedChangedListener != null) {
                        mCheckedChangedListener.onChanged(mSelectedModels);
                    }
                    CallbackUtil.onKeepAliveCallback("onCheckedChanged", obj, mEventCallback);
                }
            }
        };

        @Override
        public int getLayoutId(int i) {
            return R.layout.velrotor_album_item;
        }

        @Override
        public void convert(VH holder, final VelrotorAlbumModel item, final int position) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // Height is the grid width divided by the span count, minus twice the item's left
            // padding and twice its left margin. For example, 1080px and 4 columns with no padding
            // or margin give 270px. The layout params must be MarginLayoutParams.
            layoutParams.height = mGridLayoutManager.getWidth() / mGridLayoutManager.getSpanCount()
                    - holder.itemView.getPaddingLeft() * 2
                    - ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin * 2;

            ImageView imageView = (ImageView) holder.getView(R.id.imageView);
            Glide.with(VelrotorAlbumView.this.getContext()).load(item.getPath()).into(imageView);
            RelativeLayout layout = (RelativeLayout) holder.getView(R.id.item_layout);
            layout.setTag(position);
            layout.setOnClickListener(mItemClickListener);
            TextView timeTextView = (TextView) holder.getView(R.id.timeTextView);
            if (item.getType() == 2) {
                timeTextView.setVisibility(VISIBLE);
                // Treated as seconds and shown as mm:ss. For example, 75 becomes "01:15".
                int second = item.getVideoDuration();
                int minute = (second / 60) % 60;
                second = second % 60;
                holder.setText(R.id.timeTextView, String.format("%02d:%02d", minute, second));
            } else {
                timeTextView.setVisibility(GONE);
            }

            TextView checkTextView = (TextView) holder.getView(R.id.checkTextView);
            LinearLayout checkClickLayout = (LinearLayout) holder.getView(R.id.check_click_layout);
            LinearLayout layCover = (LinearLayout) holder.getView(R.id.cover_layout);

            // Custom buttons show no badge, no check area and no cover.
            if (item.getType() == 3) {
                checkTextView.setVisibility(GONE);
                checkClickLayout.setVisibility(GONE);
                layCover.setVisibility(GONE);
            } else {
                checkTextView.setVisibility(VISIBLE);

                // A selected item shows its order on the "on" background; any other item shows an
                // empty "off" badge.
                if (item.getNumber() > 0) {
                    checkTextView.setText(String.valueOf(item.getNumber()));
                    checkTextView.setBackgroundResource(R.drawable.check_on_blue);
                } else {
                    checkTextView.setText("");
                    checkTextView.setBackgroundResource(R.drawable.check_off);
                }

                checkClickLayout.setVisibility(VISIBLE);
                checkClickLayout.setTag(position);
                checkClickLayout.setOnClickListener(mCheckClickListener);
                // The cover is shown exactly when reloadAlbum has marked the item not checkable.
                layCover.setVisibility(item.isCheckEnable() ? GONE : VISIBLE);
            }
        }
    };
}
