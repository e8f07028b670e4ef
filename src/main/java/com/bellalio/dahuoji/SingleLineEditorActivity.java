/*
 * Edits one line of text: the caller passes a title and starting text through KEY_TITLE and
 * KEY_DEFAULT_CONTENT, and a non-empty result comes back as the "data" extra with RESULT_OK.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;

public class SingleLineEditorActivity extends MyActivity implements
		OnClickListener {

	public static final String KEY_DEFAULT_CONTENT = "key_content";
	public static final String KEY_TITLE = "key_title";
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_page);
		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		String title = getIntent().getStringExtra(KEY_TITLE);
		String defaultText = getIntent().getStringExtra(KEY_DEFAULT_CONTENT);
		if (!TextUtils.isEmpty(title)) {
			navigationBar.setTitle("编辑"+title);
		}
		findViewById(R.id.action_commit).setOnClickListener(this);
		editText = (EditText) findViewById(R.id.editor);
        editText.setHint("请输入" + title);
		// When text is prefilled, the cursor is placed at its end.
		if (!TextUtils.isEmpty(defaultText)) {
			editText.setText(defaultText);
			Selection.setSelection(editText.getText(), editText.length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_commit:
				// Empty input shows a toast and keeps the page open, so callers never receive an
				// empty string.
				if (editText.getText().length() > 0) {
					Intent intent = new Intent();
					intent.putExtra("data", editText.getText().toString());
					setResult(RESULT_OK, intent);
					finish();
				} else {
					showToast("不能为空!");
				}
				break;
		}
	}
}
