/*
 * Shows a full-screen overlay through the window manager, holding either a looping alert video or
 * a still image; showing one view hides the other. showAlert and showImage set the content and
 * then call show, which adds the layout only when mShow says it is not attached. hideWindow stops
 * the video and removes the layout. mShow must match whether the layout is attached, since the
 * window manager fails when an attached view is added again or a detached one is removed.
 */
package cn.daltetor.tvhousekeeper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import cn.daltetor.comm.MediaTools;

/**
 * Full-screen alert overlay: a looping alert video (1 = kid break, 2 = too close) or a still
 * image. Added to the window manager once and removed when hidden, like FloatLockWindow.
 */
public class FloatVideoWindow {
    Context mContext;
    ViewGroup mlayoutView;
    VideoView mVideoView;
    ImageView mImageView;
    boolean mShow;

    private WindowManager wm;
    private WindowManager.LayoutParams wmParams;

    public FloatVideoWindow(Context context) {
        mContext = context;
        wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        // TYPE_TOAST lets the overlay be added without an activity window. MATCH_PARENT in both
        // directions, together with LAYOUT_NO_LIMITS, covers the whole screen.
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        wmParams.format = PixelFormat.TRANSPARENT;
        wmParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Inflated with no parent because the window manager, not a view group, becomes its parent
        // in show.
        mlayoutView = (ViewGroup) LayoutInflater.from(context.getApplicationContext())
                .inflate(R.layout.float_video, null);
        mVideoView = mlayoutView.findViewById(R.id.videoView);
        mImageView = mlayoutView.findViewById(R.id.imageView);
        mShow = false;
    }

    public void showAlert(int type) {
        mImageView.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        // Any type other than 1 plays the too-close video.
        MediaTools.playLoop(mContext, mVideoView, type == 1 ? R.raw.video_break : R.raw.video_too_close);
        show();
    }

    /**
     * An id of 0 selects the default tip image.
     */
    public void showImage(int imageId) {
        if (imageId == 0) {
            imageId = R.drawable.tip_break;
        }
        // Stopping playback first keeps an alert video from running unseen behind the image.
        mVideoView.stopPlayback();
        mVideoView.setVisibility(View.GONE);
        mImageView.setVisibility(View.VISIBLE);
        Glide.with(mContext).load(imageId).into(mImageView);
        show();
    }

    void show() {
        if (!mShow) {
            wm.addView(mlayoutView, wmParams);
            mShow = true;
        }
    }

    public void hideWindow() {
        if (mShow) {
            mShow = false;
            mVideoView.stopPlayback();
            wm.removeView(mlayoutView);
        }
    }
}
