/*
 * Shows a one-time guide over the login button and closes the screen once the user dismisses it.
 * onCreate finds the button and passes it to showShowcase. The guide's dismiss listener saves a
 * "shown" flag and then finishes the activity, so the screen lasts only as long as the guide.
 */
package com.alnolor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.zalrevik.R;
import com.utilities.AppUtils;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class BlankActivity extends Activity {
	private Button loginButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank_activity);
		loginButton = (Button)findViewById(R.id.btn_login);
		// This must run after loginButton is assigned, because the builder targets that view. A
		// delay of 0 shows the guide at once.
		showShowcase(0);
	}
	
	private void showShowcase(int delay) {
		
		MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(this)
			.setTarget(loginButton)
			.setDismissText(getString(R.string.btn_got_it))
			.setMaskColour(getResources().getColor(R.color.orange_new))
			.setContentText(getString(R.string.confirm_login))
			.setDelay(delay);
		MaterialShowcaseView showcaseView = builder.show();
		showcaseView.addShowcaseListener(new IShowcaseListener() {
			
			@Override
			public void onShowcaseDismissed(MaterialShowcaseView view) {
				// The flag is written before finish(), so it is stored even though the screen
				// closes right after.
				AppUtils.save(BlankActivity.this, "IS_APP_GUIDE_FOR_COMFIRM_SHOWN", true);
				finish();
				
			}
			
			@Override
			public void onShowcaseDisplayed(MaterialShowcaseView view) {
				
			}
		});
	
	}

}
