/*
 * Shows one shared progress overlay on top of an activity's content view, fading it in on show and
 * out on hide. The single static instance is built from the application context. show adds it to
 * android.R.id.content of the activity it is given, and the end of the fade-out removes it from
 * that same activity. Its visibility, VISIBLE or INVISIBLE, records whether it is on screen.
 * hideAnimator lets show finish a fade-out that is still running, so that the view is removed
 * before show adds it again.
 */
package app.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.res.LayoutRes;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ProgressView extends RelativeLayout {

    public static final String PROGRESS_TAG = ProgressView.class.getSimpleName();

    /**
     * Created once by ensureInstance and reused for every activity.
     */
    public static @SuppressLint("StaticFieldLeak") ProgressView instance = null;

    public static ProgressView getInstance() { return instance; }

    /**
     * The activity whose content view currently holds the overlay. hide's end listener removes the
     * view from it.
     */
    public static @SuppressLint("StaticFieldLeak") Activity currentActivity = null;

    /** The last fade-out that hide() started. */
    public static ObjectAnimator hideAnimator = null;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Log.d(PROGRESS_TAG, "ProgressView("
                + context + ", "
                + attrs + ", "
                + defStyleAttr + ")");

        // Inflates the progress layout with this view as its parent, so the layout's views become
        // children of the overlay.
        LayoutInflater.from(context).inflate(
                LayoutRes.progress,
                this
        );
    }

    public static ProgressView ensureInstance(Context context) {
        if (ProgressView.getInstance() == null) {

            instance = new ProgressView(context.getApplicationContext());

            // A new instance starts invisible at alpha 0, the same state hide leaves behind, so
            // the first show fades from 0 to 1.
            instance.setVisibility(INVISIBLE);
            instance.setAlpha(0.0f);
        }

        return instance;
    }

    public static void hide() {
        if (ProgressView.getInstance() == null) { return; }

        // INVISIBLE is only set when a fade-out ends. A hide that arrives while a fade-out is
        // still running therefore still sees VISIBLE and starts a new fade-out from the current
        // alpha.
        if (ProgressView.getInstance().getVisibility() == INVISIBLE) {
            Log.d(PROGRESS_TAG, "hide : already hidden.");
            return;
        }

        // Starts from the current alpha rather than 1, so a hide during a fade-in carries on
        // smoothly, for example from 0.4 down to 0 over 300 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                ProgressView.getInstance(),
                "alpha",
                ProgressView.getInstance().getAlpha(), 0.0f);

        objectAnimator.setDuration(300);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                Log.d(PROGRESS_TAG, "onAnimationEnd");
                ((ViewGroup)currentActivity.findViewById(android.R.id.content)).removeView(ProgressView.getInstance());
                // Marks the overlay hidden only after it has been detached, which is the state
                // show checks before adding it again.
                ProgressView.getInstance().setVisibility(INVISIBLE);
            }
        });

        hideAnimator = objectAnimator;
        objectAnimator.start();
    }

    public static void show(Activity activity) {
        ensureInstance(activity);
        // A fade-out still running is ended now, so that it removes the view from the activity it
        // was added to before this show adds it again.
        if (hideAnimator != null && hideAnimator.isStarted()) hideAnimator.end();

        // After the forced end above, a VISIBLE view is shown or fading in and already has a
        // parent. Returning here avoids a second addView, which ViewGroup rejects for a view that
        // has a parent.
        if (instance.getVisibility() == VISIBLE) {
            Log.d(PROGRESS_TAG, "show : already shown.");
            return;
        }

        currentActivity = activity;
        ((ViewGroup)currentActivity.findViewById(android.R.id.content)).addView(instance);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                instance,
                "alpha",
                instance.getAlpha(), 1.0f);

        objectAnimator.setDuration(300);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                Log.d(PROGRESS_TAG, "onAnimationStart");
                // Visibility becomes VISIBLE as the fade-in starts, so a show called during the
                // fade-in returns early.
                ProgressView.getInstance().setVisibility(VISIBLE);
            }
        });

        objectAnimator.start();
    }
}
