/*
 * Holds a growing list of bitmaps, one per RecyclerView item, and binds each to the thumbnail
 * ImageView of an inflated item_video_clip row. Every row's thumbnail is sized to a tenth of the
 * screen width less padding on both sides, so ten thumbnails fill one width.
 */
package com.pridenix.watermark.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridenix.watermark.R;
import com.pridenix.watermark.utils.ScreenUtils;
import com.pridenix.watermark.utils.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoClipAdapter extends RecyclerView.Adapter{

    /**
     * Positions map one to one to indexes here, and the item count is this list's size.
     */
    private List<Bitmap> mBitmaps = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public VideoClipAdapter(Context context){
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrimmerViewHolder(mInflater.inflate(R.layout.item_video_clip,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TrimmerViewHolder)holder).thumbImageView.setImageBitmap(mBitmaps.get(position));
    }

    @Override
    public int getItemCount() {
        return mBitmaps.size();
    }

    /**
     * Appends one bitmap and refreshes the whole list, so adding thumbnails one by one rebinds
     * every row each time.
     */
    public void addBitmaps(Bitmap bitmap){
        mBitmaps.add(bitmap);
        notifyDataSetChanged();
    }

    private final class TrimmerViewHolder extends RecyclerView.ViewHolder{

        ImageView thumbImageView;

        TrimmerViewHolder(View itemView) {
            super(itemView);
            thumbImageView = itemView.findViewById(R.id.thumb);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thumbImageView.getLayoutParams();
            // Example: a 1080 px screen with a padding of 40 px gives (1080 - 80) / 10 = 100 px
            // per thumbnail; the params are changed in place before the row is laid out.
            params.width = (ScreenUtils.getScreenWidth()-ThreadPoolUtil.RECYCLER_VIEW_PADDING*2)/10;
        }
    }
}
