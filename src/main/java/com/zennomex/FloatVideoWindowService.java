package com.zennomex;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zennomex.fsm.appstore.R;

/**
 * The call's small floating video window, shown over other apps while the call screen is in the
 * background. Bound by InCallActivity only, so unbinding removes the window and ends the service.
 * A tap on the window brings the call screen back.
 */
public class FloatVideoWindowService extends Service {
    private WindowManager mWindowManager;
    private RelativeLayout mSmallLayout;
    private boolean mShow;
    private final MyBinder mBinder = new MyBinder();

    public class MyBinder extends Binder {
        public FloatVideoWindowService getService() {
            return FloatVideoWindowService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mSmallLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.float_video_window, null);
        mSmallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FloatVideoWindowService.this, InCallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The container the small remote video goes in. */
    public RelativeLayout getShowSmallLayout() {
        return mSmallLayout;
    }

    /** Puts the video view in the small window and shows the window if it is not shown yet. */
    public void onSurfaceRenderingStarted(View view) {
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mSmallLayout.removeAllViews();
            mSmallLayout.addView(view, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (!mShow) {
            float density = getResources().getDisplayMetrics().density;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    (int) (90 * density), (int) (120 * density),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            mWindowManager.addView(mSmallLayout, params);
            mShow = true;
        }
    }

    public boolean isShow() {
        return mShow;
    }

    private void hide() {
        if (mShow) {
            mWindowManager.removeView(mSmallLayout);
            mShow = false;
        }
        mSmallLayout.removeAllViews();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        hide();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        hide();
        super.onDestroy();
    }
}
