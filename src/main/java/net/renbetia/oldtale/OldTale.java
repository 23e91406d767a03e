/*
 * Hosts the native game engine and gives it static entry points: opening links, a stored UUID, a
 * help overlay, Facebook and Twitter posting, point and tale purchases, screen-sleep control and a
 * network check. The static field me holds the running activity from onCreate, and every static
 * entry point reaches views, preferences and the billing helper through it. A purchase request
 * stores its IDs in static fields and posts to mainHandler; the chain then runs purchaseCheck, the
 * inventory query, the purchase flow, consumption for points, and finally an HTTP GET to the game
 * server whose reply goes back to native code. A Twitter request sets tweetFlag; twitterhandler
 * either opens the tweet view or starts an OAuth login, and onActivityResult stores the token and
 * tweets.
 */
package net.renbetia.oldtale;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import jp.createra.billing.IabHelper;
import jp.createra.billing.IabResult;
import jp.createra.billing.Inventory;
import jp.createra.billing.Purchase;

import net.renbetia.twitter.TwitterConsts;
import net.renbetia.twitter.TwitterLogin;
import net.renbetia.twitter.TwitterView;

import org.cocos2dx.lib.Cocos2dxActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Extends the engine activity and uses its framelayout as the parent for the tweet view and the
 * help overlay.
 */
public class OldTale extends Cocos2dxActivity {
	public static final boolean kDeviceTokenRegistrationTest = false;
	public static final String DeviceTokenRegistrationServer = "http://studio.example/oldtale/server/registRegistrationID.cgi";
	/**
	 * terminalWidth, terminalHeight and ratio are written by calculateTerminalSize in onCreate and
	 * map the 1280x720 design to the device.
	 */
	public  static int terminalWidth;
	public  static int terminalHeight = 0;
	public  static int deviceHeight;
	public  static float ratio;
	private static Twitter twitter;
	static TwitterView twitterView;
	private static RequestToken requestToken;
	private static String twitterStatus;
	/**
	 * Set to 1 when callTwitter got tweet text and 0 for a login-only call; twitterhandler reads
	 * it, and so does the login result in onActivityResult.
	 */
	private static int tweetFlag = 0;
	/**
	 * Holds 0 for points or 1 for a tale, matching kPurchaseMode_Point and kPurchaseMode_Tale, and
	 * is read by the async billing listeners.
	 */
	private static int purchaseMode = 0;
	/**
	 * terminalID through taleID describe the pending purchase; a new request overwrites them, and
	 * listeners still running read the new values.
	 */
	private static String terminalID = "";
	private static String productID = "";
	private static int packID = 0;
	private static int taleID = 0;

	static final String Base64EncodedPublicKey =
			"";
	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult lets mHelper claim results
	 * before the Twitter and Facebook cases.
	 */
	static final int RC_REQUEST = 10001;
	static IabHelper mHelper;
	static final String PurchaseTag = "PurchaseTag";
	/**
	 * Codes for dispErrorDialog: Cancel tells native code without a dialog, while NotUse and Error
	 * show a dialog first.
	 */
	static final int kPurchaseCode_NotUse = 0;
	static final int kPurchaseCode_Error = 1;
	static final int kPurchaseCode_Cancel = 2;

	static final int kPurchaseMode_Point = 0;
	static final int kPurchaseMode_Tale = 1;
	
	private HelpView helpView;
	/**
	 * Fade length in milliseconds, used when the help overlay appears and when it disappears.
	 */
	private final static int kHelpViewAlphaAnimationDuration = 1000;
	
	private final static Handler twitterhandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	// The status is read again for each message, so a login saved by onActivityResult or
	    	// cleared by disconnectTwitter takes effect at once.
	    	twitterStatus = me.getSharedPreferences("Twitter_seting", MODE_PRIVATE).getString("status", "");
	    	// The tweet view opens only when the stored status is available and there is text to
	    	// post; a login-only request goes to connectTwitter even when a token is already
	    	// stored.
	    	if (isConnected(twitterStatus) && tweetFlag == 1) {
	    		twitterView.callTwitter(TwitterConsts.kTwitterMode_Tweet);
	    	} else{
	    		// Android allows no network call on the main thread, where this handler runs.
	    		new Thread() {
	    			public void run() {
	    				try {
	    					connectTwitter();
	    				} catch (TwitterException e) {
	    				}
	    			}
	    		}.start();
	    	}
	    }
	};

	/**
	 * Full-width help overlay holding a web page, a navigation bar image and a back button, each
	 * sized through getRatioValue from 1280x720 design units.
	 */
	class HelpView extends FrameLayout implements View.OnClickListener {

		private static final int kViewIDBackButton = 1;
		/**
		 * A pool with a single stream, used only for the back button's cancel sound.
		 */
		private SoundPool soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
    	private int soundId;

		public HelpView(Context context, FrameLayout framelayout) {
			super(context);
			
			AssetManager am = OldTale.this.getAssets();
		    AssetFileDescriptor afd;
		    try {
		    	afd=am.openFd("sound/sys_cancel.mp3");
		    	soundId = soundPool.load(afd, 1);
		    	afd.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		    
			// 上背景
			FrameLayout fl_top = new FrameLayout(context);
			// Height is 720 design units scaled by ratio; for example, a 1920-wide display gives
			// ratio 1.5 and a 1080-pixel panel.
			FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, me.getRatioValue(720.0), Gravity.CENTER_VERTICAL);
			fl_top.setLayoutParams(params0);
			fl_top.setBackgroundColor(Color.WHITE);
			addView(fl_top);
			
			String url = null;
			SharedPreferences pref = me.getSharedPreferences(
		    		"Cocos2dxPrefsFile", MODE_PRIVATE);
			if (Locale.JAPAN.equals(Locale.getDefault())) {
				if(pref.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode", false)){
					url = "http://kidsapp.example/help/mbhelp.html";
				}else{
					url = "http://kidsapp.example/help/mbhelp.html";
				}
			}else{
				url = "http://kidsapp.example/help/mbhelp.html";
			}

			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, me.getRatioValue(639.0),Gravity.TOP | Gravity.LEFT);
			// The 81-unit top margin plus the 639-unit height fill the 720-unit panel, so the page
			// starts below the bar area.
			params.setMargins(0,me.getRatioValue(81.0),0,0);
		    WebView webView=new WebView(context);
		    webView.setLayoutParams(params);
		    webView.loadUrl(url);
		    fl_top.addView(webView);

		    // ナビゲーションバー
			ImageView navigation = new ImageView(context);
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, me.getRatioValue(110.0));
			navigation.setLayoutParams(params1);
			
			String filePath;
			try {
				// Kanji mode picks the _kn image, other Japanese users get the plain one, and
				// every other locale gets _en; Locale.JAPAN matches only ja_JP, so Japanese with
				// another country gets the English art.
				if (Locale.JAPAN.equals(Locale.getDefault())) {
					if(pref.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode", false)){
						filePath = "images/android/menubar_help_kn.png";
					}else{
						filePath = "images/android/menubar_help.png";
					}
				}else{
					filePath = "images/android/menubar_help_en.png";
				}
				// If the asset is missing, the IOException is caught and the bar stays without an
				// image.
				InputStream stream = getResources().getAssets().open(filePath);
				Bitmap bm = BitmapFactory.decodeStream(stream);
				stream.close();
				navigation.setImageBitmap(bm);
			} catch (IOException e) {
			}
			fl_top.addView(navigation);
			
			/** 前に戻る */
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(me.getRatioValue(208.0), me.getRatioValue(59.0),Gravity.TOP | Gravity.LEFT);
			// Placed 25 units from the left and 11 from the top, inside the 110-unit navigation
			// bar.
			params2.setMargins(me.getRatioValue(25.0), me.getRatioValue(11.0), 0, 0);
			ImageView backButton = new ImageView(context);
			backButton.setLayoutParams(params2);
			// The ID lets onClick tell the back button apart through its switch.
			backButton.setId(kViewIDBackButton);
			backButton.setOnClickListener(this);
			
			try {
				
				if (Locale.JAPAN.equals(Locale.getDefault())) {
					if(pref.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode", false)){
						filePath = "images/android/bt_menu_back_0_kn.png";
					}else{
						filePath = "images/android/bt_menu_back_0.png";
					}
				}else{
					filePath = "images/android/bt_menu_back_0_en.png";
				}
				InputStream stream = getResources().getAssets().open(filePath);
				Bitmap bm = BitmapFactory.decodeStream(stream);
				stream.close();
				backButton.setImageBitmap(bm);
			} catch (IOException e) {
			}
			fl_top.addView(backButton);

		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			/** 前に戻る */
			case kViewIDBackButton:
				soundPool.play(soundId,1.0f,1.0f,0,0, 1.0f);
				// Starts only the fade-out; the view is detached later by
				// helpViewUndisplayAnimationListener once the animation ends.
				me.startHelpViewAlphaAnimation(false);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Detaches the overlay after the fade-out. The removal is posted to handler so it runs in a
	 * later message, outside the animation callback.
	 */
	private Animation.AnimationListener helpViewUndisplayAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					framelayout.removeView(helpView);
				}
			});

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};

	/**
	 * Created in onCreate on the activity's thread; it carries view changes requested by native
	 * calls and worker threads.
	 */
	private Handler handler;

	/**
	 * Set first thing in onCreate; every static entry point dereferences it, so none may run
	 * before the activity is created.
	 */
	static OldTale me = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("tag", "onCreate()");
		me = this;

		// Must run before HelpView is built, because its layout sizes come from getRatioValue and
		// therefore from ratio.
		me.calculateTerminalSize();
		handler = new Handler();

		try {
			// Logs a Base64 SHA digest of each signing certificate of this package; failures are
			// ignored because the log is only informational.
			PackageInfo info = getPackageManager().getPackageInfo("net.renbetia.oldtale", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
			    MessageDigest md = MessageDigest.getInstance("SHA");
			    md.update(signature.toByteArray());
			    Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e1) {
		} catch (NoSuchAlgorithmException e) {
		}

		// The GCM helper checks device and manifest support; registration is requested only when
		// no registration ID is stored yet.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		final String regId = GCMRegistrar.getRegistrationId(this);

		if (regId.equals("")) {
			GCMRegistrar.register(this, "");
		}
		// Built once here and reused; startHelpViewAlphaAnimation adds it to framelayout on each
		// showing and the fade-out listener removes it.
		helpView = new HelpView(this, framelayout);
		twitterView = new TwitterView(getBaseContext(), this);
		
		twitterView.setTwitterFinishListener(new TwitterView.OnTwitterFinishListener(){
			@Override
			public void onTwitterFinishListener(int flag){
			}
		});
		framelayout.addView(twitterView);
		
		// The server domain comes from native code once; pointAdd and taleAdd prefix their request
		// URLs with it.
		final String serverDomain_ = nativeGetServerDomain(); 
		serverDomain = serverDomain_;
		String base64EncodedPublicKey = OldTale.Base64EncodedPublicKey;
		// Setup is asynchronous, and its listener does nothing on either outcome; purchaseCheck
		// refuses purchases until mHelper.mSetupDone is set.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		boolean enableDebugging = false;
		mHelper.enableDebugLogging(enableDebugging);
		IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
	            if (!result.isSuccess()) {
	                return;
	            }
	        }
        };
		mHelper.startSetup(onIabSetupFinishedListener);
	}

    @Override
    public void onDestroy() {
        // mHelper is static, so clearing it here stops later calls from reaching a disposed helper
        // tied to this activity.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        super.onDestroy();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        	// Results not claimed by billing are either the Twitter login result or, for any other
        	// request code, passed to the Facebook session.
        	if(TwitterConsts.kTwitterResult == requestCode){
        		if(resultCode == RESULT_OK){
        			// The access token is fetched off the main thread; the overlay is shown on it.
        			new Thread() {
        				public void run() {
        					try {
        						// Exchanges the verifier returned by TwitterLogin for an access
        						// token, using the client and request token that connectTwitter
        						// stored.
        						AccessToken accessToken =
        								twitter.getOAuthAccessToken(requestToken, data.getExtras().getString("oauth_verifier"));
        						SharedPreferences pref = getSharedPreferences("Twitter_seting", MODE_PRIVATE);
        						Editor editor = pref.edit();
        						editor.putString("oauth_token", accessToken.getToken());
        						editor.putString("oauth_token_secret", accessToken.getTokenSecret());
        						// This value is what isConnected checks, so later tweets skip the
        						// login.
        						editor.putString("status", "available");
        						editor.commit();
        						if(tweetFlag == 1){
        							// Posted back to the activity's thread because twitterView is
        							// a view and this code runs on the worker thread.
        							handler.post(new Runnable() {
        								@Override
        								public void run() {
        									twitterView.callTwitter(TwitterConsts.kTwitterMode_Tweet);
        								}
        							});
        						}
        					} catch (TwitterException e) {

        					}
        				}
        			}.start();
        		}
        	}else{
        		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        	}
        }
	}

	/**
	 * true adds the overlay and fades it in, posted because startHelpView is called from native
	 * code; false fades it out directly, since that call comes from the back button's click
	 * handler on the view thread.
	 */
	public void startHelpViewAlphaAnimation(boolean appearance) {
		if (appearance) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					framelayout.addView(helpView);
					AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(kHelpViewAlphaAnimationDuration);
					// fillAfter keeps the final alpha after the animation ends, so the overlay
					// stays opaque, and during fade-out it stays hidden until removal.
					anim.setFillAfter(true);
					helpView.startAnimation(anim);
				}
			});

		} else {
			AlphaAnimation anima = new AlphaAnimation(1.0f, 0.0f);
			anima.setDuration(kHelpViewAlphaAnimationDuration);
			anima.setFillAfter(true);
			anima.setAnimationListener(helpViewUndisplayAnimationListener);
			helpView.startAnimation(anima);
		}
	}

	public static void test() {
		Log.v("tag", "test()");
	}

	private void calculateTerminalSize() {
		// 縦幅取得
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		terminalWidth = disp.getWidth();
		// Height is derived from width at 16:9 rather than read from the display: 1280 gives 720,
		// and 1920 gives 1080 with ratio 1.5.
		terminalHeight = disp.getWidth()*720/1280;
		ratio = terminalWidth / 1280.0f;
		// The two numbers are joined without a separator, so 1920 and 1080 log as 19201080.
		Log.v("terminal", ""+terminalWidth+""+terminalHeight);
	}

	public int getRatioValue(double value) {
		// Truncates toward zero: at ratio 0.75, 59 design units become 44 pixels.
		return (int) (ratio * value);
	}

	static {
		// Loads the native library when the class loads, before any native method here can be
		// called.
		System.loadLibrary("game");
	}


	// ブラウザでURLを開く
	public static void openUrl(String path) {
		Log.v("path", path);
		// Opens the given URI with whatever activity handles ACTION_VIEW for it.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
		me.startActivity(i);
	}


	// 文字列をUTF-8で再エンコードして返す
	public static String convertSJIStoUTF8(String str,int len){
		Log.v("convertSJIStoUTF8",str);
		String retStr  = null;
		try {
			// Encodes to UTF-8 and decodes again; for well-formed Java strings this returns text
			// equal to the input.
			retStr  = new String(str.getBytes("UTF-8"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return retStr;
	}

	// UUIDを発行して返す
	public static String uuid() {
		SharedPreferences pref = me.getSharedPreferences("pref",MODE_PRIVATE);
		// The UUID is made on the first call and stored, so every later call returns the same
		// value until the app data is cleared.
		String uuid = pref.getString("PreferencesKeyUUID", "");

		if(uuid.equals("")){
			Editor e = pref.edit();
			uuid = UUID.randomUUID().toString();
			e.putString("PreferencesKeyUUID", uuid);
			e.commit();
		}
		return pref.getString("PreferencesKeyUUID", "");
	}

	public static void startHelpView() {
		Log.v("jni", "startHelpView()");
		me.startHelpViewAlphaAnimation(true);
	}


	// **************** facebook **********************
	public static boolean isOpenFacebook(){
		Log.v("jni", "isOpenFacebook()");
		boolean ret = false;
		// Returns false when there is no active session.
		if(Session.getActiveSession() != null){
			ret = Session.getActiveSession().isOpened();
		}
		return ret;
	}

	/**
	 * A null message only opens the session, which may show a login; with a message, a feed dialog
	 * appears each time the callback sees the OPENED state.
	 */
	static public void openFacebookSessionWithMessage(final String message){
		final boolean callFacebookFlag;
		if(message != null){
			Log.v("jni", "openFacebookSessionWithMessage( "+ message +" )");
			callFacebookFlag = true;
		}else{
			callFacebookFlag = false;
		}
		Session.openActiveSession(me, true, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {

				if(state == SessionState.OPENED && callFacebookFlag){

					Bundle postParams = new Bundle();
					postParams.putString("name", message);
					postParams.putString("link", "");

					WebDialog feedDialog = (
							new WebDialog.FeedDialogBuilder(me,
									Session.getActiveSession(),
									postParams))
									.setOnCompleteListener(new WebDialog.OnCompleteListener() {

										@Override
										public void onComplete(Bundle values,
												FacebookException error) {
											String alertMessage;
											String button;
											SharedPreferences pref = me
													.getSharedPreferences(
															"Cocos2dxPrefsFile",
															MODE_PRIVATE);
											if (error == null) {
												// 投稿成功時
												final String postId = values
														.getString("post_id");
												// A successful dialog without a post_id shows no
												// confirmation.
												if (postId != null) {
													if (Locale.JAPAN.equals(Locale
															.getDefault())) {
														if (pref.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)) {
															alertMessage = "";
															button = "";
														} else {
															alertMessage = "";
															button = "";
														}
													} else {
														alertMessage = "You posted a message.";
														button = "You Close";
													}
													new AlertDialog.Builder(
															getContext())
															.setMessage(
																	alertMessage)
															.setPositiveButton(
																	button,
																	null)
															.show();

												}
											} else if (error instanceof FacebookOperationCanceledException) {
												// User clicked the "x" button
											} else {
												// Generic, ex: network error
												if (Locale.JAPAN.equals(Locale
														.getDefault())) {
													if (pref.getBoolean(
															"UDKeyTaleDispJapaneseKanjiTextMode",
															false)) {
														alertMessage = "";
														button = "";
													} else {
														alertMessage = "";
														button = "";
													}
												} else {
													alertMessage = "You failed to post messages.";
													button = "Close";
												}
												new AlertDialog.Builder(
														getContext())
														.setMessage(
																alertMessage)
														.setPositiveButton(
																button, null)
														.show();
											}
										}

									})
									.build();
					feedDialog.show();
				}

			}
		});
	}	

	static public void closeFacebookSession(){
		Log.v("jni", "closeFacebookSession()");
		if(Session.getActiveSession() != null){
			// Clearing the token information means the next openFacebookSessionWithMessage has to
			// log in again.
			Session.getActiveSession().closeAndClearTokenInformation();
		}
	}


	// **************** Twitter **********************
	public static void callTwitter(String tweet){
		Log.v("jni", "callTwitter");
		// A null tweet requests only a login; otherwise the text is preset in the tweet view
		// before the handler decides whether to log in first.
		if(tweet == null){
			tweetFlag = 0;
		}else{
			tweetFlag = 1;
			twitterView.setPreset("", tweet); 
		}

		Message msg = new Message();
		// The handler reads the static tweetFlag rather than msg.what.
		msg.what = tweetFlag;
		twitterhandler.sendMessage(msg);
	}

	/**
	 * Runs on a worker thread. It builds a new client each time and keeps the request token in a
	 * static field, because onActivityResult needs both for the token exchange.
	 */
	private static void connectTwitter() throws TwitterException {
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		final Configuration conf = confbuilder.setOAuthConsumerKey(TwitterConsts.CONSUMER_KEY)
				.setOAuthConsumerSecret(TwitterConsts.CONSUMER_SECRET)
				.build();

		twitter = new TwitterFactory(conf).getInstance();

		final String CALLBACK_URL = "myapp://oauth";
		try {
			requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
		} catch (TwitterException e1) {
			e1.printStackTrace();
			// If the request token cannot be fetched, no login screen opens and the caller is not
			// told.
			return;
		}
		Intent intent = new Intent(me, TwitterLogin.class);
		intent.putExtra("auth_url", requestToken.getAuthorizationURL());
		me.startActivityForResult(intent, TwitterConsts.kTwitterResult);
	}

	private static final boolean isConnected(String twitterStatus) {
		// A null status counts as not connected.
		return twitterStatus != null && twitterStatus.equals("available");
	}

	public void disconnectTwitter(){
		// Removing the three keys makes isConnected false, so the next callTwitter starts a new
		// login.
		final SharedPreferences pref = getSharedPreferences("Twitter_seting", MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.remove("oauth_token");
		editor.remove("oauth_token_secret");
		editor.remove("status");
		editor.commit();
	}

	
	// **************** 課金　point **********************
	public static void requestPointPurchaseing(String _terminalID , String _productID){
		Log.v("jni", "requestPointPurchaseing("+ _terminalID + ", "+_productID+")");
		// Point requests leave packID and taleID from an earlier tale request; the point path does
		// not read them.
		purchaseMode = 0;
		terminalID = _terminalID;
		productID = _productID;
		// Posting moves purchaseCheck off the native caller's thread onto the thread that owns
		// mainHandler.
		mainHandler.sendMessage(new Message());
	}

	// **************** 課金　tale **********************
	public static void requestTalePurchaseing(String _terminalID , String _productID , int _packID , int _taleID){
		Log.v("jni", "requestTalePurchaseing("+ _terminalID + ", "+_productID+", "+_packID+", "+_taleID+", "+")");
		purchaseMode = 1;
		terminalID = _terminalID;
		productID = _productID;
		packID = _packID;
		taleID = _taleID;
		mainHandler.sendMessage(new Message());
	}

	public static final Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			me.purchaseCheck();
		}
	};

	/**
	 * A tale the store already shows as owned skips payment and is only registered with the server
	 * again through taleAdd; points, and tales not yet owned, start the purchase flow.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(PurchaseTag, "Query inventory finished.");

			if (result.isFailure()) {
				Log.v(PurchaseTag, "Failed to query inventory: " + result);
				dispErrorDialog(kPurchaseCode_Cancel);

			}else{
				Log.d(PurchaseTag, "Query inventory was successful.");

				// For example, with mode 1 and an owned productID, taleAdd runs at once; with mode
				// 0, the purchase flow runs even if an unconsumed item is held.
				if ((1 == purchaseMode) && (inventory.hasPurchase(productID))) {
					taleAdd();
				}else{
					mHelper.launchPurchaseFlow(me, productID, RC_REQUEST, mPurchaseFinishedListener);
				}
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(PurchaseTag, "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				dispErrorDialog(kPurchaseCode_Cancel);
			}else{
				Log.d(PurchaseTag, "Purchase successful.");
				// Points are consumed so the same product can be bought again; tales are not
				// consumed and stay owned, which lets the inventory check find them later.
				if(kPurchaseMode_Point == purchaseMode){
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}else{
					taleAdd();
				}
			}
		}
	};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (!result.isSuccess()) {
				dispErrorDialog(kPurchaseCode_Cancel);
			}else{
				Log.d(PurchaseTag, "Consume successful.");
				// Points are credited on the server only after consumption succeeds; a failed
				// consumption reports Cancel to native code.
				pointAdd();
			}
		}
	};

	// 一部を除き、課金の処理は全て端末 ⇔ Google side で行う。
	private void purchaseCheck(){
		/* 通信可否確認 */
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);                
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network shows the Error dialog and stops before the billing helper is used.
		if ((ni == null) || (cm.getActiveNetworkInfo().isConnectedOrConnecting()==false)) {
			dispErrorDialog(kPurchaseCode_Error);
			return;
		}

		// 化金可否の確認。
		if (!mHelper.mSetupDone) {
			dispErrorDialog(kPurchaseCode_NotUse);
		} else {
			// 端末 ⇔ google サーバ間で課金の正当性確認を行う。正しければ購入済のアイテムらが帰って来る。
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}


	/**
	 * Each failure ends in nativePurchaseFailed; Cancel skips the dialog, while NotUse and Error
	 * first show one with locale-dependent text.
	 */
	private void dispErrorDialog(int code){
		if(kPurchaseCode_Cancel == code){
			nativePurchaseFailed();
		}else{
			String title = "";
			String message = "";
			String button = "";

			SharedPreferences pref = me.getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);

			// 課金非対応 NotUse
			if(kPurchaseCode_NotUse == code){
				if (Locale.JAPAN.equals(Locale.getDefault())) {
					if(pref.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){
						title = "";
						message = "";
						button = "";
					}else{
						title = "";
						message = "";
						button = "";
					}
				}else{
					title = "Unsupported App billing";
					message = "Your terminal does not support the app billing.";
					button = "";
				}
			// 通信エラー
			}else if(kPurchaseCode_Error == code){
				if (Locale.JAPAN.equals(Locale.getDefault())) {
					if(pref.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){
						message = "";
						button = "";
					}else{
						message = "";
						button = "";
					}
				}else{
					message = "You have failed to communicate.";
					button = "";
				}
			}
			new AlertDialog.Builder(getContext())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(button, null)
			.show();
			
			nativePurchaseFailed();
		}
	}

	private void pointAdd(){
		try {
			// Sends the terminal and product IDs. The reply is read as lines: status flag, current
			// points, then points added.
			URL url = new URL(serverDomain+"/server/purchaseAndroid.cgi"+""+ terminalID +"&pid="+productID);
			HttpURLConnection http = null;
			http = (HttpURLConnection)url.openConnection();
			http.setRequestMethod("GET");
			http.setConnectTimeout(5000); //タイムアウトを５秒に設定
			http.setReadTimeout(5000);
			http.connect();

			// サーバーからの返信を取得
			int i;
			final BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "SJIS"));
			final String line = reader.readLine();

			// 接続フラグ
			i = Integer.parseInt(line);

			// 接続OK
			if(1 == i){
				// 現在の所有ポイント
				int nowPoint = Integer.parseInt(reader.readLine());

				// 加算ポイント
				int addPoint = Integer.parseInt(reader.readLine());

				nativePointPurchaseSucceed(nowPoint,addPoint);
			}else{
				dispErrorDialog(kPurchaseCode_Error);
			}

			http.disconnect();
		} catch (MalformedURLException e) {
			dispErrorDialog(kPurchaseCode_Error);
		} catch (IOException e) {
			dispErrorDialog(kPurchaseCode_Error);
		}
	}

	private void taleAdd(){
		try {
			// Sends the terminal, pack and tale IDs; unlike pointAdd, the reply gives points added
			// before current points.
			URL url = new URL(serverDomain+"/server/purchaseTale.cgi"+""+ terminalID +"&pid="+packID+""+taleID);
			HttpURLConnection http = null;
			http = (HttpURLConnection)url.openConnection();
			http.setRequestMethod("GET");
			http.setConnectTimeout(5000); //タイムアウトを５秒に設定
			http.setReadTimeout(5000);
			http.connect();

			// サーバーからの返信を取得
			int i;
			final BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "SJIS"));
			final String line = reader.readLine();

			// 接続フラグ
			i = Integer.parseInt(line);

			// 接続OK
			if(1 == i){
				// 加算ポイント
				int addPoint = Integer.parseInt(reader.readLine());
				// 現在の所有ポイント
				int nowPoint = Integer.parseInt(reader.readLine());

				// The pack and tale IDs are passed back so native code knows which tale was
				// unlocked.
				nativePointTaleSucceed(nowPoint,addPoint,packID,taleID);
			}else{
				dispErrorDialog(kPurchaseCode_Error);
			}

			http.disconnect();
		} catch (MalformedURLException e) {
			dispErrorDialog(kPurchaseCode_Error);
		} catch (IOException e) {
			dispErrorDialog(kPurchaseCode_Error);
		}
	}

	/**
	 * Implemented in the loaded native library; these report purchase results and supply the
	 * server domain.
	 */
	native private static void  nativePurchaseFailed();
	native private static void  nativePointPurchaseSucceed(int nowPoint , int addPoint);
	native private static void  nativePointTaleSucceed(int nowPoint,int addPoint,int packID,int taleID);
	native private static String nativeGetServerDomain();

	/**
	 * Set in onCreate from nativeGetServerDomain; until then the purchase URLs would have no
	 * domain prefix.
	 */
	String serverDomain = "";

	// 画面フラグ操作用ハンドラ
	public static Handler screenHander = new Handler();


	// 画面のスリープモードの有効・無効を切り替える。
	public static void setAppSleep(final boolean valid) {

		if(valid){
			screenHander.post(new Runnable() {
				@Override
				public void run() {
					me.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}else{
			screenHander.post(new Runnable() {
				@Override
				public void run() {
					me.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}

	/**
	 * Returns true when the active network is connected or connecting and false when there is
	 * none; unlike purchaseCheck, it shows no dialog.
	 */
	public static boolean isCommValid(){
		boolean ret = true;
		/* 通信可否確認 */
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);                
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if ((ni == null) || (cm.getActiveNetworkInfo().isConnectedOrConnecting()==false)) {
			ret = false;
		}
		
		return ret;
	}

}
