/*
 * Hosts the app's screen switcher, background music, a "more games" web panel and the in-app
 * purchase that unlocks content. onCreate sets up sound and the billing service with its observer,
 * hooks a WebView client that sends store links elsewhere, and reads the unlocked flag from
 * private preferences. onStart attaches the observer and, while locked, asks whether billing is
 * supported; the observer records the answer and restores past transactions. Purchase state
 * changes then set mUnlocked through onPurchaseDone or onPurchaseCancelled. unlock() opens a
 * parental-control question whose right answer requests the purchase, and mMarket picks where
 * store and more-games links lead.
 */
package com.brarezo.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brarezo.library.billing.BillingService;
import com.brarezo.library.billing.PurchaseObserver;
import com.brarezo.library.billing.PurchaseState;
import com.brarezo.library.billing.ResponseCode;

import java.util.List;
import java.util.Locale;

/**
 * Subclasses may call onCreate(Bundle, int) with their own layout, which must still provide the
 * switcher, web, loading and more views looked up below.
 */
public class MyFirstActivity extends Activity {
	
	//APP LICENSE
	private static final String PRODUCTID = "lvlunlock";
	

	// MARKETS
    protected enum Market {
    	/**
    	 * Each value selects a branch in shouldOverrideUrlLoading, showMoreGames and
    	 * showFullVersion; any value with no branch of its own falls to the last else of each
    	 * chain.
    	 */
    	Android, Amazon, Fuhu, Cisco, Blackberry, Samsung
    }
	
    
    /**
     * The switcher.
     */
    protected ScreenSwitcher mSwitcher;
    /**
     * Set to Android in onCreate; the market-specific branches depend on this single value.
     */
    protected Market mMarket;

    private static String TAG = "BillingTransactions";
	
	// LICENSING STUFF
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int PARENTAL_CONTROL = 3;
	/**
	 * Given to the billing service in onStart and taken away in onStop, so purchase callbacks
	 * reach it only between those two calls.
	 */
	private PuzzlesPurchaseObserver mPurchaseObserver;
	private Handler mPurchaseHandler;
	private BillingService mBillingService;
	
	private WebView mWebView;
	private ProgressBar mLoading;
	private Handler mMoreHandler;
	/**
	 * True when onPause actually paused music, so resuming never starts music that was not playing
	 * before.
	 */
	private boolean mIsMusicPaused;
	private BroadcastReceiver mUnlockedReceiver;
	/**
	 * Read once from preferences in onCreate; while false, onStart checks billing support and
	 * onBillingSupported restores transactions.
	 */
	private boolean mUnlocked;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.main_curtain);
    }
    
    
    public void onCreate(Bundle savedInstanceState, int layout_id) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, or they return null.
        setContentView(layout_id);
        
        // Restarts, when the user unlocks the device (ACTION_USER_PRESENT), the music that onResume
        // held back while the keyguard was up. Registered only while the activity is resumed.
        mUnlockedReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mIsMusicPaused) {
					SoundManager.resumeMusic();
					mIsMusicPaused = false;
				}
			}
        	
        };
        
        // Initialised before any lifecycle callback pauses, resumes or stops music.
        SoundManager.init(this);
        
        // Created on the thread running onCreate, so it is bound to the main thread's looper.
        mPurchaseHandler = new Handler();
        mPurchaseObserver = new PuzzlesPurchaseObserver(mPurchaseHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        
        // MARKET
        mMarket = Market.Android;
        
        // The cast requires the layout's switcher view to be a ScreenSwitcherCurtain, or a
        // ClassCastException is thrown here.
        mSwitcher = (ScreenSwitcherCurtain) this.findViewById(R.id.switcher);
        	mWebView = (WebView) this.findViewById(R.id.web);
        	mLoading = (ProgressBar) this.findViewById(R.id.loading);
        	WebViewClient cl = new WebViewClient(){
    			@Override
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    				Uri uri = Uri.parse(url);
    				if ("market.android.com".equals(uri.getHost())) {
    					String app = uri.getQueryParameter("id");
    					if (mMarket == Market.Fuhu) {
    						Intent i = new Intent("com.fuhu.fkappzone.SHOWAPP").putExtra("id", app);
    						sendBroadcast(i);
    					}
    					else {
	    					Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+app));
	    					// Checks that some activity can handle the market URI before starting
	    					// it, so devices without a store get a toast instead of an exception.
	    					List<ResolveInfo> l = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
	    					if (l.size() > 0)
	    						startActivity(i);
	    					else {
	    						Toast.makeText(MyFirstActivity.this, R.string.marketNotFound, 1000).show();
	    					}
    					}
        				// Returning true keeps the WebView from loading the store link itself;
        				// every other link returns false and loads in the page.
        				return true;
    				}
    				return false;
    			}
    			
    			@Override
    			public void onPageStarted(WebView view, String url, Bitmap favicon) {
    				// The loading spinner is shown from page start until onPageFinished hides it.
    				mLoading.setVisibility(View.VISIBLE);
    			}
    			
    			@Override
    			public void onPageFinished(WebView view, String url) {
    				mLoading.setVisibility(View.INVISIBLE);
    			}
    		};
        	setupWebView();
    		mWebView.setWebViewClient(cl);
    		// Each message carries a visibility in its "viz" key; the page is reloaded only when
    		// the panel is being shown, and the panel takes that visibility.
    		mMoreHandler = new Handler(){
    			@Override
    			public void handleMessage(Message msg) {
    				int viz = msg.getData().getInt("viz");
    				if (viz == View.VISIBLE)
    					mWebView.loadUrl("http://studio.example/fuhu/");
    				findViewById(R.id.more).setVisibility(viz);
    			}
    			
    		};
        
        // Private preferences file holding the unlocked flag, which defaults to false when absent.
        SharedPreferences db = getSharedPreferences("ContentDB", Context.MODE_PRIVATE);
        mUnlocked = db.getBoolean("ContentUnlocked", false);
    }

	@TargetApi(7)
	private void setupWebView() {
		WebSettings settings = mWebView.getSettings();
		
		// Looks up setLoadWithOverviewMode by reflection first, so on platforms lacking it the
		// call is skipped with a warning and setup still continues.
		try {
			WebSettings.class.getMethod("setLoadWithOverviewMode", new Class[]{boolean.class});
			// API 7
			settings.setLoadWithOverviewMode(true);
			
		} catch (NoSuchMethodException e) {
			Log.w("WebView", "Does not support setLoadWithOverviewMode (API Level < 7");
		}
		
		// Wide viewport is applied whichever branch above ran.
		settings.setUseWideViewPort(true);
		
	}
	
	/**
     * Delegates the back navigation to the active screen. If the screen returns true,
     * the back event is then also processed by the Activity.
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
    	// While the switcher animates, false is returned without calling super, so the key is
    	// ignored.
    	boolean ret = true;
        if (mSwitcher.isAnimating()) {
            ret = false;
        } else {
            // Tells screens to handle the back.
            if (code == KeyEvent.KEYCODE_BACK && e.getRepeatCount() == 0) {
                Screen sc = mSwitcher.getCurrentScreen();
                // A visible more-games panel takes priority: back hides it and is consumed, and
                // the current screen never sees it.
                if (findViewById(R.id.more).getVisibility() == View.VISIBLE) {
                	hideMoreGames();
                } else if (sc.back()) {
                    // Pass the key to default implementation.
                    ret = super.onKeyDown(code, e);
                }
            } else {
                // Pass the key to default implementation.
                ret = super.onKeyDown(code, e);
            }
        }
        return ret;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Observer is attached before the support check so the answer reaches onBillingSupported.
    	mBillingService.setObserver(mPurchaseObserver);
    	if (! mUnlocked) {
            mBillingService.checkBillingSupported();
        }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Clears the observer set in onStart.
    	mBillingService.setObserver(null);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Undoes the registration made in onResume.
    	unregisterReceiver(mUnlockedReceiver);
    	// The return value decides whether onResume or the unlock receiver later restarts music.
    	mIsMusicPaused = SoundManager.pauseMusic();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Paired with unregisterReceiver in onPause. Registering twice without unregistering would
    	// leak the receiver.
    	registerReceiver(mUnlockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    	
    	if (mIsMusicPaused){
    		//Prevents music to start if device is locked
    		KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    		// While the lock screen is up music stays paused, and the ACTION_USER_PRESENT receiver
    		// resumes it once the user unlocks.
    		boolean isLocked = myKM.inKeyguardRestrictedInputMode();
    		
		     
    		if(!isLocked){
    			SoundManager.resumeMusic();
    			mIsMusicPaused = false;
    		}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases the billing binding, music and switcher resources created in onCreate.
    	mBillingService.unbind();
    	SoundManager.stopMusic();
    	mSwitcher.release();
    }
    
    // MORE GAMES
    protected void hideMoreGames() {
    	// Only Fuhu uses the in-app panel; other markets open a browser in showMoreGames, so there
    	// is nothing to hide for them.
    	if (mMarket == Market.Fuhu) {
    				// Posting through mMoreHandler runs the view change on the main thread,
    				// whichever thread calls this.
    				Message msg = mMoreHandler.obtainMessage();
    				Bundle b = new Bundle();
    				b.putInt("viz", View.GONE);
    				msg.setData(b);
    				mMoreHandler.sendMessage(msg);
    		}
    }
	
  protected void showMoreGames() {
    	if (mMarket == Market.Fuhu) {
    		Message msg = mMoreHandler.obtainMessage();
    		Bundle b = new Bundle();
    		b.putInt("viz", View.VISIBLE);
    		msg.setData(b);
    		mMoreHandler.sendMessage(msg);
    		
    	} else {
	    	Uri uri;
	    	// Picks a per-market more-games page, with the Android page as the default for every
	    	// other market.
	    	if (mMarket == Market.Amazon) {
	    		uri = Uri.parse("http://studio.example/amazon/");
	    	} else if (mMarket == Market.Cisco) {
	    		uri = Uri.parse("http://studio.example/cisco/");
	    	} else if (mMarket == Market.Blackberry) {
	    		uri = Uri.parse("http://appworld.blackberry.com/webstore/content/88777/");
	    	} else {
	    		uri = Uri.parse("http://studio.example/android/");
	    	}
	    	startActivity(new Intent(Intent.ACTION_VIEW, uri));
    	}
    }
    
    protected void showFullVersion(String fullapp) {
    	if (mMarket == Market.Fuhu) {
    		Intent i = new Intent("com.fuhu.fkappzone.SHOWAPP").putExtra("id", fullapp);
    		sendBroadcast(i);
    	} else if (mMarket == Market.Amazon) {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="+fullapp)));
    	} else if (mMarket == Market.Android) {
    		 Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+fullapp));
    		 List<ResolveInfo> l = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
    		 if (l.size() > 0)
    	     startActivity(i);
    		 else Toast.makeText(this, R.string.marketNotFound, Toast.LENGTH_SHORT).show();
    	} else if (mMarket == Market.Blackberry) {
    		int appId = 0;
			Uri uri = Uri.parse("http://appworld.blackberry.com/webstore/content/"+appId+"/");
    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
    	} else {
    		showMoreGames();
    	}
    	
    }
    
protected void onPurchaseDone() {
	// Only updates the in-memory flag.
	mUnlocked = true;
		
	}

protected void onPurchaseCancelled(){
	mUnlocked=false;

}
	
	/**** LICENSING ****/

	private class PuzzlesPurchaseObserver extends PurchaseObserver {
        public PuzzlesPurchaseObserver(Handler handler) {
            super(MyFirstActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            
        	// Stored on the observer so unlock() can choose between the parental-control and
        	// cannot-connect dialogs.
        	mBillingSupported = supported;

            boolean isMarketSupported = false;
            if (mBillingSupported && !isMarketSupported && !mUnlocked) {
                // Restoring replays earlier purchases through onPurchaseStateChange, which sets
                // mUnlocked again on a purchased state.
                mBillingService.restoreTransactions();
            }
        }
        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) { 
        	Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            // States other than PURCHASED and CANCELED leave the flag as it is.
            if ( purchaseState == PurchaseState.PURCHASED ) {
            	onPurchaseDone();
            }
            else if ( purchaseState == PurchaseState.CANCELED){
            	onPurchaseCancelled();
            }
        }
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                ResponseCode responseCode) {
        	// Only logs; the unlock itself arrives later through onPurchaseStateChange.
        	if (responseCode == ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
            } else {
                Log.i(TAG, "purchase failed "+ responseCode);
            }
      }
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                ResponseCode responseCode) {
        if (responseCode == ResponseCode.RESULT_OK) {
        	  Log.d(TAG, "completed RestoreTransactions request");
          } else {
        	  Log.w(TAG, "RestoreTransactions error: " + responseCode);
          }

        }
        
        /**
         * Stays false until onBillingSupported runs, so unlock() before that answer shows the
         * cannot-connect dialog.
         */
        private boolean mBillingSupported;
        
    }
	
	public final void unlock() {
		
		// Any throwable while choosing a dialog also falls back to the cannot-connect dialog.
		try {
			if (mPurchaseObserver.mBillingSupported) {
				showDialog(PARENTAL_CONTROL);
			} else {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}
		} catch(Throwable e) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
		
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for an id not handled below, and that null is returned.
        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Uri helpUri;
        switch (id) {
        //PARENTAL CONTROL
        case PARENTAL_CONTROL:
        	final EditText input = new EditText(this);
        	input.setInputType(InputType.TYPE_CLASS_NUMBER);
        	// The expected answer comes from a string resource and is compared as an exact string
        	// against the numeric field's text.
        	final String answer = getResources().getText(R.string.parental_control_answer).toString();
        	builder
        	.setTitle(R.string.parental_control)
        	.setIcon(android.R.drawable.stat_sys_warning)
        	.setMessage(R.string.parental_control_question)
        	.setView(input)
        	.setCancelable(true)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int i) {
        			// A purchase is requested only on an exact match; a wrong answer shows a toast
        			// and requests nothing.
        			if (input.getText().toString().equals(answer))
        				mBillingService.requestPurchase(PRODUCTID, null);
        			else {
        				Toast.makeText(MyFirstActivity.this, R.string.parental_control_wrong, Toast.LENGTH_SHORT).show();
        			}
        	}
        	})
        	.setNegativeButton(android.R.string.cancel, null);
            dialog = builder.create();
            break;
        	
       // CANNOT CONNECT TO PLAY STORE     
        case DIALOG_CANNOT_CONNECT_ID:
            // The help URL resource may hold %lang% and %region% placeholders, filled from the
            // device locale.
            final String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
            helpUri = Uri.parse(helpUrl);
            builder.setTitle(R.string.cannot_connect_title)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(R.string.cannot_connect_message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                    startActivity(intent);
                }
            });
            dialog = builder.create();
            break;
        }
        
        return dialog;
    }
	
	/**
     * Replaces the language and/or country of the device into the given string. The pattern "%lang%" will be
     * replaced by the device's language code and the pattern "%region%" will be replaced with the device's
     * country code.
     * 
     * @param str May contain the patterns "%lang%" and "%region%"
     * @return The string with the patterns replaced by the current locale's values.
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            // For example "help/%lang%-%region%" under locale en_US becomes "help/en-us"; strings
            // without either placeholder come back unchanged.
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
	
}
