/*
 * Manages image packs of one kind (stickers, overlays, brushes or borders) for the editor: the
 * pack list, their sheet files, the picker UI and the chosen tile. The list is a JSON array kept
 * in shared preferences under "packs". It is seeded from a bundled raw resource and refreshed from
 * the server at most once a day, and PackList filters it down to packs of this manager's type.
 * Picking a pack in the dialog or in the horizontal selector goes through selectPack, which either
 * shows the pack's tile grid or downloads its big sheet first. Clicking a tile sets
 * selectedPackId, row and col, and then either decodes previewBitmap for the activity or opens the
 * border options. previewBitmap is also the render cache that the hue slider reuses.
 */
package com.oblazo.wizardphotoeditor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fonts.AppStorage;
import yuku.ambilwarna.AmbilWarnaDialog;

public class PackManager {
	/**
	 * Static, so the value that any constructor reads from the system property applies to every
	 * manager and to every Pack URL built after it.
	 */
	private static String packsBaseUrl = "https://www.packserver.example/_app/packs";

	MainActivity activity;
	/**
	 * One of "stickers", "overlays", "brushes" or "borders". Many branches below compare against
	 * these literals.
	 */
	String packType;
	PackList packList;
	/**
	 * PackList parses this field when it is constructed, so it must hold the stored list before
	 * packList is built.
	 */
	String packsJson;
	/**
	 * With row and col, names the tile in use. It stays -1 until applySelection chooses a pack.
	 */
	int selectedPackId = -1;
	/**
	 * The pack highlighted in the list, which may still be downloading. downloadPack shows a
	 * pack's cells on completion only while this still equals that pack's id.
	 */
	int pendingPackId = -1;

	/**
	 * Decoded selected tile for stickers and overlays, read by the activity. renderPack also keeps
	 * its decoded tile here between hue changes.
	 */
	public Bitmap previewBitmap;

	/**
	 * Row and column of the selected tile within the selected pack's sheet, counted from 0.
	 */
	int row, col;

	// Pack Dialog Vars
	Dialog dialog;

	// Brush Vars
	int brushSize = 1;

	/**
	 * Up to three border colours set by showBorderOptions and pickColor. Transparent means the
	 * slot is unused and its swatch is hidden.
	 */
	int color1 = 0x00000000;
	int color2 = 0x00000000;
	int color3 = 0x00000000;
	ImageView colorView1;
	ImageView colorView2;
	ImageView colorView3;
	/**
	 * Replaced by the pack's monoColor when a tile of a mono sticker pack is clicked.
	 */
	int stickerColor = Color.WHITE;

	SliderBar hueSlider;

	SliderBar sizeSlider;

	/**
	 * Hue shift in degrees, -180 to 180, from the hue slider. It is reset to 0 whenever a new tile
	 * or tile option is shown.
	 */
	int hue = 0;

	/**
	 * The order of steps matters: installDefaultPacks loads packsJson and builds packList, and
	 * applySelection needs packList to find the selected pack.
	 */
	PackManager(MainActivity activity, String type, int selectedPackId, int row,
			int col) {
		this.activity = activity;
		// One setting points the packs at another server (the pack server stand-in in tests).
		packsBaseUrl = System.getProperty("packs.url", packsBaseUrl);
		packType = type;

		installDefaultPacks();

		// Brushes are left out here, so no preview bitmap is decoded for them at construction.
		if (type.equals("stickers") || type.equals("overlays")
				|| type.equals("borders")) {
			this.applySelection(selectedPackId, row, col);
		}

		// Runs asynchronously. A newer list it stores updates packsJson and the preferences, but
		// the packList built above is not rebuilt.
		checkForPackUpdates();
	}

	static void notifyPacksChanged(MainActivity activity, String newPacksJson,
			String oldPacksJson) {

	}

	/**
	 * Fetches packs.txt from the server at most once per 24 hours, counted from the checkDate
	 * stored by the last list save.
	 */
	private void checkForPackUpdates() {
		SharedPreferences prefs = activity.getSharedPreferences("PackManager",
				Context.MODE_PRIVATE);
		// 24 * 60 * 60 * 1000 is 86,400,000 ms. A missing checkDate reads as 0, so the first run
		// checks unless the raw install has just stamped it.
		long lastChecked = prefs.getLong("checkDate", 0);
		// Check if 1 day has passed
		if (System.currentTimeMillis() <= (lastChecked + 24 * 60 * 60 * 1000)) {
			return;
		}

		// doInBackground runs on a worker thread. onPostExecute runs afterwards on the UI thread,
		// where the shared fields can be updated.
		new ProgressTask() {
			String text = "";

			@Override
			protected Integer doInBackground(String... params) {
				// downloadText returns "" on any failure, which onPostExecute treats as no result.
				text = downloadText(packsBaseUrl + "/packs.txt");

				return null;
			}

			@Override
			protected void onPostExecute(Integer status) {
				// A failed or older download leaves checkDate untouched, so the next manager that
				// is created checks again.
				if (!text.equals("") && isNewerPackList(text, packsJson)) {

					packsJson = text;
					// Saving also stamps checkDate, which starts the next 24-hour wait.
					savePackList();

					notifyPacksChanged(activity, text, packsJson);
				}
			}
		}.attachContext(activity);
	}

	/**
	 * The list's date lives in an entry whose id is 99999. Bad JSON, a missing entry or a missing
	 * date all give 0.
	 */
	public static int getPackListDate(String json) {
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				int id = obj.getInt("id");
				if (id == 99999) {
					return obj.getInt("date");
				}
			}
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Equal dates count as newer because of >=. For example, two lists that both lack the dated
	 * entry give 0 >= 0, which is true.
	 */
	static boolean isNewerPackList(String newJson, String oldJson) {
		int newDate = getPackListDate(newJson);
		int oldDate = getPackListDate(oldJson);

		return newDate >= oldDate;
	}

	/**
	 * Copies the bundled sheets of the built-in packs for this type when their big file is
	 * missing: pack 0 for stickers, 14 for overlays, and 27 and 28 for brushes. Borders copy
	 * nothing because their built-in tiles are drawn by BorderPainter.
	 */
	private void installDefaultPacks() {
		SharedPreferences prefs = activity.getSharedPreferences("PackManager",
				Context.MODE_PRIVATE);

		// Install pack list from raw resources, if newer
		packsJson = prefs.getString("packs", "");
		updatePackListFromRaw(activity);
		// Read again so packsJson holds whatever updatePackListFromRaw has just stored.
		packsJson = prefs.getString("packs", "");
		// Needs packsJson set first, since PackList parses it.
		packList = new PackList(packType);

		if (packType.equals("stickers")) {
			Pack pack = packList.findPackById(0);
			if (!pack.isBigInstalled()) {
				// The medium file is copied together with the big one, only when the big file is
				// absent.
				AppStorage.copyRawToFile(activity, R.raw.pack0b, pack.getBigPath());
				AppStorage.copyRawToFile(activity, R.raw.pack0m, pack.getMediumPath());
			}
		}
		if (packType.equals("overlays")) {
			Pack pack = packList.findPackById(14);
			if (!pack.isBigInstalled()) {
				AppStorage.copyRawToFile(activity, R.raw.pack14b, pack.getBigPath());
				AppStorage.copyRawToFile(activity, R.raw.pack14m, pack.getMediumPath());
			}
		}
		if (packType.equals("brushes")) {
			// Pack27
			Pack pack27 = packList.findPackById(27);
			// Each brush pack is checked on its own, so one missing sheet does not re-copy the
			// other pack.
			if (!pack27.isBigInstalled()) {
				AppStorage.copyRawToFile(activity, R.raw.pack27b, pack27.getBigPath());
				AppStorage.copyRawToFile(activity, R.raw.pack27m, pack27.getMediumPath());
			}

			// Pack28
			Pack pack28 = packList.findPackById(28);
			if (!pack28.isBigInstalled()) {
				AppStorage.copyRawToFile(activity, R.raw.pack28b, pack28.getBigPath());
				AppStorage.copyRawToFile(activity, R.raw.pack28m, pack28.getMediumPath());
			}
		}
	}

	/**
	 * An empty stored list always takes the bundled list. Otherwise the bundled list is stored
	 * only when its date is at least the stored date. Storing it also resets checkDate, so the
	 * network check then waits a full day. The same list already stored is left alone, or every
	 * start would reset checkDate and the network check would never come.
	 */
	static void updatePackListFromRaw(MainActivity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("PackManager",
				Context.MODE_PRIVATE);

		String currentPackJson = prefs.getString("packs", "");

		String newPackJson = AppStorage.readRawText(activity, R.raw.packs);
		if (newPackJson.equals(currentPackJson)) {
			return;
		}
		if (!currentPackJson.equals("")
				&& !isNewerPackList(newPackJson, currentPackJson)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("packs", newPackJson);
		editor.putLong("checkDate", System.currentTimeMillis());
		editor.commit();

		notifyPacksChanged(activity, newPackJson, currentPackJson);
	}

	/**
	 * Fills the pack's detail area with one cell per tile. It first sets medium-sheet thumbnails
	 * on the UI thread, then starts a background task that renders each tile from the big sheet
	 * and swaps it into its cell. The task is kept in pack.loadTask so that clicking a cell or
	 * selecting another pack can cancel it.
	 */
	void showPackCells(final Pack pack) {
		final ImageView[] imageViews = new ImageView[pack.tileCount];

		LinearLayout loList = (LinearLayout) pack.itemView
				.findViewById(R.id.loListItemDetail);
		loList.removeAllViews();
		int rowCount = pack.tileCount / pack.columns;
		LinearLayout rowLayout = null;

		int row = 0;
		int col = 0;
		for (int i = 0; i < pack.tileCount; i++) {
			// Create row
			if (packType.equals("borders")) {
				// Borders add every cell to loList itself, forming one strip. Other types start a
				// new horizontal row layout each time col returns to 0.
				if (rowLayout == null) {
					rowLayout = loList;
				}
			} else if (col == 0) {
				rowLayout = new LinearLayout(activity);
				loList.addView(rowLayout);

				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			View cell = LayoutInflater.from(activity).inflate(
					packType.equals("borders") ? R.layout.packs__horizontal__selector__cell
							: R.layout.stickers__grid_cell, null, false);
			rowLayout.addView(cell);

			ImageView icon = (ImageView) cell.findViewById(R.id.loImage);

			try {
				if (packType.equals("borders")) {
					// Built-in border cells stay blank here, because the background task draws
					// them.
					if (!pack.isBuiltIn()) {
						// The dark 64x64 backing holds the thumbnail. Tiles marked mono are tinted
						// white so they show against it.
						Bitmap dest = BitmapUtils.createFilledBitmap(64, 64, 0xFF404040);
						Bitmap source = this.getTileBitmap(pack, row, col);

						if (pack.getTileInt(i, "mono", 0) == 1) {
							source = BitmapUtils.tintBitmap(source, 0xFFFFFFFF);
						}

						BitmapUtils.drawBitmapScaled(source, dest);

						icon.setImageBitmap(dest);
					}
				} else {
					icon.setImageBitmap(this.getTileBitmap(pack, row, col));
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}

			// Stored even when the thumbnail failed, so the background pass can still fill this
			// cell.
			imageViews[i] = icon;

			// Set Touch Handlers
			final int thisRow = row;
			// These are final copies for the listener, because the loop's row and col keep
			// changing.
			final int thisCol = col;
			final int cellIndex = i;
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops the thumbnail task before the full-size decode below, so both do not
					// run at once.
					if (pack.loadTask != null) {
						pack.loadTask.cancel(true);
					}

					selectedPackId = pack.id;
					PackManager.this.row = thisRow;
					PackManager.this.col = thisCol;

					if (packType.equals("stickers")) {
						if (pack.monoFlag == 1) {
							stickerColor = pack.monoColor;
						}
					}

					if (dialog != null) {
						dialog.dismiss();
					}

					if (packType.equals("stickers")
							|| packType.equals("overlays")) {
						// Sample size 1 is full resolution. getPackBitmap doubles it on each
						// failed decode.
						previewBitmap = getPackBitmap(pack, thisRow, thisCol, 1);

						if (packType.equals("overlays")) {
							activity.onOverlaySelected();
						} else {
							activity.onStickerSelected();
						}

						// A newly picked tile starts with no hue shift.
						hue = 0;
						activity.superImageView.invalidate();
					} else if (packType.equals("borders")) {
						showBorderOptions(pack, cellIndex);
						activity.refreshBorder();
					}
				}
			});

			// Advances in reading order. With 4 columns, i = 5 is reached at row 1, col 1.
			col++;
			if (col == pack.columns) {
				col = 0;
				row++;
			}
		}

		(pack.loadTask = new ProgressTask() {
			// Each rendered tile waits here until onProgressUpdate hands it to its view and clears
			// the slot.
			Bitmap[] itemBitmaps = new Bitmap[pack.tileCount];
			Bitmap sheetBitmap = null;

			@Override
			protected Integer doInBackground(String... params) {
				// Decodes the sheet at a quarter of its dimensions. The null checks below retry at
				// 8 and then 16 when a decode returns null.
				int sampleSize = 4;

				int row = 0;
				int col = 0;
				try {
					for (int i = 0; i < pack.tileCount; i++) {
						// Returns 2 when cancelled, 1 on an exception or out of memory, and null
						// on success. onPostExecute only drops the sheet, whatever the result.
						if (isCancelled()) {
							return 2;
						}

						if (packType.equals("borders")) {
							// A 128x128 grey backing per tile. Built-in borders are drawn by tile
							// id, and others are rendered from the sheet with white as the
							// dominant colour and no hue.
							itemBitmaps[i] = BitmapUtils.createFilledBitmap(
									128, 128, 0xFF404040);

							// Built In?
							if (pack.isBuiltIn()) {
								BorderPainter.drawBorder(activity, null,
										itemBitmaps[i], pack.getTileIdAt(i));
							} else {
								// The sheet is decoded once, on the first non-built-in tile, and
								// reused for the rest.
								if (sheetBitmap == null)
									sheetBitmap = BitmapUtils.decodeSampledFile(
											pack.getBigPath(), sampleSize);
								if (sheetBitmap == null)
									sheetBitmap = BitmapUtils.decodeSampledFile(
											pack.getBigPath(), sampleSize * 2);
								if (sheetBitmap == null)
									sheetBitmap = BitmapUtils.decodeSampledFile(
											pack.getBigPath(), sampleSize * 4);

								// Passes the quarter-size sheet along with sampleSize 4, so
								// renderPack crops from it instead of decoding the file again.
								renderPack(false, sheetBitmap, pack, row, col,
										sampleSize, itemBitmaps[i], 0xFFFFFFFF, 0);
							}
						} else {
							if (sheetBitmap == null)
								sheetBitmap = BitmapUtils.decodeSampledFile(
										pack.getBigPath(), sampleSize);
							if (sheetBitmap == null)
								sheetBitmap = BitmapUtils.decodeSampledFile(
										pack.getBigPath(), sampleSize * 2);
							if (sheetBitmap == null)
								sheetBitmap = BitmapUtils.decodeSampledFile(
										pack.getBigPath(), sampleSize * 4);
							// Mono packs have the whole sheet tinted with the pack colour before
							// tiles are cropped from it.
							if (pack.monoFlag == 1) {
								sheetBitmap = BitmapUtils.tintBitmap(
										sheetBitmap, pack.monoColor);
							}

							itemBitmaps[i] = BitmapUtils.cropTile(sheetBitmap,
									pack.getRowCount(), pack.columns, row, col,
									1);
						}
						// The tile index is sent as text because ProgressTask progress values are
						// Strings. onProgressUpdate parses it back.
						publishProgress("" + i);

						// Calculate row and column
						col++;
						if (col == pack.columns) {
							col = 0;
							row++;
						}
					}
				} catch (java.lang.Exception e) {
					return 1;
				} catch (OutOfMemoryError e) {
					return 1;
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(String... progress) {
				int cellIndex = Integer.parseInt(progress[0]);
				ImageView view = imageViews[cellIndex];
				if (view != null) {
					if (itemBitmaps[cellIndex] != null) {
						view.setImageBitmap(itemBitmaps[cellIndex]);
					}
				}
				// Clearing the slot drops this task's reference once the bitmap has been handed to
				// the view.
				itemBitmaps[cellIndex] = null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Releases the decoded sheet when the task ends.
				sheetBitmap = null;
			}
		}).attachContext(activity);
	}

	/**
	 * Loads a pack's list icon in the background. The medium sheet is downloaded and saved when
	 * missing, except for built-in borders, whose icon is drawn.
	 */
	public void loadPackIcon(final Pack pack) {
		new ProgressTask() {
			@Override
			protected Integer doInBackground(String... params) {
				try {

					// A built-in border needs no file, because its icon comes from BorderPainter
					// through buildIcon(null).
					boolean hasItem = pack.isMediumInstalled();
					boolean isDynamic = packType.equals("borders")
							&& pack.isBuiltIn();

					// Download Item
					if (!hasItem && !isDynamic) {
						pack.icon = downloadBitmap(pack.getMediumUrl());
						BitmapUtils.savePng(pack.icon, pack.getMediumPath());
					}

					// Built In?
					if (isDynamic) {
						pack.buildIcon(null);
						return null;
					}

					// Load Icon
					pack.icon = BitmapFactory.decodeFile(pack.getMediumPath());
					if (packType.equals("stickers")) {
						if (pack.monoFlag == 1) {
							pack.icon = BitmapUtils.tintBitmap(pack.icon,
									pack.monoColor);
						}
					}
					// Border icons are composed onto the pack frame by buildIcon instead of
					// showing the raw sheet.
					if (packType.equals("borders")) {
						pack.buildIcon(pack.icon);
					}
				} catch (java.lang.Exception e) {
					return 1;
				} catch (OutOfMemoryError e) {
					return 1;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A null result means success. Results 1 (error) leave the row's default icon in
				// place.
				if (result == null) {
					ImageView imageView = (ImageView) pack.itemView
							.findViewById(R.id.loListItemMainIcon);
					if (imageView != null && pack.icon != null) {
						imageView.setImageBitmap(pack.icon);
					}
					// The bitmap now belongs to the ImageView. Clearing the field keeps the Pack
					// from holding it too.
					pack.icon = null;
				}
			}
		}.attachContext(activity);
	}

	/**
	 * Builds a list dialog with one row per pack of this type. Tapping a row goes to selectPack,
	 * and tapping a tile in its grid both selects the tile and closes the dialog.
	 */
	public void showPackDialog() {
		dialog = new Dialog(activity);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.stickers);

		// Only overlays change the title. Other types keep the one set in the layout.
		if (packType.equals("overlays")) {
			// Dialog Title
			TextView textView = (TextView) dialog.findViewById(R.id.tvTitle);
			textView.setText(activity.getString(R.string.tool_overlays_title));
		}
		// Set Cancellable
		dialog.setCancelable(true);

		// Apply Button
		TextView applyButton = (TextView) dialog.findViewById(R.id.loOkButton);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applying just closes the dialog. The selection was already made when a tile was
				// clicked.
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialog.dismiss();
			}
		});

		// Load Packs
		LinearLayout loList = (LinearLayout) dialog.findViewById(R.id.loList);

		// Each pack gets a new itemView here. Later lookups through pack.itemView then reach this
		// dialog's rows.
		for (int i = 0; i < packList.count(); i++) {
			final Pack thisPack = (Pack) packList.packs.get(i);
			final int position = i;

			thisPack.itemView = LayoutInflater.from(activity).inflate(
					R.layout.stickers__list_item, null, false);
			loList.addView(thisPack.itemView);

			TextView textView = (TextView) thisPack.itemView
					.findViewById(R.id.loListItemMainName);
			textView.setText(thisPack.name);

			View installButton = thisPack.itemView
					.findViewById(R.id.loListItemInstall);
			installButton.setVisibility(View.GONE);

			View mainView = thisPack.itemView.findViewById(R.id.loListItemMain);
			mainView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectPack(position);
				}
			});

			// Starts one icon task per pack, so icons arrive as each one finishes.
			loadPackIcon(thisPack);
		}

		dialog.show();
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Matches getBrushBitmap, which maps indexes 0 to 8 onto pack 27 and 9 to 17 onto pack 28.
	 */
	int getSlotCount() {
		return 18;
	}

	int transparency = 0;
	int stretch = 0;
	float sizePercent = 50.0F;
	float angle = 0.0F;
	boolean flipHorizontal = false;
	boolean flipVertical = false;
	float offsetX = 0;
	float offsetY = 0;

	/**
	 * Expands the pack at position and collapses every other pack. Packs leaving the expanded
	 * state lose their cells and have their load task cancelled.
	 */
	void selectPack(int position) {
		for (int i = 0; i < packList.count(); i++) {
			Pack thisPack = (Pack) packList.packs.get(i);

			if (i == position) {
				// Recorded before any download starts, so downloadPack can tell on completion
				// whether this pack is still the one shown.
				pendingPackId = thisPack.id;

				View installButton = thisPack.itemView
						.findViewById(R.id.loListItemInstall);
				installButton.setVisibility(View.VISIBLE);
				// The border list sits in a horizontal scroller. The other types use the dialog's
				// vertical one.
				if (packType.equals("borders")) {
					scrollToPackHorizontal(thisPack);
				} else {
					scrollToPackVertical(thisPack);
				}

				// Built-in packs count as installed even without a big file, because built-in
				// borders are drawn.
				if (thisPack.isBigInstalled() || thisPack.isBuiltIn()) {
					showInstalledState(thisPack);
					showPackCells(thisPack);
				} else {
					View downloadBar = thisPack.itemView
							.findViewById(R.id.loListItemDownloadProgress);
					downloadBar.setVisibility(View.VISIBLE);

					View uninstallButton = thisPack.itemView
							.findViewById(R.id.loListItemUninstallButton);
					uninstallButton.setVisibility(View.GONE);

					downloadPack(thisPack);
				}

				TextView credits = (TextView) thisPack.itemView
						.findViewById(R.id.loListItemCredits);
				credits.setText(thisPack.credits);

				TextView installSize = (TextView) thisPack.itemView
						.findViewById(R.id.loListItemInstallSize);
				installSize.setText(thisPack.installSize);
			} else {
				((LinearLayout) thisPack.itemView
						.findViewById(R.id.loListItemDetail)).removeAllViews();
				thisPack.itemView.findViewById(R.id.loListItemInstall)
						.setVisibility(View.GONE);
				// Cancelling stops a background decode or download for a pack that is no longer
				// shown.
				if (thisPack.loadTask != null) {
					thisPack.loadTask.cancel(true);
				}
			}
		}
	}

	/**
	 * Decodes one tile from the big sheet, doubling sampleSize after each null result. For
	 * example, 1 fails, then 2, then 4, and at 8 it gives up. At that point pack 14 gets its
	 * bundled sheet copied back and is tried again at 1, 2 and 4, and every other case returns a
	 * 32x32 transparent bitmap instead of null.
	 */
	public Bitmap getPackBitmap(Pack pack, int row, int col, int sampleSize) {
		if (sampleSize >= 8) {
			if (pack.id == 14) {
				// Restore the built-in overlay pack
				AppStorage.copyRawToFile(activity, R.raw.pack14b, pack.getBigPath());

				// Try 1
				Bitmap dest = BitmapUtils.decodeFileTile(pack.getBigPath(),
						pack.getRowCount(), pack.columns, row, col, 1);
				if (dest != null)
					return dest;

				// Try 2
				dest = BitmapUtils.decodeFileTile(pack.getBigPath(),
						pack.getRowCount(), pack.columns, row, col, 2);
				if (dest != null)
					return dest;

				dest = BitmapUtils.decodeFileTile(pack.getBigPath(),
						pack.getRowCount(), pack.columns, row, col, 4);
				if (dest != null)
					return dest;
			}

			return BitmapUtils.createFilledBitmap(32, 32, 0x00000000);
		}

		Bitmap dest = BitmapUtils.decodeFileTile(pack.getBigPath(),
				pack.getRowCount(), pack.columns, row, col, sampleSize);
		// Mono packs are tinted with the pack colour only when the decode succeeded.
		if (dest != null && pack.monoFlag == 1) {
			dest = BitmapUtils.tintBitmap(dest, pack.monoColor);
		}

		if (dest != null) {
			return dest;
		}

		// Try a Larger Size
		return getPackBitmap(pack, row, col, sampleSize * 2);
	}

	/**
	 * Decodes a tile from the smaller medium sheet at full size, for grid thumbnails. Mono packs
	 * are tinted the same way as in getPackBitmap.
	 */
	public Bitmap getTileBitmap(Pack pack, int row, int col) {
		Bitmap bitmap = BitmapUtils.decodeFileTile(pack.getMediumPath(),
				pack.getRowCount(), pack.columns, row, col, 1);
		if (pack.monoFlag == 1) {
			bitmap = BitmapUtils.tintBitmap(bitmap, pack.monoColor);
		}

		return bitmap;
	}

	/**
	 * Streams the big sheet into its pack file in the background, reporting percent progress. On
	 * success the row switches to its installed state.
	 */
	public void downloadPack(final Pack pack) {
		(pack.loadTask = new ProgressTask() {
			@Override
			protected Integer doInBackground(String... params) {
				// Copy buffer size in bytes for each read from the connection.
				int BUFFER_SIZE = 4096;

				HttpURLConnection httpURLConnection = null;
				int status = 0;
				OutputStream outputStream = null;
				InputStream inputStream = null;

				// Download File
				try {
					URL url = new URL(pack.getBigUrl());
					httpURLConnection = (HttpURLConnection) url
							.openConnection();

					httpURLConnection.connect();

					// Fail on a non-OK response
					int responseStatus = httpURLConnection.getResponseCode();
					// A non-200 response returns before the output file is opened, so no file is
					// created.
					if (responseStatus != HttpURLConnection.HTTP_OK) {
						return 1;
					}

					// Download Size
					int responseSize = httpURLConnection.getContentLength();

					inputStream = httpURLConnection.getInputStream();
					outputStream = new FileOutputStream(pack.getBigPath());
					byte[] bytes = new byte[BUFFER_SIZE];
					int bytesRead = -1;
					long totalBytesRead = 0;

					while ((bytesRead = inputStream.read(bytes)) != -1) {
						if (isCancelled()) {
							inputStream.close();
							// A cancelled download deletes its partial file, so isBigInstalled
							// stays false.
							AppStorage.deleteFile(pack.getBigPath());
							return 2;
						}

						totalBytesRead += bytesRead;

						// getContentLength is -1 when the server does not send a length, and then
						// no progress is shown.
						if (responseSize > 0) {
							// Percent of bytes received. For example, 250 of 1000 bytes gives 25.
							long progress = (totalBytesRead * 100) / responseSize;
							publishProgress("" + (int) progress);
						}
						outputStream.write(bytes, 0, bytesRead);
					}
				} catch (java.lang.Exception e) {
					// A download cut off midway leaves no partial pack that would count as
					// installed.
					AppStorage.deleteFile(pack.getBigPath());
					status = 1;
				} finally {
					try {
						if (outputStream != null)
							outputStream.close();
						if (inputStream != null)
							inputStream.close();
					} catch (IOException e) {
					}

					if (httpURLConnection != null)
						httpURLConnection.disconnect();
				}

				// 0 maps to null, which onPostExecute reads as success.
				return (status == 0 ? null : status);
			}

			@Override
			protected void onProgressUpdate(String... progress) {
				String progressText = progress[0];

				// May be null when the row's layout has no progress bar.
				ProgressBar progressBar = (ProgressBar) pack.itemView
						.findViewById(R.id.loListItemDownloadProgress);
				if (progressBar != null) {
					progressBar.setProgress(Integer.parseInt(progressText));
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == null) {
					showInstalledState(pack);

					// The cells appear only if the user has not moved on to another pack during
					// the download.
					if (pendingPackId == pack.id) {
						showPackCells(pack);
					}
				}
			}
		}).attachContext(activity);
	}

	/**
	 * Returns the decoded image, or null for an empty URL, any exception or running out of memory.
	 */
	Bitmap downloadBitmap(String url) {
		try {
			if (!url.equals("")) {
				URL parsedUrl = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) parsedUrl
						.openConnection();
				connection.connect();
				InputStream input = connection.getInputStream();

				Bitmap bitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				return bitmap;
			}
		} catch (java.lang.Exception e) {
		} catch (OutOfMemoryError e) {
		}

		return null;
	}

	/**
	 * Returns the body with the line breaks removed, or "" on any exception.
	 */
	public String downloadText(String url) {
		InputStream inputStream = null;
		try {
			URL parsedUrl = new URL(url);
			URLConnection connection = parsedUrl.openConnection();
			inputStream = connection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));

			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			inputStream.close();

			return sb.toString();
		} catch (java.lang.Exception e) {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e2) {
			}
		}

		return "";
	}

	/**
	 * Builds the horizontal pack strip and returns it for the caller to place. Its rows go to
	 * selectPack the same way as the dialog rows do.
	 */
	View buildSelectorView() {
		LayoutInflater inflater = LayoutInflater.from(activity);

		View mainView = inflater.inflate(R.layout.packs__horizontal_selector,
				null, false);
		LinearLayout loList = (LinearLayout) mainView.findViewById(R.id.loList);

		for (int i = 0; i < packList.count(); i++) {
			final Pack thisPack = (Pack) packList.packs.get(i);
			final int position = i;

			thisPack.itemView = inflater.inflate(
					R.layout.packs__horizontal__selector__pack, null, false);
			loList.addView(thisPack.itemView);

			TextView textView = (TextView) thisPack.itemView
					.findViewById(R.id.loListItemMainName);
			textView.setText(thisPack.name);

			View installButton = thisPack.itemView
					.findViewById(R.id.loListItemInstall);
			installButton.setVisibility(View.GONE);

			View itemMainView = thisPack.itemView
					.findViewById(R.id.loListItemMain);
			itemMainView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectPack(position);
				}
			});

			loadPackIcon(thisPack);
		}

		return mainView;

	}

	/**
	 * Maps a brush slot to a tile. For example, index 13 is in pack 28 and becomes 4, which is row
	 * 4 / 3 = 1 and col 4 - 3 = 1.
	 */
	Bitmap getBrushBitmap(int index, int size) {
		int packId;
		int row;
		int col;

		if (index < 9) {
			packId = 27;
			row = index / 3;
			col = index - (row * 3);
		} else if (index < 18) {
			packId = 28;
			index -= 9;
			row = index / 3;
			col = index - (row * 3);
		} else {
			// Index 18 and above falls back to the first tile of pack 0.
			packId = 0;
			row = 0;
			col = 0;
		}

		Pack pack = packList.findPackById(packId);
		// The size argument is used as the decode sample size.
		return getPackBitmap(pack, row, col, size);
	}

	/**
	 * Hides the progress bar and shows an uninstall button, except for built-in packs. Built-in
	 * borders also hide their install section.
	 */
	public void showInstalledState(final Pack pack) {
		View downloadBar = pack.itemView
				.findViewById(R.id.loListItemDownloadProgress);
		downloadBar.setVisibility(View.GONE);

		View uninstallButton = pack.itemView
				.findViewById(R.id.loListItemUninstallButton);
		uninstallButton.setVisibility(View.VISIBLE);
		if (pack.isBuiltIn()) {
			uninstallButton.setVisibility(View.GONE);
		}
		if (packType.equals("borders") && pack.isBuiltIn()) {
			View installButton = pack.itemView
					.findViewById(R.id.loListItemInstall);
			installButton.setVisibility(View.GONE);
		}

		uninstallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// deleteFiles removes only the big sheet. The medium icon stays, and the next
				// selection downloads the pack again.
				pack.deleteFiles();

				pack.itemView.findViewById(R.id.loListItemInstall)
						.setVisibility(View.GONE);
				((LinearLayout) pack.itemView
						.findViewById(R.id.loListItemDetail)).removeAllViews();

				// If the deleted pack was in use, the selection falls back to the type's default
				// pack.
				if (pack.id == selectedPackId) {
					applySelection(-1, 0, 0);

					if (packType.equals("borders")) {
						activity.refreshBorder();

						((LinearLayout) activity.findViewById(R.id.subOptions))
								.removeAllViews();
					}
				}
			}
		});
	}

	/**
	 * Draws a 24x24 white square and tints it to the given colour.
	 */
	void setColorSwatch(ImageView view, int color) {
		Bitmap bitmap = BitmapUtils.createFilledBitmap(24, 24, 0xFFFFFFFF);
		view.setImageBitmap(BitmapUtils.tintBitmap(bitmap, color));
	}

	/**
	 * Draws one tile of the pack into dest. With useCache the decoded tile is kept in
	 * previewBitmap and reused, so repeated hue-slider calls skip decoding; without it the cache
	 * is dropped. Any null bitmap on the way retries the whole render at double the sample size,
	 * up to 16; a tile that cannot be decoded even then, and any exception, leave dest as it was.
	 */
	public void renderPack(boolean useCache, Bitmap source, Pack pack, int row,
			int col, int sampleSize, Bitmap dest, int dominantColor, int hue) {
		try {
			Bitmap bitmap;

			// The preview bitmap doubles as the render cache
			if (useCache) {
				// On the first call the tile is decoded from the file. Later cached calls reuse it
				// until previewBitmap is cleared.
				if (previewBitmap == null) {
					previewBitmap = BitmapUtils
							.decodeFileTile(pack.getBigPath(),
									pack.getRowCount(), pack.columns, row, col,
									sampleSize);
				}

				bitmap = previewBitmap;
			} else {
				if (source == null) {
					bitmap = BitmapUtils.decodeFileTile(pack.getBigPath(),
							pack.getRowCount(), pack.columns, row, col,
							sampleSize);
				} else {
					bitmap = BitmapUtils.cropTile(source, pack.getRowCount(),
							pack.columns, row, col, sampleSize);
				}

				// A render without the cache drops any cached tile, so a later cached render
				// decodes again.
				previewBitmap = null;
			}

			if (bitmap == null) {
				if (sampleSize < 16)
					renderPack(useCache, source, pack, row, col, sampleSize * 2,
							dest, dominantColor, hue);
				return;
			}

			JSONObject itemObj;
			// Row and column map to the tile's entry in itemsJson, which is parsed as a JSON
			// object.
			int index = pack.indexOf(row, col);

			itemObj = new JSONObject(pack.getTileDataAt(index));

			boolean isMono = false;
			// Mono tiles take dominantColor as their tint and skip the hue shift.
			if (itemObj.has("mono")) {
				if (itemObj.getInt("mono") == 1) {
					isMono = true;
					bitmap = BitmapUtils.tintBitmap(bitmap, dominantColor);
					if (bitmap == null) {
						renderPack(useCache, source, pack, row, col,
								sampleSize * 2, dest, dominantColor, hue);
						return;
					}
				}
			}

			// Apply Hue
			if (!isMono) {
				// Non-mono tiles are hue-shifted by the given degrees through a colour-matrix
				// filter.
				bitmap = BitmapUtils.applyColorMatrixFilter(bitmap, hue);
				if (bitmap == null) {
					renderPack(useCache, source, pack, row, col,
							sampleSize * 2, dest, dominantColor, hue);
					return;
				}
			}

			// Type of Render
			String scaleMode = itemObj.getString("scale_mode");
			// Only "stretch" and "4corners" draw anything. A missing scale_mode throws, is caught,
			// and leaves dest unchanged.
			if (scaleMode.equals("stretch")) {
				BitmapUtils.drawBitmapScaled(bitmap, dest);
			} else if (scaleMode.equals("4corners")) {
				int size = itemObj.getInt("size");
				// Edge widths as fractions of the tile's design size. For example, size 100 and l
				// = 20 give 0.2.
				float l = ((float) itemObj.getInt("l")) / ((float) size);
				float t = ((float) itemObj.getInt("t")) / ((float) size);
				float r = ((float) itemObj.getInt("r")) / ((float) size);
				float b = ((float) itemObj.getInt("b")) / ((float) size);

				int sw = bitmap.getWidth();
				int dw = dest.getWidth();
				int dh = dest.getHeight();

				// In a wide target, the left and right edges keep their proportions and only the
				// middle stretches. For example, sw = 200, l = r = 0.2 and a dest of 400x100 give
				// scale 0.5, source splits at 40 and 160, and dest splits at 20 and 380. Source
				// rectangles use sw as the height.
				if (dw >= dh) {
					float scale = ((float) dh) / sw;
					int sl = (int) (sw * l);
					int sr = (int) (sw * (1 - r));
					int dl = (int) (sw * l * scale);
					int dr = dw - (int) (sw * r * scale);

					BitmapUtils.drawRegion(bitmap, new Rect(0, 0, sl, sw), dest,
							new Rect(0, 0, dl, dh));
					BitmapUtils.drawRegion(bitmap, new Rect(sl, 0, sr, sw),
							dest, new Rect(dl, 0, dr, dh));
					BitmapUtils.drawRegion(bitmap, new Rect(sr, 0, sw, sw),
							dest, new Rect(dr, 0, dw, dh));
				} else {
					// In a tall target the same split runs top to bottom, scaled by the dest
					// width.
					float scale = ((float) dw) / sw;
					int st = (int) (sw * t);
					int sb = (int) (sw * (1 - b));
					int dt = (int) (sw * t * scale);
					int db = dh - (int) (sw * b * scale);

					BitmapUtils.drawRegion(bitmap, new Rect(0, 0, sw, st), dest,
							new Rect(0, 0, dw, dt));
					BitmapUtils.drawRegion(bitmap, new Rect(0, st, sw, sb),
							dest, new Rect(0, dt, dw, db));
					BitmapUtils.drawRegion(bitmap, new Rect(0, sb, sw, sw),
							dest, new Rect(0, db, dw, dh));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * One pack entry from the list JSON, plus UI state: its row view, an icon bitmap in transit
	 * and its running task.
	 */
	class Pack {
		int id;
		String name;
		int lastUpdated;
		int tileCount;
		int columns;
		String credits = "";
		String installSize = "";
		/**
		 * 1 marks a single-colour pack whose images are tinted with monoColor.
		 */
		int monoFlag = 0;
		int monoColor;
		/**
		 * Index of the tile shown in border pack icons.
		 */
		int thumbIndex = 0;
		/**
		 * JSON array text. Entries are read as tile ids by getTileIdAt and as tile object strings
		 * by getTileDataAt and getTileInt.
		 */
		String itemsJson = "";

		View itemView;
		Bitmap icon;
		/**
		 * The running cell-render or download task, kept so it can be cancelled.
		 */
		ProgressTask loadTask;

		/**
		 * Draws ico_pack onto a 96x96 icon, then places a 58x58 tile preview at offset (19, 14).
		 * The preview is drawn by BorderPainter when no sheet is given and cropped from the sheet
		 * otherwise.
		 */
		void buildIcon(Bitmap sheetBitmap) {
			icon = BitmapUtils.createFilledBitmap(96, 96, 0x00000000);
			Bitmap packIcon = BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.ico_pack);
			BitmapUtils.drawBitmapScaled(packIcon, icon);

			Bitmap square;
			if (sheetBitmap == null) {
				square = BitmapUtils.createFilledBitmap(58, 58, 0x00000000);
				BorderPainter.drawBorder(activity, null, square,
						getTileIdAt(this.thumbIndex));
			} else {
				square = BitmapUtils.cropTile(sheetBitmap, getRowCount(),
						columns, getRowOf(thumbIndex), getColumnOf(thumbIndex),
						1);
				square = BitmapUtils.scaleBitmap(square, 58, 58);
			}

			Canvas iconCanvas = new Canvas(icon);
			Matrix matrix = new Matrix();
			Paint paint = new Paint();
			matrix.postTranslate(19, 14);
			iconCanvas.drawBitmap(square, matrix, paint);
		}

		/**
		 * itemsJson is parsed again on each call. An error or an out-of-range index gives -1.
		 */
		int getTileIdAt(int index) {
			try {
				JSONArray itemsArr = new JSONArray(itemsJson);
				return itemsArr.getInt(index);
			} catch (JSONException e) {
			}

			return -1;
		}

		/**
		 * For example, with 3 columns, index 7 is in row 2 and column 7 - 6 = 1.
		 */
		int getColumnOf(int index) {
			return index - (this.getRowOf(index) * this.columns);
		}

		int indexOf(int row, int col) {
			return row * this.columns + col;
		}

		/**
		 * Returns "" when the entry is missing or itemsJson does not parse.
		 */
		String getTileDataAt(int index) {
			try {
				JSONArray itemsArr = new JSONArray(itemsJson);
				return itemsArr.getString(index);
			} catch (JSONException e) {
			}

			return "";
		}

		/**
		 * Returns defaultInt when the key or the tile entry is missing.
		 */
		int getTileInt(int index, String key, int defaultInt) {
			try {
				JSONArray itemsArr = new JSONArray(itemsJson);
				JSONObject obj = new JSONObject(itemsArr.getString(index));

				return obj.getInt(key);
			} catch (JSONException e) {
			}

			return defaultInt;
		}

		int getRowOf(int index) {
			return index / columns;
		}

		/**
		 * Pack 33 is the one that gets the size slider in showBorderOptions.
		 */
		boolean isBorder() {
			return this.id == 33;
		}

		boolean isBigInstalled() {
			return AppStorage.fileExists(getBigPath());
		}

		boolean isMediumInstalled() {
			return AppStorage.fileExists(getMediumPath());
		}

		/**
		 * These ids need no download in selectPack and never offer an uninstall button.
		 */
		boolean isBuiltIn() {
			return (this.id == 0 || this.id == 14 ||

			this.id == 27 || this.id == 28 ||

			this.id == 33 || this.id == 34 || this.id == 35 || this.id == 36);
		}

		/**
		 * The file names have no extension. "b" holds the big sheet and "m" the medium sheet.
		 */
		String getBigPath() {
			return AppStorage.getPacksDir() + "/pack" + this.id + "b";
		}

		String getMediumPath() {
			return AppStorage.getPacksDir() + "/pack" + this.id + "m";
		}

		String getMediumUrl() {
			return packsBaseUrl + "/pack" + this.id + "m.png";
		}

		String getBigUrl() {
			return packsBaseUrl + "/pack" + this.id + "b.png";
		}

		/**
		 * Rounds up to whole rows. For example, 10 tiles in 3 columns gives 3, and then 4 because
		 * 9 < 10.
		 */
		int getRowCount() {
			int rows = this.tileCount / this.columns;
			if ((this.columns * rows) < this.tileCount) {
				rows++;
			}

			return rows;
		}

		/**
		 * Only the big sheet is removed, and isBigInstalled reads that file.
		 */
		void deleteFiles() {
			AppStorage.deleteFile(getBigPath());
		}
	}

	/**
	 * Stores packsJson and stamps checkDate, which also delays the next network check by a day.
	 */
	public void savePackList() {
		SharedPreferences prefs = activity.getSharedPreferences("PackManager",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("packs", this.packsJson);
		editor.putLong("checkDate", System.currentTimeMillis());
		editor.commit();
	}

	class PackList {
		/**
		 * A raw list, so callers cast each element to Pack.
		 */
		public ArrayList packs = new ArrayList();

		/**
		 * id, name, updated, count and cols are required. size, credits, mono, color, list and
		 * thumb are optional. Any parse error ends the loop, and packs added before it stay in the
		 * list.
		 */
		PackList(String type) {
			try {
				JSONArray packsArr = new JSONArray(packsJson);

				for (int i = 0; i < packsArr.length(); i++) {
					JSONObject packObj = packsArr.getJSONObject(i);
					// Keeps only packs of the requested type.
					if (packObj.getString("type").equals(type)) {
						Pack pack = new Pack();
						this.packs.add(pack);

						pack.id = packObj.getInt("id");
						pack.name = packObj.getString("name");
						pack.lastUpdated = packObj.getInt("updated");
						pack.tileCount = packObj.getInt("count");
						pack.columns = packObj.getInt("cols");
						if (packObj.has("size")) {
							pack.installSize = packObj.getString("size");
						}
						if (packObj.has("credits")) {
							pack.credits = packObj.getString("credits");
						}
						if (packObj.has("mono")) {
							pack.monoFlag = packObj.getInt("mono");
							// Integer.decode accepts decimal, "0x" and "#" forms of the colour.
							if (pack.monoFlag == 1) {
								pack.monoColor = Integer.decode(packObj
										.getString("color"));
							}
						}
						if (packObj.has("list")) {
							pack.itemsJson = packObj.getString("list");
						}
						if (packObj.has("thumb")) {
							pack.thumbIndex = packObj.getInt("thumb");
						}
					}
				}
			} catch (java.lang.Exception e) {
			}
		}

		public int count() {
			return this.packs.size();
		}

		/**
		 * Searches the manager's packList field, so it needs that field set. A missing id gives
		 * null.
		 */
		public Pack findPackById(int packId) {
			for (int i = 0; i < packList.count(); i++) {
				Pack item = (Pack) packList.packs.get(i);
				if (item.id == packId) {
					return item;
				}
			}

			return null;
		}
	}

	/**
	 * Posting the scroll defers it until the current UI work finishes, which gives newly shown
	 * views a chance to get their position.
	 */
	void scrollToPackHorizontal(final Pack pack) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				final HorizontalScrollView scrollView = activity
						.findViewById(R.id.loPacksScrollView);
				scrollView.smoothScrollTo(pack.itemView.getLeft(), 0);
			}
		});
	}

	void scrollToPackVertical(final Pack pack) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				final ScrollView scrollView = (ScrollView) dialog
						.findViewById(R.id.loPacksScrollView);
				scrollView.smoothScrollTo(0, pack.itemView.getTop());
			}
		});
	}

	/**
	 * Passing -1 picks the type's default pack and tile (0, 0). For non-border types a pack whose
	 * big sheet is missing also falls back to the default. Errors and running out of memory leave
	 * whatever was set so far.
	 */
	void applySelection(int packId, int row, int col) {
		try {
			if (packId == -1) {
				if (packType.equals("overlays")) {
					selectedPackId = 14;
				} else if (packType.equals("brushes")) {
					selectedPackId = 27;
				} else if (packType.equals("borders")) {
					selectedPackId = 33;
				} else {
					selectedPackId = 0;
				}

				this.row = 0;
				this.col = 0;
			} else {
				selectedPackId = packId;
				this.row = row;
				this.col = col;
			}

			// Borders are rendered from their options, so no preview bitmap is decoded here.
			if (!packType.equals("borders")) {
				Pack selectedPack = getSelectedPack();
				if (selectedPack.isBigInstalled()) {
					this.previewBitmap = getPackBitmap(selectedPack, this.row,
							this.col, 1);
				} else {
					applySelection(-1, 0, 0);
				}
			}
		} catch (java.lang.Exception e) {
		} catch (OutOfMemoryError e) {
		}
	}

	/**
	 * Returns null when selectedPackId is not among this type's packs.
	 */
	public Pack getSelectedPack() {
		return this.packList.findPackById(selectedPackId);
	}

	/**
	 * which is 1, 2 or anything else for the third colour. It decides both the field that is
	 * edited and the swatch that is repainted.
	 */
	void pickColor(final int which) {
		int color = (which == 1 ? color1 : which == 2 ? color2 : color3);

		AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, color,
				new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog colorDialog, int color) {
						if (which == 1) {
							color1 = color;
						} else if (which == 2) {
							color2 = color;
						} else {
							color3 = color;
						}

						ImageView imageView = (which == 1 ? colorView1
								: which == 2 ? colorView2 : colorView3);

						setColorSwatch(imageView, color);

						activity.refreshBorder();
					}

					@Override
					public void onCancel(AmbilWarnaDialog ambilWarnaDialog) {
					}
				});
		dialog.show();
	}

	/**
	 * Replaces the activity's sub-options with controls for the border tile at index. Mono and
	 * built-in tiles get colour swatches, with a size slider for pack 33, and all others get a hue
	 * slider. JSON errors leave the options that were added so far.
	 */
	void showBorderOptions(Pack pack, int index) {
		LayoutInflater inflater = LayoutInflater.from(activity);

		LinearLayout mainView = activity
				.findViewById(R.id.packs_container);

		LinearLayout loList = (LinearLayout) mainView
				.findViewById(R.id.subOptions);
		loList.removeAllViews();

		try {
			boolean isMono = false;
			boolean isBuiltIn = pack.isBuiltIn();
			JSONObject itemObj = null;

			// Only downloaded packs carry per-tile JSON. Built-in packs keep itemObj null.
			if (!isBuiltIn) {
				itemObj = new JSONObject(pack.getTileDataAt(index));
				if (itemObj.has("mono")) {
					isMono = itemObj.getInt("mono") == 1;
				}
			}

			if (isMono || isBuiltIn) {
				loList.addView(inflater.inflate(
						R.layout.packs__border_options, null, false));

				colorView1 = (ImageView) loList.findViewById(R.id.ivColor);
				colorView2 = (ImageView) loList.findViewById(R.id.ivColor2);
				colorView3 = (ImageView) loList.findViewById(R.id.ivColor3);
				// Cleared before the built-in or mono colours are applied, so colours from an
				// earlier tile do not carry over.
				color1 = Color.TRANSPARENT;
				color2 = Color.TRANSPARENT;
				color3 = Color.TRANSPARENT;

				// Runs before the swatches are drawn and before the transparency checks below, so
				// any colours it assigns show and decide which swatches appear.
				if (isBuiltIn) {
					BorderPainter.applyBorderColors(this, pack.getTileIdAt(index));
				}

				if (isMono) {
					color1 = Integer.decode(itemObj.getString("color"));
				}

				setColorSwatch(colorView1, color1);
				colorView1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pickColor(1);
					}
				});

				setColorSwatch(colorView2, color2);
				colorView2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pickColor(2);
					}
				});

				setColorSwatch(colorView3, color3);
				colorView3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pickColor(3);
					}
				});

				// A colour slot still transparent at this point has its swatch frame hidden.
				if (color2 == Color.TRANSPARENT) {
					loList.findViewById(R.id.flColor2).setVisibility(View.GONE);
				}
				if (color3 == Color.TRANSPARENT) {
					loList.findViewById(R.id.flColor3).setVisibility(View.GONE);
				}

				// Slider
				if (pack.isBorder()) {
					// The size starts at 10 and the slider ranges from 1 to 50.
					brushSize = 10;
					sizeSlider = new SliderBar(loList, activity.screenWidth, activity.getSliderTextSize(),
							activity.getString(R.string.size), 1, 50, brushSize) {
						@Override
						void onValueChanged() {
							brushSize = sizeSlider.value;

							// Skips the request while a render is already running, so dragging
							// does not queue up renders.
							if (!activity.isRendering) {
								activity.requestRender(2);
							}
						}

						@Override
						void onValueCommitted() {

						}
					};
				}
			} else {
				// Non-mono downloaded tiles get a hue slider starting at 0.
				hue = 0;
				hueSlider = new SliderBar(loList, activity.screenWidth, activity.getSliderTextSize(),
						activity.getString(R.string.hue), -180, 180, hue) {
					@Override
					void onValueChanged() {
						hue = hueSlider.value;

						Pack pack = packList.findPackById(selectedPackId);

						// Renders from the cached preview at sample size 2 onto a fresh copy of
						// the picture. Committing clears the cache, so the next edit decodes again.
						renderPack(true, null, pack, PackManager.this.row, PackManager.this.col, 2,
								activity.resetWorkingBitmap(), 0x00000000, hue);

						activity.superImageView.invalidate();
					}

					@Override
					void onValueCommitted() {
						previewBitmap = null;
					}
				};
			}

			// Attach Credits
			TextView creditsView = (TextView) mainView
					.findViewById(R.id.loCredits);
			// Hidden unless the tile's JSON carries credits. Built-in tiles have none.
			creditsView.setVisibility(View.GONE);
			if (itemObj != null && itemObj.has("credits")) {
				creditsView.setVisibility(View.VISIBLE);
				creditsView.setText(itemObj.getString("credits"));
			}
		} catch (JSONException e) {
		}
	}
}
