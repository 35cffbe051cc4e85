/*
 * Shows one launcher's preference screen with an editable grid of cells above it. Each cell
 * mirrors a row in the launcher content provider, keyed by launcherId and 1-based cellX/cellY.
 * buildGrid sizes the grid from this launcher's preferences and reallocates the per-cell arrays
 * and views, so it must run before refreshCell or refreshAllCells. The shared CellTouchListener
 * turns a tap into a RegisterAppActivity launch and remembers the cell in pendingCell, which
 * onResume reloads. A long press followed by a release on another cell swaps the two rows through
 * swapCells. The preference listener rebuilds the grid when a layout key changes.
 */
package jp.melremex.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.hotspot.launcher.LauncherContract;
import app.common.DelegatedPreferenceActivity;
import app.common.DeviceUtils;
import app.common.IconPackManager;
import app.launcher.LauncherUtils;

public class EditLauncherActivity extends DelegatedPreferenceActivity {

	/**
	 * A single instance is shared by every cell of one grid, created in buildGrid. Its dragging
	 * and dragSource state therefore carries over from one cell's touch to another's, which is
	 * what lets a drag start on one cell and end on a different one.
	 */
	public final class CellTouchListener implements View.OnTouchListener {
		/**
		 * Background shown while a cell is pressed; highlightDrawable replaces it once the long
		 * press fires and stays on the drag source until the drop.
		 */
		private final GradientDrawable pressDrawable = new GradientDrawable();
		private final GradientDrawable highlightDrawable = new GradientDrawable();
		/**
		 * True from the release of a long press until the next completed release on a
		 * still-pressed cell.
		 */
		private boolean dragging = false;
		private boolean pressed = false;
		private boolean longPressed = false;
		/**
		 * Visible rect of the pressed view in its own coordinates, captured on ACTION_DOWN; the
		 * view-relative MotionEvent x/y are tested against it during moves.
		 */
		private Rect bounds = new Rect();
		private View pressedView = null;
		private View dragSource = null;
		/**
		 * Fires once after 500 ms; the 1 ms tick interval is irrelevant because onTick does
		 * nothing.
		 */
		private CountDownTimer longPressTimer = new CountDownTimer(500,
				1) {
			@Override
			public void onFinish() {
				// Runs while the finger may still be down, so it only marks the cell; the drag
				// begins only when ACTION_UP sees longPressed.
				vibrator.vibrate(30);
				pressedView.setBackgroundDrawable(highlightDrawable);
				longPressed = true;
			}

			@Override
			public void onTick(final long millisUntilFinished) {
			}
		};

		public CellTouchListener() {
			pressDrawable.setCornerRadius(5.0f * density);
			pressDrawable.setColor(0xFFF4FF81);
			highlightDrawable.setCornerRadius(5.0f * density);
			highlightDrawable.setColor(0xFFFF7043);
		}

		@Override
		public boolean onTouch(final View view,
				final MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				pressed = true;
				view.getLocalVisibleRect(bounds);
				view.setBackgroundDrawable(pressDrawable);
				// While dragging, the timer is not restarted and longPressed keeps its value, so
				// the second press of a drag never starts a new long press.
				if (!dragging) {
					longPressed = false;
					longPressTimer.start();
				}
				pressedView = view;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (pressed) {
					// Sliding outside the captured bounds abandons the press, so the following UP
					// neither opens the register screen, starts a drag nor drops.
					if (!bounds.contains((int) event.getX(),
							(int) event.getY())) {
						pressed = false;
						longPressTimer.cancel();
						view.setBackgroundDrawable(null);
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (pressed) {
					// Second release of a drag. If it lands on the source cell, swapCells returns
					// early and both backgrounds are still cleared.
					if (dragging) {
						swapCells((Integer) dragSource.getTag(),
								(Integer) view.getTag());
						view.setBackgroundDrawable(null);
						dragSource.setBackgroundDrawable(null);
						dragging = false;
					} else if (longPressed) {
						dragging = true;
						dragSource = view;
					} else {
						longPressTimer.cancel();
						view.setBackgroundDrawable(null);
						final Context context = view
								.getContext().getApplicationContext();
						final int tag = (Integer) view
								.getTag();
						// Static, so onResume can reload just this cell when the user returns from
						// RegisterAppActivity.
						pendingCell = tag;
						final Intent regAppInt = new Intent(
								context,
								RegisterAppActivity.class);
						regAppInt
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						regAppInt.putExtra(
								"launcher_id",
								launcherId);
						// The tag is a 0-based row-major index sent as 1-based coordinates; with
						// cellsX = 4, tag 6 gives cell_x 3 and cell_y 2.
						regAppInt.putExtra("cell_x", tag
								% cellsX + 1);
						regAppInt.putExtra("cell_y", tag
								/ cellsX + 1);
						context.startActivity(regAppInt);
					}
				}
				pressed = false;
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (pressed) {
					pressed = false;
					longPressTimer.cancel();
					view.setBackgroundDrawable(null);
				}
				break;
			}
			default:
				break;
			}
			// Every event is consumed so that the view keeps receiving MOVE and UP for the
			// gesture.
			return true;
		}
	}

	private String tag = EditLauncherActivity.class
			.getSimpleName();
	private Vibrator vibrator;
	private float density;
	private TableLayout gridTable;
	/**
	 * Both values are set by buildGrid; cellCount is cellsX times the row count.
	 */
	private int cellCount, cellsX;
	/**
	 * The arrays from here to labels are parallel and indexed by cell. buildGrid replaces all of
	 * them, discarding earlier contents.
	 */
	private int[] itemTypes;
	private Intent[] intents;
	private int[] orders;
	private String[] titles;
	private ImageView[] icons;
	private TextView[] labels;
	/**
	 * onCreate subtracts the list's horizontal padding from the width, but onConfigurationChanged
	 * stores the raw display width.
	 */
	private int screenWidth, screenHeight;
	/**
	 * 25 dp rounded to pixels, reserved from the height when buildGrid clamps the icon size.
	 */
	private int headerSize;
	/**
	 * This value is static and is read by the touch listener. Every preference key used here is
	 * suffixed with it.
	 */
	private static int launcherId;
	/**
	 * -1 means that no cell is waiting for a reload.
	 */
	private static int pendingCell = -1;

	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				final SharedPreferences sharedPreferences,
				final String key) {
			DeviceUtils.logDebug(tag,
					"Preference Changed : " + key);
			// Only these keys change the grid geometry or labels, so only they trigger a full
			// rebuild followed by a reload of every cell.
			if (key.equals("cells_x_" + launcherId)
					|| key.equals("cells_y_"
							+ launcherId)
					|| key.equals("icon_size_"
							+ launcherId)
					|| key.equals("show_appname_"
							+ launcherId)
					|| key.equals("appname_size_"
							+ launcherId)
					|| key.equals("appname_line_count_"
							+ launcherId)
					|| key.equals("icon_padding_"
							+ launcherId)) {
				buildGrid();
				refreshAllCells();
			}
			// Called for every changed key, not only for the layout keys above.
			SettingsActivity.restartServiceIfRunning(
					getBaseContext(), key);
		}
	};

	/**
	 * Orders 1 to 9 each get a numbered drawable and matching string; any other value, including
	 * the 0 that refreshCell defaults to, shows the help icon and "?".
	 */
	private void setOrderIndicator(final ImageView icon,
			final TextView label, final int order) {
		switch (order) {
		case 1:
			icon.setImageResource(R.drawable.number1);
			label.setText(R.string.recent1);
			break;
		case 2:
			icon.setImageResource(R.drawable.number2);
			label.setText(R.string.recent2);
			break;
		case 3:
			icon.setImageResource(R.drawable.number3);
			label.setText(R.string.recent3);
			break;
		case 4:
			icon.setImageResource(R.drawable.number4);
			label.setText(R.string.recent4);
			break;
		case 5:
			icon.setImageResource(R.drawable.number5);
			label.setText(R.string.recent5);
			break;
		case 6:
			icon.setImageResource(R.drawable.number6);
			label.setText(R.string.recent6);
			break;
		case 7:
			icon.setImageResource(R.drawable.number7);
			label.setText(R.string.recent7);
			break;
		case 8:
			icon.setImageResource(R.drawable.number8);
			label.setText(R.string.recent8);
			break;
		case 9:
			icon.setImageResource(R.drawable.number9);
			label.setText(R.string.recent9);
			break;
		default:
			icon.setImageResource(android.R.drawable.ic_menu_help);
			label.setText("?");
			break;
		}
	}

	/**
	 * Both rows are read completely before anything is written, so the first write cannot change
	 * what the second writes. Each copy is moved by updating the row at the other position,
	 * inserting if none matched. An empty side deletes the row at the opposite position.
	 */
	private void swapCells(final int cellFrom,
			final int cellTo) {
		if (cellFrom == cellTo) {
			return;
		}
		// Get cursors.
		final int fromCellX = cellFrom % cellsX + 1;
		final int fromCellY = cellFrom / cellsX + 1;
		final int toCellX = cellTo % cellsX + 1;
		final int toCellY = cellTo / cellsX + 1;
		final Cursor fromCursor = getContentResolver()
				.query(LauncherContract.CONTENT_URI,
						null,
						"launcherId=? and cellX=? and cellY=?",
						new String[] {
								String.valueOf(launcherId),
								String.valueOf(fromCellX),
								String.valueOf(fromCellY) },
						null);
		ContentValues fromValues = null;
		if (fromCursor != null) {
			if (fromCursor.moveToFirst()) {
				fromValues = new ContentValues();
				LauncherProvider.copyCursorToValues(
						fromCursor, fromValues);
			}
			fromCursor.close();
		}
		final Cursor toCursor = getContentResolver()
				.query(LauncherContract.CONTENT_URI,
						null,
						"launcherId=? and cellX=? and cellY=?",
						new String[] {
								String.valueOf(launcherId),
								String.valueOf(toCellX),
								String.valueOf(toCellY) },
						null);
		ContentValues toValues = null;
		if (toCursor != null) {
			if (toCursor.moveToFirst()) {
				toValues = new ContentValues();
				LauncherProvider.copyCursorToValues(toCursor,
						toValues);
			}
			toCursor.close();
		}
		if (fromValues != null) {
			// The copied values still carry the source coordinates, so they are overwritten to
			// target the other cell before writing.
			fromValues.put("launcherId", launcherId);
			fromValues.put("cellX", toCellX);
			fromValues.put("cellY", toCellY);
			// update returns the number of matched rows; 0 means the target cell is empty, so the
			// row is inserted instead.
			if (getContentResolver().update(
					LauncherContract.CONTENT_URI,
					fromValues,
					"launcherId=? and cellX=? and cellY=?",
					new String[] {
							String.valueOf(launcherId),
							String.valueOf(toCellX),
							String.valueOf(toCellY) }) == 0) {
				getContentResolver().insert(
						LauncherContract.CONTENT_URI,
						fromValues);
			}
		} else {
			// Source was empty: the target row is removed so it becomes empty too.
			getContentResolver().delete(
					LauncherContract.CONTENT_URI,
					"launcherId=? and cellX=? and cellY=?",
					new String[] {
							String.valueOf(launcherId),
							String.valueOf(toCellX),
							String.valueOf(toCellY) });
		}
		if (toValues != null) {
			toValues.put("launcherId", launcherId);
			toValues.put("cellX", fromCellX);
			toValues.put("cellY", fromCellY);
			if (getContentResolver().update(
					LauncherContract.CONTENT_URI,
					toValues,
					"launcherId=? and cellX=? and cellY=?",
					new String[] {
							String.valueOf(launcherId),
							String.valueOf(fromCellX),
							String.valueOf(fromCellY) }) == 0) {
				getContentResolver().insert(
						LauncherContract.CONTENT_URI,
						toValues);
			}
		} else {
			getContentResolver().delete(
					LauncherContract.CONTENT_URI,
					"launcherId=? and cellX=? and cellY=?",
					new String[] {
							String.valueOf(launcherId),
							String.valueOf(fromCellX),
							String.valueOf(fromCellY) });
		}
		// Reloads both cells from the provider so the views match the stored rows.
		refreshCell(cellFrom);
		refreshCell(cellTo);
	}

	/**
	 * Loads one cell's row into the parallel arrays and views. Item types 1 and 2 get an icon and
	 * title, and type 3 gets an order indicator. With no row, the cell is reset to empty with a
	 * plus icon. For a row of any other type, the views keep what they showed before.
	 */
	private void refreshCell(final int cell) {
		final Cursor c = getContentResolver()
				.query(LauncherContract.CONTENT_URI,
						null,
						"launcherId=? and cellX=? and cellY=?",
						new String[] {
								String.valueOf(launcherId),
								String.valueOf(cell % cellsX
										+ 1),
								String.valueOf(cell
										/ cellsX + 1) },
						null);
		if (c != null && c.moveToFirst()) {
			titles[cell] = c
					.getString(c
							.getColumnIndex("title"));
			itemTypes[cell] = c
					.getInt(c
							.getColumnIndex("itemType"));
			if (itemTypes[cell] == 1
					|| itemTypes[cell] == 2) {
				intents[cell] = DeviceUtils
						.parseIntentUri(c
								.getString(c
										.getColumnIndex("intent")));
				final int iconType = c
						.getInt(c
								.getColumnIndex("iconType"));
				// iconType 0 resolves a drawable by package and resource, and iconType 1 decodes a
				// stored image blob; other values leave the previous image in place.
				if (iconType == 0) {
					final String iconPack = c
							.getString(c
									.getColumnIndex("iconPackage"));
					final String iconResource = c
							.getString(c
									.getColumnIndex("iconResource"));
					// The icon pack is asked first by package name, and the app's own resource is
					// used only when the pack returns null.
					Drawable drawable = IconPackManager
							.getInstance()
							.getIcon(iconPack, null);
					if (drawable == null) {
						drawable = LauncherUtils
								.getAppIcon(
										getApplicationContext(),
										iconPack,
										iconResource);
					}
					icons[cell].setImageDrawable(drawable);
				} else if (iconType == 1) {
					final byte[] blob = c
							.getBlob(c
									.getColumnIndex("icon"));
					// Default options decode the blob at full size; the displayed size comes from
					// the ImageView's layout params set in buildGrid.
					final BitmapFactory.Options opt = new BitmapFactory.Options();
					final Bitmap icon = BitmapFactory
							.decodeByteArray(blob, 0,
									blob.length, opt);
					icons[cell].setImageBitmap(icon);
				}
				labels[cell].setText(titles[cell]);
			} else if (itemTypes[cell] == 3) {
				intents[cell] = DeviceUtils
						.parseIntentUri(c
								.getString(c
										.getColumnIndex("intent")));
				// The order rides in the stored intent's extras, defaulting to 0.
				orders[cell] = intents[cell].getIntExtra(
						"order", 0);
				setOrderIndicator(icons[cell],
						labels[cell], orders[cell]);
			}
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			// -1 marks the cell as empty in itemTypes.
			itemTypes[cell] = -1;
			intents[cell] = null;
			titles[cell] = null;
			labels[cell].setText(null);
			icons[cell]
					.setImageResource(R.drawable.plus_light);
		}
	}

	/**
	 * Relies on buildGrid having set cellCount and allocated the arrays and views.
	 */
	private void refreshAllCells() {
		for (int i = 0; i < cellCount; i++) {
			refreshCell(i);
		}
	}

	/**
	 * Only the cached screen size is updated here; the grid is not rebuilt, so the new size takes
	 * effect at the next buildGrid.
	 */
	@Override
	public void onConfigurationChanged(
			final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (wm != null) {
			final Display display = wm.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prepare UI features and settings.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		density = getResources().getDisplayMetrics().density;
		// 25 dp rounded to the nearest pixel; at density 2.0 this is 50.
		headerSize = (int) (density * 25 + 0.5f);
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Without the WindowManager the grid cannot be sized, so the activity closes.
		if (wm == null) {
			Log.e(tag, "Failed to get WindowManager.");
			finish();
			return;
		}
		// Initialize resources.
		IconPackManager
				.getInstance()
				.load(getApplicationContext(), false);
		IconPackManager
				.getInstance()
				.setIconPackPackageName(DeviceUtils
						.getStringPref(
								getApplicationContext(),
								"icon_pack_package_name",
								null));
		// Load UI component.
		launcherId = getIntent().getIntExtra(
				"launcher_id", 1);
		switch (launcherId) {
		// Only launcher 1's screen binds these extra summaries.
		case 1: {
			addPreferencesFromResource(R.xml.preferences_launcher_1);
			SettingsActivity.bindSummary(
					findPreference("launcher_dim_amount"));
			SettingsActivity.bindSummary(
					findPreference("animation_type"));
			SettingsActivity.bindSummary(
					findPreference("animation_time"));
			break;
		}
		case 2: {
			addPreferencesFromResource(R.xml.preferences_launcher_2);
			break;
		}
		case 3: {
			addPreferencesFromResource(R.xml.preferences_launcher_3);
			break;
		}
		case 4: {
			addPreferencesFromResource(R.xml.preferences_launcher_4);
			break;
		}
		case 5: {
			addPreferencesFromResource(R.xml.preferences_launcher_5);
			break;
		}
		case 6: {
			addPreferencesFromResource(R.xml.preferences_launcher_6);
			break;
		}
		case 7: {
			addPreferencesFromResource(R.xml.preferences_launcher_7);
			break;
		}
		case 8: {
			addPreferencesFromResource(R.xml.preferences_launcher_8);
			break;
		}
		default: {
			addPreferencesFromResource(R.xml.preferences_launcher_1);
			break;
		}
		}
		// Prepare ListView.
		final View headerView = View.inflate(this,
				R.layout.activity_edit_launcher, null);
		final ListView lv = getListView();
		lv.addHeaderView(headerView);
		final Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth()
				- lv.getPaddingLeft() - lv.getPaddingRight();
		screenHeight = display.getHeight();
		// Build grid.
		gridTable = headerView
				.findViewById(R.id.TableLayout);
		// buildGrid must precede refreshAllCells because it allocates the arrays and views that
		// the reload fills.
		buildGrid();
		refreshAllCells();
		// Initialize preference screen.
		SettingsActivity.bindSummary(
				findPreference("launcher_horizontal_offset_"
						+ launcherId));
		SettingsActivity.bindSummary(
				findPreference("launcher_vertical_offset_"
						+ launcherId));
		SettingsActivity.bindSummary(
				findPreference("icon_size_"
						+ launcherId));
		SettingsActivity.bindSummary(
				findPreference("icon_padding_"
						+ launcherId));
		SettingsActivity.bindSummary(
				findPreference("appname_size_"
						+ launcherId));
		SettingsActivity.bindSummary(
				findPreference("appname_line_count_"
						+ launcherId));
		SettingsActivity.bindSummary(
				findPreference("header_size_"
						+ launcherId));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(
			final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager
				.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(
						preferenceListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		DeviceUtils
				.logDebug(tag, "onResume() : tag = "
						+ pendingCell);
		// Reloads the cell just sent to RegisterAppActivity, then clears the marker so it happens
		// only once.
		if (pendingCell != -1) {
			refreshCell(pendingCell);
			pendingCell = -1;
		}
		// Registered only while resumed and removed in onPause, so the grid is rebuilt only for
		// changes made while this screen is in the foreground.
		PreferenceManager
				.getDefaultSharedPreferences(
						EditLauncherActivity.this)
				.registerOnSharedPreferenceChangeListener(
						preferenceListener);
	}

	/**
	 * Rebuilds the whole table from preferences. Every size comes from the icon size after
	 * clamping it to fit cellsX columns in the width and cellsY rows in the height minus the
	 * header.
	 */
	private void buildGrid() {
		// Prepare grid table.
		gridTable.removeAllViews();
		// Prepare draw information.
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Grid preferences are stored as strings; the defaults give 3 rows by 4 columns.
		final int cellsY = Integer.valueOf(pref.getString(
				"cells_y_" + launcherId, "3"));
		cellsX = Integer.valueOf(pref.getString("cells_x_"
				+ launcherId, "4"));
		cellCount = cellsX * cellsY;
		// Prepare icon size and padding size.
		int iconSize = (int) (Integer
				.valueOf(
						pref.getString("icon_size_"
								+ launcherId, "80"))
				* density + 0.5f);
		// Clamp example: width 600 and 4 columns; 160 × 4 = 640 ≥ 600, so the icon size becomes
		// 150.
		if (iconSize * cellsX >= screenWidth) {
			iconSize = screenWidth / cellsX;
		}
		if (iconSize * cellsY >= screenHeight
				- headerSize) {
			iconSize = (screenHeight - headerSize)
					/ cellsY;
		}
		// The preference is a divisor, not a size. With 150 px and 16, integer division gives
		// padding 9, so paddingTop is 9 and paddingLR is 4, because padding / 2 is also integer
		// division.
		final int padding = iconSize
				/ Integer.valueOf(pref.getString(
						"icon_padding_" + launcherId,
						"16"));
		final int paddingTop = (int) (padding + 0.5f);
		final int paddingLR = (int) (padding / 2 + 0.5f);
		// Prepare TextLabel.
		final int appNameSize = Integer
				.valueOf(pref.getString("appname_size_"
						+ launcherId, "14"));
		// Never shown; it only measures the line height at the chosen text size.
		final TextView dummyText = new TextView(this);
		dummyText.setTextSize(appNameSize);
		final int textLineCount = Integer.valueOf(pref
				.getString("appname_line_count_"
						+ launcherId, "1"));
		int textHeight = 0;
		final int textMargin;
		if (pref.getBoolean("show_appname_"
				+ launcherId, true)) {
			// Reserves 1.2 line heights per label line and a bottom margin under the icon; with
			// names hidden, both are 0.
			textHeight = (int) (dummyText.getLineHeight()
					* 1.20f * textLineCount);
			textMargin = paddingLR;
		} else {
			textMargin = 0;
		}
		// Calculate icon image size.
		final int iconImageSize = iconSize - paddingTop * 2 - textMargin
				- textHeight;
		// Initialize cell information.
		itemTypes = new int[cellCount];
		intents = new Intent[cellCount];
		orders = new int[cellCount];
		titles = new String[cellCount];
		final LinearLayout[] cellLayouts = new LinearLayout[cellCount];
		icons = new ImageView[cellCount];
		labels = new TextView[cellCount];
		// Prepare table rows.
		final TableRow[] tableRows = new TableRow[cellsY];
		for (int iy = 0; iy < cellsY; iy++) {
			tableRows[iy] = new TableRow(this);
		}
		// Prepare icon Layout Params.
		final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
				iconImageSize, iconImageSize);
		iconParams.bottomMargin = textMargin;
		// Create cells.
		final CellTouchListener itemListener = new CellTouchListener();
		for (int cell = 0; cell < cellCount; cell++) {
			cellLayouts[cell] = new LinearLayout(this);
			cellLayouts[cell]
					.setOrientation(LinearLayout.VERTICAL);
			cellLayouts[cell].setGravity(Gravity.CENTER_HORIZONTAL);
			// The tag is the cell index that the touch listener reads to find the cell.
			cellLayouts[cell].setTag(cell);
			cellLayouts[cell].setPadding(paddingLR,
					paddingTop, paddingLR, paddingTop);
			cellLayouts[cell]
					.setOnTouchListener(itemListener);
			icons[cell] = new ImageView(this);
			icons[cell].setTag(cell);
			labels[cell] = new TextView(this);
			labels[cell].setMinLines(textLineCount);
			labels[cell].setMaxLines(textLineCount);
			labels[cell].setTextSize(appNameSize);
			labels[cell].setGravity(Gravity.CENTER);
			cellLayouts[cell].addView(icons[cell],
					iconParams);
			cellLayouts[cell].addView(labels[cell],
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// The first cell of each row attaches that row to the table, so rows are added in
			// order.
			if (cell % cellsX == 0) {
				tableRows[cell / cellsX].setGravity(Gravity.CENTER);
				gridTable.addView(
						tableRows[cell / cellsX],
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				tableRows[cell / cellsX].removeAllViews();
			}
			// Each cell occupies an iconSize × iconSize square in its row.
			tableRows[cell / cellsX].addView(
					cellLayouts[cell], iconSize,
					iconSize);
		}
	}
}
