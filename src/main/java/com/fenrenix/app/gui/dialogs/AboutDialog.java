/*
 * Dialog that shows a logo and two HTML texts loaded from raw resources, one in the license view
 * and one in the contact view. Each text is read whole, parsed as HTML and shown with blue links,
 * and Linkify then turns web addresses, emails and phone numbers in it into links.
 */
package com.fenrenix.app.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrenix.wfm.app.R;

import java.io.IOException;
import java.io.InputStream;

public class AboutDialog extends Dialog {

	// ImageView for displaying logo
	private ImageView imgLogo; 
	
	private TextView txtLicense;
	private TextView txtContact;
	
	
	public AboutDialog(Context context) {
		super(context);	
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog_layout);
		
		// Must run after setContentView, since the views are looked up in that layout.
		findViews();

		imgLogo.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.wfm_logo_splash));
		
		txtLicense.setText(Html.fromHtml(readRawData(R.raw.about)));
		txtLicense.setLinkTextColor(Color.BLUE);
		Linkify.addLinks(txtLicense, Linkify.ALL);
	
		txtContact.setText(Html.fromHtml(readRawData(R.raw.contact)));
		txtContact.setLinkTextColor(Color.BLUE);
		Linkify.addLinks(txtContact, Linkify.ALL);
		
	}
	
	private void findViews()
	{
		imgLogo = findViewById(R.id.img_logo);
		txtLicense = findViewById(R.id.txt_license);
		txtContact = findViewById(R.id.txt_contact);
	}
	
	private String readRawData(int rawID)
	{
		Resources resources = getContext().getResources();
		InputStream raw = resources.openRawResource(rawID);
		
		// Read the data in 1kb chunks and then append it to big buffer
		StringBuilder bufferifiedLicense = new StringBuilder(); 
		
		byte[] tmp = new byte[1024];
		do {
			try {
				int read = raw.read(tmp, 0, tmp.length);
				if (read == -1)
					break;
				
				// Only the bytes actually read are appended, as the last chunk is usually shorter
				// than the buffer.
				bufferifiedLicense.append(new String(tmp,0,read));
				
			} catch (IOException e) {
				// On a read error any text read so far is dropped and null is returned.
				return null;
			}
			
		} while(true);
		
		return bufferifiedLicense.toString();
	}
	
}
