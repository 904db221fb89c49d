/*
 * Shows video thumbnails in a RecyclerView using a single row layout. bind sizes the image view to
 * the item's aspect ratio first, then starts loading the thumbnail into it.
 */
package nl.renmelix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.wk2014_base.R;

public class VideoRecycleAdapter extends AbstractRecycleAdapter<VideoItemDataProvider, VideoRecycleAdapter.VideoViewHolder> {

    public static class VideoViewHolder extends ViewHolder {
        protected ImageView videoView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            videoView = itemView.findViewById(R.id.video);
        }
    };

    @Override
    protected void bind(VideoViewHolder holder, VideoItemDataProvider dataProvider, int position) {
        // Only the two known ratios change the width. Layout params are edited in place, so a
        // recycled holder whose new item has another ratio keeps the width from its previous bind.
        if(VideoItemDataProvider.VIDEO_RATIO_4_3.equals(dataProvider.ratio)) {
            ViewGroup.LayoutParams layoutParams = holder.videoView.getLayoutParams();
            layoutParams.width = holder.videoView.getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_width_4_3);
            holder.videoView.setLayoutParams(layoutParams);
        }
        if(VideoItemDataProvider.VIDEO_RATIO_16_9.equals(dataProvider.ratio)) {
            ViewGroup.LayoutParams layoutParams = holder.videoView.getLayoutParams();
            layoutParams.width = holder.videoView.getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_width_16_9);
            holder.videoView.setLayoutParams(layoutParams);
        }
        // The image loads after the width is set, so it is laid out at the chosen size.
        ImageLoaderUtils.displayImage(dataProvider.thumbnail, holder.videoView, null);
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_video, parent, false);
        return new VideoViewHolder(v);
    }
}
