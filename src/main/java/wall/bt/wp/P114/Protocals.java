/*
 * Fetches remote content over HTTP and turns a downloaded album index into Album records.
 * getCategories maps a web root URL onto a local folder and prefers a cached index.xml there;
 * otherwise it downloads the file with getWebContent(url, path), which saves a local copy. The
 * bytes go through XMEnDecrypt.XMDecryptString, are decoded as UTF-8 and handed to
 * AlbumReturn.parse, which pulls records out with a regex built by RegMatchSplit. One shared
 * instance is reached through getInstance.
 */
package wall.bt.wp.P114;

import com.xl.util.FileUtil;
import com.xl.util.GenUtil;
import com.xl.util.XMEnDecrypt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class Protocals {

	private static Protocals mProtocals = null;
	
	/**
	 * Creates the single instance on first use; locking on the class object makes concurrent first
	 * calls return the same object.
	 */
	public static Protocals getInstance(){
		synchronized(Protocals.class){
			if (mProtocals == null){
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}
	/**
	 * Builds a new client per call with a 3000 ms connect timeout and a 6000 ms socket timeout,
	 * and sends a POST with no body; returns null for an empty URL or any exception.
	 */
	private HttpResponse executePost(String strURL)
	{
		HttpResponse httpResponse=null;
		try{
			if (strURL.length()>0)
			{
				BasicHttpParams bhParams=new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient=new DefaultHttpClient(bhParams);
				HttpPost httpPost=new HttpPost(strURL);
				httpResponse=defaultClient.execute(httpPost);
			}
		}catch(Exception e){}
		return httpResponse;
	}
	/**
	 * Same as the bodiless overload, but sends list as a UTF-8 form body, so its elements must be
	 * name-value pairs that UrlEncodedFormEntity accepts.
	 */
	private HttpResponse executePost(String strURL,List list)
	{
		HttpResponse httpResponse=null;
		try{
			if (strURL.length()>0)
			{
				BasicHttpParams bhParams=new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient=new DefaultHttpClient(bhParams);
				HttpPost httpPost=new HttpPost(strURL);
				UrlEncodedFormEntity efe=new UrlEncodedFormEntity(list,"utf-8");
				httpPost.setEntity(efe);
				httpResponse=defaultClient.execute(httpPost);
			}
		}catch(Exception e){}
		return httpResponse;
	}
	/**
	 * Reads the whole response as GB2312 text, ending every line, the last included, with \r\n;
	 * returns null on any error after dropping the connection.
	 */
	public String getWebContent(String strURL){
		HttpURLConnection conn = null;
		try
		{
			StringBuffer html=new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader=new BufferedReader(
					new InputStreamReader(conn.getInputStream(),"gb2312"));
			String strTmp="";
			while((strTmp=bReader.readLine())!=null)
			{
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();
			return html.toString();
		}
		catch(Exception e)
		{
			if (conn != null){
				conn.disconnect();
			}
			return null;
		}
	}
	
	/**
	 * Downloads strURL into memory and also writes it to strLocalPath, whose parent folder is
	 * taken from the text before the last '/', so the path must contain one; a local file that
	 * cannot be opened is skipped. Returns the bytes, or null on failure after the partial file is
	 * deleted.
	 */
	public byte[] getWebContent(String strURL,String strLocalPath){
		HttpURLConnection conn = null;
		FileOutputStream fsOutput = null;
		
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		try
		{
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			// getContentLength gives -1 when the server sends no length, and then the loop simply
			// reads until end of stream.
			int downSize = conn.getContentLength(); 
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			
			int byteread;
			while ((byteread = inStream.read(buffer)) != -1) {  
				// Clamps a read that would pass the declared length; with downSize 2500 and
				// bytesum 2048, a 1024-byte read is cut to 452.
				if (downSize >= 0 && byteread > downSize - bytesum){
					byteread = downSize - bytesum;
				}
				fileBuffer.write(buffer, 0, byteread);
				
				// If the local file could not be opened, the bytes are still collected in memory
				// and returned.
				if (fsOutput != null){
					fsOutput.write(buffer, 0, byteread);
				}else{
					GenUtil.systemPrintln("fsOutput is null");
				}
				
				GenUtil.systemPrintln("byteread ="+byteread);
				bytesum += byteread;  
				
				// Stops once the declared length is reached instead of waiting for end of stream;
				// when downSize is -1 this never matches.
				if (bytesum == downSize)
				{
					break;
				}
			}
			if (fsOutput != null){
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			return fileBuffer.toByteArray();
		}
		catch(Exception e)
		{
			if (conn != null){
				conn.disconnect();
			}
			
			// On failure the partial local file is closed and deleted so no truncated cache entry
			// is left behind.
			try {
				if (fsOutput != null){
					fsOutput.close();
				}
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return null;
		}
	}
	
	 /**
	  * Compiles the pattern on every call; the caller walks the returned matcher with find().
	  */
	 public Matcher RegMatchSplit(String strContent, String strRegex){
         Pattern pattern = Pattern.compile(strRegex,Pattern.CASE_INSENSITIVE|Pattern.MULTILINE); 
         Matcher matcher = pattern.matcher(strContent);
         return matcher;
 	}
	
	/**
	 * Uses MainActivity's web root URL and local cache folder as the prefix pair for the mapping.
	 */
	public List getCategories(final String strWebImgRootURL)
	{
		String strRootURL = MainActivity.strWebImgRootURLA;
		String strRootFold = MainActivity.strLocalImgRootURLCache;
		
		return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}
	
	public List getCategories(final String strWebImgRootURL,String strRootURL,String strRootFold) {
		
		final String IndexFile = "index.xml";
		String strLocal = null;
		Boolean bLocal = false;
		
		// A root that already contains /sdcard/PopImg/ is used as the local folder itself;
		// otherwise strRootURL's length is cut off the front, so root R/ and URL R/cats/ map to
		// strRootFold plus cats/, and a URL shorter than strRootURL throws
		// StringIndexOutOfBoundsException.
		if (strWebImgRootURL.indexOf("/sdcard/PopImg/")>-1){
			strLocal = strWebImgRootURL;
		}else{
			String strRelative = strWebImgRootURL.substring(strRootURL.length());
			strLocal = strRootFold + strRelative;
		}
		
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = "+strLocal);
		
		String strContent = "";
		byte[] bContent;
		// A cached index wins; if reading it returns null, it is downloaded again over the same
		// path.
		if (FileUtil.fileExist(strLocal + IndexFile)){
			bContent = FileUtil.readFile(strLocal + IndexFile);
			
			if (bContent == null){
				bContent = getWebContent(strWebImgRootURL + IndexFile,strLocal + IndexFile);
			}
			
			bLocal = true;
		}else{
			bContent = getWebContent(strWebImgRootURL + IndexFile,strLocal + IndexFile);
		}
		
		GenUtil.systemPrintln("bContent before = "+bContent);
		
		// A failed download leaves the content empty, so parse adds nothing and the list comes
		// back empty.
		if (bContent != null){
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			
			try {
				strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = "+btBuffers.length);
		}else{
			strContent = "";
		}
		
		GenUtil.systemPrintln("strContent = "+strContent);
	 
		// Each record needs the four tags in this order with nothing between them; the lazy groups
		// stop at the nearest closing tag, and without DOTALL a record cannot span lines.
		String strRegex = "<Name>(.*?)</Name>" + "<Type>(.*?)</Type>" + "<CoverImg>(.*?)</CoverImg>" + "<Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);

		return ar.mlstAlbums;
	}

	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length());
	}

	/**
	 * Holds one parse result: the Album list and miTotal, its count.
	 */
	public class AlbumReturn implements Serializable {
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;

		public AlbumReturn() {
		}

		public void parse(String strContent, String strRegex) {
			// Null or empty content returns early and keeps any earlier results; otherwise the
			// list and count are reset first.
			if (strContent == null || strContent.equals("")) {
				return;
			}
			mlstAlbums.clear();
			miTotal = 0;
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while (matcher.find()) {
				Album album = new Album();
				int iGroupNum = matcher.groupCount();
				// Groups are taken by position, so the first four map to the Album fields and any
				// further groups are ignored.
				for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1:
						album.name = matcher.group(iIndex);
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						// A Type of Fold, in any case, sets bIcon; any other value clears it.
						album.bIcon = matcher.group(iIndex).equalsIgnoreCase("Fold");
						break;
					case 3:
						album.image = matcher.group(iIndex);
						break;
					case 4:
						album.category = matcher.group(iIndex);
						break;
					}
				}
				mlstAlbums.add(album);
				miTotal++;
			}
		}
	}

	/**
	 * parse fills only name, bIcon, image and category; the other fields keep their defaults.
	 */
	public class Album {
		public String name;
		public boolean bIcon;
		public String image;
		public String category;
		public String indexurl;
		public long addtime;
		public String mini;
	}
}
