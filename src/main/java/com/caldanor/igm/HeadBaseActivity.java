/*
 * Gives subclasses a shared header bar: setContentViewWithHealder nests the subclass layout inside
 * the base_header layout, onResume makes the header's back button and back text close the
 * activity, and setTitle writes to the header's title view. The header has to be in the content
 * view before onResume or setTitle look for its views.
 */
package com.caldanor.igm;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldanor.cbhycp.utils.BaseActivity;

public abstract class HeadBaseActivity extends BaseActivity {

	private Button btnGoBack;
	private TextView backtext;

	@Override
	protected void onResume() {
		// Each view is looked up only once per instance, and a view that already has a click
		// listener keeps it, so a subclass can set its own back behaviour first.
		if (btnGoBack == null) {
			btnGoBack = (Button) findViewById(R.id.btnGoBack);
			if (btnGoBack != null && !btnGoBack.hasOnClickListeners()) {
				btnGoBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
		
		if(backtext == null){
			backtext = (TextView) findViewById(R.id.backtext);
			if(backtext != null && !backtext.hasOnClickListeners()){
				backtext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
		super.onResume();
	}

	public void setContentViewWithHealder(int layoutResID) {
		View view = getLayoutInflater().inflate(layoutResID,null);
		LinearLayout contentView = (LinearLayout) getLayoutInflater().inflate(R.layout.base_header, null);
		LinearLayout containerLayout = (LinearLayout) contentView.findViewById(R.id.core_layout_container);
		containerLayout.addView(view);
		setContentView(contentView);
	}
	
	public void setTitle(String title){
		// Needs a layout holding maintext, such as the one from setContentViewWithHealder, to be
		// set before this is called.
		TextView tv = (TextView) this.findViewById(R.id.maintext);
		tv.setText(title);
	}

}
