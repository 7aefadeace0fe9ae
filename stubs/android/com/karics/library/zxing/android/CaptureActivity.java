// Stand-in for the karics zxing library's scan screen: no camera; the code is typed into a text
// field, and the button hands it to the app's GetCode screen as the "code" extra.
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	private EditText codeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		codeText = new EditText(this);
		layout.addView(codeText);
		Button okButton = new Button(this);
		okButton.setText("确定");
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClassName(CaptureActivity.this, "com.mp.zaipang.GetCode");
				intent.putExtra("code", codeText.getText().toString());
				startActivity(intent);
				finish();
			}
		});
		layout.addView(okButton);
		setContentView(layout);
	}
}
