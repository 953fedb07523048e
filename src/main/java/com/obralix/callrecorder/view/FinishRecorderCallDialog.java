/*
 * Dialog that reports a finished call recording, showing the phone number with an incoming or
 * outgoing icon and the recording's name from a CallRecordObj. The constructor sets the layout and
 * binds the record at once, so the record must be non-null when the dialog is built. The window is
 * made a system alert in onCreate, and the dialog cannot be cancelled, so the dismiss button is
 * the only way to close it. That button notifies an optional listener before dismissing, and the
 * listener reference is dropped when the dialog leaves the window.
 */
package com.obralix.callrecorder.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.model.CallRecordObj;

public class FinishRecorderCallDialog extends Dialog {
    public static final String TAG = "FinishRecorderCallDialog";

    Button btnDismiss;
    private TextView tvNumber,tvNameFile;

    private ItfFinishRecordListener mListener;

    private CallRecordObj mCallRecord;

    public FinishRecorderCallDialog(Context context,CallRecordObj mCallRecord) {
        super(context);

        // Sets the title to be invisible
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView; Android rejects window features
        // requested after content is set.
        setContentView(R.layout.finish_recorder_call_dialog);
        this.mCallRecord = mCallRecord;
        initViews();
    }

    private void initViews() {
        tvNumber = findViewById(R.id.tv_phone);
        tvNameFile = findViewById(R.id.tv_name);
        btnDismiss = findViewById(R.id.btn_dissmiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may never have been set, or may already have been cleared by
                // onDetachedFromWindow.
                if (mListener != null) {
                    mListener.onDismiss();
                }
                dismiss();
            }
        });

        tvNumber.setText(mCallRecord.getNumber());
        // An incoming call shows the incoming drawable at the start of the number text, and any
        // other call shows the outcoming one.
        tvNumber.setCompoundDrawablesWithIntrinsicBounds(mCallRecord.isCommingCall()
                ? R.drawable.incoming:R.drawable.outcoming,0,0,0);
        tvNameFile.setText(mCallRecord.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // TYPE_SYSTEM_ALERT lets the dialog appear above other apps rather than only inside an
        // activity; showing such a window requires the overlay permission.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        // Together these block the back key and outside taps, leaving the dismiss button as the
        // only way to close.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mListener = null;
    }

    public void setItfFinishRecordListener(ItfFinishRecordListener l){
        mListener = l;
    }

    public interface ItfFinishRecordListener{
        void onDismiss();
    }

}
