/*
 * Shows one app widget in a dimmed floating window near where the user touched, and lets the user
 * resize it by dragging and save the new size. onCreate reads the widget id, grid cell, touch
 * position and size from the launching intent, starts an AppWidgetHost and builds a
 * WidgetContainer holding the hosted widget, a close button and a resize toggle. onResume places
 * that container around the touched Y, clamps it to the screen and fades it in. While resizing,
 * TouchResizeListener edits the shared layoutParams, and turning the toggle off writes the size to
 * the provider row keyed by launcher id and cell.
 */
package jp.melremex.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.hotspot.launcher.LauncherContract;
import app.common.DeviceUtils;

public class WidgetActivity extends Activity {
	public WidgetContainer widgetView;
	/**
	 * Both animations get a 200 ms duration in onCreate; only fadeIn is ever started, in onResume.
	 */
	public AlphaAnimation fadeIn = new AlphaAnimation(0, 1), fadeOut = new AlphaAnimation(1, 0);
	public LinearLayout container;
	/**
	 * Shared by onResume and TouchResizeListener: holds the widget's current width, height and top
	 * margin inside container.
	 */
	public LinearLayout.LayoutParams layoutParams;

	public AppWidgetHost appWidgetHost;

	public float density;
	/**
	 * launcherId, cellX and cellY together form the selection used to query, update and delete
	 * this widget's provider row.
	 */
	public int launcherId;
	public int cellX;
	public int cellY;

	/**
	 * screenHeight excludes the status bar, so placement and clamping stay within the visible area
	 * below it.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Raw Y of the touch in the launcher, used as the vertical centre of the widget; -1 when the
	 * extra is absent.
	 */
	public int touchedY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fadeIn.setDuration(200);
		fadeOut.setDuration(200);

		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		density = getBaseContext().getResources().getDisplayMetrics().density;
		final int statusBarHeight = DeviceUtils.getStatusBarHeight(getApplicationContext());
		Display d = w.getDefaultDisplay();

		screenWidth = d.getWidth();
		screenHeight = d.getHeight() - statusBarHeight;

		Intent intent = getIntent();
		int widgetId = intent.getIntExtra("widget_id", -1);
		// Without a widget id there is nothing to host, so the activity ends before any view is
		// built.
		if (widgetId == -1) {
			Toast.makeText(this, "Widget not found", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		launcherId = intent.getIntExtra("launcher_id", -1);
		cellX = intent.getIntExtra("cell_x", -1);
		cellY = intent.getIntExtra("cell_y", -1);
		touchedY = intent.getIntExtra("touched_y", -1);

		// Sizes in pixels, normally supplied by WidgetHandlerService from the stored row or its
		// cache; 200 is the fallback.
		int width = intent.getIntExtra("widget_width", 200);
		int height = intent.getIntExtra("widget_height", 200);
		
		DeviceUtils.logDebug("WidgetActivity", intent.getExtras().toString());

		// The host must be listening before WidgetContainer calls createView, so the hosted view
		// receives updates; onDestroy stops it.
		this.appWidgetHost = new AppWidgetHost(this.getApplicationContext(), 62708891);
		this.appWidgetHost.startListening();

		container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		// A touch that reaches container itself rather than a child closes the window; returning
		// false lets the event continue.
		container.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					finish();
				}
				return false;
			}
		});
		container.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
					finish();
				return false;
			}
		});

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		setContentView(container);

		// WidgetContainer uses appWidgetHost and density, so both must already be set here.
		widgetView = new WidgetContainer(this, widgetId, width, height);
		// Added without parameters for now; onResume swaps in layoutParams once the position is
		// known.
		container.addView(widgetView);

		// The dim amount is stored as a string, so "0.6" parses to 60% darkening behind the
		// window; a non-numeric value throws NumberFormatException.
		getWindow().getAttributes().dimAmount = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("launcher_dim_amount",
				"0.6"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	public void onDestroy() {
		if (appWidgetHost != null) {
			appWidgetHost.stopListening();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the window for any reason closes it, so it never lingers in the background.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		// If centring on touchedY would push the lower half past the bottom, the widget is
		// bottom-aligned instead. Example: screenHeight 1800, height 600, touchedY 1600 gives 1900
		// > 1800, so topMargin 1200; touchedY 500 gives topMargin 200.
		if (touchedY + widgetView.getWidgetHeight() / 2 > screenHeight) {
			layoutParams.topMargin = Math.max(0, screenHeight - widgetView.getWidgetHeight());
		} else {
			layoutParams.topMargin = Math.max(0, touchedY - widgetView.getWidgetHeight() / 2);
		}
		// Capping at the screen size keeps an oversized stored size visible.
		layoutParams.width = Math.min(screenWidth, widgetView.getWidgetWidth());
		layoutParams.height = Math.min(screenHeight, widgetView.getWidgetHeight());

		// Removing and re-adding applies layoutParams and keeps exactly one child even when
		// onResume runs more than once.
		if (container.getChildCount() > 0) {
			container.removeView(container.getChildAt(0));
		}
		container.addView(widgetView, layoutParams);
		widgetView.startAnimation(fadeIn);
	}

	/**
	 * Holds the hosted widget plus a button row; widgetWidth and widgetHeight track the size the
	 * resize toggle will save.
	 */
	public class WidgetContainer extends FrameLayout {
		public View overlay;
		public int widgetWidth;
		public int widgetHeight;

		public WidgetContainer(Context ctx, int widgetId, int width, int height) {
			super(ctx);

			this.widgetWidth = width;
			this.widgetHeight = height;

			AppWidgetManager awm = AppWidgetManager.getInstance(getApplicationContext());
			AppWidgetProviderInfo widgetInfo = awm.getAppWidgetInfo(widgetId);

			// A null info means the id is not bound to any provider; that branch deletes the
			// stored row and closes.
			if (widgetInfo != null) {
				AppWidgetHostView hostView = appWidgetHost.createView(getApplicationContext(), widgetId, widgetInfo);
				hostView.setAppWidget(widgetId, widgetInfo);

				// The overlay covers the widget; while visible it takes touches for resizing,
				// tinted half-transparent green.
				overlay = new View(ctx);
				overlay.setBackgroundColor(Color.argb(127, 0, 127, 0));
				overlay.setVisibility(View.INVISIBLE);
				overlay.setOnTouchListener(new TouchResizeListener());

				hostView.addView(overlay, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				FrameLayout.LayoutParams widgetLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				widgetLayoutParams.gravity = Gravity.TOP;
				// The 20dp top margin leaves room for the button row, which is added later at the
				// top-left over the widget.
				widgetLayoutParams.setMargins(0, (int)(20 * density), 0, 0);

				addView(hostView, widgetLayoutParams);

				final ImageView close = new ImageView(ctx);
				close.setImageResource(R.drawable.cross_light);
				close.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

				final ImageView resize = new ImageView(ctx);
				resize.setImageResource(R.drawable.menu_light);
				resize.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Second tap ends resize mode: hides the overlay, re-enables container and
						// saves the size only if it differs from the stored row.
						if (overlay.getVisibility() == View.VISIBLE) {
							setBackgroundColor(Color.TRANSPARENT);
							overlay.setVisibility(View.INVISIBLE);
							container.setEnabled(true);
							ContentValues cv = new ContentValues();
							Cursor cursor = getContentResolver().query(LauncherContract.CONTENT_URI, null, "launcherId=? and cellX=? and cellY=?",
									new String[] { String.valueOf(launcherId), String.valueOf(cellX),
											String.valueOf(cellY) }, null);
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									LauncherProvider.copyCursorToValues(cursor, cv);
									if (cv.getAsInteger("widgetWidth") != widgetWidth
											|| cv.getAsInteger("widgetHeight") != widgetHeight) {
										cv.put("widgetWidth", widgetWidth);
										cv.put("widgetHeight", widgetHeight);
										// Updates the matching row; if the update touches no row,
										// the copied values are inserted as a new one.
										if (getContentResolver().update(LauncherContract.CONTENT_URI, cv, "launcherId=? and cellX=? and cellY=?",
												new String[] { String.valueOf(launcherId),
														String.valueOf(cellX), String.valueOf(cellY) }) == 0) {
											getContentResolver().insert(LauncherContract.CONTENT_URI, cv);
										}
									}
								}
								cursor.close();
							}
						} else {
							// Disabling container stops its touch listener firing, so a stray
							// touch during resizing does not close the window.
							overlay.setVisibility(View.VISIBLE);
							container.setEnabled(false);
						}
					}
				});

				LinearLayout buttons = new LinearLayout(ctx);
				buttons.setOrientation(LinearLayout.HORIZONTAL);
				// Buttons are 40dp squares, for example 120 px each at density 3.
				buttons.addView(close, (int)(40 * density), (int)(40 * density));
				buttons.addView(resize, (int)(40 * density), (int)(40 * density));

				addView(buttons, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			} else {
				// The widget can no longer be hosted, so its row for this cell is removed and the
				// window closes.
				Toast.makeText(getApplicationContext(), "This Widget is broken.\nPlease reset.", Toast.LENGTH_LONG).show();
				getContentResolver().delete(LauncherContract.CONTENT_URI, "launcherId=? and cellX=? and cellY=?",
						new String[] { String.valueOf(launcherId), String.valueOf(cellX),
								String.valueOf(cellY) });

				finish();
			}
		}

		public int getWidgetHeight() {
			return widgetHeight;
		}

		public int getWidgetWidth() {
			return widgetWidth;
		}

		public void setWidgetHeight(int h) {
			this.widgetHeight = h;
		}

		public void setWidgetWidth(int w) {
			this.widgetWidth = w;
		}

		// Resizes the widget by dragging the edge nearest to the touch point
		public class TouchResizeListener implements View.OnTouchListener {
			/**
			 * Drag distance is measured in raw screen coordinates from these, so it is unaffected
			 * by the view moving as it resizes.
			 */
			public float touchDownRawX;
			public float touchDownRawY;
			public int deltaX;
			public int deltaY;
			public int startWidth;
			public int startHeight;
			public int centerY;
			public int distLeft;
			public int distRight;
			public int distTop;
			public int distBottom;
			/**
			 * Edge chosen at touch-down: 0 left, 1 top, 2 right, 3 bottom.
			 */
			public int edge;
			public int newWidth;
			public int newHeight;

			/**
			 * Dragging never shrinks a side below 100dp, for example 300 px at density 3.
			 */
			public final int minWidth = (int)(100 * density);
			public final int minHeight = (int)(100 * density);

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownRawX = event.getRawX();
					touchDownRawY = event.getRawY();
					startWidth = layoutParams.width;
					startHeight = layoutParams.height;
					// Vertical centre of the widget in container coordinates, held fixed so height
					// changes grow or shrink evenly around it.
					centerY = (v.getBottom() + v.getTop()) / 2 + layoutParams.topMargin;
					distLeft = Math.abs(v.getLeft() - (int)event.getX());
					distTop = Math.abs(v.getTop() - (int)event.getY());
					distRight = Math.abs(v.getRight() - (int)event.getX());
					distBottom = Math.abs(v.getBottom() - (int)event.getY());

					// Picks the strictly nearest edge; any tie falls through to bottom (3).
					if (distLeft < distTop && distLeft < distRight && distLeft < distBottom) {
						edge = 0;
					} else if (distTop < distLeft && distTop < distRight && distTop < distBottom) {
						edge = 1;
					} else if (distRight < distLeft && distRight < distTop && distRight < distBottom) {
						edge = 2;
					} else {
						edge = 3;
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					deltaX = (int)(event.getRawX() - touchDownRawX);
					deltaY = (int)(event.getRawY() - touchDownRawY);

					if (edge == 0) {
						// Width changes by twice the drag because container centres the widget
						// horizontally, so both sides move. Example: start 600, left edge dragged
						// 50 px left (deltaX -50) gives 700.
						newWidth = startWidth - 2 * deltaX;
						if (newWidth < minWidth) {
							newWidth = minWidth;
						}
						layoutParams.width = newWidth;
					} else if (edge == 2) {
						newWidth = startWidth + 2 * deltaX;
						if (newWidth < minWidth) {
							newWidth = minWidth;
						}
						layoutParams.width = newWidth;
					} else if (edge == 1) {
						newHeight = startHeight - 2 * deltaY;
						if (newHeight < minHeight) {
							newHeight = minHeight;
						}
						layoutParams.height = newHeight;
						// The top margin is recomputed from the fixed centre, e.g. centerY 900 and
						// newHeight 700 give topMargin 550.
						layoutParams.topMargin = centerY - newHeight / 2;
					} else {
						newHeight = startHeight + 2 * deltaY;
						if (newHeight < minHeight) {
							newHeight = minHeight;
						}
						layoutParams.height = newHeight;
						layoutParams.topMargin = centerY - newHeight / 2;
					}
					// Reapplying the shared params relays out the container at the new size on
					// every move.
					setLayoutParams(layoutParams);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// On release the size is capped at the screen and the top margin at zero, then
					// stored in the container for the resize toggle to save.
					if (layoutParams.width > screenWidth) {
						layoutParams.width = screenWidth;
					}
					if (layoutParams.height > screenHeight) {
						layoutParams.height = screenHeight;
					}
					if (layoutParams.topMargin < 0) {
						layoutParams.topMargin = 0;
					}
					setLayoutParams(layoutParams);
					newWidth = layoutParams.width;
					newHeight = layoutParams.height;

					setWidgetWidth(newWidth);
					setWidgetHeight(newHeight);
				}
				// Consuming every event keeps the whole gesture on the overlay, so the widget
				// underneath never receives it.
				return true;
			}
		}
	}
}
