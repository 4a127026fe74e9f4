/*
 * Activity that shows bank information in a WebView. It takes the string extra "info" from its
 * starting Intent and loads it as a URL, so callers must pass a loadable URL under that key.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

// ---------------------------------------------------------------------
// - Просмотр информации банка
// ---------------------------------------------------------------------
public class ViewInfo extends Activity {

    private WebView wvInfoOnCardOper;    
	    
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
        
		  super.onCreate(savedInstanceState);

		  setTitle(R.string.card_dlg_bankInfo);
	    
		  // --- Set Content
		  setContentView(R.layout.view_info);
	    
		  Intent intent = getIntent();
		  // The extra is passed to loadUrl unchanged, so the caller alone decides what the page
		  // shows.
		  String info = intent.getStringExtra("info");
		  
		  wvInfoOnCardOper	=  (WebView) findViewById(R.id.wvInfoOnCardOper);
		  wvInfoOnCardOper.loadUrl(info);
	  }
}
