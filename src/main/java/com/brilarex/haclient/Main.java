/*
 * Start-up activity: it shows a black screen with an empty centred square, sets up screen metrics
 * through ResolutionHandler and Fun.init, then opens ScreenHome and finishes itself.
 */
package com.brilarex.haclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.RelativeLayout;

import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.ResolutionHandler;

public class Main extends Activity { 
	  
	 private RelativeLayout main_layout; 
	@Override
	public void onCreate(Bundle savedInstanceState) { 
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.main);
	   // Permits everything under the main thread's StrictMode policy, so disk or network calls
	   // made there are not flagged.
	   StrictMode.ThreadPolicy policy = new
	StrictMode.ThreadPolicy.Builder().permitAll().build();
	StrictMode.setThreadPolicy(policy); 
		
	   main_layout = (RelativeLayout)findViewById(R.id.main_layout);
			
	   main_layout.addView(getLayout());
		try {
			ResolutionHandler.renew(this);
			
			Fun.init(this, ResolutionHandler.getViewPortW(),ResolutionHandler.getViewPortH(), ResolutionHandler.getDensity()); 
				
			// With a 0 delay the Runnable runs after onCreate returns. If renew or Fun.init
			// throws, it is never posted and this black screen stays.
			main_layout.postDelayed(new Runnable() {
				public void run() {  

		   				Intent in = new Intent(Main.this, ScreenHome.class);						
		   				startActivity(in);
		   				Main.this.finish();
				} 
			}, 0); 
			 
			 
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	   
	}
	
	private RelativeLayout getLayout(){ 
	  RelativeLayout layout = new RelativeLayout(this);
	  
	   layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	   
	   layout.setBackgroundColor(Color.BLACK);
	   
	   // These LayoutParams sizes are in pixels, 240 by 240.
	   RelativeLayout.LayoutParams p_imgBG_bottom = new RelativeLayout.LayoutParams(240, 240);
	   p_imgBG_bottom.addRule(RelativeLayout.CENTER_IN_PARENT);
	   View imgBG_bottom = new View(this);
	  
	   layout.addView(imgBG_bottom, p_imgBG_bottom);
	   
	   return layout;
	}
}
