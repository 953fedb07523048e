package com.obralix.callrecorder.maker;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.obralix.callrecorder.R;

/**
 * Asks for the name and kind of the edited file. Save sends the response Message with the name in
 * obj and the kind in arg1 (0 music, 1 alarm, 2 notification, 3 ringtone); Cancel only closes.
 */
public class FileSaveDialog extends Dialog {

	public FileSaveDialog(Context context, Resources resources, String originalName, final Message response) {
		super(context);
		setContentView(R.layout.dialog_file_save);
		setTitle(resources.getString(R.string.editor_save_title));
		// As the app's other dialogs, 90% of the screen wide, so the name, kind and both buttons fit.
		getWindow().setLayout((int) (resources.getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

		final EditText filename = findViewById(R.id.filename);
		filename.setText(originalName);

		final Spinner kind = findViewById(R.id.file_kind);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item,
				resources.getTextArray(R.array.editor_file_kinds));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		kind.setAdapter(adapter);

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				response.obj = filename.getText().toString();
				response.arg1 = kind.getSelectedItemPosition();
				response.sendToTarget();
				dismiss();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
