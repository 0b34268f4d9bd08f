/*
 * A full-screen lock overlay shown through WindowManager. initWindow builds the window parameters,
 * inflates the layout, loads its background with Glide, and makes a tap on the layout or the
 * unlock button open DialogPasswordWhite in unlock mode. showImage places a tip image and adds the
 * window once. onExit and hideWindow remove it, and sReceiver calls onExit on every broadcast it
 * receives. onTouchEvent drags the window and snaps it back inside fixed bounds when the finger
 * lifts.
 */
package cn.daltetor.tvhousekeeper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class FloatLockWindow implements
        View.OnClickListener
{

    ViewGroup mlayoutView;   // 悬浮窗View
    Context mContext;
    ImageView mImageView;
    Button mButton;
    /**
     * True while the layout is believed added; it keeps addView and removeView from running twice.
     */
    boolean mShow;

    int videoHeight = 0;

    boolean readyToPlayer = false;
    /**
     * The bounds below are computed once from these initial values (left -100, right 924, bottom
     * 452). They keep those values after initWindow overwrites WIDTH and HEIGHT with the display
     * size.
     */
    static int VIEW_WIDTH = 200, VIEW_HEIGHT = 200;
    public static int WIDTH = 1024, HEIGHT = 552;
    public static final int left         = -VIEW_WIDTH/2;
    public static final int top          = 0;

    public static final int right        =  WIDTH - VIEW_WIDTH/2;
    public static final int bottom       =  HEIGHT - VIEW_HEIGHT/2;
    Display currentDisplay;

    /**
     * Any intent delivered to this receiver removes the overlay.
     */
    BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onExit();
        }
    };

    /**
     * 创建浮动窗口设置布局参数的对象
     */
    private WindowManager wm = null;
    private WindowManager.LayoutParams wmParams = null;

    private float mTouchStartX;
    private float mTouchStartY;
    private float x;
    private float y;

    private float mLastTouchY = 0;
    /**
     * -1 means the last move stayed in range; any other value is the clamped coordinate to snap to
     * on ACTION_UP.
     */
    int rangeOut_H = -1;
    int rangeOut_V = -1;

    public FloatLockWindow(Context context){
        mContext = context;
        initWindow(mContext);
    }

    /**
     * An id of 0 falls back to the break tip image. The window is added only on the first call,
     * but MainActivity.hidden() runs on every call.
     */
    public void showImage(int imageId) {

        if (imageId == 0) {
            imageId = R.drawable.tip_break;
        }

        Glide.with(mContext)
                .load(imageId)
                .into(mImageView);

        if (!mShow) {
            // mShow is set only after addView returns, so a failed add leaves it false.
            wm.addView(mlayoutView, wmParams);
            mShow = true;
        }
        MainActivity.hidden();
    }

    public void showAlert() {
        showImage(R.drawable.tip_no_device);
    }

    public View getLayoutView(){
        return mlayoutView;
    }

    public void onResume() {

    }

    public void initWindow(final Context context){
        wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        // Unlike the eye-care tint, these flags leave the window focusable and touchable, so the
        // full-screen layout receives the taps that open the dialog.
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        wmParams.format = PixelFormat.TRANSPARENT;
        wmParams.flags = 0
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                ;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;

        currentDisplay = wm.getDefaultDisplay();
        // Static fields, so every instance sees the size of the most recently initialized display.
        WIDTH = currentDisplay.getWidth();
        HEIGHT = currentDisplay.getHeight();

        // 设置悬浮窗口长宽数据
        wmParams.x      = 0;
        wmParams.y      = 0;

        wmParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        wmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // 用于从XML文件创建视图的布局
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());

        // 根据指定资源ID获取View对象
        mlayoutView = (ViewGroup)inflater.inflate(R.layout.float_lock_screen, null);

        // Glide loads the background asynchronously; it appears only once the drawable is ready.
        SimpleTarget<Drawable> simpleTarget = new SimpleTarget<Drawable>() {

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                mlayoutView.setBackground(resource);
            }
        };

        Glide
                .with(mContext)
                .load(R.drawable.all_bg)
                .into(simpleTarget);

        mlayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowDialog(context);
            }
        });

        mButton = mlayoutView.findViewById(R.id.unlock_button);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowDialog(context);
            }
        });

        mImageView = mlayoutView.findViewById(R.id.imageView);

        mShow = false;

    }

    public void bindViewListener() {

    }

    /**
     * The overlay is removed before the dialog starts. NEW_TASK lets a non-activity context start
     * it. With "arg1" at 1 the dialog's mChecked is false, and if the dialog stops without the
     * right password it calls GreenTVModel.showNoDevice.
     */
    public void onShowDialog(Context context) {
        hideWindow();
        Intent intent = new Intent(context, DialogPasswordWhite.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("arg1", 1);
        intent.putExtra("mode", DialogPasswordWhite.STATE_UNLOCK);
        context.startActivity(intent);
    }

    public void onDigitClick(View view) {

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * mShow is cleared before removal, and any exception is swallowed, so a failed removal is not
     * retried.
     */
    public void onExit() {
        try {
            if (mShow) {
                mShow = false;
                wm.removeView(mlayoutView);
            }
        } catch (Exception e) {

        }
    }

    public void hideWindow() {
        onExit();
    }

    /**
     * Keeps the grabbed point under the finger: the window origin is the raw position minus the
     * offset recorded on ACTION_DOWN. For example, after a DOWN at (30,40) and a move to raw x
     * 1000, posX is 970, which is above 924. The window follows to 970, then ACTION_UP sets x to
     * 924+30, so it settles at 924. Always returns true, consuming the event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        x = event.getRawX();
        y = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastTouchY > 110) {
                    mTouchStartX = event.getX();
                    mTouchStartY = event.getY();
                    mLastTouchY = 0;
                }

                int maxWidth = right;
                int maxHeight = bottom;

                int posX = (int) (x - mTouchStartX);
                int posY = (int) (y - mTouchStartY);

                if (posX < left || posX > maxWidth) {
                    rangeOut_H = posX < left ? left : maxWidth;
                }

                if (posY < top || posY > maxHeight) {
                    rangeOut_V = posY < top ? top : maxHeight;
                }

                updateViewPosition();

                break;
            case MotionEvent.ACTION_UP:
                // The snap uses the offset from before the reset below, because the reset happens
                // only after the final position is applied.
                if (rangeOut_H != -1) {
                    x = rangeOut_H + mTouchStartX;
                }

                if (rangeOut_V != -1) {
                    y = rangeOut_V + mTouchStartY;
                }

                updateViewPosition();

                mTouchStartY = mTouchStartX = 0;
                rangeOut_V = rangeOut_H = -1;
                break;

            // Any other action, such as cancel, clears the drag state without moving the window.
            default:
                mTouchStartY = mTouchStartX = 0;
                rangeOut_V = rangeOut_H = -1;
                break;
        }

        return true;
    }

    /**
     * 更新位置
     */
    private void updateViewPosition(){
        // wm.updateViewLayout needs the layout to be attached, as it is while the overlay is
        // shown.
        wmParams.x = (int) (x - mTouchStartX);
        wmParams.y = (int) (y - mTouchStartY);
        wm.updateViewLayout(mlayoutView, wmParams);
    }

}
