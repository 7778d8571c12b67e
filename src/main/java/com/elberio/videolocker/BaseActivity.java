/*
 * Gives subclass screens a shared toolbar layout and a premium-upgrade check through in-app
 * billing. A subclass's setContentView call inflates its layout into the base layout's container
 * and then starts billing setup. A successful setup triggers an inventory query, whose listener
 * sets isPremium from the "premium" purchase and its payload. The purchase listener marks the user
 * premium after a matching purchase, and onActivityResult hands activity results to the helper.
 * Subclasses register a PremiumCallback to hear onNotPremium or onUpgraded, and onDestroy releases
 * the helper.
 */
package com.elberio.videolocker;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ViewGroup;

import com.elberio.videolocker.billing.BillingHelper;
import com.elberio.videolocker.billing.BillingResult;
import com.elberio.videolocker.billing.Inventory;
import com.elberio.videolocker.billing.Purchase;
import com.elberio.videolocker.util.AppUtils;

public abstract class BaseActivity
  extends AppCompatActivity
{
  protected boolean isPremium = false;
  protected boolean ready;
  private BillingHelper billingHelper = null;
  private PremiumCallback premiumCallback = null;
  
  /**
   * Replaces the whole content with the base layout, makes its toolbar the support action bar and
   * returns the container that subclass layouts go into. showBackButton, setActionBarTitle and
   * hideActionBar all act on the toolbar set here.
   */
  private ViewGroup setupContentLayout()
  {
    super.setContentView(R.layout.activity_base);
    setSupportActionBar((Toolbar)findViewById(R.id.mainToolbar));
    return (ViewGroup)findViewById(R.id.baseLayout);
  }
  
  /**
   * If decoding the key or creating the helper throws, billingHelper stays null, so the listeners
   * and onActivityResult skip billing, and not-premium is reported at once.
   */
  private void setupBilling()
  {
    try
    {
      // the key handed to the billing helper is kept encoded
      String str = AppUtils.xorDecode(AppUtils.getEncryptedText(), AppUtils.secretKey);
      this.billingHelper = new BillingHelper(this, str);
      this.billingHelper.startSetup(new BillingHelper.SetupFinishedListener()
      {
        @Override
        public void onSetupFinished(BillingResult result)
        {
          if (!result.isSuccess())
          {
            Log.e("BaseActivity", "IabSetup was failed.");
            BaseActivity.this.notifyNotPremium();
            return;
          }
          // The helper may already have been disposed in onDestroy when setup finishes, and this
          // check stops a query in that case.
          if (BaseActivity.this.billingHelper != null) {
            BaseActivity.this.billingHelper.queryInventoryAsync(BaseActivity.this.inventoryListener);
          }
        }
      });
      return;
    }
    catch (Exception localException)
    {
      this.billingHelper = null;
      notifyNotPremium();
    }
  }
  
  /**
   * Fires onNotPremium only while isPremium is false and a callback is registered, so any outcome
   * can call it and premium users get no call.
   */
  private void notifyNotPremium()
  {
    if ((!this.isPremium) && (this.premiumCallback != null)) {
      this.premiumCallback.onNotPremium();
    }
  }
  
  private void notifyUpgraded()
  {
    if (this.premiumCallback != null) {
      this.premiumCallback.onUpgraded();
    }
  }
  
  public void showBackButton()
  {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }
  
  BillingHelper.InventoryQueryListener inventoryListener = new BillingHelper.InventoryQueryListener()
  {
    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
    {
      // A result arriving after onDestroy has cleared the helper is ignored.
      if (BaseActivity.this.billingHelper == null) {
        return;
      }
      if (result.isFailure())
      {
        Log.e("BaseActivity", "Query inventory was failed.");
        BaseActivity.this.notifyNotPremium();
        return;
      }
      Log.e("BaseActivity", "Query inventory was successful.");
      Purchase premiumPurchase = inventory.getPurchase("premium");
      // Premium requires both an owned "premium" purchase and a payload matching
      // isPremiumPurchase; with no purchase, isPremium becomes false.
      BaseActivity.this.isPremium = (premiumPurchase != null) && (BaseActivity.this.isPremiumPurchase(premiumPurchase));
      Log.e("BaseActivity", new StringBuilder().append("User is ").append(BaseActivity.this.isPremium ? "PREMIUM" : "NOT PREMIUM").toString());
      // Also called on success, where it reports not-premium only if the check above failed.
      BaseActivity.this.notifyNotPremium();
      Log.e("BaseActivity", "Initial inventory query finished; enabling main UI.");
    }
  };
  
  BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener()
  {
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase)
    {
      if ((BaseActivity.this.billingHelper == null) || (result.isFailure())) {
        return;
      }
      // Both the payload and the item id must match; otherwise the purchase is ignored without a
      // message or callback.
      if ((!BaseActivity.this.isPremiumPurchase(purchase)) || (!purchase.getSku().equals("premium"))) {
        return;
      }
      BaseActivity.this.showMessage(BaseActivity.this.getString(R.string.msg_upgraded));
      BaseActivity.this.isPremium = true;
      BaseActivity.this.notifyUpgraded();
    }
  };
  
  public void setActionBarTitle(String title)
  {
    getSupportActionBar().setTitle(title);
  }
  
  protected void setPremiumCallback(PremiumCallback premiumCallback)
  {
    this.premiumCallback = premiumCallback;
  }
  
  boolean isPremiumPurchase(Purchase paramPurchase)
  {
    // trim() lets surrounding whitespace in the stored payload still match.
    return paramPurchase.getDeveloperPayload().trim().equals("videoLocker_premium_upgrade");
  }
  
  public void hideActionBar()
  {
    getSupportActionBar().hide();
  }
  
  void showMessage(String message)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
  }
  
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    try
    {
      Log.e("BaseActivity", "onActivityResult(" + paramInt1 + "," + paramInt2 + "," + paramIntent);
      // super.onActivityResult runs only when a helper exists and did not claim the result as its
      // own.
      if ((this.billingHelper != null) && (!this.billingHelper.handleActivityResult(paramInt1, paramInt2, paramIntent)))
      {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        return;
      }
    }
    catch (Exception localException) {}
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
    Log.e("BaseActivity", "Destroying helper.");
    if (this.billingHelper != null)
    {
      this.billingHelper.dispose();
      this.billingHelper = null;
    }
  }
  
  /**
   * Every subclass that sets its layout by resource id goes through here, so billing setup starts
   * as part of laying out the screen.
   */
  public void setContentView(int layoutResID)
  {
    getLayoutInflater().inflate(layoutResID, setupContentLayout(), true);
    setupBilling();
  }
  
  public void setTitle(int titleId)
  {
    setActionBarTitle(getString(titleId));
  }
  
  /**
   * Implemented by subclasses and registered with setPremiumCallback to react to the billing
   * outcome.
   */
  protected static abstract interface PremiumCallback
  {
    public abstract void onUpgraded();
    
    public abstract void onNotPremium();
  }
}
