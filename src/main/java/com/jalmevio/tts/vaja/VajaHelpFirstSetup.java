/*
 * Shows a paged first-run help screen in a ViewFlipper. Next and back buttons slide the pages
 * sideways, and another button opens the system text-to-speech settings. Four helpers build 200 ms
 * accelerating slide animations, measured in parent widths. Each click sets a matching in/out pair
 * on the flipper before it switches page. The activity finishes whenever it pauses, so it does not
 * stay in the back stack.
 */
package com.jalmevio.tts.vaja;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

public class VajaHelpFirstSetup extends Activity {
	 	ViewFlipper view_fliper;

		/**
		 * Leaving the screen in any way, including opening settings, ends it; returning to the app
		 * does not bring the help back.
		 */
		@Override
		protected void onPause() {
			super.onPause();
			finish();
		}


		private Animation inFromRightAnimation() {

			// X runs from +1.0 to 0.0 of the parent width and Y stays at 0, so the view enters
			// from the right edge.
			Animation inFromRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
			0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f);
			inFromRight.setDuration(200);
			inFromRight.setInterpolator(new AccelerateInterpolator());
			return inFromRight;
			}

			private Animation outToLeftAnimation() {
			// X runs from 0.0 to -1.0 parent widths, so the current page slides off to the left.
			Animation outtoLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
			-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f);
			outtoLeft.setDuration(200);
			outtoLeft.setInterpolator(new AccelerateInterpolator());
			return outtoLeft;
			}

			private Animation inFromLeftAnimation() {
			// Mirror of inFromRightAnimation: the view starts one parent width to the left and
			// slides to 0.
			Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
			0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f);
			inFromLeft.setDuration(200);
			inFromLeft.setInterpolator(new AccelerateInterpolator());
			return inFromLeft;
			}

			private Animation outToRightAnimation() {
			// X runs from 0.0 to +1.0 parent widths, so the page leaves through the right edge.
			Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
			+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f);
			outtoRight.setDuration(200);
			outtoRight.setInterpolator(new AccelerateInterpolator());
			return outtoRight;
			}
   
   
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.help_first);
	        
	        view_fliper = (ViewFlipper)findViewById(R.id.viewFlipper1);
			view_fliper.setFlipInterval(1000);


	        ImageButton next =   (ImageButton)findViewById(R.id.button_next);
	        next.setOnClickListener(new View.OnClickListener()
		    {	
				@Override
				public void onClick(View view) {
					// The animations must be set before showNext, because the flipper uses
					// whichever pair is set when it switches.
					view_fliper.setInAnimation(inFromRightAnimation());
					view_fliper.setOutAnimation(outToLeftAnimation());
					view_fliper.showNext();
				}
				
	        });
	        
	        ImageButton prev =   (ImageButton)findViewById(R.id.button_back);
	        prev.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View view) {
					// The directions are reversed from the next button, so going back slides the
					// previous page in from the left.
					view_fliper.setInAnimation(inFromLeftAnimation());
					view_fliper.setOutAnimation(outToRightAnimation());
					view_fliper.showPrevious();
				}
			});
	        
	        Button go =   (Button)findViewById(R.id.bt_gotosettings);
	        go.setOnClickListener(new View.OnClickListener() {			
	        	
				@Override
				public void onClick(View view) {
					
					// The system TTS settings screen is opened by its action string rather than by
					// a class.
					String actionTtsStatus   = "com.android.settings.TTS_SETTINGS";
                    
                    Intent intent = new Intent();
                    intent.setAction(actionTtsStatus);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                                      
                    // Closes the help so that returning from settings does not show it again.
                    finish();
				}
			});
   
	    }
}
