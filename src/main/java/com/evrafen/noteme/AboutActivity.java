/*
 * Displays the about screen: the app-name label gets the installed package's version name
 * appended, a back button closes the activity, and an underlined label opens a share chooser. Each
 * view lookup is null-checked, so a layout without one of these views simply skips that setup.
 */
package com.evrafen.noteme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

public class AboutActivity extends Activity {

	final AboutActivity me = this;

	ImageButton about_back = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		about_back = (ImageButton)findViewById(R.id.about_back);
		if (about_back != null) {
			about_back.setOnClickListener(btn_about_back_OnClick);
		}
		

		TextView about_appname = (TextView)findViewById(R.id.about_appname);
		if (about_appname != null) {
			PackageInfo pInfo = null;
			try {
				pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			} catch (Exception e1) {}
			// The label's current text is kept as a prefix and followed by ': ' and the version
			// name, or 'undef' when the package lookup threw and pInfo stayed null.
			about_appname.setText(about_appname.getText()+": "+(pInfo == null ? "undef" : pInfo.versionName));
		}
		
		TextView about_vk = (TextView)findViewById(R.id.about_vk);
		if (about_vk != null) {
			about_vk.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			about_vk.setOnClickListener(btn_about_vk_OnClick);
		}
	}

	public OnClickListener btn_about_back_OnClick = new OnClickListener() {
		public void onClick(View v) {
			me.finish();
		}
	};
	
	/**
	 * The same message goes out twice: as plain text with the link after a '--' signature
	 * separator, and as HTML with the link wrapped in an anchor. Receiving apps use whichever
	 * extra they support, and the chooser asks for the target app on every click.
	 */
	public OnClickListener btn_about_vk_OnClick = new OnClickListener() {
		public void onClick(View v) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			String shareBody = getResources().getString(R.string.about_share_vk)+"\r\n\r\n--\r\n"+getResources().getString(R.string.gp_link);
			String shareBodyHtml = getResources().getString(R.string.about_share_vk)+"\r\n\r\n--\r\n<a href=\""+getResources().getString(R.string.gp_link)+"\">"+getResources().getString(R.string.gp_link)+"</a>";
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, shareBodyHtml);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
		}
	};
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
