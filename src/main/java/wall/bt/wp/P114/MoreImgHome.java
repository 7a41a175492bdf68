/*
 * Home screen offering a choice between high- and low-resolution online image sets, with a banner
 * ad and a confirm-to-quit back key. Each image button writes a matching pair of root URL strings
 * into static fields of MainActivity and then starts MoreImg. Those fields must be written
 * before startActivity, because they are the only thing that differs between the two buttons. A
 * result for request code 0 with RESULT_OK switches MainActivity's tab host to tab 1.
 */
package wall.bt.wp.P114;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.xl.util.GenUtil;

public class MoreImgHome extends BaseImgActivity {

	private TextView txt_highres;
	private TextView txt_highresb;
	private TextView txt_lowres;
	private TextView txt_lowresb;
	
    private ImageButton btnHighRes, btnLowRes;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreimghome);
		
		initData();
		initView();
	}

	@Override  
    public void onResume(){  
        super.onResume();  
    } 
	
	private void initData()
	{
		
	}
	
	private void initView()
	{
		
		btnLowRes = (ImageButton) findViewById(R.id.btn_lowres);   
		btnLowRes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The low-resolution button writes the "ld" pair of URL resources. The
				// high-resolution button below writes the "hd" pair into the same static fields,
				// so whichever button was pressed last wins.
				MainActivity.strWebImgRootURLA = getResources().getString(R.string.webimgrooturlld);
				MainActivity.strWebImgRootURLAHTML = getResources().getString(R.string.webimgrooturlHtmlld);
				
				Intent intent = new Intent();
	            intent.setClass(MoreImgHome.this, MoreImg.class);
	            startActivity(intent);
				
			}
		});
		
		btnHighRes = (ImageButton) findViewById(R.id.btn_highres);   
		btnHighRes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				MainActivity.strWebImgRootURLA = getResources().getString(R.string.webimgrooturlhd);
				MainActivity.strWebImgRootURLAHTML = getResources().getString(R.string.webimgrooturlHtmlhd);
				
				
				Intent intent = new Intent();
	            intent.setClass(MoreImgHome.this, MoreImg.class);
	            startActivity(intent);
			}
		});
		
		
		// The four labels are filled from string resources at runtime rather than left to the
		// layout.
		txt_highres = (TextView) findViewById(R.id.txt_hdimage);  
	 	String strTitle = getResources().getString(R.string.txt_highres_title);
	 	txt_highres.setText(strTitle);
	 	
	 	txt_highresb = (TextView) findViewById(R.id.txt_hdimageb);  
	 	strTitle = getResources().getString(R.string.txt_highres_titleb);
	 	txt_highresb.setText(strTitle);
	 	
	 	txt_lowres = (TextView) findViewById(R.id.txt_ldimage);  
	 	strTitle = getResources().getString(R.string.txt_lowres_title);
	 	txt_lowres.setText(strTitle);
	 	
	 	txt_lowresb = (TextView) findViewById(R.id.txt_ldimageb);  
	 	strTitle = getResources().getString(R.string.txt_lowres_titleb);
	 	txt_lowresb.setText(strTitle); 
		
	 	
	 	// The banner view is built in code and appended to the adlayout container. loadAd then
	 	// requests its content with a default AdRequest.
	 	AdView adView = new AdView(this, 
                AdSize.BANNER,
                "YOUR_ADMOB_PUBLISHER_ID");
 
        LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
        layout.addView(adView);
        
        AdRequest request = new AdRequest();
        adView.loadAd(request);
	}
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Returning true stops the default back handling, so the activity only closes through
			// the dialog's positive button.
			quitSystem();
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void quitSystem() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.txt_quit_title))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MoreImgHome.this.finish();
					}
				})
		.setNegativeButton( getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					// The negative button just closes the dialog and leaves the activity running.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        GenUtil.systemPrintln("requestCode = " + requestCode);
        GenUtil.systemPrintln("resultCode = " + resultCode);
        
        switch (requestCode) {
		// Only request code 0 is acted on. Any other result code, or any other request code, is
		// ignored after logging.
		case 0: {
            switch (resultCode) {
            case RESULT_OK: {
            	MainActivity.tabHost.setCurrentTab(1);
            	break;
            }
            default: {
            	break;
            }
            }
			break;
		}

		default: {
		}
		}
	}
}
