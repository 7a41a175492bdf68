/*
 * Shows one image at a time from an album list, stepping forward and back, and loads each
 * full-size picture from a local file or downloads it over Wi-Fi first. initData reads the album
 * name, start position and base URL from the launching intent, builds the album list, and calls
 * next() to show the first picture. After that, next, prev and viewImg all move one shared index,
 * iImgPos. Downloads run in QueryImgTask plus a polling thread, which report progress and
 * completion only through MyHandler messages, so views are touched on the main thread. The options
 * menu can also build a double-width wallpaper from the current bitmap, save the image, or
 * bookmark the album.
 */
package wall.bt.wp.P114;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.xl.util.BookMarkUtil;
import com.xl.util.FileUtil;
import com.xl.util.GenUtil;
import com.xl.util.MultiDownloadNew;
import com.xl.util.WifiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the album list, the current index and the bitmap on screen as instance state shared by the
 * navigation methods, the download task and the handler.
 */
public class ImgActivity extends BaseImgActivity {

	private static final String TAG = "ImgActivity";
	/**
	 * Screen size thresholds in pixels; isLargeScreen and isNormalScreen test them in both
	 * portrait and landscape order.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int NOTIFY_CHANGED = 0;
	/**
	 * These codes are not the ones MyHandler switches on.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;

	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private TextView txtImgInfo;
	private TextView txtEnlargeLabel;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private boolean bclickable = true;
	/**
	 * Read by the polling thread and by the handler while a download runs; the poll loop and the
	 * percent display continue only while it is true, and viewImg sets it to true before each
	 * download.
	 */
	private volatile boolean bDownloading = true;
	/**
	 * The decoded full-size image now on screen; the double-tap check, the wallpaper builder and
	 * onActivityResult all read it.
	 */
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp = null;
	private static String mPath;
	private String strFilePath;
	private String strFilename;
	private ProgressDialog progressDialog = null;
	private boolean bDownloadSuccess = true;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<String> mDataURLList = new ArrayList<String>();
	private String strAlbumName;
	/**
	 * Zero-based index into mDataAlbum of the image being shown; it starts one below the requested
	 * position so that the first next() call lands on it.
	 */
	private int iImgPos;
	private String strImgUrl;
	private int iFileSize;
	private int iDownloadSize;
	private int iAlbumnum;
	private String strPath;
	private String strRelativePath = "";
	/**
	 * True when the base URL lies inside the collection folder; images are then read from disk and
	 * no download URL is built.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	/**
	 * Local path of the image viewImg last showed, handed to the large-image viewer on double tap.
	 */
	private String strLocalFileNow = "";

	private GestureDetector mGestureDetector;
	View.OnClickListener mOnClickListener;

	private AdView mAdView;
	private static final int REQUEST_SAVE = 1;
	private static final int BUFFERSIZE = 1024;

	/**
	 * Created during field initialisation, which runs on the main thread, so its messages are
	 * processed there and may update views even when worker threads send them.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);
		initView();
		initData();
	}

	/**
	 * Ends the watcher of a download still running; the download itself finishes into the cache.
	 */
	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * Returns the part of the last entry that follows the first entry's length, that is, the
	 * subpath under the root. For example, "/sdcard/PopImg/mycollection/" and
	 * "/sdcard/PopImg/mycollection/cats/" give "cats/". With fewer than two entries it returns "".
	 * The first entry is expected to be a prefix of the last; a last entry shorter than the first
	 * makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRL = "";
		if (mURLList.size() > 1) {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			strRL = strLast.substring(strFirst.length());
		}
		return strRL;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		txtProgress.setText("0%");
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets up double-tap handling, reads the intent extras, picks local or remote mode, loads the
	 * album list and shows the first image; strLocalRoot is fixed here for the activity's
	 * lifetime.
	 */
	private void initData() {

		// The listener reads mGestureDetector only when a touch arrives, so assigning the detector
		// just below is fine: both run in onCreate before any touch can be delivered.
		imgView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		mGestureDetector = new GestureDetector(

		new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				Log.d(TAG, "Long Press event");
			}

			// Returning true from onDown lets the detector keep receiving the rest of the gesture,
			// which it needs to recognise a double tap.
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				Log.d(TAG, "Double Tap event");
				// No image is shown yet while the first download is running
				if (mBitmap != null && mBitmap.getWidth() > 900) {
					// The 900-pixel threshold matches setLabel, so the enlarge hint and the
					// double-tap viewer apply to the same images.
					ShowOriginalImg();
				}
				return true;
			}

		});

		Intent intent = getIntent();
		// A local that shadows the field. The field is set one lower so that next() can increment
		// it: for image_pos 3 the field becomes 2, and next() then shows index 3 if the album has
		// at least five entries.
		int iImgPos;

		strAlbumName = intent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);
		iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		// The base URL counts as local when it contains the collection folder for the current
		// storage state, which is the card path when mounted and the /data path otherwise. That
		// root becomes the first entry of mDataURLList so getRelativePath yields the subfolder.
		// Remote URLs use the web root instead and are cached under the cache folder.
		if (strImgUrl.indexOf(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/"
				: "/data/PopImg/mycollection/") > -1) {
			bLocal = true;
			strLocalRoot = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/"
					: "/data/PopImg/mycollection/";
			mDataURLList.add(Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/"
					: "/data/PopImg/mycollection/");
		} else {
			strLocalRoot = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/cache/"
					: "/data/PopImg/cache/";
			mDataURLList.add(MainActivity.strWebImgRootURLA);
		}
		mDataURLList.add(strImgUrl);
		// mDataURLList holds exactly the root and strImgUrl here, so the relative path is
		// strImgUrl with the root stripped; local and cached files both live under strLocalRoot
		// plus this subpath.
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

		strFilename = strAlbumName;
		String strWebImgRootURL = MainActivity.strWebImgRootURLA;
		// The album list comes from Protocals, given the base URL, the web root and the cache
		// folder; its size bounds next().
		mDataAlbum = Protocals.getInstance().getCategories(
				strImgUrl,
				strWebImgRootURL,
				Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/cache/"
						: "/data/PopImg/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/PopImg/cache/";
		} else {
			mPath = "/data/PopImg/cache/";
		}
		// Shows the requested image, since iImgPos starts one below it; if the request is at or
		// past the last index, it opens the last-image dialog instead.
		next();
	}

	/**
	 * Binds the views, wires the buttons to prev and next, then adds an ad banner to the ad layout
	 * and loads it; clicking the banner hides it.
	 */
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev);
		btnNext = (ImageButton) findViewById(R.id.next);
		txtImgInfo = (TextView) findViewById(R.id.txt_image_info);
		txtEnlargeLabel = (TextView) findViewById(R.id.txt_warning_enlarge);
		txtEnlargeLabel.setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");

		btnPrev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				prev();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				next();
			}
		});

		imgView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		// Create the adView
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		// Add the adView to it
		layout.addView(mAdView);
		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest();
		mAdView.loadAd(request);
		mAdView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAdView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Hides the previous button at index 0. prev() does no bounds check of its own, so this is
	 * what keeps the index from going negative. The next button stays visible because next()
	 * handles the end itself.
	 */
	private void reajustbtn() {
		if (iImgPos > 0) {
			btnPrev.setVisibility(View.VISIBLE);
		} else {
			btnPrev.setVisibility(View.GONE);
		}
		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);

	}

	/**
	 * Advances only while a later album exists; at the last index it leaves iImgPos unchanged and
	 * offers to leave through goMoreImg.
	 */
	private void next() {

		if (iImgPos < iAlbumnum - 1)
			iImgPos++;
		else {
			goMoreImg();
			return;
		}

		viewImg(iImgPos);

	}

	/**
	 * Always indexes mDataAlbum with the field iImgPos, and iPos only feeds the counter text;
	 * every caller passes iImgPos, so the two agree.
	 */
	public void viewImg(int iPos) {

		WifiUtil wifiUtil = new WifiUtil(this);
		Boolean bConn;
		// Downloads start only over Wi-Fi; images already on disk are shown regardless.
		bConn = wifiUtil.wifiConnect();

		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];

		// One-based counter: index 0 of 12 albums shows "1/12".
		String strImgInfo = (iPos + 1) + "/" + mDataAlbum.size();
		txtImgInfo.setText(strImgInfo);
		strLocalFileNow = strLocalFile;
		// Cached file: decode it and show it at once with a fade-in, and hide any progress bar
		// left by an earlier download.
		if (FileUtil.fileExist(strLocalFile)) {

			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			imgView.setImageBitmap(mBitmap);

			setLabel(mBitmap);
			Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.fade_in);
			imgView.startAnimation(myFadeInAnimation);

			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

		} else {
			// Not cached: with Wi-Fi, show the bar and hand the getObjectList array to
			// QueryImgTask; without it, or for a local album, which has no URL, hide the bar
			// and show the no-data toast.
			if (bConn && !bLocal) {
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(this.getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		reajustbtn();
	}

	/**
	 * Shows the enlarge hint only for bitmaps wider than 900 pixels, the same test onDoubleTap
	 * uses before it opens the large viewer.
	 */
	private void setLabel(Bitmap mBitmap) {
		if (mBitmap.getWidth() > 900) {
			txtEnlargeLabel.setVisibility(View.VISIBLE);
			String strEnlargeLabel = this.getResources().getString(
					R.string.txt_enlarge_title);
			txtEnlargeLabel.setText(strEnlargeLabel);
		} else {
			txtEnlargeLabel.setVisibility(View.GONE);
		}

	}

	/**
	 * No lower bound check here; reajustbtn hides the button at index 0.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Packs the task arguments: [0] the download URL, [1] the local file path, [2] the thread
	 * count as text, [3] the album name. Local albums get empty strings in every slot but [1]. The
	 * full-size name drops "sm_" from the album name, so "sm_01.jpg" becomes "01.jpg"; replace
	 * removes every occurrence, not just a prefix.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");

		if (bLocal) {

			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";

		} else {

			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);

		return arrObjects;
	}

	/**
	 * A raw-typed task whose doInBackground either reports a file that already exists or starts a
	 * multi-part download and a thread that watches it; all results reach the UI through myHandler
	 * messages.
	 */
	class QueryImgTask extends AsyncTask {
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = String.valueOf(iPercent) + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			// A file that appeared after viewImg checked is shown directly: NOTIFY_DATA carries
			// its path for decoding, and then the bar is hidden.
			File f = new File((String) arrParams[1]);
			if (f.exists()) {
				Message m = new Message();
				m.obj = arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;

			} else {
				GenUtil.systemPrint("In downloading...");
				// Partial downloads go into a tmp folder under PopImg, on the same storage choice
				// used elsewhere.
				String bookFolderTMP = Environment
						.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/"
						: "/data/PopImg/";
				bookFolderTMP = bookFolderTMP + "tmp/";

				// The thread count arrives as text in slot [2], which is "1" for remote albums.
				int startThread = Integer.parseInt((String) arrParams[2]);

				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);

				// Starts the download and does not wait. The task finishes right after starting
				// the watcher thread, while the download runs on.
				multiDownload.start();
				// Polls the download and reports its progress to the handler
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {

						long lastdata = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Every 200 ms the watcher sends the percent with SHOW_DOWNLOAD_PERCENT. It
						// stops when the download reports 100, fails, or bDownloading turns false.
						while (multiDownload.getPercntInt() < 100 && !multiDownload.isFailed()
								&& bDownloading) {
							try {
								Thread.sleep(200);
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}

								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);

							} catch (InterruptedException e) {
								Message m1 = new Message();
								// Code -1 matches no case in handleMessage, so an interrupted
								// sleep only skips that tick and the loop carries on.
								m1.what = -1;
								myHandler.sendMessage(m1);
							}
						}

						Message m = new Message();
						// Only a completed download, with downloading still enabled, sends the
						// file path for display; otherwise the progress bar is just hidden.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				return true;
			}
		}
	}

	/**
	 * Runs on the main thread and maps message codes to view updates. Senders must use these
	 * codes, not the outer class's codes with similar names and different values.
	 */
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		/**
		 * Sends NOTIFY_DATA with no path in obj.
		 */
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj must be the local file path. The bitmap is decoded from it, shown and
			// labelled, and then the bar is hidden; a download of an image the user has left
			// is ignored.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				if (!strLocalFileNow.equals(strImgName)) {
					break;
				}
				GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
				imgView.setImageBitmap(mBitmap);

				setLabel(mBitmap);
				dismissProgress();
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			// Ignored once bDownloading is false, so a late percent cannot overwrite the text.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading) {
					String strPercent = (String) msg.obj;
					txtProgress.setText(strPercent);
				}
				break;
			// Expects the text under the "info" key of the message data; both buttons only close
			// the dialog.
			case SHOW_MSG:

				Bundle bundle2 = msg.getData();
				if (bundle2 != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);

					alertBuilder = alertBuilder
							.setMessage(bundle2.getString(INFO));

					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * For REQUEST_SAVE with RESULT_OK, the directory comes from the M_DIR extra; otherwise strDir
	 * stays empty and only the file name is used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String strDir = "";

		// 判斷返回的resultCode是否为RESULT_OK
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			// 取出存储路径
			strDir = data.getStringExtra("M_DIR");
		}

		try {

			// Writes only when both strFilename and strFilePath are set. The file path is strDir
			// followed directly by the album name, so strDir needs a trailing separator. The
			// bitmap is written as JPEG at quality 100, a broadcast carries the file's URI, and
			// any exception is swallowed.
			if (bDownloadSuccess && (strFilename != null && strFilePath != null)) {
				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream outStream = new FileOutputStream(file);

				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							outStream);
					Intent intent = new Intent("");
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					sendBroadcast(intent);
				}
				outStream.close();

			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly, and the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for every item, handled or not; the save item bookmarks the album and confirms
	 * with a toast.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case R.id.save_singleimage:
			saveImageFun();
			break;
		case R.id.save:
			setBookMark();
			String msgString = this.getResources().getString(
					R.string.txt_album_save);

			Toast toast = Toast.makeText(this.getApplicationContext(),
					msgString, Toast.LENGTH_LONG);
			toast.show();
		}
		return true;
	}

	/**
	 * Appends the bookmark string from the launching intent to bookmark.xml in the collection
	 * folder on the current storage.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(
				Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/bookmark.xml"
						: "/data/PopImg/mycollection/bookmark.xml", "bookmark");

		bUtil.add(strBookMark);
	}

	/**
	 * Passes the current image's local file path, not the bitmap, to FileManagementSaveImage under
	 * "imgpath".
	 */
	public void saveImageFun() {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];

		Intent intent = new Intent(this, FileManagementSaveImage.class);
		Bundle bundle = new Bundle();
		bundle.putString("imgpath", strLocalFile);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Builds and applies the wallpaper on a worker thread, off the main thread. The indeterminate
	 * dialog is dismissed from that thread whether or not setWallpaper threw. It does nothing until
	 * mBitmap holds the image on screen.
	 */
	public void setWallpaperFun() {
		if (mBitmap == null) {
			return;
		}
		progressDialog = ProgressDialog.show(this, this.getResources()
				.getString(R.string.txt_setWallpaper_title), this
				.getResources().getString(R.string.txt_setWallpaper_body),
				true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mBitmapTmp = combinHImage(mBitmap);
					ImgActivity.this.setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Fits the bitmap to the display with getResizeScale and logs the result's size.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {

		int iHeightImg;
		int iWidthImg;
		Bitmap bitmapTmp = null;

		iHeightImg = bitmap.getHeight();
		iWidthImg = bitmap.getWidth();

		int iWidthPhone;
		int iHeightPhone;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;

		GenUtil.systemPrintln("iWidthImg = " + iWidthImg);
		GenUtil.systemPrintln("iHeightImg = " + iHeightImg);
		GenUtil.systemPrintln("iWidthPhone = " + iWidthPhone);
		GenUtil.systemPrintln("iHeightPhone = " + iHeightPhone);

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);

		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		// Equal sizes mean no scaling is needed, so the original is reused rather than copied.
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {

			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}

		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Keeps the image size if the image already fits. Otherwise it scales by the tighter axis so
	 * both sides fit and the aspect ratio is kept. For example, 1000x800 on a 480x800 display
	 * gives ratios 2.08 and 1.0, so width wins: 480 by 800*480/1000 = 384.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;

		if (iWImg > iWPhone || iHImg > iHPhone) {
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}
		}

		return iSize;

	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);

	}

	public void goMoreImg() {

		new AlertDialog.Builder(this)
				.setTitle(this.getResources().getString(R.string.txt_lastimg_title))
				.setMessage(this.getResources().getString(R.string.txt_lastimg_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						this.getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}
						})
				.setNegativeButton(
						this.getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	/**
	 * False when width and height are under 480 and 800, in either order. For example, 320x480 is
	 * under both limits and so is not large, while 480x854 passes both tests.
	 */
	public boolean isLargeScreen() {
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + localDisplayMetrics.density);
		return !(iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT)
				&& !(iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH);
	}

	/**
	 * The same test against 320 and 480; a 240x320 display fails it.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		return !(iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT)
				&& !(iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH);
	}

	/**
	 * Creates missing parent folders and writes the bitmap as PNG at quality 100, replacing any
	 * earlier contents of the file; a file that cannot be opened is left unwritten.
	 */
	void saveBitmap(Bitmap bm, String strFile)
	{
		File file = new File(strFile);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a wallpaper twice the screen width and one screen high. Images 800 pixels tall or
	 * more are used as they are when MainActivity.bHighRes is set, and otherwise stretched to that
	 * size. Shorter images are laid out on a white canvas in three strips: the whole image in the
	 * middle, its right end to the left and its left end to the right, so the edges wrap around.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		Bitmap bm;
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int ivWidth = iScreenWidth * 2;

		GenUtil.print("newinfo", "combinHImage ivWidth = " + ivWidth);

		if (iImgHeight >= 800) {
			GenUtil.print("newinfo", "MainActivity.bHighRes = " + MainActivity.bHighRes);
			if (MainActivity.bHighRes) {
				bm = bmBackground;
			} else {
				GenUtil.print("newinfo", "ScaleBitmap called");
				bm = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			}
		} else {
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xFFFFFFFF);
			// Large screens first stretch the image to exactly one screen. For 480x800, ivWidth is
			// 960 and fLeft is 240: source x 240..480 fills 0..240, the full 0..480 fills
			// 240..720, and 0..240 fills 720..960. The vertical offset is 0 because fYHeight
			// equals the screen height.
			if (isLargeScreen()) {
				GenUtil.systemPrintln("L");

				float fXWidth;
				float fYHeight;
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;

				float fLeft = (ivWidth - fXWidth) / 2;

				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				GenUtil.systemPrintln("bmScale1");

				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)
						/ 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");

				// Each later strip reuses the rectangles and changes only the edges that differ
				// from the previous draw.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			} else {
				float fXWidth;
				float fYHeight;
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;

				// Below normal size, the middle strip is drawn at 240x320 and centred vertically
				// by (screen height minus 320)/2. The source rectangles here use the unscaled
				// image, so the side strips take its actual pixel columns.
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
					GenUtil.systemPrintln("S ");
				} else {
					GenUtil.systemPrintln("N ");
				}

				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);

				float fLeft = (ivWidth - fXWidth) / 2;

				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)
						/ 2, Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);

				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		return bm;
	}

	/**
	 * Stretches the whole source to exactly iWidth by iHeight without keeping its aspect ratio,
	 * into an RGB_565 bitmap, which has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		GenUtil.print("newinfo", "bmSrc.getWidth() = " + bmSrc.getWidth());
		GenUtil.print("newinfo", "bmSrc.getHeight() = " + bmSrc.getHeight());
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		GenUtil.print("newinfo", "bmScale.getWidth() = " + bmScale.getWidth());
		GenUtil.print("newinfo", "bmScale.getHeight() = " + bmScale.getHeight());
		return bmScale;
	}

	/**
	 * A gesture listener that claims every event, returning true so that a detector using it keeps
	 * tracking the gesture; it performs no action.
	 */
	public class SlideGesture implements GestureDetector.OnGestureListener

	{
		private static final int SLIDE_MIN_DISTANCE = 30;
		private static final int SLIDE_THRESHOLD_VELOCITY = 50;

		public boolean onDown(MotionEvent e) {
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return true;
		}

		public void onLongPress(MotionEvent e) {

		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

	}

	/**
	 * Opens ImgViewLarge with the current local file under "path"; that file exists only once the
	 * image has been cached or downloaded.
	 */
	public void ShowOriginalImg() {
		Bundle bundle = new Bundle();
		bundle.putString("path", strLocalFileNow);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(this, ImgViewLarge.class);
		startActivity(intent);
	}
}
