/*
 * Lets the user set recovery options on two pager tabs, a security question and a recovery email;
 * tapping Done saves whichever tab validates. The FSetting extra decides how the screen exits:
 * false, as sent by MainActivity on first run, opens LockedFolderActivity on leaving, while the
 * default true just finishes. The ready flag is set in onStart and after permission results, and
 * it is cleared on deliberate exits. A pause while it is set returns leftAppResult and finishes,
 * so leaving the app closes this screen.
 */
package com.elberio.videolocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.elberio.videolocker.util.AppUtils;
import com.elberio.videolocker.util.PermissionHelper;

public class RecoveryActivity extends BaseActivity
{
	private ViewPager pager;
	private QuestionRecoveryFragment questionFragment;
	private EmailRecoveryFragment emailFragment;
	private AdView adView = null;
	private boolean fromSettings = true;
	
	private void returnToLocked()
	{
		// Only the first-run flow opens the locked folder, because MainActivity finished itself
		// after launching this screen.
		if(!fromSettings)
		{
			Intent intent = new Intent(this, LockedFolderActivity.class);
			startActivity(intent);
		}
		
		closeRecovery();
	}
	
	private void closeRecovery()
	{
		// Clearing ready before finishing stops onPause from reporting leftAppResult for this
		// intended exit.
		ready = false;   // waiting result
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		closeRecovery();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setPremiumCallback(new PremiumCallback()
		{
			@Override
			public void onUpgraded()
			{
				findViewById(R.id.adView).setVisibility(View.GONE);
			}
			
			@Override
			public void onNotPremium()
			{
				adView = (AdView) findViewById(R.id.adView);
				AppUtils.setupBannerAd(adView);
			}
		});
		setContentView(R.layout.activity_recovery);
		showBackButton();
		setTitle(R.string.recovery_options);
		
		Intent recoveryIntent = getIntent();
		fromSettings = recoveryIntent.getBooleanExtra("FSetting", true);
		
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new RecoveryPagerAdapter(getSupportFragmentManager()));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_recovery, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
		// adView is assigned only in onNotPremium, so it stays null for premium users, and every
		// lifecycle call checks it.
		if (adView != null) adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				returnToLocked();
				break;
			case R.id.action_done:
				// Both checks run before any save. A single valid tab is therefore saved alone,
				// and nothing is saved while neither tab is valid.
				boolean emailValid = emailFragment.isValid();
				boolean questionValid = questionFragment.isValid();
				if (emailValid && questionValid)
				{
					emailFragment.save();
					questionFragment.save();
					AppUtils.showToast(this, getString(R.string.saved_question_and_email));
					returnToLocked();
				}
				else if (emailValid)
				{
					emailFragment.save();
					AppUtils.showToast(this, getString(R.string.saved_email));
					returnToLocked();
				}
				else if (questionValid)
				{
					questionFragment.save();
					AppUtils.showToast(this, getString(R.string.saved_question));
					returnToLocked();
				}
				else AppUtils.showToast(this, getString(R.string.invalid_security_question));
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}
	
	// Khi RecoveryActivity rớt focus thì RecoveryActivity trả về kết quả MainActivity (out)
	@Override
	protected void onPause()
	{
		super.onPause();
		if (adView != null) adView.pause();
			
		// After the check, ready is set back to true, so one skipped pause does not exempt the
		// next.
		if (ready)
		{
			setResult(AppUtils.leftAppResult, new Intent());
			finish();
		}
		ready = true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 1003 && PermissionHelper.isGranted(grantResults) && emailFragment!=null) emailFragment.onPermissionGranted();
		// ready is re-armed whatever the permission outcome. emailFragment is notified only for
		// request code 1003 when permission was granted.
		ready = true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null) adView.resume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		ready = true;
	}
	
	// Inner classes
	class RecoveryPagerAdapter extends FragmentPagerAdapter
	{
		public RecoveryPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public int getCount()
		{
			return 2;
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// getItem stores each created fragment in its field, which is how the Done handler
			// reaches it. Position 0 is the question tab and position 1 is the email tab.
			if (position == 0) return questionFragment = QuestionRecoveryFragment.newInstance();
			else if (position == 1) return emailFragment = EmailRecoveryFragment.newInstance();
			return null;
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			if (position == 0) return getString(R.string.tab_question);
			else if (position == 1) return getString(R.string.tab_email);
			return null;
		}
	}
}
