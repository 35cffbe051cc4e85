/*
 * Runs as a foreground service that puts hotspot overlays and launcher overlay views over other
 * apps, turns touches on a hotspot into tap, double-tap, long-press and eight-direction swipe
 * events, and starts the intent registered for each event. onStartCommand either rebuilds every
 * overlay from the current preferences (on a sticky restart, before the maps exist, or for an
 * intent without an action) or handles the show, hide and open-launcher actions.
 * HotspotTouchListener records the press position in touchX/touchY, which dispatchRegisteredIntent
 * and the open-launcher action read later. While a launcher view is showing, the listener hands
 * every touch to ActionViewMap instead. A change under the app's content provider restarts the
 * whole service.
 */
package jp.melremex.launcher;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.launcher.ActionIntents;
import app.launcher.LauncherUtils;
import app.common.DeviceUtils;
import app.common.SoftwareKeyboardMonitor;
import app.common.ToastView;
import app.hotspot.launcher.HotspotView;
import app.hotspot.launcher.IntentDispatcher;
import app.hotspot.launcher.LauncherView;

import java.util.HashMap;
import java.util.HashSet;

/** 常駐メインサービス. */
@SuppressLint("UseSparseArrays")
public class MainService extends Service implements IntentDispatcher {

  // =========================================================================
  // トップレベルのメンバ変数

  public final String logTag = MainService.class.getSimpleName();

  /**
   * Default display, queried again in onConfigurationChanged so that screenWidth and screenHeight
   * follow rotation.
   */
  public Display display;
  public int screenWidth;
  public int screenHeight;
  /**
   * Must be set before any HotspotTouchListener is built, because its cancelDistanceSq is derived
   * from it when the listener is created.
   */
  public float density; // スケールファクタ
  /**
   * Raw screen coordinates of the last hotspot ACTION_DOWN. They are written by
   * HotspotTouchListener and read by dispatchRegisteredIntent (as the touched_x/touched_y extras)
   * and by OPEN_LAUNCHER to place the launcher.
   */
  public int touchX; // タッチ位置
  public int touchY;
  public Vibrator vibrator; // 振動サービス
  public ContentObserver settingsObserver;
  public SharedPreferences prefs;
  public WindowManager windowManager;
  public Handler handler;
  public ToastView toastView;
  /**
   * Both maps stay null until the first rebuild in onStartCommand; a null value of either map
   * sends any later start into the rebuild branch.
   */
  public HotspotMap hotspots = null;
  public ActionViewMap actionViews = null;

  // =========================================================================
  // メソッド

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(logTag, "onCreate");

    density = getBaseContext().getResources().getDisplayMetrics().density;
    int statusBarHeight = DeviceUtils.getStatusBarHeight(getApplicationContext());
    handler = new Handler(Looper.getMainLooper());
    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

    display = windowManager.getDefaultDisplay();
    screenWidth = display.getWidth();
    screenHeight = display.getHeight();
    Log.i(
        logTag,
        "ScreenSize = ("
            + screenWidth
            + ", "
            + screenHeight
            + ")"
            + ", SCALE = "
            + density
            + " : ("
            + (screenWidth * density)
            + "dip, "
            + (screenHeight * density)
            + "dip)"
            + ", StatusBarHeight = "
            + statusBarHeight);

    // 設定変更を検知するオブザーバーを登録
    Handler h = new Handler();
    // With notifyForDescendants set to true, a change to any URI under this provider authority
    // reaches SettingsObserver.
    settingsObserver = new SettingsObserver(h);
    getContentResolver()
        .registerContentObserver(
            Uri.parse("content://jp.melremex.launcher.launcherprovider"), true, settingsObserver);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.i(logTag, "onConfigurationChanged : newConfig = " + newConfig);
    // The display is queried again because width and height swap when the orientation changes.
    screenWidth = display.getWidth();
    screenHeight = display.getHeight();

    // 画面を横向きにしたときの動作の設定
    boolean hideIfLandscape = prefs.getBoolean("hide_when_landscape", false);
    // Rotation hides or shows the hotspots only when this preference is on. A time of 0 hides them
    // without a toast, a timer or a notification, so the next portrait change shows them again.
    if (hideIfLandscape) {
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        hideHotspot(0);
      } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        showHotspot();
      }
    }
    // Hotspots keep their views and only get their window layout params reapplied. Launcher views
    // are released, removed and rebuilt instead, so no launcher stays open across the change.
    if (hotspots != null) {
      hotspots.updateViews(windowManager);
    }
    if (actionViews != null) {
      actionViews.releaseCurrent();
      actionViews.removeViews(windowManager);
      actionViews = new ActionViewMap(this);
      actionViews.addViews(windowManager);
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onDestroy() {
    DeviceUtils.logDebug(logTag, "onDestroy");
    if (hotspots != null) {
      hotspots.removeViews(windowManager);
    }
    if (actionViews != null) {
      actionViews.removeViews(windowManager);
    }
    if (toastView != null) {
      windowManager.removeView(toastView);
    }

    // Removes the foreground notification and stops the helper services that this service can
    // start; the observer registered in onCreate is unregistered here.
    stopForeground(true);
    stopService(new Intent(getApplicationContext(), FunctionService.class));
    stopService(new Intent(getApplicationContext(), WidgetHandlerService.class));
    stopService(new Intent(getApplicationContext(), WatchingForegroundAppService.class));
    getContentResolver().unregisterContentObserver(settingsObserver);
    SoftwareKeyboardMonitor.getInstance().stopMonitoring();
    super.onDestroy();
  }

  /** ホットスポットからの入力を処理 */
  @SuppressWarnings("deprecation")
  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    DeviceUtils.logDebug(logTag, "onStartCommand : startId = " + startId + "\n" + intent);
    // START_STICKY has the system recreate the service after it is killed and call this method
    // with a null intent, which lands in the rebuild branch below.
    int result = Service.START_STICKY;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Without overlay permission no window can be added. The user is sent to the system
      // permission screen, and the service stops itself before creating any view.
      if (!Settings.canDrawOverlays(getApplicationContext())) {
        // Draw over other apps が機能していない場合
        Log.i(logTag, "Draw over other apps is OFF");
        Toast.makeText(
                getApplicationContext(), getString(R.string.require_draw_over_other_apps), Toast.LENGTH_LONG)
            .show();
        Intent in =
            new Intent(
                "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getPackageName()));
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(in);
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
      }
    }

    // アクションが指定されている場合はその処理を行う
    if (intent == null
        || hotspots == null
        || actionViews == null
        || intent.getAction() == null) {

      // アクション指定なし
      // サービス再起動の場合は全てのビューを一度全部削除して現在の設定で再リストアップする
      if (hotspots != null) {
        hotspots.removeViews(windowManager);
      }
      if (actionViews != null) {
        actionViews.removeViews(windowManager);
      }
      // 起動通知を表示
      showRunningNotification();
      // 設定されたホットスポットを表示
      hotspots = new HotspotMap(this);
      hotspots.addViews(windowManager);
      // 起動状態のアクションビュー群組を作成
      actionViews = new ActionViewMap(this);
      actionViews.addViews(windowManager);

      // キーボード表示時にホットスポットを非表示にする
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      // Keyboard hiding is on by default. The monitor's listener hides the hotspots while the
      // keyboard is visible.
      if (pref.getBoolean("hide_while_keyboard_input", true)) {
        SoftwareKeyboardMonitor.getInstance()
            .init(
                getApplicationContext(),
                new SoftwareKeyboardMonitor.KeyboardVisibilityListener() {
                  @Override
                  public void onVisibilityChanged(boolean visible) {
                    Log.i(logTag, "onKeyboardVisibilityChanged(" + visible + ")");
                    if (visible) {
                      hideHotspot(0);
                    } else {
                      // When the keyboard closes, the hotspots stay hidden if
                      // WatchingForegroundAppService reports that the last foreground app is one
                      // to hide for.
                      boolean hidden = WatchingForegroundAppService.isLastAppHidden(getApplicationContext());
                      if (hidden) {
                        Log.d(
                            logTag,
                            "showHotspot ignored because \"isForegroundAppInIgnoreList() is true\".");
                        return;
                      }
                      showHotspot();
                    }
                  }
                });
        SoftwareKeyboardMonitor.getInstance().startMonitoring();
      } else {
        SoftwareKeyboardMonitor.getInstance().stopMonitoring();
      }
      // 非表示リスト機能の有効化
      if (pref.getBoolean("ignore_list_enabled", false)) {
        Intent wi = new Intent(getApplicationContext(), WatchingForegroundAppService.class);
        // When the ignore list is on, the watcher is stopped and then started again on every
        // rebuild, not just started.
        stopService(wi);
        startService(wi);
      } else {
        stopService(new Intent(getApplicationContext(), WatchingForegroundAppService.class));
      }
      // トースト表示
      boolean isShowToast = prefs.getBoolean("show_toast", true);
      if (isShowToast) {
        if (toastView == null) {
          toastView = new ToastView(getApplicationContext());
          // The toast overlay uses overlayParams, which are full screen but not touchable or
          // focusable, so it never takes touches from the windows below.
          windowManager.addView(toastView, overlayParams);
        }
      } else {
        if (toastView != null) windowManager.removeView(toastView);
        toastView = null;
      }

      return result;
    }
    String action = intent.getAction();
    switch (action) {
      // Posting the running notification again replaces the "tap to show" notification that an
      // indefinite hide puts under the same id 726.
      case "jp.melremex.action.SHOW_HOTSPOT":
        showHotspot();
        showRunningNotification();
        break;
      case "jp.melremex.action.HIDE_HOTSPOT":
        // The hide parameters arrive as an intent URI string in the "intent" extra. If no intent
        // results, or it has no "time" extra, hideTime stays -1, which means an indefinite hide
        // with a notification.
        Intent mainIntent = DeviceUtils.parseIntentUri(intent.getStringExtra("intent"));
        int hideTime = -1;
        if (mainIntent != null) hideTime = mainIntent.getIntExtra("time", -1);
        hideHotspot(hideTime);
        break;
      case "jp.melremex.action.OPEN_LAUNCHER":
        mainIntent = DeviceUtils.parseIntentUri(intent.getStringExtra("intent"));
        // launcher_id defaults to 1, also without the intent extra. The launcher opens at the last
        // hotspot press position.
        int launcherId = mainIntent == null ? 1 : mainIntent.getIntExtra("launcher_id", 1);

        // Opens the launcher registered under launcherId at the last press position. If no
        // launcher has that id, beginTouchAt shows nothing and returns false.
        actionViews.beginTouchAt(launcherId, touchX, touchY);
        DeviceUtils.collapseStatusBar(this);
        break;
    }
    return result;
  }

  // --------------------------------------------------------------------------
  /** ホットスポットを非表示にする. @param time 非表示にする時間（ミリ秒）。負数の場合はずっと非表示にする */
  public final void hideHotspot(int time) {
    // The hide is posted to the main-looper handler, so the visibility change runs on the main
    // thread.
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            hotspots.hideViews();
          }
        });

    // A positive time hides the hotspots for that long. For example, 5000 shows the toast "Hide
    // Hotspot 5000 msec" and posts showHotspot 5000 ms later. Zero only hides them. A negative
    // time hides them and posts a notification for showing them again.
    if (time > 0) {
      // 一定時間後に再表示
      Toast toast = Toast.makeText(getBaseContext(), "Hide Hotspot " + time + " msec", Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              showHotspot();
            }
          },
          time);
    } else if (time != 0) { // 再表示を促す通知を表示する
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(this)
              .setSmallIcon(R.drawable.ic_launcher)
              .setContentTitle(getString(R.string.app_name))
              .setContentText(getString(R.string.tap_here_to_show_hotspot));
      // The tap intent has no action, so it reaches onStartCommand's rebuild branch, which
      // recreates the hotspots as visible. The "restart" extra is not read in this class.
      Intent closeIntent = new Intent(getBaseContext(), MainService.class);
      closeIntent.putExtra("restart", "show_hotspot");
      PendingIntent pendingIntent =
          PendingIntent.getService(getBaseContext(), 0, closeIntent, 0);
      builder.setContentIntent(pendingIntent);
      // On Oreo and later the notification gets its own channel and is posted with notify under id
      // 726, the id of the running foreground notification, so it takes that notification's place.
      // Before Oreo it becomes the foreground notification itself.
      if (DeviceUtils.isOreoOrLater()) {
        NotificationManager manager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        String channelId = "channelId1";
        String channelName = getString(R.string.tap_here_to_show_hotspot);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        builder.setChannelId(channelId);
        manager.notify(726, builder.build());
      } else {
        stopForeground(true);
        startForeground(726, builder.build());
      }
    }
  }

  // --------------------------------------------------------------------------
  /** ホットスポットを表示させる */
  public final void showHotspot() {
    // Like hideHotspot, this posts to the main-looper handler, so callers on timers or listener
    // callbacks never touch the views directly.
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            hotspots.showViews();
          }
        });
  }

  // --------------------------------------------------------------------------
  /** 設定されたIntentを実行. @param eventType 発生したイベントの種別 */
  @SuppressWarnings("deprecation")
  public final void dispatchRegisteredIntent(HotspotView hotspotView, int eventType) {
    // eventType is 0 for tap, 1 for long press, 2 for double tap, and 3 to 10 for the swipe
    // directions counterclockwise from right, as HotspotTouchListener dispatches them.
    int touchX = this.touchX;
    int touchY = this.touchY;
    Intent eventIntent = hotspotView.getIntent(eventType);
    String title = hotspotView.getTitle(eventType);
    if (eventIntent != null) {
      DeviceUtils.logDebug(logTag, "registeredIntent = " + eventIntent.toUri(0));
      // Only the registered action is reused. ActionIntents builds a fresh intent for it, and then
      // the registered extras and the press position are copied in. When no intent is built,
      // nothing is started and no toast is shown.
      Intent intent =
          ActionIntents.createActionIntent(getApplicationContext(), eventIntent.getAction());
      if (intent != null) {
        Bundle extras = eventIntent.getExtras();
        if (extras != null) intent.putExtras(extras);
        intent.putExtra("touched_x", touchX);
        intent.putExtra("touched_y", touchY);
        startService(intent);
        dispatch(title, intent);
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void dispatch(String title, Intent intent) {
    if (intent != null) {
      String uri = intent.toUri(0);
      // Intents that open a launcher and global actions hide the toast instead of showing the
      // title. Any other intent, or a null one, shows the event title.
      if (uri != null && uri.contains("jp.melremex.action.OPEN_LAUNCHER")) {
        if (toastView != null) toastView.hide();
        return;
      } else {
        if (ActionIntents.isGlobalActionIntent(intent)) {
          if (toastView != null) toastView.hide();
          return;
        }
      }
    }
    if (toastView != null) toastView.show(title, 1000);
  }

  @SuppressWarnings("deprecation")
  public final void showRunningNotification() {
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.is_running_summary_start));
    // Tapping the running notification brings the settings screen to the front.
    Intent closeIntent = new Intent(getApplicationContext(), SettingsActivity.class);
    closeIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    closeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pendingIntent =
        PendingIntent.getActivity(this, 0, closeIntent, 0);
    builder.setContentIntent(pendingIntent);

    if (DeviceUtils.isOreoOrLater()) {
      NotificationManager manager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager == null) return;
      String channelId = "channelId0";
      String channelName = getString(R.string.is_running_summary_start);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
      channel.setSound(null, null);
      manager.createNotificationChannel(channel);
      builder.setChannelId(channelId);
    }
    // Id 726 is shared with the indefinite-hide notification, so whichever is posted last is the
    // one displayed.
    startForeground(726, builder.build());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  // ==========================================================================
  // サブクラス

  /** 起動したホットスポットを管理するクラス */
  public class HotspotMap extends HashMap<Integer, HotspotView> {

    /**
     * Slot 1 is always created; slots 2 to 8 exist only when their hotspot_state_N preference is
     * true. The keys equal the slot numbers, which every 1..8 loop below relies on.
     */
    public HotspotMap(Context context) {
      super();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      for (int i = 1; i <= 8; i++) {
        if (prefs.getBoolean("hotspot_state_" + i, false) || i == 1) {
          HotspotView v = new HotspotView(context, i);
          // Each hotspot gets its own listener, so gesture state is kept per hotspot. touchX and
          // touchY are still shared through the service.
          v.setOnTouchListener(new HotspotTouchListener());
          put(i, v);
        }
      }
    }

    public void addViews(WindowManager wm) {
      for (int i = 1; i <= 8; i++) {
        HotspotView v = get(i);
        if (v != null) {
          wm.addView(v, v.getWinLayoutParams());
        }
      }
    }

    /**
     * Besides detaching each view from the window manager, this drops its entry, so the map is
     * empty afterwards.
     */
    public void removeViews(WindowManager wm) {
      for (int i = 1; i <= 8; i++) {
        HotspotView v = get(i);
        if (v != null) {
          wm.removeView(v);
          remove(i);
        }
      }
    }

    public void updateViews(WindowManager wm) {
      for (int i = 1; i <= 8; i++) {
        HotspotView v = get(i);
        if (v != null) {
          wm.updateViewLayout(v, v.getWinLayoutParams());
        }
      }
    }

    public void showViews() {
      for (int i = 1; i <= 8; i++) {
        HotspotView v = get(i);
        if (v != null) v.setVisibility(View.VISIBLE);
      }
    }

    public void hideViews() {
      for (int i = 1; i <= 8; i++) {
        HotspotView v = get(i);
        if (v != null) v.setVisibility(View.INVISIBLE);
      }
    }
  }

  /** ホットスポットのタッチイベントを一手に引き受けるListener */
  public class HotspotTouchListener implements View.OnTouchListener {

    public HotspotTouchListener() {
      SharedPreferences prefs = MainService.this.prefs;
      // The preferences are stored as strings. The swipe distance is squared so it can be compared
      // with the squared movement without a square root; the default of 100 px gives 10000.
      int swipeDistance = Integer.valueOf(prefs.getString("swipe_distance", "100"));
      swipeDistanceSq = swipeDistance * swipeDistance;
      longPressTimer =
          new CountDownTimer(Integer.valueOf(prefs.getString("longpress_time", "300")), 1) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
              // ロングタップ
              dispatchRegisteredIntent(touchedView, 1);
              longPressed = true;
              gestureHandled = true;
            }
          };
    }

    /**
     * This is a squared threshold that scales with density. At density 2 it is 75 * 3 * 4 = 900,
     * so a move under 30 px neither cancels the long press nor counts as a drag.
     */
    public final float cancelDistanceSq = 75f * 3 * density * density;

    public int swipeDistanceSq;
    public HotspotView touchedView;
    public CountDownTimer longPressTimer;
    public int downX;
    public int downY;
    /**
     * tapPending is true while the double-tap window opened by a first release is running.
     * secondTapPending records a second release inside that window.
     */
    public boolean tapPending = false;
    public int vibrationMs = Integer.valueOf(prefs.getString("vibration_time","20"));
    public boolean secondTapPending = false;
    public int doubleTapMs = Integer.valueOf(prefs.getString("doubletap_time","300"));
    public boolean longPressed = false;
    public boolean dragged = false;
    public boolean gestureHandled = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

      // Once a launcher view is visible, every later event (including the rest of the gesture that
      // opened it) goes to that launcher, and no hotspot gesture is detected.
      if (actionViews.isCurrentVisible()) {
        actionViews.dispatchTouch(event);
        return true;
      }

      switch (event.getAction()) {
          // --------------------------------------------------------------------------------------
          // ホットスポット押下
        case MotionEvent.ACTION_DOWN:
          touchedView = (HotspotView) v;
          downX = (int) event.getRawX();
          touchX = downX;
          downY = (int) event.getRawY();
          touchY = downY;
          if (vibrationMs > 0) {
            vibrator.vibrate(vibrationMs);
          }
          dragged = false;
          longPressed = false;
          // gestureHandled is reset on every press, so only a long press, a swipe or an ended tap
          // window can set it during this gesture.
          longPressTimer.start();
          gestureHandled = false;
          break;

          // --------------------------------------------------------------------------------------
          // ホットスポット解放
        case MotionEvent.ACTION_UP:
          longPressTimer.cancel();
          // A release after a long press, a swipe, or a move past the cancel distance produces no
          // tap.
          if (gestureHandled || dragged) break;
          // The first release starts a doubleTapMs window (default 300 ms). A second release
          // inside it makes the window end with a double tap (event 2); otherwise the window ends
          // with a single tap (event 0), unless a long press fired.
          if (tapPending) {
            secondTapPending = true;
          } else {
            tapPending = true;
            new CountDownTimer(doubleTapMs, 1) {
              @Override
              public void onTick(long millisUntilFinished) {}

              @Override
              public void onFinish() {
                if (secondTapPending) {
                  // ダブルタップ
                  dispatchRegisteredIntent(touchedView, 2);
                  secondTapPending = false;
                } else {
                  // タップ
                  if (!longPressed)
                    dispatchRegisteredIntent(touchedView, 0);
                }
                // Setting gestureHandled here also makes any later move in a gesture still in
                // progress be ignored until the next press.
                gestureHandled = true;
                tapPending = false;
              }
            }.start();
          }
          break;

          // --------------------------------------------------------------------------------------
        case MotionEvent.ACTION_MOVE:
          if (gestureHandled) {
            break; // 一度スワイプやロングプレスが出たら、終了するまで何もしない
          }

          // Raw coordinates are used so the measured movement does not depend on the hotspot
          // window's position.
          int nx = (int) event.getRawX();
          int ny = (int) event.getRawY();
          float dx = nx - downX;
          float dy = ny - downY;
          float dd = dx * dx + dy * dy;

          // ● とりあえずキャンセル距離は超えた場合
          if (dd > cancelDistanceSq) {

            // ● スワイプ距離をオーバーしていれば、スワイプ方向に応じたイベント発行
            if (dd > swipeDistanceSq) {
              gestureHandled = true; // ジェスチャ処理済みに設定

              double degree;
              // Screen y grows downward, so -dy is positive for upward moves. The angle runs
              // counterclockwise from right over 0 to 360 degrees. For example, right (dx 200, dy
              // 0) gives 360, up (dx 0, dy -200) gives 90, left gives 180 and down gives 270.
              if (Math.asin(-dy / Math.sqrt(dd)) > 0) { // 上側
                degree = Math.acos(dx / Math.sqrt(dd)) / Math.PI * 180.0;
              } else {
                degree = 360.0 - Math.acos(dx / Math.sqrt(dd)) / Math.PI * 180.0;
              }

              // 右から反時計回りに 3〜10 のスワイプイベント
              if ((degree > 337.5) || (degree < 22.5)) {
                // Each event covers a 45-degree sector centred on its direction: right is 3,
                // up-right 4, up 5, up-left 6, left 7, down-left 8, down 9 and down-right 10.
                dispatchRegisteredIntent(touchedView, 3);
              } else if (degree < 67.5) {
                dispatchRegisteredIntent(touchedView, 4);
              } else if (degree < 112.5) {
                dispatchRegisteredIntent(touchedView, 5);
              } else if (degree < 157.5) {
                dispatchRegisteredIntent(touchedView, 6);
              } else if (degree < 202.5) {
                dispatchRegisteredIntent(touchedView, 7);
              } else if (degree < 247.5) {
                dispatchRegisteredIntent(touchedView, 8);
              } else if (degree < 292.5) {
                dispatchRegisteredIntent(touchedView, 9);
              } else {
                dispatchRegisteredIntent(touchedView, 10);
              }
            }

            // ● ロングプレスイベントを中断
            dragged = true;
            longPressTimer.cancel();
          }
          break;

          // --------------------------------------------------------------------------------------
      }
      return true;
    }
  }

  public class SettingsObserver extends ContentObserver {
    public SettingsObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      // Any change under the provider restarts the service through SettingsActivity, which
      // rebuilds every overlay from the new settings.
      SettingsActivity.restartServiceIfRunning(getApplicationContext(), null);
    }
  }

  public class ActionViewMap extends HashMap<Integer, LauncherView> {

    public LauncherView current = null;

    /**
     * Holds one launcher view for each registered launcher id from 1 to 8, keyed by that id.
     * current is the one receiving touches.
     */
    public ActionViewMap(Context context) {
      super();
      LauncherView v;
      HashSet<Integer> launcherSet = LauncherUtils.getRegisteredLauncherIds(getApplicationContext());
      for (int i = 1; i <= 8; i++) {
        if (launcherSet.contains(i)) {
          v = new LauncherView(context, i);
          // Launched actions come back to MainService.dispatch, which shows or hides the toast.
          v.setActionListener(MainService.this); // 実行イベントを親のMainServiceで受け取る
          put(i, v);
        }
      }
    }

    public void addViews(WindowManager wm) {
      for (int i = 1; i <= 8; i++) {
        LauncherView v = get(i);
        if (v != null) {
          wm.addView(v, v.getLayoutParams());
        }
      }
    }

    /** 現在のアクションビューを閉じる */
    public void releaseCurrent() {
      if (current != null) {
        current.hide();
        current = null;
      }
    }

    /** タッチを現在のアクションビューにディスパッチ */
    public boolean dispatchTouch(MotionEvent event) {
      // When no view was chosen through beginTouchAt, the first visible launcher in id order
      // becomes current.
      if (current == null) {
        // 現在選択中のものがなければ、表示中のものを選択中ビューとする
        for (int i = 1; i <= 8; i++) {
          LauncherView v = get(i);
          if (v != null && v.getVisibility() == View.VISIBLE) {
            current = v;
            break;
          }
        }
      }
      current.onTouchEvent(event);
      return true;
    }

    public boolean isCurrentVisible() {
      return (current != null && current.getVisibility() == View.VISIBLE);
    }

    /**
     * current is replaced even when no launcher has this id, so an unknown id clears the current
     * selection.
     */
    public boolean beginTouchAt(int launcherId, int touchX, int touchY) {
      boolean res = false;
      LauncherView v = get(launcherId);
      current = v;
      if (current != null) {
        res = current.show(touchX, touchY);
      }
      return res;
    }

    public void removeViews(WindowManager wm) {
      for (int i = 1; i <= 8; i++) {
        LauncherView v = get(i);
        if (v != null) {
          wm.removeView(v);
          // The launcher's child views are cleared as well as detached, because the map drops the
          // view.
          v.removeAllViews();
          remove(i);
        }
      }
    }
  }

  // =========================================================================
  // トップレベルのviewプロパティ

  public static final WindowManager.LayoutParams overlayParams =
	          new WindowManager.LayoutParams(
	          WindowManager.LayoutParams.MATCH_PARENT,
	          WindowManager.LayoutParams.MATCH_PARENT,
	          DeviceUtils.isOreoOrLater()?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
	          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
	              | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
	              | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	          PixelFormat.TRANSLUCENT);
}
