/*
 * Shows a grid of launcher cells in a full-screen dimmed overlay window near a given touch point,
 * and turns a tap, swipe or long press on a cell into an action. The constructor reads
 * per-launcher preferences (keys suffixed with launcherId), sizes the cells to fit the screen, and
 * loads each cell's item from the LauncherContract provider into parallel arrays indexed
 * row-major. show(x, y) places the grid, fills any recent-app slots and animates it in.
 * onTouchEvent tracks the finger, and on release it either starts a service for the cell's stored
 * action or opens RegisterAppActivity after a long press, then calls hide(). The animating flag
 * and the view's visibility gate show, hide and touch handling.
 */
package app.hotspot.launcher;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.common.DeviceUtils;
import app.common.IconPackManager;
import app.common.UsageStatsHelper;
import app.launcher.ActionIntents;
import app.launcher.LauncherUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import jp.melremex.launcher.R;
import jp.melremex.launcher.RegisterAppActivity;

/**
 * Gravity.LEFT and Gravity.RIGHT name physical screen edges in getGravityFor and in the slide
 * switches, so the lint check that asks for START/END is silenced for the whole class.
 */
@SuppressLint("RtlHardcoded")
public class LauncherView extends LinearLayout {

    public static final String TAG = LauncherView.class.getSimpleName();


    /**
     * Selects which preference keys (via the "_" + launcherId suffix) and which provider rows
     * belong to this launcher, and is passed on to actions and the registration screen.
     */
    public int launcherId;

    public Context context;
    public PackageManager packageManager;
    public WindowManager windowManager;
    public ActivityManager activityManager;
    public IconPackManager iconPackManager;
    public Vibrator vibrator;
    /**
     * Optional listener that is told the title and stored intent of a cell after its service
     * intent has been started; it may stay null.
     */
    public IntentDispatcher actionListener;

    public LinearLayout launcherLayout;
    public LinearLayout launcherView;
    /**
     * Fixed width and height of the grid; only its left and top margins change, recomputed on each
     * show() to place the grid near the touch point.
     */
    public LinearLayout.LayoutParams gridParams;
    public Display display;

    /**
     * When set, onTouchEvent subtracts the status bar height from the raw Y before hit testing the
     * cells.
     */
    public boolean hasNotch;
    public int statusBarHeight;

    public int screenWidth;
    public int screenHeight;
    /**
     * Cells are indexed row-major: index i is column i % columnCount and row i / columnCount,
     * while the provider and intents use the 1-based cellX = column + 1 and cellY = row + 1.
     */
    public int rowCount;
    public int columnCount;
    public int cellCount;
    /**
     * Grid size in pixels; gridHeight includes the header's two text lines when the header is
     * shown.
     */
    public int gridWidth;
    public int gridHeight;
    /**
     * These four arrays, and cellTypes, cellIntents and cellOrders, all have cellCount entries and
     * share the same cell index.
     */
    public LinearLayout[] cellLayouts;
    public ImageView[] cellIcons;
    public TextView[] cellLabels;
    public String[] cellTitles;
    public TextView headerText;

    /**
     * pressedDrawable marks the cell under the finger; highlightDrawable replaces it once the
     * long-press timer fires and edit mode begins.
     */
    public final GradientDrawable pressedDrawable = new GradientDrawable();
    public final GradientDrawable highlightDrawable = new GradientDrawable();

    /**
     * Overlay window parameters built in the constructor and handed out by the getLayoutParams
     * override.
     */
    public WindowManager.LayoutParams layoutParams;

    /**
     * In swipe mode downX/downY hold the position of the previous move event, so the release
     * distance check measures only the last movement step, not the whole gesture.
     */
    public int downX;
    public int downY;
    public int lastX;
    public int lastY;
    /**
     * Cell under the current touch event, or -1 when the finger is over no cell.
     */
    public int touchedIndex;
    /**
     * Point that show() was called with; it is added to the action intent as touched_x and
     * touched_y.
     */
    public int touchX;
    public int touchY;
    /**
     * Screen edge nearest the show point, from getGravityFor; in slide mode it picks the direction
     * of both the show and the hide animation.
     */
    public int gravity;

    public float density;

    /**
     * Filled by setupAnimations only for the non-slide types; in slide mode these sets stay empty
     * and the eight translate animations are used instead.
     */
    public final AnimationSet showAnimation = new AnimationSet(true);
    public final AnimationSet hideAnimation = new AnimationSet(true);

    /**
     * True from the start of a show or hide until its delayed runnable finishes; show() and
     * onTouchEvent refuse to act while it is set.
     */
    public boolean animating = false;
    /**
     * Animation length in milliseconds; also the delay before hide() makes the view invisible and
     * before show() clears animating.
     */
    public int animationTime = 200;

    /**
     * When true, the finger can slide between cells and the release acts on the cell under it;
     * when false, leaving the pressed cell cancels the press.
     */
    public boolean swipeMode;

    public boolean slideMode = false;
    public TranslateAnimation slideInFromLeft = null;
    public TranslateAnimation slideOutToLeft = null;
    public TranslateAnimation slideInFromRight = null;
    public TranslateAnimation slideOutToRight = null;
    public TranslateAnimation slideInFromTop = null;
    public TranslateAnimation slideOutToTop = null;
    public TranslateAnimation slideInFromBottom = null;
    public TranslateAnimation slideOutToBottom = null;

    /**
     * Reused rectangle for hit testing in onTouchEvent, which avoids allocating one per cell on
     * every event.
     */
    public Rect hitRect = new Rect();
    /**
     * Cell that is currently shown as pressed, or -1; on release the action is taken for this
     * cell.
     */
    public int pressedIndex = -1;
    /**
     * Set by the long-press timer; while set, a release on a cell opens the registration screen
     * for that cell instead of running its action.
     */
    public boolean editMode = false;

    /**
     * Item type per cell as read from the provider: 1 app, 2 other action, 3 recent-app slot, and
     * -1 when the cell has no row.
     */
    public int[] cellTypes;
    public Intent[] cellIntents;
    /**
     * For recent-app slots, the 1-based position in the recent list taken from the stored intent's
     * "order" extra; order 2 shows the second recent app.
     */
    public int[] cellOrders;

    /**
     * When set, recent-app slots skip packages that already have their own app cell on this grid.
     */
    public boolean includeRecent;
    /**
     * Package names of the components inside the type-1 cells' wrapped intents, collected while
     * loading the cells.
     */
    public List<String> recentPackages;

    public boolean verticalCenter;
    public boolean horizontalCenter;
    /**
     * Offsets are stored in pixels, converted in the constructor from a percentage of the screen
     * width or height.
     */
    public int horizontalOffset;
    public int verticalOffset;

    /**
     * Starts on each press of a cell and is cancelled on release or when the finger leaves the
     * cell; onTick does nothing, and only the 1500 ms finish matters.
     */
    public CountDownTimer longPressTimer = new CountDownTimer(1500, 1) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // After 1500 ms without a cancel, the device vibrates for 30 ms, the touched cell gets
            // the highlight, and edit mode begins.
            vibrator.vibrate(30);
            if (touchedIndex != -1) {
                cellLayouts[touchedIndex].setBackgroundDrawable(highlightDrawable);
            }
            editMode = true;
        }
    };


    /**
     * Reads preferences, computes all sizes once, builds one CellView per cell and fills it from
     * the provider; every size and item stays fixed for the life of this view except recent-app
     * slots, which show() refills.
     */
    public LauncherView(Context context, int launcherId) {
        super(context);
        this.context = context;

        // The layout must be inflated into this view first, because every later findViewById call
        // looks inside it.
        LayoutInflater.from(context).inflate(R.layout.launcher_view, this);
        this.launcherId = launcherId;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        packageManager = context.getPackageManager();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        iconPackManager = IconPackManager.getInstance();
        // The icon pack manager is loaded before the preferred icon pack package name is set on
        // it; both later cell loading and show() ask it for icons first.
        iconPackManager.load(context, false);
        iconPackManager.setIconPackPackageName(pref.getString("icon_pack_package_name", null));

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        density = context.getResources().getDisplayMetrics().density;

        statusBarHeight = DeviceUtils.getStatusBarHeight(context.getApplicationContext());
        hasNotch = DeviceUtils.getBooleanPref(context, "is_notch_device", false);

        display = windowManager.getDefaultDisplay();

        // Screen size at construction time is used for cell sizing; show() reads it again so
        // placement follows the current display.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_SYSTEM_ALERT. Both windows are full screen, laid out over the status bar, dim what
        // is behind them and are translucent.
        if (DeviceUtils.isOreoOrLater()) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT);
        }
        // The dim amount is stored as a string; a value that is not a number makes Float.valueOf
        // throw and the constructor fail.
        layoutParams.dimAmount = Float.valueOf(pref.getString("launcher_dim_amount", "0.6"));
        swipeMode = pref.getBoolean("swipe_mode", true);

        // Grid dimensions come from string preferences per launcher, defaulting to 3 rows by 4
        // columns, which gives 12 cells.
        rowCount = Integer.valueOf(pref.getString("cells_y_" + launcherId, "3"));
        columnCount = Integer.valueOf(pref.getString("cells_x_" + launcherId, "4"));

        cellCount = rowCount * columnCount;
        headerText = findViewById(R.id.headerText);
        headerText.setVisibility(View.GONE);

        final boolean showHeader = pref.getBoolean("show_header_" + launcherId, true);
        int headerLineHeight = 0;
        if (showHeader) {
            final int headerTextSize = Integer.valueOf(pref.getString("header_size_" + launcherId, "20"));
            headerText.setTextSize(headerTextSize);
            headerText.setVisibility(VISIBLE);
            // The header reserves twice its line height in the grid height, so cell sizing below
            // leaves room for it.
            headerLineHeight = headerText.getLineHeight() * 2;
        }

        // The icon size preference is in dp and is converted to pixels with rounding: 80 dp at
        // density 2.0 gives 160 px.
        int cellSize = (int) (Integer.valueOf(pref.getString("icon_size_" + launcherId, "80")) * density + 0.5f);

        // Shrinks cells so the row fits the screen width: with a 600 px wide screen and 4 columns,
        // 160 × 4 = 640 ≥ 600, so the cell size becomes 600 / 4 = 150.
        if (cellSize * columnCount >= screenWidth) {
            cellSize = (int) (screenWidth / (columnCount + 0.0f) + 0.5f);
        }

        // Then shrinks cells so all rows plus the header fit the height below the status bar,
        // dividing that height by the row count.
        if ((cellSize * rowCount + headerLineHeight) >= (screenHeight - statusBarHeight)) {
            cellSize = (int) ((screenHeight - statusBarHeight - headerLineHeight) / (rowCount + 0.0f) + 0.5f);
        }

        // cellSize / divider is integer division, so for a 150 px cell and the default 16 the
        // vertical padding is 9 and the horizontal padding is 9 / 2 = 4; a divider of 0 would
        // throw ArithmeticException.
        final int divider = Integer.valueOf(pref.getString("icon_padding_" + launcherId, "16"));
        final int cellPaddingY = (int) (cellSize / divider + 0.5f);
        final int cellPaddingX = (int) (cellSize / divider / 2 + 0.5f);

        final int cellTextSize = Integer.valueOf(pref.getString("appname_size_" + launcherId, "14"));
        // This TextView is never shown; it exists only to measure the line height at the chosen
        // label text size.
        final TextView textView = new TextView(context);
        textView.setTextSize(cellTextSize);

        final int textLineCount = Integer.valueOf(pref.getString("appname_line_count_" + launcherId, "1"));
        final int textMargin;
        final int textHeight;
        // With labels shown, each label line is budgeted at 1.2 line heights and the gap under the
        // icon equals the horizontal padding; with labels hidden both are 0 and the icon takes the
        // space.
        if (pref.getBoolean("show_appname_" + launcherId, true)) {
            textMargin = cellPaddingX;
            textHeight =  (int) (textView.getLineHeight() * 1.2f * textLineCount);
        } else {
            textMargin = 0;
            textHeight = 0;
        }

        // Icon side is what is left of the cell after the vertical padding on both sides, the text
        // margin and the text height: 150 − 18 − 4 − 40 = 88 px for a 40 px label.
        final int cellIconSize = (int) (cellSize - cellPaddingY * 2 - textMargin - textHeight + 0.5f);

        cellTypes = new int[cellCount];
        cellIntents = new Intent[cellCount];
        cellOrders = new int[cellCount];
        recentPackages = new ArrayList<>();

        cellTitles = new String[cellCount];
        cellLayouts = new LinearLayout[cellCount];
        cellIcons = new ImageView[cellCount];
        cellLabels = new TextView[cellCount];

        final TableLayout table = findViewById(R.id.table);
        final TableRow[] rows = new TableRow[rowCount];

        // One params object is shared by every icon; this local shadows the window layoutParams
        // field for the rest of the constructor.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cellIconSize, cellIconSize);
        layoutParams.bottomMargin = textMargin;

        for(int i = 0; i < cellCount; i++) {
            cellLayouts[i] = new CellView(context);
            // The tag stores the cell index, which onTouchEvent reads back after a hit test.
            cellLayouts[i].setTag(i);
            cellLayouts[i].setPadding(cellPaddingX, cellPaddingY, cellPaddingX, cellPaddingY);
            // The icon and label are looked up by id inside each CellView, so the cell layout must
            // provide imageView and textView.
            cellIcons[i] = cellLayouts[i].findViewById(R.id.imageView);
            cellLabels[i] = cellLayouts[i].findViewById(R.id.textView);
            cellLabels[i].setMinLines(textLineCount);
            cellLabels[i].setMaxLines(textLineCount);
            cellLabels[i].setTextSize(cellTextSize);
            cellLayouts[i].updateViewLayout(cellIcons[i], layoutParams);

            // A new TableRow starts at the first cell of each row, and every cell is added to the
            // row for index i / columnCount with the square cell size.
            if (i % columnCount == 0) {
                rows[i / columnCount] = new TableRow(context);
                rows[i / columnCount].setGravity(Gravity.CENTER);
                table.addView(rows[i / columnCount], LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            rows[i / columnCount].addView(cellLayouts[i], cellSize, cellSize);

            // One query per cell, matching launcher id and the 1-based cell coordinates; if
            // several rows match, only the first is used.
            Cursor c = context.getContentResolver().query(LauncherContract.CONTENT_URI, null, "launcherId=? and cellX=? and cellY=?",
                    new String[] {String.valueOf(launcherId), String.valueOf(i % columnCount + 1), String.valueOf(i / columnCount + 1) }, null);

            if (c != null && c.moveToFirst()) {
                cellTitles[i] = c.getString(c.getColumnIndex("title"));
                cellTypes[i] = c.getInt(c.getColumnIndex("itemType"));

                switch (cellTypes[i]) {
                    case 1:
                        // app item: the stored intent wraps the app's own intent
                        try {
                            // The stored URI decodes to a wrapper intent whose "intent" string
                            // extra holds the real app intent; only that inner component's package
                            // goes into recentPackages.
                            cellIntents[i] = Intent.parseUri(c.getString(c.getColumnIndex("intent")), 0);
                            Intent intent = Intent.parseUri(cellIntents[i].getStringExtra("intent"), 0);
                            if (intent.getComponent() != null) {
                                recentPackages.add(intent.getComponent().getPackageName());
                            }
                        } catch (URISyntaxException  e) {
                            // On a parse error the cell keeps no intent, but its icon and label
                            // are still filled below, so it shows up yet does nothing on release.
                            Log.w(TAG, "" + e.getMessage());
                            cellIntents[i] = null;
                        }
                        // Icon type 0 takes an icon-pack icon for the package and falls back to
                        // the app's own resource; type 1 decodes a bitmap stored in the row.
                        int iconType = c.getInt(c.getColumnIndex("iconType"));
                        if (iconType == 0) {
                            String iconPackage = c.getString(c.getColumnIndex("iconPackage"));
                            String iconResource = c.getString(c.getColumnIndex("iconResource"));
                            Drawable icon = iconPackManager.getIcon(iconPackage, null);
                            if (icon == null) {
                                icon = LauncherUtils.getAppIcon(this.context, iconPackage, iconResource);
                            }
                            cellIcons[i].setImageDrawable(icon);
                        } else if (iconType == 1) {
                            byte[] blob = c.getBlob(c.getColumnIndex("icon"));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
                            cellIcons[i].setImageBitmap(bitmap);
                        }
                        cellLabels[i].setText(cellTitles[i]);
                        break;
                    case 2:
                        // other action, extended with widget and cell data
                        cellIntents[i] = DeviceUtils.parseIntentUri(c.getString(c.getColumnIndex("intent")));
                        if (cellIntents[i] != null) {
                            // The widget id and size and this cell's launcher id and 1-based
                            // coordinates are added so the service started on release receives
                            // them.
                            cellIntents[i].putExtra("widget_id", c.getInt(c.getColumnIndex("appWidgetId")));
                            cellIntents[i].putExtra("widget_width", c.getInt(c.getColumnIndex("widgetWidth")));
                            cellIntents[i].putExtra("widget_height", c.getInt(c.getColumnIndex("widgetHeight")));
                            cellIntents[i].putExtra("launcher_id", launcherId);
                            cellIntents[i].putExtra("cell_x", (i % columnCount) + 1);
                            cellIntents[i].putExtra("cell_y", (i / columnCount) + 1);
                            iconType = c.getInt(c.getColumnIndex("iconType"));
                            if (iconType == 0) {
                                String iconPackage = c.getString(c.getColumnIndex("iconPackage"));
                                String iconResource = c.getString(c.getColumnIndex("iconResource"));
                                Drawable icon = iconPackManager.getIcon(iconPackage, null);
                                if (icon == null) {
                                    icon = LauncherUtils.getAppIcon(this.context, iconPackage, iconResource);
                                }
                                cellIcons[i].setImageDrawable(icon);
                            } else if (iconType == 1) {
                                byte[] blob = c.getBlob(c.getColumnIndex("icon"));
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
                                cellIcons[i].setImageBitmap(bitmap);
                            }
                            cellLabels[i].setText(cellTitles[i]);
                        }
                        break;
                    case 3:
                        // recent app slot, filled in when the launcher is shown
                        cellIntents[i] = DeviceUtils.parseIntentUri(c.getString(c.getColumnIndex("intent")));
                        cellOrders[i] = cellIntents[i].getIntExtra("order", 0);
                        break;
                    default:
                        Log.w(TAG, "Unhandled case : " + cellTypes[i]);
                }
            } else {
                // A cell with no provider row is marked -1 and cleared, so touching it does
                // nothing but still counts as touching a cell.
                cellTypes[i] = -1;
                cellIntents[i] = null;
                cellTitles[i] = null;
                cellLabels[i].setText(null);
                cellIcons[i].setImageDrawable(null);
            }

            // The cursor is closed on every iteration, including when no row matched.
            if (c != null) {
                c.close();
            }
        }

        table.setBackgroundColor(pref.getInt("launcher_color", 0));

        // With 150 px cells on a 4 by 3 grid, the grid is 600 px wide and 450 px plus the header
        // lines tall.
        gridWidth = cellSize * columnCount;
        gridHeight = cellSize * rowCount + headerLineHeight;

        setOrientation(LinearLayout.VERTICAL);
        // The top padding keeps content below the status bar, which is why show() subtracts
        // statusBarHeight from its top margin.
        setPadding(0, statusBarHeight, 0, 0);
        setFocusableInTouchMode(true);

        launcherLayout = findViewById(R.id.launcherLayout);
        launcherView = findViewById(R.id.launcher);
        gridParams = new LinearLayout.LayoutParams(gridWidth, gridHeight);

        // The view starts invisible; show() refuses to run while it is visible, and hide() does
        // nothing while it is invisible.
        setVisibility(View.INVISIBLE);

        includeRecent = pref.getBoolean("enable_smartrecent", true);

        // Default highlight colour for the pressed cell, used when no preference is stored.
        int defaultHighlightColor = 0x7ff4ff81;
        int highlightColor = pref.getInt("highlight_color", defaultHighlightColor);

        pressedDrawable.setCornerRadius(density * 5);
        pressedDrawable.setColor(highlightColor);
        highlightDrawable.setCornerRadius(density * 5);
        highlightDrawable.setColor(0x7fff7043);

        setupAnimations(pref);

        verticalCenter = pref.getBoolean("launcher_vertical_center_" + launcherId, false);
        horizontalCenter = pref.getBoolean("launcher_horizontal_center_" + launcherId, true);
        // Offsets are percentages of the screen: a value of 10 on a 1080 px wide screen shifts the
        // grid 108 px right.
        horizontalOffset = Integer.valueOf(pref.getString("launcher_horizontal_offset_" + launcherId, "0")) * screenWidth / 100;
        verticalOffset = Integer.valueOf(pref.getString("launcher_vertical_offset_" + launcherId, "0")) * screenHeight / 100;
    }

    /**
     * The "slide" type builds eight translate animations and sets slideMode; "fade" uses alpha
     * only; any other value combines alpha with a 0.9 to 1 scale around the centre. Every
     * animation gets the same duration.
     */
    private void setupAnimations(SharedPreferences pref) {

        animationTime = Integer.valueOf(pref.getString("animation_time", "200"));
        final String animationType = pref.getString("animation_type", "fade");

        switch (animationType) {
            case "slide":
                slideMode = true;
                // Slide-in from the left starts one parent width to the left and ends at the
                // view's own position; the other directions mirror it on the other axis or sign.
                slideInFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                slideOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                slideInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                slideOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                slideInFromTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_SELF, 0f);
                slideOutToTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, -1f);
                slideInFromBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f);
                slideOutToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 1f);
                slideInFromLeft.setDuration(animationTime);
                slideOutToLeft.setDuration(animationTime);
                slideInFromRight.setDuration(animationTime);
                slideOutToRight.setDuration(animationTime);
                slideInFromTop.setDuration(animationTime);
                slideOutToTop.setDuration(animationTime);
                slideInFromBottom.setDuration(animationTime);
                slideOutToBottom.setDuration(animationTime);
                break;
            case "fade":
                showAnimation.addAnimation(new AlphaAnimation(0, 1));
                hideAnimation.addAnimation(new AlphaAnimation(1, 0));
                showAnimation.setDuration(animationTime);
                hideAnimation.setDuration(animationTime);
                break;
            default:
                showAnimation.addAnimation(new AlphaAnimation(0, 1));
                showAnimation.addAnimation(new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                hideAnimation.addAnimation(new AlphaAnimation(1, 0));
                hideAnimation.addAnimation(new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                showAnimation.setDuration(animationTime);
                hideAnimation.setDuration(animationTime);
        }
    }

    /**
     * Does nothing when already invisible; otherwise it clears the header, stops the long-press
     * timer, starts the exit animation on the next frame and makes the view invisible once
     * animationTime has passed.
     */
    @SuppressLint("NewApi")
    public void hide() {
        if (getVisibility() == View.INVISIBLE) {
            return;
        }

        headerText.setText(null);
        longPressTimer.cancel();

        postOnAnimation(() -> {
            animating = true;
            if (slideMode) {
                // getGravityFor returns only these four values, so in slide mode one exit
                // animation always runs.
                switch (gravity) {
                    case Gravity.TOP:
                        launcherView.startAnimation(slideOutToTop);
                        break;
                    case Gravity.BOTTOM:
                        launcherView.startAnimation(slideOutToBottom);
                        break;
                    case Gravity.LEFT:
                        launcherView.startAnimation(slideOutToLeft);
                        break;
                    case Gravity.RIGHT:
                        launcherView.startAnimation(slideOutToRight);
                        break;
                }
            } else {
                launcherView.startAnimation(hideAnimation);
            }
        });

        // The delay matches the animation length, so the view disappears when the exit animation
        // ends and animating is cleared only then.
        postOnAnimationDelayed(() -> {
            setVisibility(View.INVISIBLE);
            animating = false;
        }, animationTime);
    }

    /**
     * Returns the screen edge nearest the point. On a 1080 by 1920 screen, (100, 300) is in the
     * top-left quarter and 100 < 300, so LEFT; (900, 1800) is bottom-right with 180 to the right
     * edge and 120 to the bottom, so BOTTOM.
     */
    public final int getGravityFor(int centerX, int centerY) {
        // A point exactly at the middle counts as not left (or not top), because the comparison is
        // strict.
        boolean isLeft = centerX < screenWidth - centerX;
        boolean isTop = centerY < screenHeight - centerY;

        final int gravity;

        if (isLeft && isTop) {
            if (centerX < centerY) {
                gravity = Gravity.LEFT;
            } else {
                gravity = Gravity.TOP;
            }
        } else if(isLeft) {
            if (centerX < screenHeight - centerY) {
                gravity = Gravity.LEFT;
            } else {
                gravity = Gravity.BOTTOM;
            }
        } else if(isTop) {
            if (screenWidth - centerX < centerY) {
                gravity = Gravity.RIGHT;
            } else {
                gravity = Gravity.TOP;
            }
        } else {
            if (screenWidth - centerX < screenHeight - centerY) {
                gravity = Gravity.RIGHT;
            } else {
                gravity = Gravity.BOTTOM;
            }
        }
        return gravity;
    }

    @SuppressLint("NewApi")
    public boolean show(final int x, final int y) {
        if (animating || getVisibility() == View.VISIBLE) {
            return false;
        }

        touchX = x;
        touchY = y;

        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        gravity = getGravityFor(x, y);

        // Each axis centres either on the screen middle or on the touch point, before the
        // percentage offset is added.
        int centerX = horizontalCenter ? screenWidth / 2 : x;
        int centerY = verticalCenter ? screenHeight / 2 : y;

        centerX += horizontalOffset;
        centerY += verticalOffset;

        // Keeps the grid on screen horizontally: on a 1080 px screen with a 600 px grid, a centre
        // of 900 gives 900 + 300 ≥ 1080, so leftMargin is 480; a centre of 200 gives 200 − 300,
        // which is clamped to 0.
        if (centerX + gridWidth / 2 >= screenWidth) {
            gridParams.leftMargin = Math.max(0, screenWidth - gridWidth);
        } else {
            gridParams.leftMargin = Math.max(0, centerX - gridWidth / 2);
        }

        // The top margin is measured inside the status-bar padding, so statusBarHeight is taken
        // off; the bottom case aligns the grid with the bottom edge and both cases are clamped at
        // 0.
        if (centerY + gridHeight / 2 >= screenHeight) {
            gridParams.topMargin = Math.max(0, screenHeight - statusBarHeight - gridHeight);
        } else {
            gridParams.topMargin = Math.max(0, centerY - statusBarHeight - gridHeight / 2);
        }

        launcherLayout.updateViewLayout(launcherView, gridParams);

        // The recent-app lookup runs only if at least one cell is a type-3 slot.
        boolean hasRecentApp = false;
        for (int index = 0; index < cellCount; index++) {
            if (cellTypes[index] == 3) {
                hasRecentApp = true;
                break;
            }
        }
        if (hasRecentApp) {

            // From Lollipop on, recent apps come from usage stats; older versions read the
            // activity manager's recent tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                List<String> recentApps = new ArrayList<>();
                List<String> usagePackageNames = UsageStatsHelper.getRecentForegroundApps(getContext());

                // An empty string when usage stats returned nothing, so the foreground check after
                // the loop never matches.
                final String firstUsagePackageName = usagePackageNames.size() > 0 ? usagePackageNames.get(0) : "";
                final String homePackageName = DeviceUtils.getHomePackageName(getContext());

                for (String packageName : usagePackageNames) {

                    // Builds up to 10 distinct packages, skipping repeats, packages with no launch
                    // intent, the home app, and, when includeRecent is set, packages that already
                    // have an app cell.
                    if (recentApps.contains(packageName)) {
                        continue;
                    }

                    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

                    if (launchIntent == null || launchIntent.getPackage() == null || launchIntent.getPackage().equals(homePackageName)) {
                        continue;
                    }

                    if (includeRecent && recentPackages.contains(packageName)) {
                        continue;
                    }

                    recentApps.add(packageName);

                    if (recentApps.size() >= 10) {
                        break;
                    }
                }

                // the app in the foreground is not offered
                if (recentApps.size() > 0 && firstUsagePackageName.equals(recentApps.get(0))) {
                    recentApps.remove(0);
                }

                for(int index = 0; index < cellCount; index++) {
                    if (cellTypes[index] == 3) {
                        // Slot order n takes entry n − 1; a slot whose order is beyond the list is
                        // cleared, for example order 3 with only 2 recent apps.
                        int recentAppIndex = cellOrders[index]  - 1;

                        if (recentAppIndex >= recentApps.size()) {
                            cellIntents[index] = null;
                            cellTitles[index] = null;
                            cellIcons[index].setImageDrawable(null);
                            cellLabels[index].setText(null);
                        } else {
                            String packageName = recentApps.get(recentAppIndex);

                            try {
                                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                                Drawable icon = iconPackManager.getIcon(appInfo.packageName, null);
                                if (icon != null) {
                                    cellIcons[index].setImageDrawable(icon);
                                } else {
                                    cellIcons[index].setImageDrawable(appInfo.loadIcon(packageManager));
                                }
                                cellTitles[index] = appInfo.loadLabel(packageManager).toString();
                                cellLabels[index].setText(cellTitles[index]);
                                // The recent app is stored in the same shape as a type-1 cell: an
                                // APP action whose "intent" extra holds the launch intent URI.
                                cellIntents[index] = new Intent("jp.melremex.action.APP");
                                cellIntents[index].putExtra("intent", packageManager.getLaunchIntentForPackage(packageName).toUri(0));
                            } catch (PackageManager.NameNotFoundException|BadParcelableException e) {
                                e.printStackTrace();
                                cellIntents[index] = null;
                                cellIcons[index].setImageDrawable(null);
                                cellLabels[index].setText(null);
                            }
                        }
                    }
                }

            } else {
                // Before Lollipop, up to 9 recent tasks are kept. With includeRecent set,
                // cellCount + 9 tasks are requested and tasks whose package already has an app
                // cell are dropped; otherwise 10 are requested.
                List<RecentTaskInfo> recentApps = new ArrayList<>();

                if (includeRecent) {
                    List<RecentTaskInfo> recentTasks = activityManager.getRecentTasks(cellCount + 9, 0);
                    for (int i = 0, count = 0, size = recentTasks.size(); i < size && count < 9; i++) {
                        RecentTaskInfo info = recentTasks.get(i);
                        ComponentName componentName = info.baseIntent.getComponent();
                        if (componentName != null) {
                            try {
                                // Looking up the activity drops tasks whose component no longer
                                // exists; the exception is logged and the task skipped.
                                packageManager.getActivityInfo(componentName, 0);
                                String packageName = componentName.getPackageName();
                                boolean contained = false;
                                for (int ii = 0; ii < cellCount; ii++) {
                                    if (recentPackages.contains(packageName)) {
                                        contained = true;
                                        break;
                                    }
                                }
                                // Home-category tasks are never offered as recent apps.
                                if (!contained && !info.baseIntent.hasCategory(Intent.CATEGORY_HOME)) {
                                    recentApps.add(info);
                                    count++;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                DeviceUtils.logDebug(TAG, "NameNotFoundException : " + componentName);
                            }
                        }
                    }
                } else {
                    List<RecentTaskInfo> recentTasks = activityManager.getRecentTasks(10, 0);
                    for (int i = 0, count = 0, size = recentTasks.size(); i < size && count < 9; i++) {
                        RecentTaskInfo info = recentTasks.get(i);
                        try {
                            packageManager.getActivityInfo(info.baseIntent.getComponent(), 0);
                            if (!info.baseIntent.hasCategory(Intent.CATEGORY_HOME)) {
                                recentApps.add(info);
                                count++;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            DeviceUtils.logDebug(TAG, "NameNotFoundException : " + info.baseIntent.getComponent());
                        }
                    }
                }

                int size = recentApps.size();

                for(int index = 0; index < cellCount; index++) {
                    if (cellTypes[index] == 3) {
                        int recentAppIndex = cellOrders[index] - 1;
                        if (recentAppIndex >= size) {
                            cellIntents[index] = null;
                            cellTitles[index] = null;
                            cellIcons[index].setImageDrawable(null);
                            cellLabels[index].setText(null);
                        } else {
                            Intent target = recentApps.get(recentAppIndex).baseIntent;
                            try {
                                ActivityInfo info = packageManager.getActivityInfo(target.getComponent(), 0);
                                Drawable icon = iconPackManager.getIcon(info.packageName, null);
                                if (icon != null) {
                                    cellIcons[index].setImageDrawable(icon);
                                } else {
                                    cellIcons[index].setImageDrawable(info.loadIcon(packageManager));
                                }
                                cellTitles[index] = info.loadLabel(packageManager).toString();
                                cellLabels[index].setText(cellTitles[index]);
                                cellIntents[index] = new Intent();
                                cellIntents[index].setAction("jp.melremex.action.APP");
                                // These flags on the task's base intent make the later launch
                                // bring the existing task to the front instead of starting a fresh
                                // one.
                                target.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                                cellIntents[index].putExtra("intent", target.toUri(0));
                            } catch (PackageManager.NameNotFoundException|BadParcelableException e) {
                                e.printStackTrace();
                                cellIntents[index] = null;
                                cellIcons[index].setImageDrawable(null);
                                cellLabels[index].setText(null);
                            }
                        }
                    }
                }
            }
        }

        // Set before posting the animation so that a second show() or any touch is refused until
        // the delayed runnable below clears it.
        animating = true;

        postOnAnimation(() -> {
            setVisibility(View.VISIBLE);
            if (slideMode) {
                switch (gravity) {
                    case Gravity.TOP:
                        launcherView.startAnimation(slideInFromTop);
                        break;
                    case Gravity.BOTTOM:
                        launcherView.startAnimation(slideInFromBottom);
                        break;
                    case Gravity.LEFT:
                        launcherView.startAnimation(slideInFromLeft);
                        break;
                    case Gravity.RIGHT:
                        launcherView.startAnimation(slideInFromRight);
                        break;
                }
            } else {
                launcherView.startAnimation(showAnimation);
            }
        });

        // Once the entry animation ends, the window is updated with this view's overlay parameters
        // and touches are accepted again.
        postDelayed(() -> {
            windowManager.updateViewLayout(getRootView(), getLayoutParams());
            animating = false;
        }, animationTime);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_POWER:
                animating = false;
                setVisibility(View.INVISIBLE);
                break;
            default:
                hide();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating || getVisibility() == View.INVISIBLE) return false;

        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        // Raw coordinates are compared with the cells' global rectangles; on notch devices the
        // status bar height is removed from Y first.
        if (hasNotch) {
            rawY -= statusBarHeight;
        }
        touchedIndex = -1;
        for(int i = 0; i < cellCount; i++) {
            if (cellLayouts[i].getGlobalVisibleRect(hitRect) && hitRect.contains(rawX, rawY)) {
                touchedIndex = (int) cellLayouts[i].getTag();
                break;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing outside every cell closes the launcher.
                if (touchedIndex == -1) {
                    hide();
                } else {
                    // Pressing a cell records the start point, shows its title in the header,
                    // highlights it and starts the long-press timer.
                    lastX = downX = rawX;
                    lastY = downY = rawY;
                    pressedIndex = touchedIndex;
                    headerText.setText(cellTitles[pressedIndex]);
                    cellLayouts[pressedIndex].setBackgroundDrawable(pressedDrawable);
                    longPressTimer.start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // In swipe mode, moving onto another cell moves the highlight and title there and
                // restarts the long-press timer; moving off all cells clears the title; either way
                // edit mode ends.
                if (swipeMode) {
                    downX = lastX;
                    downY = lastY;
                    lastX = rawX;
                    lastY = rawY;
                    if (touchedIndex != pressedIndex) {
                        longPressTimer.cancel();
                        if (pressedIndex != -1)
                            cellLayouts[pressedIndex].setBackgroundDrawable(null);
                        if (touchedIndex != -1) {
                            longPressTimer.start();
                            headerText.setText(cellTitles[touchedIndex]);
                            cellLayouts[touchedIndex].setBackgroundDrawable(pressedDrawable);
                        } else {
                            headerText.setText(null);
                        }
                        editMode = false;
                    }
                    pressedIndex = touchedIndex;
                } else if (pressedIndex != -1 && pressedIndex != touchedIndex) {
                    headerText.setText(null);
                    cellLayouts[pressedIndex].setBackgroundDrawable(null);
                    longPressTimer.cancel();
                    editMode = false;
                    pressedIndex = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
                longPressTimer.cancel();
                // The release acts on the pressed cell rather than the one under the finger; in
                // swipe mode they are the same because each move stores touchedIndex into
                // pressedIndex.
                touchedIndex = pressedIndex;

                // in swipe mode, a last move of more than 15dp closes the launcher without launching
                if (swipeMode && (pressedIndex == -1 || ((rawX - downX) * (rawX - downX) + (rawY - downY) * (rawY - downY)) > 225*density*density)) {
                    if (touchedIndex != -1) {
                        cellLayouts[pressedIndex].setBackgroundDrawable(null);
                    }
                    hide();
                    return true;
                }

                if (touchedIndex != -1) {
                    // In edit mode the registration screen opens for this launcher's cell, with
                    // the same 1-based coordinates the provider uses.
                    if (editMode) {
                        Intent intent = new Intent(getContext().getApplicationContext(), RegisterAppActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("launcher_id", launcherId);
                        intent.putExtra("cell_x", (touchedIndex % columnCount) + 1);
                        intent.putExtra("cell_y", (touchedIndex / columnCount) +1);
                        context.startActivity(intent);
                        editMode = false;
                    } else if (cellIntents[touchedIndex] != null) {
                        // The service intent is built from the stored action; the stored extras
                        // and the show point are copied onto it, and nothing happens if no intent
                        // can be built for that action.
                        Intent intent = ActionIntents.createActionIntent(getContext(), cellIntents[touchedIndex].getAction());
                        if (intent != null) {
                            Bundle extras = cellIntents[touchedIndex].getExtras();
                            if (extras != null) intent.putExtras(extras);
                            intent.putExtra("touched_x", touchX);
                            intent.putExtra("touched_y", touchY);
                            // When both the built and the stored intent are global actions, the
                            // overlay is made invisible at once, before the service starts.
                            if (ActionIntents.isGlobalActionIntent(intent) && ActionIntents.isGlobalActionIntent(cellIntents[touchedIndex])) {
                                headerText.setText(null);
                                longPressTimer.cancel();
                                setVisibility(View.INVISIBLE);
                            }
                            context.startService(intent);
                            if (actionListener != null) {
                                actionListener.dispatch(cellTitles[touchedIndex], cellIntents[touchedIndex]);
                            }
                        }
                    }
                    // The launcher is closed after any release on a cell, even one with no action;
                    // if it was already made invisible above, hide() returns at once. Without
                    // swipe mode, a release with no pressed cell leaves it open.
                    hide();
                    if (touchedIndex != -1) {
                        cellLayouts[touchedIndex].setBackgroundDrawable(null);
                    }
                    pressedIndex = -1;
                }
                break;
        }
        return true;
    }

    /**
     * Only one listener is kept; a later call replaces it, and passing null stops notifications.
     */
    public void setActionListener(IntentDispatcher actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
