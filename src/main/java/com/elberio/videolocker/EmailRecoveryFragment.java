package com.elberio.videolocker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.elberio.videolocker.util.AppUtils;
import com.elberio.videolocker.util.DatabaseManager;
import com.elberio.videolocker.util.PermissionHelper;

/**
 * The e-mail tab of RecoveryActivity: the address the forgotten password is sent to. The device's
 * account addresses are offered as suggestions once the accounts permission is there.
 */
public class EmailRecoveryFragment extends Fragment
{
	private AutoCompleteTextView emailField;
	
	public static EmailRecoveryFragment newInstance()
	{
		return new EmailRecoveryFragment();
	}
	
	private void offerAccountEmails()
	{
		emailField.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, AppUtils.getAccountEmails(getActivity())));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_email_recovery, container, false);
		emailField = (AutoCompleteTextView) view.findViewById(R.id.editEmail);
		if (PermissionHelper.hasAccountsPermission(getActivity())) offerAccountEmails();
		else
		{
			// the permission prompt pauses RecoveryActivity, which must not close for it
			((BaseActivity) getActivity()).ready = false;
			PermissionHelper.requestAccountsPermission(getActivity(), 1003, getString(R.string.required_accounts_permission));
		}
		return view;
	}
	
	public void onPermissionGranted()
	{
		offerAccountEmails();
	}
	
	public boolean isValid()
	{
		return Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString().trim()).matches();
	}
	
	public void save()
	{
		DatabaseManager.getInstance(getActivity()).saveRecoveryEmail(emailField.getText().toString().trim());
	}
}
