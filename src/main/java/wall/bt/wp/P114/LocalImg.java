/*
 * Shows the user's bookmarked albums as a paged grid of thumbnails, six per page. showAlbums loads
 * the album list, works out the page count and calls downAlbum. downAlbum rebuilds the adapter
 * lists for the current page: images already on disk are decoded at once, and in remote mode up to
 * three QueryImgTask downloads start while the rest wait in mDataAlbumProc. Background threads
 * report back through MyHandler, which adds the finished thumbnail and starts the next queued
 * download. mDataAlbumName, mDataAlbumNameFull and mDataImg are parallel lists indexed by grid
 * position and must always grow and shrink together.
 */
package wall.bt.wp.P114;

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
import android.util.Log;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.xl.util.BookMarkUtil;
import com.xl.util.FileUtil;
import com.xl.util.GenUtil;
import com.xl.util.MultiDownloadNew;

import java.util.ArrayList;
import java.util.List;

import wall.bt.wp.P114.Protocals.Album;

public class LocalImg extends BaseImgActivity {

	private static final String TAG = "SortByViews";

	private GridView mGridView;

	/**
	 * Set to true once downAlbum starts a download and reset to false on every downAlbum call;
	 * polling threads stop when it turns false, so changing page ends the progress loops of the
	 * previous page.
	 */
	private boolean bIndownload = false;

	/**
	 * Holds Bitmap objects, possibly null when a file could not be decoded, kept at the same index
	 * as the two name lists.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Grid label for each cell; in high-res mode it is the name plus a size suffix.
	 */
	private List<String> mDataAlbumNameFull = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums of the current page waiting for a download slot beyond the first three; consumed from
	 * the head in MyHandler.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Every URL passed to showAlbums is appended and none is removed here; the first entry is the
	 * root that getRelativePath strips.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";

	private MyAdapter mAdapter;

	private ProgressDialog dialog;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;

	private TextView mPageInfo;
	private int mPageIndex = 0;
	private int mPageTotal;
	private ImageButton btnPrev;
	private ImageButton btnNext;

	/**
	 * Page size.
	 */
	private static final int NumPerPage = 6;
	private static String mPath;
	private String strWebImgRootURL = "";

	private static boolean bPageInterrupt = false;

	private static final int DIALOG_ADDFAVORITE = 0;

	/**
	 * Never reassigned in this class, so the bookmark branch is taken in showAlbums, getObjectList
	 * and the path builders.
	 */
	private Boolean bLocal = true;

	/**
	 * Incremented in onCreate, which runs before onResume, so onResume reloads the albums on every
	 * call, including the first.
	 */
	private int iRunCounter = 0;
	/**
	 * Grid position of the long-pressed cell, remembered until the delete dialog is confirmed.
	 */
	private int iDeletePosition = -1;

	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreimg);
		// initData and initView must run before showAlbums, because downAlbum uses mAdapter and
		// the dialog, and updateView uses the buttons and page label.
		initData();
		initView();
		iRunCounter++;

		// The bookmark file sits on external storage when it is mounted and under /data otherwise;
		// the same choice is repeated wherever the file is opened.
		final String strBookMarkURL = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/bookmark.xml"
				: "/data/PopImg/mycollection/bookmark.xml";
		showAlbums(strBookMarkURL);
	}

	@Override
	public void onResume() {
		GenUtil.systemPrintln("-------------- OnResume called !");
		if (iRunCounter > 0) {
			final String strBookMarkURL = Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/bookmark.xml"
					: "/data/PopImg/mycollection/bookmark.xml";
			showAlbums(strBookMarkURL);
		}
		super.onResume();
	}

	/**
	 * Appends the URL, replaces the album list and, when it is empty, switches the main tab to
	 * index 1 instead of drawing a page.
	 */
	private void showAlbums(final String strURL) {
		mDataURLList.add(strURL);
		mDataAlbum.clear();
		if (bLocal) {
			mDataAlbum = getAlbumBookMark(strURL);
		} else {
			mDataAlbum = Protocals.getInstance().getCategories(strURL);
		}
		if (mDataAlbum.size() == 0) {
			MainActivity.tabHost.setCurrentTab(1);
		} else {
			calTotals();
			// Keeps the page index in range after the list shrinks; e.g. 7 albums on page index 1,
			// one deleted, leaves 6 albums and mPageTotal 1, so the index drops to 0.
			if (mPageIndex + 1 > mPageTotal) {
				mPageIndex--;
			}
			downAlbum();
			updateView();
		}
	}

	private void calTotals() {
		// Ceiling division: 13 albums give 13/6 = 2, and since 2*6 != 13 the total becomes 3.
		mPageTotal = mDataAlbum.size() / NumPerPage;
		if (mPageTotal * NumPerPage != mDataAlbum.size()) {
			mPageTotal++;
		}
	}

	/**
	 * Reads the file chosen from the storage state, as onCreate does, not from the strBookMarkLoc
	 * argument.
	 */
	private List<Album> getAlbumBookMark(final String strBookMarkLoc) {
		final List<Album> list = new ArrayList<Album>();
		final BookMarkUtil bUtil = new BookMarkUtil(Environment
				.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/bookmark.xml"
				: "/data/PopImg/mycollection/bookmark.xml", "bookmark");
		final List<String> listBookMark = bUtil.getElementList();
		GenUtil.systemPrintln("Folder.MYBOOKMARK = /sdcard/PopImg/mycollection/bookmark.xml");
		GenUtil.systemPrintln("listBookMark = " + listBookMark.size());
		for (int i = 0; i < listBookMark.size(); i++) {
			// Each bookmark entry is "name|||indexurl|||image"
			final String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			// Entries with fewer than three fields are dropped without notice.
			if (strTmpArray.length >= 3) {
				final Protocals p = new Protocals();
				// Album is an inner class of Protocals, so it needs an enclosing Protocals
				// instance.
				final Album album = p.new Album();
				album.name = strTmpArray[0];
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";
				list.add(album);
			}
		}
		return list;
	}

	/**
	 * Rebuilds the grid for mPageIndex: it clears the lists, takes the slice of mDataAlbum for
	 * this page and either shows each image or arranges its download.
	 */
	private void downAlbum() {
		int iStarts = 0;
		int iEnds = 0;
		int iTask = 0;
		clearImg();
		bIndownload = false;
		mDataAlbumProc.clear();
		// Tells the grid the lists are now empty so no stale cell is drawn while the page refills.
		mAdapter.notifyDataSetChanged();
		// The loading dialog is shown through the handler; DISMISS_DIALOG or the first NOTIFY_DATA
		// closes it.
		myHandler.showMyDialog();

		GenUtil.systemPrintln("getRelativePath = "
				+ getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);

		// Page index 1 with 8 albums gives iStarts 6 and iEnds 11, clamped below to 7, so two
		// cells are built.
		iStarts = mPageIndex * NumPerPage;
		iEnds = iStarts + NumPerPage - 1;
		if (iStarts < mDataAlbum.size()) {
			if (iEnds >= mDataAlbum.size()) {
				iEnds = mDataAlbum.size() - 1;
			}
			GenUtil.systemPrintln("iStarts = " + iStarts);
			GenUtil.systemPrintln("iEnds = " + iEnds);
			Album album;
			for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
				album = mDataAlbum.get(iIndex);

				if (album != null) {
					final Object[] arrObjects = getObjectList(album);
					final String strLocalImgPath = (String) arrObjects[1];
					// Files already on disk always go through addAdapterDataH here, whatever
					// MainActivity.bHighRes says.
					if (FileUtil.fileExist(strLocalImgPath)) {
						addAdapterDataH(album.name);
					} else {
						if (!bLocal) {
							// iTask values 0, 1 and 2 start tasks right away, each after a 300 ms
							// sleep on the calling thread; later albums are queued.
							if (iTask <= 2) {
								try {
									Thread.sleep(300);
								} catch (final InterruptedException e) {
									e.printStackTrace();
								}
								bIndownload = true;
								final QueryImgTask qit = new QueryImgTask();
								qit.execute(arrObjects);
								iTask++;
							} else {
								// Remaining albums are downloaded one by one as earlier tasks finish
								mDataAlbumProc.add(album);
							}
						}
					}
				}
			}
			myHandler.dismissMyDialog();
		}
	}

	/**
	 * Packs what QueryImgTask.doInBackground reads: [0] source URL, [1] local file path, [2]
	 * download thread count as a string, [3] album name returned in the finish message. In local
	 * mode [0] and [1] are the bookmark's indexurl and image.
	 */
	private Object[] getObjectList(final Album album) {
		final Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	/**
	 * Empties all three parallel lists together so grid positions stay aligned.
	 */
	private void clearImg() {
		mDataAlbumName.clear();
		mDataAlbumNameFull.clear();
		mDataImg.clear();
	}

	private String getRelativePath(final List<String> mURLList) {
		final String strInfoPath = "";
		String strFirst = "";
		String strLast = "";
		int truncLength = 0;
		if (mURLList.size() <= 1) {
			return strInfoPath;
		} else {
			strFirst = mURLList.get(0);
			strLast = mURLList.get(mURLList.size() - 1);
			truncLength = strFirst.length();
			return strLast.substring(truncLength);
		}
	}

	/**
	 * For page index 0 of 3, Prev is hidden, Next is shown and the label reads the header text
	 * followed by "1/3".
	 */
	private void updateView() {
		if (mPageIndex <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		if (mPageIndex < mPageTotal - 1) {
			btnNext.setVisibility(View.VISIBLE);
		} else {
			btnNext.setVisibility(View.GONE);
		}

		final StringBuilder sb = new StringBuilder(getResources().getString(
				R.string.page_info_head));
		sb.append(mPageIndex + 1).append("/");
		sb.append(mPageTotal);
		mPageInfo.setText(sb.toString());
	}

	private void initData() {
		// The single ProgressDialog shown and dismissed by MyHandler.
		dialog = new ProgressDialog(this);
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/PopImg/mycollection/";
		} else {
			mPath = "/data/PopImg/mycollection/";
		}
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mDownloadPercent = (TextView) findViewById(R.id.download_percent);

		mGridView = (GridView) findViewById(R.id.album_list);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		btnPrev = (ImageButton) findViewById(R.id.prev);
		btnNext = (ImageButton) findViewById(R.id.next);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		btnPrev.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				// Prev is only visible when mPageIndex > 0 (see updateView), so the index cannot
				// go below zero from this button.
				mPageIndex--;
				downAlbum();
				updateView();
			}

		});
		btnNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				mPageIndex++;
				downAlbum();
				updateView();
			}

		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView parent, final View view,
					final int position, final long id) {
				GenUtil.systemPrintln("position = " + position);
				// The grid position indexes mDataAlbumName, which follows adapter order; getAlbum
				// then matches by name, so with duplicate names the first album wins.
				final Album album = getAlbum(mDataAlbumName.get(position));
				final String strAlbumName = mDataAlbumName.get(position);
				final String strAlbumNameFull = mDataAlbumNameFull.get(position);
				Log.v("ImgActivity", "LocalImg strAlbumName = " + strAlbumName);
				Log.v("ImgActivity", "LocalImg strAlbumNameFull = "
						+ strAlbumNameFull);

				final Object[] arrObjects = getObjectList(album);
				final Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strURLTmp = (String) arrObjects[0];
				// Keeps everything up to and including the last slash: "a/b/c.jpg" becomes "a/b/";
				// with no slash, lastIndexOf gives -1 and the result is "".
				strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/")+1);
				bundle.putString("url", strURLTmp);
				intent.putExtras(bundle);
				intent.setClass(LocalImg.this, GridActivity.class);
				// Request code 0 is handled in onActivityResult.
				LocalImg.this.startActivityForResult(intent, 0);
			}
		});

		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(
							final AdapterView<?> parent, final View view,
							final int position, final long id) {
						// Only the position is stored here; the delete runs after the user
						// confirms in showInfoDelBookMark.
						iDeletePosition = position;
						final String strTitle = getResources().getString(
								R.string.txt_bookmark_title);
						final String strBody = getResources().getString(
								R.string.txt_delbookmark_body);
						showInfoDelBookMark(strTitle, strBody);
						return true;
					}
				});

		// Adds a banner ad to the adlayout container and requests an ad for it.
		final AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
		final LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	public void showInfoDelBookMark(final String msgTitle,
			final String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, final int which) {
								// Confirming triggers the actual removal and the reload of the
								// grid.
								delBookMark();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
							}
						}).show();

	}

	public void delBookMark() {
		final BookMarkUtil bUtil = new BookMarkUtil(Environment
				.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/bookmark.xml"
				: "/data/PopImg/mycollection/bookmark.xml", "bookmark");
		// The pressed cell's album, found by name as a tap finds it, gives its own entry: cells
		// are not shown for missing covers and entries are dropped when malformed, so a grid
		// position is no bookmark index.
		final Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		bUtil.delete(bUtil.getElementList().indexOf(
				album.name + "|||" + album.indexurl + "|||" + album.image));
		final String strBookMarkURL = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/bookmark.xml"
				: "/data/PopImg/mycollection/bookmark.xml";
		// Reloading through showAlbums recomputes page totals and pulls the page index back if the
		// last page emptied.
		showAlbums(strBookMarkURL);
	}

	/**
	 * Linear search by name; returns null when no album matches.
	 */
	public Album getAlbum(final String strAlbumName) {
		Album album = null;
		String strAlbumNameTmp = "";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				break;
			}
		}
		return album;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed and replaced by a quit confirmation; finish runs only if the user
		// presses OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	private Bitmap getElement(final int iIndex) {
		// Bounds-checked, so out-of-range positions give null instead of throwing.
		return ((mDataImg != null) && (iIndex >= 0) && (iIndex < mDataImg
				.size())) ? (Bitmap) mDataImg.get(iIndex) : null;
	}

	/**
	 * Returns "" when no album has that name, which then makes decodeFile fail and store null.
	 */
	private String GetImagePathByName(final String strImgName) {
		String strImgPath = "";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			final Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				strImgPath = album.image;
				break;
			}
		}
		return strImgPath;
	}

	/**
	 * Low-res path: decodes the file at full size and labels the cell with the bare name.
	 */
	private void addAdapterDataL(final String strImgName) {
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal) {
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataAlbumName.add(strImgName);
		mDataAlbumNameFull.add(strImgName);
		// A null bitmap is still added so the three lists keep the same length.
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	private void addAdapterDataH(final String strImgName) {
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal) {
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		String strSize = "\r\n(960X800)";
		GenUtil.systemPrintln("strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		// Narrow images are treated as the small format: a 150-pixel-wide image is scaled to
		// 216x285 and labelled with the second size string; wider ones keep the default label.
		if (pngBM != null && pngBM.getWidth() < 200) {
			pngBM = scale(pngBM, 216, 285);
			strSize = "\r\n(320X480)";
		}
		mDataAlbumName.add(strImgName);
		mDataAlbumNameFull.add(strImgName + strSize);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	private static Bitmap scale(final Bitmap bInimg, final int iStardWidth,
			final int iStardHeight) {
		// The filter flag is false, so scaling uses nearest-neighbour sampling.
		final Bitmap resizeBmp = Bitmap.createScaledBitmap(bInimg,
				iStardWidth, iStardHeight, false);
		return resizeBmp;
	}

	public class LocalAlbum {
		public long addtime;
		public boolean bIcon;
		public String category;
		public String image;
		public String indexfile;
		public String mini;
		public String name;
	}

	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(final int iIndex) {
			return getElement(iIndex);
		}

		public long getItemId(final int position) {
			return position;
		}

		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			// Standard view-holder reuse: a recycled view keeps its ImageView and TextView in its
			// tag, so findViewById runs only for new views.
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(LocalImg.this).inflate(
						R.layout.grid_category, null);
				holder.iv_img_cat = (ImageView) view
						.findViewById(R.id.iv_img_cat);
				holder.tv_txt_cat = (TextView) view
						.findViewById(R.id.tv_txt_cat);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			// Label and image come from the same position in the parallel lists.
			holder.tv_txt_cat.setText(mDataAlbumNameFull.get(position));
			return view;
		}
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		// This item only shows a message; every selected item returns true.
		case R.id.deletealbum:
			final String msgString = getResources().getString(
					R.string.txt_deletealbum_msg);
			final Toast toast = Toast.makeText(getApplicationContext(),
					msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}

	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
							}
						}).show();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("requestCode = " + requestCode);
		GenUtil.systemPrintln("resultCode = " + resultCode);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// A successful return from GridActivity switches the main tab to index 1.
			case RESULT_OK:
				MainActivity.tabHost.setCurrentTab(1);
				break;
			}
			break;
		}
	}

	/**
	 * Created as a field initializer while the activity is built, so its messages run on the main
	 * thread; background threads send here to touch the UI.
	 */
	class MyHandler extends Handler {
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;

		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			final Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		@Override
		public void handleMessage(final Message message) {
			switch (message.what) {
			// message.obj is the album name taken from slot [3] of getObjectList; the thumbnail is
			// added in high- or low-res form according to MainActivity.bHighRes.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				final String strImgName = (String) message.obj;
				if (MainActivity.bHighRes) {
					addAdapterDataH(strImgName);
				} else {
					addAdapterDataL(strImgName);
				}
				// Start the next queued download, if any
				if (mDataAlbumProc.size() > 0) {
					final QueryImgTask qit = new QueryImgTask();
					final Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					// The head is removed only after its task starts, so each queued album is
					// downloaded once and in page order.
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
				// Shows the string stored under INFO in the message data; both buttons only close
				// the dialog.
				final Bundle bundle = message.getData();
				if (bundle != null) {
					final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							LocalImg.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);

					alertBuilder
							.setMessage(bundle.getString(INFO))
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog, final int which) {
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog, final int which) {
										}
									}).show();
				}
				break;
			}
			super.handleMessage(message);
		}

	}

	class AlbumInfo {
		int tag = -1;
		Bitmap mThumbnail;
		Album mAlbum;

		public AlbumInfo() {

		}

	}

	/**
	 * Raw AsyncTask whose doInBackground starts the download and a separate polling thread, then
	 * returns at once; completion is reported by the polling thread's handler message.
	 */
	class QueryImgTask extends AsyncTask {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(final String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(final int iPercent) {
			final Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		protected Object doInBackground(final Object[] arrParams) {
			final String bookFolderTMP = (Environment
					.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/"
					: "/data/PopImg/")
					+ "tmp/";
			// Slot [2] must hold a decimal number, the thread count handed to MultiDownloadNew.
			final int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println(arrParams[0]);
			System.out.println(arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);
			multiDownload.start();

			// Polls the download progress until it completes or is cancelled
			final Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long currData;
					long lastdata = 0;
					// Every 200 ms, while below 100 percent and bIndownload stays true, the
					// current percent is sent as SHOW_PROGRESSBAR; an interrupt sends -1.
					while ((multiDownload.getPercntInt() < 100)
							&& bIndownload) {
						try {
							Thread.sleep(200);
							currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							final Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (final InterruptedException e) {
							final Message interruptMsg = new Message();
							interruptMsg.what = -1;
							myHandler.sendMessage(interruptMsg);
						}
					}
					final Message m = new Message();
					// Only a finished download on a page still in progress sends NOTIFY_DATA with
					// the album name, which adds the cell; otherwise SHOW_DIALOG re-shows the
					// loading dialog.
					if ((multiDownload.getPercntInt() == 100) && bIndownload) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else {
						m.what = MyHandler.SHOW_DIALOG;
					}
					myHandler.sendMessage(m);
				}
			});

			tdDownload.start();
			return true;
		}

	}
}
