/*
 * Asks the user the three stored recovery questions and, when every answer matches, reveals the
 * saved password. The constructor fills the question labels from the first three recovery items,
 * wires both buttons to this dialog and shows it at once, so callers only construct it. onClick
 * then checks the answers against the same list and either opens a separate alert with the
 * password or shows a toast.
 */
package com.elberio.videolocker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elberio.videolocker.model.KeyValue;
import com.elberio.videolocker.util.AppUtils;

import java.util.List;

public class RecoveryDialog extends Dialog implements View.OnClickListener {

	private EditText answerField1, answerField2, answerField3;
	private List<KeyValue> recoveryItems;
	private String password;
	private Context context;

	/**
	 * Requires at least three items in recoveryItems, since indexes 0 to 2 are read unguarded; any
	 * further items are ignored.
	 */
	public RecoveryDialog(Context context, List<KeyValue> recoveryItems,
			String password) {
		super(context);
		this.context = context;
		this.recoveryItems = recoveryItems;
		this.password = password;

		setContentView(R.layout.dialog_recovery);
		((TextView) this.findViewById(R.id.txtQuestion1)).setText(recoveryItems
				.get(0).getKey());
		((TextView) this.findViewById(R.id.txtQuestion2)).setText(recoveryItems
				.get(1).getKey());
		((TextView) this.findViewById(R.id.txtQuestion3)).setText(recoveryItems
				.get(2).getKey());
		answerField1 = (EditText) this.findViewById(R.id.editAnswer1);
		answerField2 = (EditText) this.findViewById(R.id.editAnswer2);
		answerField3 = (EditText) this.findViewById(R.id.editAnswer3);
		((Button) this.findViewById(R.id.btnRecover)).setOnClickListener(this);
		((Button) this.findViewById(R.id.btnCancel)).setOnClickListener(this);
		this.setTitle(R.string.recovery_reco_pw1);
		// Showing from the constructor means building the dialog is enough to display it; a caller
		// must not call show() again.
		this.show();
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.btnRecover) {
			// Answers are trimmed before the check, so "  blue " matches a stored "blue"; the
			// comparison itself stays case-sensitive.
			String answer1 = answerField1.getText().toString().trim();
			String answer2 = answerField2.getText().toString().trim();
			String answer3 = answerField3.getText().toString().trim();
			// Any blank answer gives the empty-answer toast before the stored values are compared,
			// and the dialog stays open for another try.
			if (!TextUtils.isEmpty(answer1) && !TextUtils.isEmpty(answer2)
					&& !TextUtils.isEmpty(answer3)) {
				if (answer1.equals(recoveryItems.get(0).getValue())
						&& answer2.equals(recoveryItems.get(1).getValue())
						&& answer3.equals(recoveryItems.get(2).getValue())) {
					new AlertDialog.Builder(context)
							.setMessage(
									String.format(
											context.getString(R.string.recovery_display_pw),
											password))
							.setPositiveButton(android.R.string.ok, null)
							.create().show();
					// The password alert is built on the outer context, so it stays visible after
					// this dialog is dismissed.
					this.dismiss();
				} else
					AppUtils.showToast(context, context
							.getString(R.string.recovery_wrong_answer));
			} else
				AppUtils.showToast(context, context
						.getString(R.string.recovery_empty_answer));
		} else if (view.getId() == R.id.btnCancel) {
			this.dismiss();
		}

	}
}
