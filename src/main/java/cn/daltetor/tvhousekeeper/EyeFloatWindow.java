/*
 * Covers the whole screen with a translucent tint window that takes neither focus nor touches.
 * createFloatView builds the window parameters, inflates the layout and picks the starting alpha
 * from config. applyWindow and freeWindow add and remove the window, and mShow records whether it
 * is added. setAlpha and applyColor repaint the same fixed RGB tint with a new alpha, and getColor
 * maps a 10–80 level to a full ARGB color.
 */
package cn.daltetor.tvhousekeeper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.daltetor.comm.CommUtils;

public class EyeFloatWindow {
    private LinearLayout mFloatLayout;  // 悬浮窗View
    WindowManager.LayoutParams wmParams;   // 悬浮窗参数
    WindowManager mWindowManager;        // 悬浮窗管理类
    private int mAlpha = alpha;  //30%

    /**
     * Guards addView and removeView so each runs only when the window is not added or is added,
     * respectively.
     */
    boolean mShow;
    Context mContext;

    public EyeFloatWindow(Context context) {
        createFloatView(context);
    }

    /**
     * mShow is cleared before removal; a removal that throws IllegalArgumentException is only
     * logged, and the window counts as removed.
     */
    public void freeWindow() {

        if (mShow) {
            mShow = false;
            try {
                mWindowManager.removeView(mFloatLayout);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void createFloatView(Context context) {
        // The application context keeps the window manager and inflater independent of any one
        // activity's lifecycle.
        mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 窗口的类型
        wmParams.format = PixelFormat.RGBA_8888;    // 设置图片格式，效果为背景透明
        /** 设置Window flag
         *  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
         *
         * 有时我们对背景中的按钮添加了透明悬浮窗，这时会发生一个问题，
         * 那就是无论手机上的哪里点击，背景按钮都不会有响应，如果悬浮窗大小铺满屏幕，则整个屏幕都不会有响应。 (因为窗体获取了焦点)
         * 因为默认情况下，窗体获取焦点的行为根本不会把其他程序的窗体放在眼里。在悬浮窗只响应自身的touch事件，其他窗口就别想接收到事件了。
         * 而且点击背景后优先弹出悬浮窗，背景应用的界面永远也不会获得焦点。设置
         *  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 可以不影响背景控件的事件。
         */
        wmParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                ;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口
        wmParams.x = 0;
        wmParams.y = 0;
        // 设置悬浮窗口长宽数据
        wmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // 用于从XML文件创建视图的布局
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        // 根据指定资源ID获取View对象
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.float_layout, null);
        // The view is built but not shown; nothing is added to the screen until applyWindow.
        mShow = false;
        mContext = context;

        // With "smart_protected" on, which is the default, the fixed alpha of 77 is used;
        // otherwise the "protect_alpha" setting is used, which also defaults to 77.
        boolean isSmart = CommUtils.getBooleanConfig(context, "smart_protected", true);
        setAlpha(isSmart ? alpha : CommUtils.getIntConfig(context, "protect_alpha", alpha));
    }

    /**
     * Fixed RGB of the tint; setAlpha and applyColor change only its alpha.
     */
    private static final int red = 38;
    private static final int green = 51;
    private static final int blue = 0;
    private static final int alpha = 77;

    // p 限制在10到80之间
    public static int getColor(int p) {

        // Values outside 10–80 are clamped first, so the alpha spans only 22 to 180.
        if (p < 10) {
            p = 10;
        }
        else if (p > 80) {
            p = 80;
        }

        // Each channel moves linearly with p/80. For p=40: a=90, r=200-95=105, g=180-85=95,
        // b=60-30=30. For p=80: argb(180, 10, 10, 0).
        int a = (int)(p/80f*180f);

        int r = (int)(200f - (p/80f)*190f);
        int g = (int)(180f - (p/80f)*170f);
        int b = (int)(60f - (p/80f)*60f);
        return Color.argb(a, r, g, b);
    }

    public void changeColor(int color) {
        mFloatLayout.setBackgroundColor(color);
    }

    /**
     * rate is used directly as the 0–255 alpha channel and is kept for later applyColor calls.
     */
    public void setAlpha(int rate) {
        mAlpha = rate;
        int color = Color.argb(mAlpha, red, green, blue);
        changeColor(color);
    }

    public void setSmartAlpha() {
        setAlpha(alpha);
    }

    public void applyWindow() {

        // mShow is set before addView and cleared again if addView fails, so a later call retries.
        if (!mShow) {
            mShow = true;
            try {
                mWindowManager.addView(mFloatLayout, wmParams);
            } catch (Exception e) {
                mShow = false;
                e.printStackTrace();
            }

            // Runs even if addView failed, so the view's color is up to date for the next attempt.
            applyColor();
        }
    }

    public void applyColor() {
        int color = Color.argb(mAlpha, red, green, blue);
        changeColor(color);
    }

}
