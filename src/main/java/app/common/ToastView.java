/*
 * Shows a message in an overlay view that fades in through an inflated animator set and fades out
 * after a given delay. show cancels any running show or hide animation, starts a fresh show
 * animator, and posts message 1 to a main-thread handler with the delay. When that message arrives
 * the handler calls hide, which fades alpha to 0 over 300 ms and then makes the view invisible.
 * The view starts transparent and invisible and consumes every touch event it receives.
 */
package app.common;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ToastView extends RelativeLayout {
    public static final String TAG = ToastView.class.getSimpleName();

    /**
     * Message 1 is the only one handled and means auto-hide. show removes pending ones before
     * posting its own, so only the latest duration applies.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    hide();
                    break;
            }
        }
    };
    public TextView messageView;

    public AnimatorSet showAnimator;
    public ObjectAnimator hideAnimator;

    public ToastView(Context context) {
        this(context, null);
    }

    public ToastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(LayoutRes.layout_toast_view, this);

        // The view starts transparent and INVISIBLE, so nothing shows until the show animator sets
        // it VISIBLE when it starts.
        setAlpha(0);
        setVisibility(INVISIBLE);

        messageView = findViewById(IdRes.textView);

        // setElevation exists only from LOLLIPOP on, so older levels skip it.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            messageView.setElevation(10 * context.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Description:Consume all touch event.
     *
     * @param ev
     * @return true
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super means children never receive touches and the events
        // do not pass to views behind this one.
        return true;
    }

    /**
     * A hide that is already running is left to finish. Otherwise a running show is cancelled and
     * the fade starts from the current alpha, so a half-shown toast fades out from where it
     * stopped. INVISIBLE is set in onAnimationEnd, which also runs when show cancels the fade.
     */
    public void hide() {
        if (hideAnimator != null && hideAnimator.isStarted()) {
            Log.d(TAG, "hide animation started.");
            return;
        }
        if (showAnimator != null && showAnimator.isStarted()) {
            showAnimator.cancel();
        }

        hideAnimator = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0);
        hideAnimator.setDuration(300);
        hideAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.INVISIBLE);
                super.onAnimationEnd(animation);
            }
        });
        hideAnimator.start();
    }

    public void show(String text, int durationMillis) {
        if (showAnimator != null && showAnimator.isStarted()) {
            showAnimator.cancel();
        }
        // A pending auto-hide message also causes the last hide animator to be cancelled before
        // the new show starts.
        if (hideAnimator != null && (handler.hasMessages(1) || hideAnimator.isStarted())) {
            hideAnimator.cancel();
        }
        // A fresh animator set is loaded on each call, so listeners from earlier calls do not
        // build up.
        showAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), DrawableRes.toast);
        showAnimator.setTarget(this);

        handler.removeMessages(1);
        messageView.setText(text);
        showAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);
                super.onAnimationStart(animation);
            }

        });

        showAnimator.start();

        if (hideAnimator != null && hideAnimator.isStarted()) {
            hideAnimator.cancel();
        }

        // The delay counts from the start of the show animation, not from its end.
        handler.sendMessageDelayed(Message.obtain(handler, 1), durationMillis);
    }
}
