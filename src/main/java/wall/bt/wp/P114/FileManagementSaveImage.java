package wall.bt.wp.P114;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.xl.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a copy of the image file given under "imgpath" into the public Pictures folder under the
 * same name, says where in a toast, and finishes. No layout of its own.
 */
public class FileManagementSaveImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String strMsg;
		String strImgPath = getIntent().getStringExtra("imgpath");
		// null when the image is not downloaded yet
		byte[] bContent = strImgPath == null ? null : FileUtil.readFile(strImgPath);
		File fDest = null;
		if (bContent != null) {
			File fFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			fDest = new File(fFolder, new File(strImgPath).getName());
			try {
				FileUtil.createFolders(fFolder.getPath());
				FileOutputStream fsOutput = new FileOutputStream(fDest);
				fsOutput.write(bContent);
				fsOutput.close();
			} catch (IOException e) {
				fDest = null;
			}
		}
		if (fDest != null) {
			strMsg = getResources().getString(R.string.txt_image_saved, fDest.getPath());
		} else {
			strMsg = getResources().getString(R.string.txt_image_save_failed);
		}
		Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
		finish();
	}
}
