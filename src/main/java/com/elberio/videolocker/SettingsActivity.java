/*
 * Shows the settings preferences and handles their clicks: upgrading, changing the password,
 * recovery options, rating, other apps and sharing. setupBilling decodes the billing key, starts
 * BillingHelper, then queries the inventory. The results set isPremium and reach PremiumListener,
 * which enables or locks the upgrade entry. shouldReturnResult is armed in onStart and cleared
 * before every deliberate navigation. A pause while it is armed returns leftAppResult and
 * finishes, and a leftAppResult coming back from a child screen is passed on the same way.
 */
package com.elberio.videolocker;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.MenuItem;

import com.lb.action_bar_preference_activity_library.ActionBarPreferenceActivity;
import com.elberio.videolocker.billing.BillingHelper;
import com.elberio.videolocker.billing.BillingResult;
import com.elberio.videolocker.billing.Inventory;
import com.elberio.videolocker.billing.Purchase;
import com.elberio.videolocker.util.AppUtils;

@SuppressWarnings("deprecation")
public class SettingsActivity extends ActionBarPreferenceActivity implements Preference.OnPreferenceClickListener
{
	private Preference upgradePreference;
	private boolean shouldReturnResult; // kiem tra xem thao tac hien tai co the thoat hay khong ( hay kiem tra xem switch toi activity khac de neu) neu khong ve activity vdl.
	
	/**
	 * Receives the outcome of the billing checks; onCreate installs one that toggles the upgrade
	 * preference.
	 */
	protected interface PremiumListener
	{
		public void onPremiumActive();
		
		public void onPremiumInactive();
	}
	
	protected boolean isPremium = false;
	private BillingHelper billingHelper = null;
	private PremiumListener premiumListener = null;
	
	/**
	 * A failed query leaves isPremium unchanged and still notifies the listener. A successful
	 * query sets isPremium only when a "premium" purchase exists whose payload passes
	 * isPremiumSku.
	 */
	BillingHelper.InventoryQueryListener inventoryListener = new BillingHelper.InventoryQueryListener()
	{
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
		{
			if (billingHelper == null) return;
			
			if (result.isFailure())
			{
				Log.e("SettingsActivity", "Query inventory was failed.");
				notifyPremiumState();
			}
			else
			{
				// Query was successful so determine if the user has premium.
				Log.e("SettingsActivity", "Query inventory was successful.");
				Purchase premiumPurchase = inventory.getPurchase("premium");
				isPremium = (premiumPurchase != null && isPremiumSku(premiumPurchase));
				Log.e("SettingsActivity", "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));
				
				notifyPremiumState();

				Log.e("SettingsActivity", "Initial inventory query finished; enabling main UI.");
			}
		}
	};
	
	// Callback for when a purchase is finished
	BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener()
	{
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase)
		{
			if (billingHelper == null) return;
			
			// Both the payload check and the "premium" SKU must match before isPremium is set and
			// the entry is locked; a failure changes nothing.
			if (!result.isFailure() && isPremiumSku(purchase))
			{
                if (purchase.getSku().equals("premium"))
				{
					showMessage(getString(R.string.msg_upgraded));
					isPremium = true;
					notifyPremiumActive();
				}
			}
		}
	};
	
	private void closeSettings()
	{
		shouldReturnResult = false;
		finish();
	}
	
	private void setupBilling()
	{
		// The key is produced at runtime by AppUtils.xorDecode from AppUtils' stored text and
		// secretKey. Any exception from decoding, helper creation or starting setup nulls the
		// helper and reports the current premium state.
		String base64EncodedPublicKey = null;
		
		try
		{
			String encodedText = AppUtils.getEncryptedText();
			String secretKey = AppUtils.secretKey;
			base64EncodedPublicKey = AppUtils.xorDecode(encodedText, secretKey);
			billingHelper = new BillingHelper(this, base64EncodedPublicKey);
			// Setup completes asynchronously. On success it chains into queryInventoryAsync; on
			// failure it reports the current premium state.
			billingHelper.startSetup(new BillingHelper.SetupFinishedListener()
			{
				@Override
				public void onSetupFinished(BillingResult result)
				{
					if (!result.isSuccess())
					{
						// Oh noes, there was a problem.
						Log.e("SettingsActivity", "IabSetup was failed.");
						notifyPremiumState();
					}
					else
					{
						// Have we been disposed of in the meantime? If so, quit.
						if (billingHelper == null) return;
						
						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						billingHelper.queryInventoryAsync(inventoryListener);
					}
				}
			});
		}
		catch (Exception e)
		{
			billingHelper = null;
			notifyPremiumState();
		}
	}
	
	/**
	 * Dispatches by isPremium: false calls onPremiumInactive and true calls onPremiumActive. With
	 * no listener registered, nothing happens.
	 */
	private void notifyPremiumState()
	{
        if(!isPremium && premiumListener != null)
            premiumListener.onPremiumInactive();
        if(isPremium) notifyPremiumActive();
	}
	
	private void notifyPremiumActive()
	{
        if(premiumListener !=null)
            premiumListener.onPremiumActive();
	}

	@Override
	protected int getPreferencesResId() {
		return R.xml.preferences;
	}

	protected void setPremiumListener(PremiumListener listener)
	{
		premiumListener = listener;
	}
	
	void showMessage(String message)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create().show();
	}
	
	boolean isPremiumSku(Purchase purchase)
	{
        // A purchase counts as premium only if its trimmed developer payload equals the string
        // that startUpgradePurchase sends.
        return purchase.getDeveloperPayload().trim().equals("videoLocker_premium_upgrade");
	}
	
	protected void startUpgradePurchase()
	{
		try
		{
			Log.e("SettingsActivity", "Upgrade button clicked; launching purchase flow for upgrade.");
			// Request code 10001 identifies this flow for handleActivityResult. A null helper
			// after a failed setup throws here, which ends in the error toast.
			billingHelper.launchPurchaseFlow(this, "premium", 10001, purchaseListener, "videoLocker_premium_upgrade");
		}
		catch (Exception ex)
		{
			AppUtils.showToast(this, "Error : Unable to launch purchase flow");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Pass on the activity result to the helper for handling
			Log.e("SettingsActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			// The billing helper gets the first chance at the result, and only results it does not
			// consume are passed to super. A leftAppResult from ChangePwActivity or
			// RecoveryActivity is then forwarded so this screen closes too. Any exception is
			// swallowed.
			if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data))
			{
				super.onActivityResult(requestCode, resultCode, data);
				if (resultCode == AppUtils.leftAppResult)
				{
					setResult(AppUtils.leftAppResult, new Intent());
					finish();
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// closeSettings clears shouldReturnResult, so the pause caused by finishing does not set
		// leftAppResult.
		closeSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.action_settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		upgradePreference = findPreference("upgradePro");
		upgradePreference.setOnPreferenceClickListener(this);
		
		Preference changePwPreference = findPreference("changePw");
		changePwPreference.setOnPreferenceClickListener(this);
		
		Preference recoveryPw = findPreference("recoveryPw");
		recoveryPw.setOnPreferenceClickListener(this);
		
		Preference rateApp = findPreference("rateApp");
		rateApp.setOnPreferenceClickListener(this);

		Preference moreApp = findPreference("moreApp");
		moreApp.setOnPreferenceClickListener(this);
		
		Preference shareApp = findPreference("shareApp");
		shareApp.setOnPreferenceClickListener(this);
		
		setPremiumListener(new PremiumListener()
		{
			@Override
			public void onPremiumActive()
			{
				upgradePreference.setEnabled(false);
				upgradePreference.setTitle(R.string.title_pro_version);
				upgradePreference.setSummary(R.string.summary_pro_version);
			}
			
			@Override
			public void onPremiumInactive()
			{
				upgradePreference.setEnabled(true);
			}
		});
		
		setupBilling();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		Log.e("SettingsActivity", "Destroying helper.");
		// Nulling the helper makes the billing callbacks return early if they arrive after
		// destruction.
		if (billingHelper != null)
		{
			billingHelper.dispose();
			billingHelper = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home clears the flag and finishes; the super call still handles the item afterwards.
		if (item.getItemId() == android.R.id.home) closeSettings();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
        // The flag is armed only when no deliberate navigation preceded the pause, so leaving the
        // app closes settings with leftAppResult.
        if(shouldReturnResult)
        {
            setResult(AppUtils.leftAppResult, new Intent());
            finish();
        }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Every branch clears shouldReturnResult first, so the pause caused by the screen it opens
		// does not finish this activity.
		if (preference.getKey().equals("upgradePro"))
		{
			shouldReturnResult = false;
			startUpgradePurchase();
		}
		else if (preference.getKey().equals("changePw"))
		{
			shouldReturnResult = false;
			final Intent changePwIntent = new Intent(this, ChangePwActivity.class);
			startActivityForResult(changePwIntent, 0);
		}
		else if (preference.getKey().equals("recoveryPw"))
		{
			shouldReturnResult = false;
			final Intent recoveryIntent = new Intent(this, RecoveryActivity.class);
			startActivityForResult(recoveryIntent, 0);
		}
		else if (preference.getKey().equals("rateApp"))
		{
			shouldReturnResult = false;
			// The market: scheme is tried first. When no app handles it, startActivity throws and
			// the web store page is opened instead.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			try
			{
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
			}
			catch (Exception e)
			{
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
				startActivity(intent);
			}
		}
		else if (preference.getKey().equals("moreApp"))
		{
			shouldReturnResult = false;
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			String account = getString(R.string.setting_pub_name);
			
			try
			{
				intent.setData(Uri.parse("market://search?q=pub:" + account));
				startActivity(intent);
			}
			catch (Exception e)
			{
				intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + account));
				startActivity(intent);
			}
		}
		else if (preference.getKey().equals("shareApp"))
		{
			shouldReturnResult = false;

			try
			{
				// The shared text is the share message followed by this package's store page. If
				// no app can receive it, ActivityNotFoundException shows the no-share-app toast.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.setting_share_app_msg)
																	+ " " + "https://play.google.com/store/apps/details?id=" + getPackageName());
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.title_share_with)));
			}
			catch(ActivityNotFoundException ex) {
				AppUtils.showToast(this,getString(R.string.setting_no_share_app));
			}
		}
		// Always reports the click as handled, including for keys not listed above.
		return true;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The flag is re-armed on every start, including a return from a child screen, so the next
		// unplanned pause closes settings.
		shouldReturnResult = true;
	}
}
