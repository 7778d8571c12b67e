/*
 * Sends the user's email, password and app name as form fields to the "/locker_fpw" path on the
 * site held in a string resource, on a background thread, while a progress dialog blocks the
 * screen. The response body decides the outcome: "sent" in any letter case shows a confirmation
 * dialog, and anything else shows an error toast.
 */
package com.elberio.videolocker.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.elberio.videolocker.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PasswordEmailTask extends AsyncTask<Void, Void, String> {

	private Context context;
	private String email, password;
	private ProgressDialog progressDialog;

	public PasswordEmailTask(Context context, String email, String password) {
		this.context = context;
		this.email = email;
		this.password = password;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(context, null, context.getString(R.string.sending));
	}

	@Override
	protected String doInBackground(Void... params) {
		return postCredentials();
	}

	/**
	 * Any exception, such as no network, is swallowed and leaves the result as "", which
	 * onPostExecute reports as a send error.
	 */
	private String postCredentials() {
		String result = "";
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(context.getString(R.string.elberio_group_website) + "/locker_fpw");
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("EMAIL", email));
			parameters.add(new BasicNameValuePair("PW", password));
			parameters.add(new BasicNameValuePair("APP", context.getString(R.string.app_name)));
			httpPost.setEntity(new UrlEncodedFormEntity(parameters));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			result = EntityUtils.toString(entity);
		} 
		catch (Exception e) {}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The progress dialog comes from onPreExecute, which runs before this method, so it is
		// never null here.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		if (result.equalsIgnoreCase("sent")) 
			showMessage(context.getString(R.string.msg_sent));
		else 
			AppUtils.showToast(context, context.getString(R.string.error_send_mail));
	}
	
	private void showMessage(String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
    }

}
