/*
 * Shows the albums of a remote image folder as a paged grid of eight thumbnails. Missing covers
 * are downloaded into a local cache, and the user can step into subfolders, open an album in
 * GridActivity, bookmark it, or clear cache folders that no bookmark names. mDataURLList is the
 * folder stack: its first entry is the root and its last is the folder on screen; showAlbums
 * pushes onto it, reloads mDataAlbum and calls downAlbum for the current page. downAlbum adds
 * cached covers at once, starts up to three QueryImgTask downloads and queues the rest in
 * mDataAlbumProc, and each download's polling thread reports to MyHandler, which appends the cover
 * on the main thread and starts the next queued album. The volatile bIndownload flag is shared
 * with those threads and is cleared whenever the page or folder changes, so stale polls stop.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.xl.util.FileFolder;
import com.xl.util.FileUtil;
import com.xl.util.GenUtil;
import com.xl.util.MultiDownloadNew;
import com.xl.util.WifiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MoreImg extends BaseImgActivity {
    class AlbumInfo {

		Protocals.Album mAlbum;
    	Bitmap mThumbnail;
    	int tag = -1;
    	public AlbumInfo(){
    		
    	}	
    }
	 /**
	  * Deletes cached cover folders that no bookmark refers to, off the main thread;
	  * onOptionsItemSelected shows the dialog first and doInBackground dismisses it through
	  * myHandler once the sweep ends.
	  */
	 class ClearImgTask extends AsyncTask<Object, Void, Object> {

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected void onPostExecute(String strtxt) {

			}

			protected void onProgressUpdate(int iPercent) {

			}

			@Override
			protected Object doInBackground(Object[] arrParams) {
		    	// The dismiss goes through the handler because doInBackground runs off the main
		    	// thread and must not touch the dialog itself.
		    	clearcache();
		    	
		    	Message m = new Message();	
				m.what = MyHandler.DISMISS_DIALOG;
				myHandler.sendMessage(m);
				
				return true;
			}
			
			/**
			 * Walks every folder under the cache root and removes each whose path is not exactly
			 * in the kept list, along with the .jpg named by the folder path cut at its last
			 * slash. Example: a key "/sdcard/PopImg/cache/a/b/" is cut to
			 * "/sdcard/PopImg/cache/a/b", so "/sdcard/PopImg/cache/a/b.jpg" is deleted.
			 */
			private void clearcache() {
				List<String> strValidFoldArr = getValidFold();
				FileFolder fFolder = new FileFolder(Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/cache/" : "/data/PopImg/cache/");
				List<String> listFolder = fFolder.getFoldList();
				for (int i = 0; i < listFolder.size(); i++) {
				String strKey = listFolder.get(i);
				if (!isValid(strKey, strValidFoldArr)) {
						GenUtil.systemPrintln("Removed folder = " + strKey);
						GenUtil.systemPrintln("Removed file = " + strKey.substring(0, strKey.lastIndexOf("/")) + ".jpg");
						String strFile = strKey.substring(0, strKey.lastIndexOf("/")) + ".jpg";
			        	FileUtil.delFile(strFile);
			        	// A failure on one folder is only printed, so the loop goes on with the
			        	// remaining folders.
			        	try {
							FileUtil.delAllFile(strKey);
						} catch (IOException e) {
							e.printStackTrace();
						}
				 }
	
				}
			}

			/**
			 * Exact, case-sensitive match: paths must agree character for character, trailing
			 * slash included, for a folder to be kept.
			 */
			private Boolean isValid(String strKey, List<String> listArr) {
				for (int i = 0; i < listArr.size(); i++) {
					String strTmp = listArr.get(i);
					if (strTmp.equals(strKey)) {
						return true;
					}
				}
				return false;
			}

			/**
			 * Builds the kept-folder list from bookmark entries shaped
			 * name|||folderURL|||imagePath, as getBookMarkString writes them. Field 1 loses as
			 * many leading characters as strWebImgRootURLA has and gets the cache root in front,
			 * so a folder URL of the root plus "a/b/" becomes the cache root plus "a/b/". Entries
			 * with fewer than three fields are skipped.
			 */
			private List<String> getValidFold() {
				BookMarkUtil bUtil =
				new BookMarkUtil(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/bookmark.xml" : "/data/PopImg/mycollection/bookmark.xml", "bookmark");
				List<String> listBookMark = bUtil.getElementList();
				List<String> listValidFold = new ArrayList<String>();
				GenUtil.systemPrintln("Folder.MYBOOKMARK = /sdcard/PopImg/mycollection/bookmark.xml");

				GenUtil.systemPrintln("listBookMark = " + listBookMark.size());

				for (int i = 0; i < listBookMark.size(); i++) {
					// The pipes are escaped because split takes a regular expression, where a bare
					// | would match the empty string.
					String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
					if (strTmpArray.length >= 3) {
						String strWebImgRootURL = MainActivity.strWebImgRootURLA;
						
						String strValidTmp = strTmpArray[1].substring(strWebImgRootURL.length());
						strValidTmp = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/cache/" : "/data/PopImg/cache/")
								+ strValidTmp;
						GenUtil.systemPrintln("strValidTmp = " + strValidTmp);
						listValidFold.add(strValidTmp);
					}
				}
				return listValidFold;
			}

		}
	 /**
	  * Starts one cover download and hands progress and completion to myHandler. doInBackground
	  * returns right after launching a separate polling thread, so the task ends while the
	  * download still runs; that thread's final message is what updates the grid.
	  */
	 class QueryImgTask extends AsyncTask<Object, Void, Object> {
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
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}

			@Override
			protected Object doInBackground(Object[] arrParams) {
		    	String bookFolderTMP = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/"
						: "/data/PopImg/")
						+ "tmp/";
		    	// arrParams comes from getObjectList: 0 remote URL, 1 local path, 2 thread count
		    	// as text, 3 album name, 4 folder URL at launch time.
		    	int startThread = Integer.parseInt((String)arrParams[2]);
		        System.out.println(arrParams[0]);
		        System.out.println(arrParams[1]);
		        System.out.println(bookFolderTMP);
		        // The album name travels with the folder URL current when the download began, so
		        // MyHandler can later tell whether the user is still on that folder.
		        final String strAlbumImage = arrParams[3] + "|||" + arrParams[4]; 
		        
		        // MultiDownloadNew gets the thread count, remote URL, local path and a tmp folder
		        // under the same storage root as the cache.
		        MultiDownloadNew multiDownload=new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
		        multiDownload.start();

			      Thread tdDownload = new Thread(new Runnable() {
		
							@Override
							public void run() {
								
								long lastdata = 0L;
								// Polls every 200 ms until the download reaches 100%, fails, or
								// bIndownload is cleared. Clearing bIndownload from the UI (new
								// page, folder change, back) is the only way this loop stops
								// early.
								while (multiDownload.getPercntInt() < 100 && !multiDownload.isFailed() && bIndownload) {
									try {
										Thread.sleep(200);
										long currData = multiDownload.getFileDownloadTotal();
										
										if (currData != lastdata) {
											lastdata = currData;
										}
										
										
										Message m = new Message();
										m.obj = "" + multiDownload.getPercntInt();
										m.what = MyHandler.SHOW_PROGRESSBAR;
										myHandler.sendMessage(m);	
	
									} catch (InterruptedException e) {
										Message m1 = new Message();
										m1.what = -1;
										myHandler.sendMessage(m1);
									}
								}
								Message m = new Message();
								// NOTIFY_DATA is sent only on a full or failed download while still
								// active; a failed cover shows empty. Otherwise only DISMISS_DIALOG
								// is sent, so the thumbnail is not added.
								if((multiDownload.getPercntInt() == 100 || multiDownload.isFailed()) && bIndownload){ 
								  m.obj = strAlbumImage;	
								  m.what = MyHandler.NOTIFY_DATA;
								} else {
								  m.what = MyHandler.DISMISS_DIALOG;	
								}
								myHandler.sendMessage(m);
							}
					});
					tdDownload.start();
					return true;
		    }
	 }
	/**
	 * Built as an activity field on the main thread, so its messages are handled there; all dialog
	 * and adapter changes from background work pass through here.
	 */
	class MyHandler extends Handler {
		
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
		      case NOTIFY_DATA:{
		    	
		    	if (dialog != null) {
		    		dialog.dismiss();
		        }
		    	
		    	// obj is "albumName|||sourceURL"
		    	String[] strTmpArray = ((String)msg.obj).split("\\|\\|\\|");
		    	// Acts only if the finished download belongs to the folder and page still on
		    	// screen, meaning its source URL equals the last entry of mDataURLList and its
		    	// album lies on mPageIndex. Results from a folder or page the user has already left
		    	// are dropped. Each accepted result starts at most one queued album from
		    	// mDataAlbumProc, so queued work drains one at a time.
		    	if((strTmpArray.length >= 2) && (strTmpArray[1].equals(mDataURLList.get(mDataURLList.size()-1)))
		    			&& mDataAlbum.indexOf(getAlbum(strTmpArray[0])) / NumPerPage == mPageIndex){
		    	  String strImgName = strTmpArray[0]; 
		    	  addAdapterData(strImgName);
		      	
		    	  if(mDataAlbumProc.size() > 0) {
		    		QueryImgTask qit = new QueryImgTask();  
		    	    Protocals.Album album = mDataAlbumProc.get(0);
		    	    qit.execute(getObjectList(album));
		    	    mDataAlbumProc.remove(0);
		    	  }
		    	}
		        break;
		      }  
		      // Sent by ClearImgTask, by downAlbum once a page is set up, and by a polling thread
		      // that stopped while bIndownload was false.
		      case DISMISS_DIALOG:{
		        if (dialog != null) {
		    		   dialog.dismiss();
		        }
		        break;
		      }
		      // dialog is created in initData, which onCreate runs before any message can be sent.
		      case SHOW_DIALOG: {
		        if (dialog != null) {
		    		 dialog.setMessage("Loading...");
		    		 dialog.show();
		        }
		  		
		        break;
		      }	
		      // Shows the text stored under INFO in the message bundle; both buttons only close
		      // the alert.
		      case SHOW_MSG: {
		        Bundle bundle = msg.getData();   
		        if (bundle != null) {
		      	  AlertDialog.Builder alertBuilder = 
						new AlertDialog.Builder(MoreImg.this).setTitle("Message:")
						.setIcon(R.drawable.toast_warnning);
		      	  alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
		      	  alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which) {						
						
				   }
		        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							
					}
				}).show(); 
		        }
				break;
		      }
			}
			super.handleMessage(msg);
		}
	}

/**
 * Serves the grid from mDataImg and mDataAlbumName, which addAdapterData fills in lockstep, so
 * position n holds the bitmap and name of one album. Cells follow insertion order: a page's cached
 * covers come first in page order, downloaded ones as each finishes.
 */
class MyAdapter extends BaseAdapter {
		public MyAdapter() {
	    }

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
	        // A row is inflated only when no recycled view is offered; the ViewHolder kept as its
	        // tag spares repeated findViewById calls on reuse.
	        if (convertView == null) {
	        	holder = new ViewHolder();
	        	convertView = LayoutInflater.from(MoreImg.this).inflate(R.layout.grid_category, null);
	        	holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.iv_img_cat);
	        	holder.tv_txt_cat = (TextView)convertView.findViewById(R.id.tv_txt_cat);
	        	convertView.setTag(holder);
	        } else {
	        	holder = (ViewHolder)convertView.getTag();
	        }
	        Bitmap bitmap = getElement(position);  
	        // The bitmap is null when the cover file could not be decoded, which leaves the cell
	        // image empty.
	        holder.iv_img_cat.setImageBitmap(bitmap);
	        holder.tv_txt_cat.setText(mDataAlbumName.get(position));
	        return convertView;
	    	
	        
	    }
	}
public final class ViewHolder {
	public ImageView iv_img_cat;
	public TextView tv_txt_cat;
}
	

	private static final String TAG = "SortByViews";
	private static String mPath;
	
	/**
	 * Read by the polling threads on every pass, hence volatile; true while the current page's
	 * downloads should be reported.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Raw list holding Bitmap objects; getElement casts on read.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums of the current page waiting for a download slot; drained one per accepted
	 * NOTIFY_DATA.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Folder stack: the first entry is the root URL, the last is the folder on screen.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private Protocals.Album albumBookMark = null;
	
	/**
	 * Part of the current folder URL after the root, recomputed by downAlbum and used to build
	 * both remote and cache paths.
	 */
	private String strRelativePath = "";
	
	private GridView mGridView;
	
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
    private TextView mDownloadPercent; 	
	private ProgressDialog dialog;
	private MyAdapter mAdapter;
	private int mPageIndex = 0;
	private int mPageTotal = 0;
	private static boolean bPageInterrupt = false;
	private String strWebImgRootURL = "";
	private MyHandler myHandler = new MyHandler();
	/**
	 * Albums per page; the page count in showAlbums, the range in downAlbum and the page check in
	 * NOTIFY_DATA all depend on it.
	 */
	private static final int NumPerPage = 8;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private TextView mPageInfo; 
	private static final int DIALOG_ADDFAVORITE = 0;
	
    /**
     * initData has to run before showAlbums because it creates dialog and sets mPath for cache
     * paths; initView creates mAdapter, which downAlbum notifies. Missing Wi-Fi only shows a
     * toast, and loading still goes ahead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.moreimg);
        initData();
        initView();
        WifiUtil wifiUtil = new WifiUtil(this);
        Boolean bConn = wifiUtil.wifiConnect();
		if (!bConn) {
		    String msgString = getResources().getString(R.string.txt_no_wifi_connection);
		    Toast toast = Toast.makeText(getApplicationContext(), 
		    msgString, Toast.LENGTH_LONG);
			toast.show();
		}
		strWebImgRootURL = MainActivity.strWebImgRootURLA;
		showAlbums(strWebImgRootURL);

    }
    
	/**
	 * Pushes strURL onto the folder stack, replaces mDataAlbum with the listing from Protocals,
	 * resets to the first page and loads it. The page count rounds up: 17 albums give 17 / 8 = 2,
	 * and since 2 * 8 is not 17 it becomes 3; 16 albums stay at 2; an empty listing gives 0, which
	 * downAlbum reports with a no-data toast.
	 */
	private void showAlbums(String strURL) {
		myHandler.showMyDialog();	
		
		mDataURLList.add(strURL);
		mDataAlbum.clear();
		mDataAlbum = Protocals.getInstance().getCategories(strURL);
		mPageTotal = mDataAlbum.size() / NumPerPage;
		if(mPageTotal * NumPerPage != mDataAlbum.size()) {
			mPageTotal += 1;
		}
		mPageIndex = 0;
		
		downAlbum();
		updateView();
	}
	/**
	 * Rebuilds the grid for mPageIndex. Clearing bIndownload first makes polling threads of the
	 * previous page exit and send DISMISS_DIALOG instead of adding stale covers.
	 */
	private void downAlbum() {
		clearImg();
		bIndownload = false;
		mDataAlbumProc.clear();
		WifiUtil wifiUtil = new WifiUtil(this);
        Boolean bConn = wifiUtil.wifiConnect();
		mAdapter.notifyDataSetChanged();
	    strRelativePath = getRelativePath(mDataURLList);
	    GenUtil.systemPrintln("====================>getRelativePath = " + strRelativePath);
	    int iTask = 0;
	    // Inclusive bounds: with 19 albums, page 0 covers 0..7, page 1 covers 8..15 and page 2
	    // covers 16..23, clamped to 18 below.
	    int iStarts = mPageIndex * NumPerPage;
	    int iEnds = iStarts + NumPerPage - 1;
	    if (iStarts >= mDataAlbum.size()) {
				myHandler.dismissMyDialog();	
				
			    String msgString = getResources().getString(R.string.txt_no_wifi_data);
			    Toast toast = Toast.makeText(getApplicationContext(), 
			    msgString, Toast.LENGTH_LONG);
				toast.show();		
		} else {
			if (iEnds >= mDataAlbum.size())
				iEnds = mDataAlbum.size() - 1;		
			GenUtil.systemPrintln("iStarts = " + iStarts);
			GenUtil.systemPrintln("iEnds = " + iEnds);
			
			for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
				Protocals.Album album = mDataAlbum.get(iIndex);
				if (album != null) {
					Object[] arrObjects = getObjectList(album);
					GenUtil.systemPrintln("---------- >bConn = " + bConn);
					String strLocalImgPath = (String)arrObjects[1];
					// A cover already in the cache is shown at once. Otherwise up to three
					// downloads start (iTask 0, 1 and 2), each after a 300 ms pause on this
					// thread, and the rest wait in mDataAlbumProc. Without Wi-Fi every uncached
					// album is queued and none starts, so nothing drains that queue.
					if (FileUtil.fileExist(strLocalImgPath)) {
						addAdapterData(album.name);
					} else if ((iTask <= 2) && bConn) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Set before execute so the new polling thread sees true on its first
						// check.
						bIndownload = true;
				    	QueryImgTask qit = new QueryImgTask();
				    	qit.execute(arrObjects);
						iTask++;
					} else {
						mDataAlbumProc.add(album);
					}
				}
			} 
			myHandler.dismissMyDialog();	
		}	
		
	}
	
	/**
	 * Packs the arguments QueryImgTask expects. With strRelativePath "a/" and album.image "x.jpg",
	 * element 0 is the root URL plus "a/x.jpg" and element 1 is mPath plus "a/x.jpg"; element 2
	 * asks for 3 threads and element 4 is the folder on screen now.
	 */
	private Object[] getObjectList(Protocals.Album album) {
	    Object[] arrObjects = { strWebImgRootURL + strRelativePath + album.image, mPath + strRelativePath + album.image, String.valueOf(3), album.name, mDataURLList.get(mDataURLList.size() - 1)};
	    GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
	    GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
	    GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		return arrObjects;	
	}
	private void clearImg() {
		mDataAlbumName.clear();
		mDataImg.clear();

	}

	/**
	 * Returns the last URL minus as many leading characters as the first has: with root R and last
	 * entry R plus "a/b/" the result is "a/b/". With zero or one entries it is empty.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strResult;
		if (mURLList.size() <= 1) {
			strResult = "";
		} else {
			
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			strResult = strLast.substring(strFirst.length());
        }
        return strResult;
	}

	
	/**
	 * Prev is hidden on the first page and Next on the last, which keeps the button changes to
	 * mPageIndex within 0..mPageTotal - 1. The label shows the page one-based, as in 2/3.
	 */
	private void updateView() {
		
		if (mPageIndex <= 0)
			btnPrev.setVisibility(View.GONE);
		else
			btnPrev.setVisibility(View.VISIBLE);

		if (mPageIndex < mPageTotal - 1)
			btnNext.setVisibility(View.VISIBLE);
		else
			btnNext.setVisibility(View.GONE);

		StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
		sb.append(mPageIndex + 1).append("/");
		sb.append(mPageTotal);
		mPageInfo.setText(sb.toString());
	}
    private void initData(){  
       
    	 dialog = new ProgressDialog(this);
         if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
				mPath = "/sdcard/PopImg/cache/";
		 else 
			 mPath = "/data/PopImg/cache/";
		 
       }
    

    
    private void initView(){
    	
    	mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mDownloadPercent = (TextView) findViewById(R.id.download_percent);
        mGridView = (GridView) findViewById(R.id.album_list);
        mPageInfo = (TextView)findViewById(R.id.page_info);
        btnPrev = (ImageButton)findViewById(R.id.prev);
    	btnNext = (ImageButton)findViewById(R.id.next);
        mAdapter = new MyAdapter();
        mGridView.setAdapter(mAdapter);
        
        // Each button moves the page, reloads it with downAlbum, then refreshes the buttons and
        // label.
        btnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPageIndex--;
				downAlbum();		
				updateView();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPageIndex++;
				downAlbum();			
				updateView();
			}
		});
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				GenUtil.systemPrintln("position = " + position);
				
				// The tapped cell's name maps back to its album; category M is a subfolder, S an
				// album to open.
				Protocals.Album album = getAlbum(mDataAlbumName.get(position));
				String strURl = mDataURLList.get(mDataURLList.size() - 1);
				if(album != null){
					GenUtil.systemPrintln("album.category = " + album.category);
					if (album.category.equals("M")) {
						 // Stops reporting for the current page before the grid is emptied and
						 // showAlbums pushes the subfolder.
						 bIndownload = false;
							GenUtil.systemPrintln("album.name = " + album.name);
							strURl = strURl + album.name + "/";
							GenUtil.systemPrintln("strURl = " + strURl);
							clearImg();
							MyAdapter md = (MyAdapter)mGridView.getAdapter();
							md.notifyDataSetChanged();
							showAlbums(strURl);
					} else if (album.category.equals("S")) {
                        GenUtil.systemPrintln("album.name = " + album.name);

						String msgString = getResources().getString(R.string.txt_opening);
					    Toast toast = Toast.makeText(getApplicationContext(), 
					    msgString, Toast.LENGTH_LONG);
						toast.show();		
      
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                       
                        // The album URL is the current folder URL plus the album name and a slash.
                        String strURLTmp = strWebImgRootURL + strRelativePath + album.name + "/";
                        bundle.putString("url", strURLTmp);
    		            // setBookMarkAlbum has to run first because getBookMarkString reads
    		            // albumBookMark.
    		            setBookMarkAlbum(album);
                        bundle.putString("bookmark",getBookMarkString());
                        
                        intent.putExtras(bundle);
                        intent.setClass(MoreImg.this, GridActivity.class);
                        startActivity(intent);
 
					}
				}
				
			}
		
		});
        // Only S albums offer a bookmark; returning true consumes the long press so the normal
        // click does not fire as well.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				GenUtil.systemPrintln("position = " + position);
				
				Protocals.Album album = getAlbum(mDataAlbumName.get(position));
				if(album.category.equals("S")){
					 setBookMarkAlbum(album);
					 String strTitle = MoreImg.this.getResources().getString(R.string.txt_bookmark_title);
					 String strBody = MoreImg.this.getResources().getString(R.string.txt_addbookmark_body);
					 showInfoBookMark(strTitle, strBody);
				 }
				return true;
			}
		
		});
        // A banner ad is created in code, added to the adlayout container, then asked to load.
        AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID"); 
		LinearLayout lay = (LinearLayout) findViewById(R.id.adlayout);

		lay.addView(adView);
		adView.loadAd(new AdRequest());
     }
	  public void setBookMarkAlbum(Protocals.Album album) {
		  albumBookMark = album;
		  
	  }
	  /**
	   * Appends the getBookMarkString entry to bookmark.xml on external storage when mounted, else
	   * under /data; ClearImgTask later keeps the cache folders these entries name.
	   */
	  public void setBookMark() {
			BookMarkUtil bUtil = new BookMarkUtil(Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/mycollection/bookmark.xml" : "/data/PopImg/mycollection/bookmark.xml", "bookmark");
			bUtil.add(getBookMarkString());
		}

		/**
		 * Layout is name|||folderURL|||cachedCoverPath, which getValidFold splits; albumBookMark
		 * must be set beforehand.
		 */
		public String getBookMarkString() {
			String strDestFolder = strWebImgRootURL +  strRelativePath + albumBookMark.name + "/";
			String strDestImg = mPath + strRelativePath + albumBookMark.image;
			String strContent = albumBookMark.name + "|||" + strDestFolder + "|||" + strDestImg;
    		return strContent;
        }

	 /**
	  * OK saves the bookmark through setBookMark; Cancel only closes the dialog.
	  */
	 public void showInfoBookMark( String msgTitle, String msgString) {
		 new AlertDialog.Builder(this)
			.setTitle(msgTitle)
			.setMessage(msgString)
			.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			// Ok Action
				setBookMark();
			  }})
			.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel click event
			}})
			.show();		 
	 }

     /**
      * Linear search of the current listing for an exact name; with duplicate names the first
      * wins, and null comes back when none matches.
      */
     public Protocals.Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}
		return null;
	 }
    /**
     * Back from a subfolder goes straight to the root, not one level up: the stack is cleared and
     * showAlbums pushes the root again. At the root it asks whether to quit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if (mDataURLList.size() > 1) {
				GenUtil.systemPrintln("mDataURLList.size() = " + mDataURLList.size());
				strWebImgRootURL = mDataURLList.get(0);
				GenUtil.systemPrintln("strWebImgRootURL = " + strWebImgRootURL);

				mDataURLList.clear();
				bIndownload = false;
				showAlbums(strWebImgRootURL);
			
			} else {
				quitSystem();		    
			}
			bHandled = true;
			break;
		}
		default: {
			bHandled = super.onKeyDown(keyCode, event);
			break;
		}
		}
		return bHandled;
	}    
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
    /**
     * Both accessors cope with a null list, and getElement gives null for any index outside
     * 0..size-1.
     */
    private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap) mDataImg.get(iIndex) : null;
	}
	/**
	 * Gives the image file name of the first album with this name, or an empty string, in which
	 * case the built path is just the folder and decoding yields null.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	/**
	 * Appends name and bitmap together to keep the two adapter lists aligned. The cover is decoded
	 * in full on the calling thread, which for both callers is the main thread.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.more_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only clearcache acts; every selection reports true as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.clearcache: {
			myHandler.showMyDialog();
			new ClearImgTask().execute((Object) null);
			break;
		}
		}
		return true;
	}
	/**
	 * Asks for confirmation; OK finishes the activity, Cancel only closes the dialog.
	 */
	public void quitSystem() {
		 new AlertDialog.Builder(MoreImg.this)
			.setTitle(getResources().getString(R.string.txt_quit_title))
			.setMessage(getResources().getString(R.string.txt_quit_body))
			.setIcon(R.drawable.icon)
			.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			// Ok Action
				MoreImg.this.finish();
			  }})
			.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel click event
			}})
			.show();		 
	 }
}
