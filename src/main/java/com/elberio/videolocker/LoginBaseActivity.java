/*
 * Base screen for password entry that builds a 4 by 3 grid of image buttons in code inside a
 * RelativeLayout. A subclass calls setupKeypad from its own onCreate, giving its layout and a
 * click listener. Each button's tag is its key number from 1 to 12: keys 1 to 9 are digits, 10 is
 * backspace, 11 is zero and 12 is OK. Keys are sized from screen density and width, and keep the
 * aspect ratio of the "one" drawable. The banner ad is set up, paused, resumed and destroyed along
 * with the activity.
 */
package com.elberio.videolocker;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.elberio.videolocker.util.AppUtils;

public class LoginBaseActivity extends BaseActivity {
    private int keyWidth;
    private int keyHeight;
    private int keyPadding;
    private int nextKeyId;
    protected String enteredPassword;
    protected String savedPassword;
    protected RelativeLayout keyContainer;
    protected EditText passwordField;
    private View.OnClickListener keyClickListener;
    protected TextView messageView;

    /**
     * The array is indexed by tag minus 1, so the order fixes which image and tag each grid cell
     * gets.
     */
    private int[] keyImages = {
            R.drawable.one_button, R.drawable.two_button, R.drawable.three_button,
            R.drawable.four_button, R.drawable.five_button, R.drawable.six_button,
            R.drawable.seven_button, R.drawable.eight_button, R.drawable.nine_button,
            R.drawable.backspace_button, R.drawable.zero_button, R.drawable.ok_button
    };
    
    private AdView adView = null;

    /**
     * Converts dp to pixels against the 160 dpi baseline; for example, 100 dp at 480 dpi gives 300
     * px.
     */
    private float scaleByDensity(float dp, int densityDpi) { return densityDpi / 160.0f * dp; }

    /**
     * Only the bounds of the drawable are decoded, not its pixels, and its height-to-width ratio
     * is applied to the given width.
     */
    private int keyHeightFor(int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.one, options);
        return (int) (((float) options.outHeight / (float) options.outWidth) * ((float) width));
    }

    private void addKey(int leftMargin, int topMargin) {
        Button key = new Button(this);
        key.setTag(nextKeyId);
        // Must run at most 12 times after nextKeyId is reset to 1, or the array index goes out of
        // range.
        key.setBackgroundResource(keyImages[nextKeyId - 1]);
        key.setText(getResources().getStringArray(R.array.keypad_keys)[nextKeyId - 1]);
        key.setOnClickListener(keyClickListener);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth, keyHeight);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        key.setLayoutParams(params);
        keyContainer.addView(key);
        nextKeyId = nextKeyId + 1;
    }

    private void addKeys() {
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                // Each key is offset by the widths before it plus one padding per gap. For
                // example, column 2 with width 270 and padding 3 gets left 549.
                addKey((column * keyWidth) + ((column + 1) * keyPadding),
                        (keyHeight * row) + ((row + 1) * keyPadding));
            }
        }
    }

    /**
     * Calls super.onCreate itself, so it must be called from a subclass onCreate instead of
     * super.onCreate.
     */
    protected void setupKeypad(Bundle savedInstanceState, int layoutId, View.OnClickListener keyClickListener) {
        super.onCreate(savedInstanceState);

        setPremiumCallback(new PremiumCallback() {
            @Override
            public void onUpgraded() {
                adView = (AdView) findViewById(R.id.adView);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNotPremium() {
                adView = (AdView) findViewById(R.id.adView);
                if (adView != null) {
                    AppUtils.setupBannerAd(adView);
                }
            }
        });

        setContentView(layoutId);
        this.keyClickListener = keyClickListener;
        keyContainer = (RelativeLayout) findViewById(R.id.keyContainer);
        passwordField = (EditText) findViewById(R.id.editPw);
        messageView = (TextView) findViewById(R.id.txtMsg);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float width = scaleByDensity(100, metrics.densityDpi);
        // A key is 100 dp wide unless four of them would not fit the screen, in which case it is a
        // quarter of the width; for example, 1080 px at 480 dpi gives 270.
        if (((float) metrics.widthPixels) > width * 4) {
            keyWidth = (int) width;
        } else {
            keyWidth = (int) (((float) metrics.widthPixels) / 4.0f);
        }
        keyHeight = keyHeightFor(keyWidth);
        enteredPassword = "";
        // Reset before the grid is built so that tags start at 1.
        nextKeyId = 1;
        keyPadding = 3;
        addKeys();
    }
    
    @Override
    public void onDestroy() {
    	if (adView != null) {
    		adView.destroy();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
