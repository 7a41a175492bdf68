/*
 * Displays a grid of album thumbnails for the URL passed in the launching intent, taken either
 * from a local collection folder or from a remote source that is cached to disk. showAlbums
 * fetches the album list through Protocals and decodes thumbnails already on disk into the
 * parallel lists mDataImg and mDataAlbumName, which back MyAdapter. For missing thumbnails it
 * starts at most three background downloads and queues the rest in mDataAlbumProc. Each finished
 * download posts NOTIFY_DATA to MyHandler, which adds the thumbnail on the UI thread and starts
 * the next queued album, so downloads run as a chain. Tapping a thumbnail opens ImgActivity, and
 * an OK result from it closes this screen as well.
 */
package wall.bt.wp.P114;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xl.util.BookMarkUtil;
import com.xl.util.FileUtil;
import com.xl.util.GenUtil;
import com.xl.util.MultiDownloadNew;
import com.xl.util.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import wall.bt.wp.P114.Protocals.Album;

public class GridActivity extends BaseImgActivity {

	private static final String TAG = "SortByViews";

	private static boolean bPageInterrupt;

	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	/**
	 * Shared with the polling threads started by QueryImgTask, which keep polling only while this
	 * is true. showAlbums and a thumbnail tap clear it, so running pollers stop and post
	 * DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private volatile boolean bIndownload = false;

	private TextView mDownloadPercent;

	private GridView mGridView;

	/**
	 * Holds decoded Bitmaps position-aligned with mDataAlbumName. Both lists are always appended
	 * together, and the adapter reads this one by position. A null from BitmapFactory.decodeFile
	 * is still added, which keeps the two lists aligned.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList();
	private List<Album> mDataAlbum = new ArrayList();
	/**
	 * Albums waiting for download, taken from the front one at a time each time NOTIFY_DATA is
	 * handled.
	 */
	private List<Album> mDataAlbumProc = new ArrayList();
	/**
	 * Holds two entries: the root (first) and the current URL (last). getRelativePath derives the
	 * sub-path from their difference.
	 */
	private List<String> mDataURLList = new ArrayList();

	private ProgressDialog dialog;

	/**
	 * Static and set by initData to the cache folder on external storage, or under /data when no
	 * card is mounted.
	 */
	private static String mPath;
	private static final int NumPerPage = 100;
	private MyAdapter mAdapter;
	private String strRelativePath = "";

	private String strWebImgRootURL = "";
	/**
	 * Kept unchanged so that onResume reloads the album the screen was opened with.
	 */
	private String strWebImgRootURLOriginal = "";

	/**
	 * False at first, so the onResume that follows onCreate does not load the albums a second
	 * time.
	 */
	private Boolean bResume = false;
	private String strBookMark = "";

	private Boolean bLocal = false;

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	private static final int DIALOG_ADDFAVORITE = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fullScreen();
		this.setContentView(R.layout.grid);
		
		this.initView();
		this.initData();

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must be present and carry "url"; bookmark may be null, which the save menu
		// treats as nothing to save.
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		this.strBookMark = bundle.getString("bookmark");

		this.showAlbums(this.strWebImgRootURL);
	}

	private void showAlbums(String strURL) {
		this.mDataAlbum.clear();
		this.mDataAlbumName.clear();
		this.mDataAlbumProc.clear();
		this.clearImg();
		bIndownload = false;
		mDataURLList.clear();
		
		// A URL containing the collection folder path switches the screen to local mode. In that
		// mode thumbnails are read straight from the collection folder and are never downloaded.
		if(this.strWebImgRootURL.indexOf(Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/"
                : "/data/PopImg/mycollection/")>-1){
			this.bLocal=true;
			mDataURLList.add(Environment.getExternalStorageState()
					.equals(android.os.Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/"
                    : "/data/PopImg/mycollection/");
		}else mDataURLList.add(MainActivity.strWebImgRootURLA);
		mDataURLList.add(this.strWebImgRootURL);
		
		// Called after clearing so the grid empties before the new albums are added.
		this.mAdapter.notifyDataSetChanged();
		
		// Runs on the calling UI thread. The returned list replaces mDataAlbum, so getAlbum and
		// GetImagePathByName see only the current album set.
		mDataAlbum = Protocals.getInstance().getCategories(strURL,MainActivity.strWebImgRootURLA,
				Environment.getExternalStorageState()
						.equals(android.os.Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/cache/"
						: "/data/PopImg/cache/");
		
		GenUtil.systemPrintln("------------> mDataAlbum.size() = "
				+ mDataAlbum.size());
		
		GenUtil.systemPrintln("------------> mDataImg.size()begin = "
				+ mDataImg.size());

		if (mDataAlbum.size() == 0) {
			String msgTitle = this.getResources().getString(
					R.string.txt_wifi_none_title);
			String msgString = this.getResources().getString(
					R.string.txt_no_wifi_data);

			// With no albums, an alert is shown whose OK button finishes the activity.
			this.showInfoNoWifi(msgTitle, msgString);
		} else {
			WifiUtil mWifiUtil = new WifiUtil(this);
			Boolean bConn = mWifiUtil.wifiConnect();

			// This only posts SHOW_DIALOG. MyHandler handles it after showAlbums returns, in order
			// with the DISMISS_DIALOG posted further down.
			mHandler.showMyDialog();

			GenUtil.systemPrintln("getRelativePath = "
					+ getRelativePath(this.mDataURLList));

			this.strRelativePath = getRelativePath(this.mDataURLList);

			int iTask = 0;
			// Only the first 51 albums are considered. For example, 80 albums gives 51 checks,
			// while 20 albums lowers iMax to 20.
			int iMax = 51;
			int iDataCount = 0;
			if (mDataAlbum.size() < iMax) {
				iMax = mDataAlbum.size();
			}
			
			for (int iIndex = 0; iIndex < iMax; iIndex++) {
				Album album = mDataAlbum.get(iIndex);
				if (album != null) {
					Object[] arrObjects = getObjectList(album);

					String strLocalImgPath = (String) arrObjects[1];

					String strBaseFolder = this.bLocal ? (Environment.getExternalStorageState()
							.equals(android.os.Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/"
							: "/data/PopImg/mycollection/") : mPath;
					// Skips any album whose target path resolves outside the base folder, such as
					// a name containing "../", so nothing is read or written elsewhere.
					if (!isInFolder(strBaseFolder, strLocalImgPath)) {
						continue;
					}

					// A thumbnail already on disk is shown at once. In remote mode only the name
					// is passed, because addAdapterData rebuilds the same path that getObjectList
					// put in slot 1.
					if (FileUtil.fileExist(strLocalImgPath)) {
						iDataCount++;
						if(this.bLocal){
							addAdapterDataLocal(strLocalImgPath);
						}else addAdapterData(album.name);
					} else {
						 // Counted even when queued, so iDataCount covers both shown and scheduled
						 // albums.
						 if(!this.bLocal && bConn) {
							iDataCount++;
							// start at most three downloads now, queue the rest
							if (iTask <= 2) {
								try {
									// Sleeps the UI thread 300 ms before each of the first three
									// task starts.
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								bIndownload = true;
								new QueryImgTask().execute(arrObjects);
								iTask++;
							} else {
								// Started later from MyHandler once an earlier download reports
								// NOTIFY_DATA.
								this.mDataAlbumProc.add(album);
							}
						}
					}
				}
			}

			mHandler.dismissMyDialog();

			GenUtil.systemPrintln("------------> mDataImg.size() = "
					+ mDataImg.size());

			// The toast appears only when no album was shown or scheduled, for example when none
			// is on disk and wifi is off.
			if (iDataCount == 0) {
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Builds the argument array for QueryImgTask: slot 0 is the source URL, slot 1 the local
	 * target path, slot 2 the download thread count as a string, and slot 3 the album name that
	 * comes back in NOTIFY_DATA. In local mode only slot 1 is filled and the rest are empty
	 * strings.
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		if(!this.bLocal){
			arrObjects[0] = this.strWebImgRootURL + album.name;
			arrObjects[1] = mPath + this.strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}else{
			arrObjects[0] ="";
			arrObjects[1] =(Environment.getExternalStorageState()
					.equals(android.os.Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/"
	                    : "/data/PopImg/mycollection/") + this.strRelativePath + album.name;
			arrObjects[2] ="";
			arrObjects[3] ="";
		}
		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}

	private boolean isInFolder(String strFolder, String strPath) {
		try {
			// Canonical paths resolve ".." and links. The trailing separator stops "/x/cache" from
			// matching a path such as "/x/cache2/a". An IOException yields false, so that album is
			// skipped.
			String strBase = new File(strFolder).getCanonicalPath() + File.separator;
			return new File(strPath).getCanonicalPath().startsWith(strBase);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearImg(){
		this.mDataImg.clear();
	}
	
	private String getRelativePath(List<String> mURLList) {
		String s = "";
		
		if (mURLList.size() <= 1){
			s = "";
		}else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			s = strLast.substring(strFirst.length());
		}

		return s;
	}

	private void initData() {
		dialog = new ProgressDialog(this);
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) { // 判断sd卡是否存在
			mPath = "/sdcard/PopImg/cache/";
		} else {
			mPath = "/data/PopImg/cache/";
		}
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mDownloadPercent = (TextView) findViewById(R.id.download_percent);
		mGridView = (GridView) findViewById(R.id.grid);

		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		// The tapped name must contain "sm_", and the text after it is passed on. For example,
		// "sm_beach.jpg" sends "beach.jpg". Taps on names without the prefix do nothing. Clearing
		// bIndownload first makes any pending pollers stop.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				GenUtil.systemPrintln("position = " + position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0) {
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);

					intent.setClass(GridActivity.this, ImgActivity.class);
					// Request code 0 is the one onActivityResult checks.
					startActivityForResult(intent, 0);
				}
			}

		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// Returning true consumes the long press, so it is not also delivered as a click.
			public boolean onItemLongClick(AdapterView parent, View v,
					int position, long id) {

				return true;
			}
		});
	}

	/**
	 * Returns the first album whose name matches exactly, or null when none does.
	 */
	public Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}

		return null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity before the superclass handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		GenUtil.systemPrintln("requestCode = " + requestCode);
		GenUtil.systemPrintln("resultCode = " + resultCode);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// OK from ImgActivity is passed to this activity's caller and closes this screen. Any
			// other result leaves the grid open.
			case Activity.RESULT_OK:
				Intent intentA = new Intent();
				this.setResult(Activity.RESULT_OK, intentA);
				this.finish();
				break;
			}
		}

	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		// Returns null for an index outside the list, so the adapter shows an empty cell rather
		// than failing.
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap) mDataImg
				.get(iIndex) : null;
	}

	/**
	 * Returns the album's image field, or "" when no album has that name.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < this.mDataAlbum.size(); i++) {
			Album album = this.mDataAlbum.get(i);
			if (album.name.equals(strImgName))
				return album.image;
		}
		return "";
	}

	private void addAdapterData(String strImgName) {
		this.mDataAlbumName.add(strImgName);
		// Same path layout as slot 1 in getObjectList, so a finished download is read from where
		// it was written.
		String strImgPath = mPath + this.strRelativePath + strImgName;
		
		GenUtil.systemPrintln("strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		this.mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Local entries store the full path as their name. The click handler therefore looks for "sm_"
	 * anywhere in that path.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		this.mDataAlbumName.add(strImgPath);
		
		GenUtil.systemPrintln("strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		this.mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.grid_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.savegrid:
			String msgString = "";
			
			// A null or empty bookmark shows the "already saved" message without writing anything.
			if (this.strBookMark == null || this.strBookMark.equals(""))
				msgString = this.getResources().getString(
						R.string.txt_album_save_exist);
			else {
				if (this.setBookMark()) {
					msgString = this.getResources().getString(
							R.string.txt_album_save);
				} else {
					msgString = this.getResources().getString(
							R.string.txt_album_save_exist);
				}
			}

			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();

			break;
		default:
		}

		// Always reports the item as handled, including ids other than savegrid.
		return true;
	}

	public boolean setBookMark() {
		// Bookmarks are kept in bookmark.xml inside the collection folder, on external storage
		// when it is mounted.
		BookMarkUtil bUtil = new BookMarkUtil(Environment
				.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/bookmark.xml"
				: "/data/PopImg/mycollection/bookmark.xml", "bookmark");
		return bUtil.add(this.strBookMark);
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(this.getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).show();
	}

	/**
	 * doInBackground returns as soon as the download and its poller thread are started. Completion
	 * is reported through mHandler by the poller, not through this task's own result.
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

		protected void onPostExecute(final String strtxt) {
			mHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		/**
		 * SHOW_DIALOG ignores obj.
		 */
		protected void onProgressUpdate(final int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			mHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP = (Environment.getExternalStorageState()
					.equals(android.os.Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/"
					: "/data/PopImg/")
					+ "tmp/";

			// Slot 2 must be a numeric string; getObjectList always puts "1" there in remote mode.
			int startThread = Integer.parseInt((String) arrParams[2]);

			System.out.println(arrParams[0]);
			System.out.println(arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);

			multiDownload.start();

			// poll the download until it finishes or is interrupted
			final Thread tdDownload = new Thread(new Runnable() {
				public void run() {

					long lastdata = 0;
					// Polls every 200 ms, until the download ends or fails, and posts
					// SHOW_PROGRESSBAR with the percent as text. MyHandler has no case for it, nor
					// for the -1 sent on interrupt, so both end in default.
					while (multiDownload.getPercntInt() < 100 && !multiDownload.isFailed()
							&& bIndownload) {
						try {
							Thread.sleep(200);

							long currData = multiDownload
									.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}

							final Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							mHandler.sendMessage(m);
						} catch (InterruptedException e) {
							final Message m = new Message();
							m.what = -1;
							mHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					// A download at exactly 100 percent, or a failed one, that is still active
					// posts NOTIFY_DATA with the album name: a failed thumbnail shows as an empty
					// cell and its slot passes to the next queued album. A stopped one posts
					// DISMISS_DIALOG, which only dismisses the dialog.
					if ((multiDownload.getPercntInt() == 100 || multiDownload.isFailed())
							&& bIndownload) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else {
						m.what = MyHandler.DISMISS_DIALOG;
					}

					mHandler.sendMessage(m);
				}
			});

			tdDownload.start();

			return true;
		}
	}

	class AlbumInfo {
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}

	/**
	 * Created on the UI thread with the no-argument Handler constructor, so every message runs
	 * there. This serializes all changes to the adapter lists and the queue.
	 */
	private MyHandler mHandler = new MyHandler();

	class MyHandler extends Handler {
		private static final String INFO = "info";

		private static final String REMOTE_VERSION = "remote_version";
		private static final int DISMISS_DIALOG = 7;
		private static final int NOTIFY_DATA = 1;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_MSG = 8;

		public void handleMessage(final Message message) {

			switch (message.what) {
			// One finished download adds one thumbnail and starts at most one queued album,
			// keeping about three downloads in flight.
			case NOTIFY_DATA:

				if (dialog != null) {
					dialog.dismiss();
				}
				String strImgName = (String) message.obj;
				addAdapterData(strImgName);

				if (mDataAlbumProc.size() > 0) {
					QueryImgTask qit = new QueryImgTask();
					Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				break;

			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}

				break;
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;

			case SHOW_MSG:
				// Shows the text stored under INFO in the message data. Both buttons only close
				// the dialog.
				final Bundle bundle = message.getData();
				if (bundle != null) {

					final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {

								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							}).show();

				}
			default:
				break;
			}

			super.handleMessage(message);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			final Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

	}

	class MyAdapter extends BaseAdapter {

		public MyAdapter() {

		}

		/**
		 * The grid size follows mDataImg, so a name without a bitmap never gets a cell.
		 */
		public int getCount() {
			return getSize();
		}

		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a cell only when no recycled view is offered and keeps the ImageView in a
			// ViewHolder tag to avoid repeated lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(
						R.layout.grid_img, null);
				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.grid_img);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			return convertView;
		}

	}

	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");

		// Every resume after the first reloads the grid from the original URL, for example after
		// returning from ImgActivity with a non-OK result.
		if (this.bResume)
			this.showAlbums(this.strWebImgRootURLOriginal);
		else
			this.bResume = true;

		super.onResume();
	}
}
