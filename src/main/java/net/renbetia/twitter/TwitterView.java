/*
 * Shows a full-screen overlay over a host Activity with two stacked pages, a login page and a post
 * page, sized from a 480-pixel-wide design by the ratio of the real screen width. callTwitter
 * fills the fields from preferences and fades the overlay in on the post page. Login and post
 * requests run off the UI thread, then report a numeric result code to connectHandler, which shows
 * dialogs or moves to the next step. finishTwitterView tells the listener and fades the overlay
 * out. touchFlag, finishFlag, animationMode and the preset strings are shared between the UI
 * callbacks, the worker threads and the handlers.
 */
package net.renbetia.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import net.renbetia.oldtale.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterView extends FrameLayout implements Animation.AnimationListener {

	/**
	 * Callback for the host; it receives one of the TwitterConsts finish codes passed to
	 * finishTwitterView.
	 */
	public interface OnTwitterFinishListener {
		public void onTwitterFinishListener(int mode);
	}

	/**
	 * May stay null; finishTwitterView checks for null before calling it.
	 */
	private OnTwitterFinishListener listener;

	public void setTwitterFinishListener(OnTwitterFinishListener lis) {
		listener = lis;
	}

	/**
	 * Set by callTwitter; authSucceed compares it with kTwitterMode_Tweet to choose between going
	 * on to the post page and closing.
	 */
	private int mode = 0;
	/**
	 * Tells onAnimationEnd what the animation that just ended was for: 1 hides the whole overlay,
	 * 3 hides the login page, and 0 (fade-in) hides nothing.
	 */
	private int animationMode = 0;
	/**
	 * Cleared when the login button starts a connection and set again by authConnect, tweet and
	 * tweetConnect, so the login page ignores clicks while a request is running.
	 */
	private boolean touchFlag = true;
	public EditText userText;
	public EditText passText;
	public EditText tweetText;
	/**
	 * Text put in front of the typed body when posting; its length also shrinks the space left for
	 * typing.
	 */
	private String presetStr = "";
	/**
	 * Body text that messagehandler puts into tweetText after setPreset.
	 */
	private String tweetStr = "";
	public int terminalWidth;
	public int terminalHeight;
	/**
	 * Screen width divided by 480. It is set in the constructor before any child view is built,
	 * because every layout size goes through getRatioValue.
	 */
	public float ratio;
	/**
	 * Built as non-cancelable in the constructor, so it closes only when the network methods call
	 * cancel().
	 */
	private AlertDialog alertDialog;
	/**
	 * Set to false when a login starts and to true when authConnect, tweet or tweetConnect has
	 * sent its result.
	 */
	private boolean finishFlag;
	private View maskView;
	private TwitterAccountView accountView;
	private TwitterTweetView tweetView;
	/**
	 * Lets the thread classes reach the enclosing view explicitly.
	 */
	public TwitterView me = this;
	private TwitterConnectThread connectThread;
	private TwitterTweetThread tweetThread;

	private Activity parent;

	/**
	 * Login page with user-name and password fields and cancel and login buttons. Its children are
	 * positioned by margins in design pixels scaled through getRatioValue. Its constructor reads
	 * parent, so the outer constructor must assign parent before building it.
	 */
	private class TwitterAccountView extends RelativeLayout implements OnClickListener {

		public TwitterAccountView(Context context) {
			super(context);

			// Picks the background by locale. In a Japanese locale, the
			// "UDKeyTaleDispJapaneseKanjiTextMode" flag chooses between two image sets.
			SharedPreferences sp = parent.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
			
			if(Locale.JAPAN.equals(Locale.getDefault())){
				if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){			
					this.setBackgroundResource(R.drawable.twitter_frame_login_kn);
				}else{
					this.setBackgroundResource(R.drawable.twitter_frame_login);
				}
			}else{
				this.setBackgroundResource(R.drawable.twitter_frame_login_en);
			}


			
			/*-- 設定画面 UIビュー --*/
			
			LayoutParams flp_userText = new LayoutParams(getRatioValue(226),
					getRatioValue(22));
			flp_userText.setMargins(getRatioValue(13), getRatioValue(64), 0, 0);
			userText = new EditText(context);
			userText.setLayoutParams(flp_userText);
			userText.setText("");
			userText.setMaxLines(1);
			userText.setTextSize(12.f);
			userText.setTextColor(Color.BLACK);
			// Only the last color call takes effect, so the field shows white text like passText.
			userText.setTextColor(Color.WHITE);
			userText.setBackgroundResource(R.drawable.text_null);
			userText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// Caps input at 30 characters. The second filter drops an insertion only when the
			// whole inserted text is exactly one carriage return or line feed, so pressing Enter
			// adds no line. Longer pasted text passes unchanged.
			InputFilter[] inputFilter = {new InputFilter.LengthFilter(30),new InputFilter(){
				
		        @Override
		        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){      	        
		            return source.toString().matches("\r|\n") ? "" : source;
		          }
			}};
			userText.setFilters(inputFilter);
			this.addView(userText);

			// パスワードEditText
			

			LayoutParams flp_passText = new LayoutParams(getRatioValue(226),
					getRatioValue(22));
			flp_passText
					.setMargins(getRatioValue(13), getRatioValue(119), 0, 0);
			passText = new EditText(context);
			passText.setLayoutParams(flp_passText);
			passText.setText("");
			passText.setMaxLines(1);
			passText.setTextSize(12.f);
			passText.setTextColor(Color.WHITE);
			passText.setBackgroundResource(R.drawable.text_null);
			passText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			InputFilter[] inputFilter2 = {new InputFilter.LengthFilter(30),new InputFilter(){
				
		        @Override
		        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){      	        
		            return source.toString().matches("\r|\n") ? "" : source;
		          }	        	        
			}};
			passText.setFilters(inputFilter2);
			this.addView(passText);

			// キャンセルボタン
			LayoutParams flp_cancelButton = new LayoutParams(
					getRatioValue(92), getRatioValue(26));
			flp_cancelButton.setMargins(getRatioValue(10),
					getRatioValue(167), 0, 0);
			Button cancelButton = new Button(context);
			cancelButton.setLayoutParams(flp_cancelButton);
			
			if(Locale.JAPAN.equals(Locale.getDefault())){
				if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){			
					cancelButton.setBackgroundResource(R.drawable.bt_sns_cancel_0_kn);
				}else{
					cancelButton.setBackgroundResource(R.drawable.bt_sns_cancel_0);
				}
			}else{
				cancelButton.setBackgroundResource(R.drawable.bt_sns_cancel_0_en);
			}
			
			cancelButton.setOnClickListener(this);
			// The id is what onClick uses to tell cancel (0) from login (1).
			cancelButton.setId(0);
			this.addView(cancelButton);

			// 設定ボタン
			LayoutParams flp_setButton = new LayoutParams(
					getRatioValue(92), getRatioValue(26));
			flp_setButton.setMargins(getRatioValue(150),
					getRatioValue(167), 0, 0);
			Button setButton = new Button(context);
			setButton.setLayoutParams(flp_setButton);
			if(Locale.JAPAN.equals(Locale.getDefault())){
				if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){			
					setButton.setBackgroundResource(R.drawable.bt_sns_login_0_kn);
				}else{
					setButton.setBackgroundResource(R.drawable.bt_sns_login_0);
				}
			}else{
				setButton.setBackgroundResource(R.drawable.bt_sns_login_0_en);
			}
			setButton.setOnClickListener(this);
			setButton.setId(1);
			this.addView(setButton);			
		}

		/*-- クリックイベントを処理 --*/
		@Override
		public void onClick(View v) {
			// While a connection runs, touchFlag is false and the click is dropped before anything
			// else happens, including hiding the keyboard.
			if (touchFlag) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// Id 0 closes with the cancel code. Any other id shows the wait dialog and runs
				// authConnect on a new TwitterConnectThread, because a network call may not run on
				// the UI thread.
				if (v.getId() == 0) {
					finishTwitterView(TwitterConsts.kTwitterFinish_AccountCancel);
				} else {
					touchFlag = false;
					finishFlag = false;
					alertDialog.show();
					connectThread = new TwitterConnectThread();
					connectThread.start();
				}
			}
		}
	}

	/**
	 * Entry point for the host. It must be called after construction, because it uses the fields
	 * the page constructors create. The overlay opens directly on the post page, with the login
	 * page hidden.
	 */
	public void callTwitter(int modeID) {
		mode = modeID;

		SharedPreferences sp = getContext().getSharedPreferences("pref",
				Context.MODE_PRIVATE);
		// Restores the last user name that authConnect saved in "pref"; the password field always
		// starts empty.
		userText.setText(sp.getString(TwitterConsts.kPreferences_TwitterUsername, ""));
		passText.setText("");
		// Deletes any stored password entry, so only the user name and tokens remain in "pref".
		if (sp.contains(TwitterConsts.kPreferences_TwitterPassword)) {
			sp.edit().remove(TwitterConsts.kPreferences_TwitterPassword).commit();
		}
		accountView.setVisibility(View.INVISIBLE);
		// Refreshes the button images in case the locale or kanji setting changed since the last
		// call.
		tweetView.setUIByLanguage();
		tweetView.setVisibility(View.VISIBLE);

		tweetText.requestFocus();
		this.setVisibility(View.VISIBLE);
		parent.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Mode 0 leaves onAnimationEnd with nothing to hide after the fade-in.
		animationMode = 0;
		AlphaAnimation fadein = new AlphaAnimation(0, 1);
		fadein.setDuration(300);
		fadein.setAnimationListener(this);
		this.startAnimation(fadein);
	}

	/**
	 * The listener hears the finish code at once, before the 300 ms fade-out. Setting
	 * animationMode to 1 makes onAnimationEnd hide the overlay when the fade ends.
	 */
	private void finishTwitterView(int finishCode) {
		parent.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (listener != null) {
			listener.onTwitterFinishListener(finishCode);
		}
		animationMode = 1;
		AlphaAnimation fadeout = new AlphaAnimation(1, 0);
		fadeout.setDuration(300);
		fadeout.setAnimationListener(this);
		this.startAnimation(fadeout);
	}

	public TwitterView(Context context, Activity _parent) {
		super(context);
		// parent must be set here because TwitterAccountView reads its preferences while it is
		// being built below.
		parent = _parent;

		SharedPreferences sp = parent.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		
		/* -- 画面サイズ取得 --*/
		
		WindowManager wm = (WindowManager) context // ディスプレイのインスタンス生成
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay(); // ディスプレイサイズを取得
		terminalWidth = disp.getWidth();
		terminalHeight = disp.getHeight();

		// Example: a 720-pixel-wide screen gives a ratio of 1.5, so a 226-unit field becomes 339
		// pixels. Only the width is used, so heights scale by the same factor.
		ratio = (float) terminalWidth / 480;

		/*-- 背景セット --*/
		
		maskView = new View(context);
		// Translucent white layer across the whole screen, behind both pages. Together with
		// onTouchEvent, it keeps touches from reaching the content underneath.
		maskView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT,
						Gravity.CENTER));
		maskView.setBackgroundColor(Color.argb(192, 255, 255, 255));

		// マスクビュー追加
		this.addView(maskView);

		// アカウント設定ページ
		LayoutParams flp_accountView = new LayoutParams(getRatioValue(255),
				getRatioValue(202), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		// Both pages get the same size and offset, so they sit on top of each other. Which one
		// shows is controlled only by visibility.
		flp_accountView.setMargins(0, getRatioValue(35), 0, 0);
		accountView = new TwitterAccountView(context);
		accountView.setLayoutParams(flp_accountView);
		this.addView(accountView);

		// ツイートページ
		LayoutParams flp_tweetView = new LayoutParams(getRatioValue(255),
				getRatioValue(202), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		flp_tweetView.setMargins(0, getRatioValue(35), 0, 0);
		tweetView = new TwitterTweetView(context);
		tweetView.setLayoutParams(flp_tweetView);
		this.addView(tweetView);

		// 接続中アラートダイアログ生成
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);
		// Cannot be dismissed with the back key; only the cancel() calls after a request close it.
		alertDialogBuilder.setCancelable(false);

		TextView alertTitle = new TextView(context);
		alertTitle.setHeight(getRatioValue(50));
		alertTitle.setTextSize(15.f);		
		
		if(Locale.JAPAN.equals(Locale.getDefault())){
			if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){			
				alertTitle.setText("\ufffd\u0691\ufffd\ufffd\ufffd");
			}else{
				alertTitle.setText("\ufffd\ufffd\ufffd\u0082\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u30a4");
			}
		}else{
			alertTitle.setText("You are connected.");
		}
		alertTitle.setGravity(Gravity.CENTER);
		alertDialogBuilder.setCustomTitle(alertTitle);

		// The dialog is built once and reused for both login and post requests.
		alertDialog = alertDialogBuilder.create();

		// 非表示にしておく
		this.setVisibility(View.INVISIBLE);
	}

	/**
	 * Post page with the message field, a remaining-count label, and cancel and post buttons. It
	 * implements TextWatcher so the count is recomputed on each edit.
	 */
	private class TwitterTweetView extends RelativeLayout implements OnClickListener,
			TextWatcher {
		
		/**
		 * Together with the kanji flag below, this records what the buttons were last drawn for,
		 * so setUIByLanguage can skip work when nothing changed. Null means they have not been
		 * drawn yet.
		 */
		private Locale nowSettingUILanguageLocale = null;
		private boolean nowSettingUIDispJapaneseSetting = false;

		private TextView presetText;
		private TextView restText;
		private Button cancelButton = null;
		private Button setButton = null;


		// ツイートビュー
		public TwitterTweetView(Context context) {
			super(context);

			this.setBackgroundResource(R.drawable.twitter_frame_psot);

			// ツイートedittext
			LayoutParams flp_userText = new LayoutParams(getRatioValue(222),
					getRatioValue(95));
			flp_userText.setMargins(getRatioValue(15), getRatioValue(40), 0, 0);
			tweetText = new EditText(context);
			tweetText.setLayoutParams(flp_userText);
			tweetText.setBackgroundColor(Color.argb(0, 0, 0, 0));
			tweetText.setGravity(Gravity.LEFT | Gravity.TOP);
			tweetText.setText("");
			tweetText.setTextSize(13.5f);
			tweetText.setTextColor(Color.WHITE);
			tweetText.addTextChangedListener(this);
			// The length limit here is the full maximum. setPreset later replaces these filters
			// with a limit reduced by the preset length.
			InputFilter[] inputFilter = {new InputFilter.LengthFilter(TwitterConsts.kTwitter_MaxCharacter),new InputFilter(){
				
		        @Override
		        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){      	        
		            return source.toString().matches("\r|\n") ? "" : source;
		          }
			}};
			tweetText.setFilters(inputFilter);
			this.addView(tweetText);

			// プリセットtext
			LayoutParams flp_preset = new LayoutParams(getRatioValue(289),
					getRatioValue(30));
			flp_preset.setMargins(getRatioValue(8), getRatioValue(143), 0, 0);
			presetText = new TextView(context);
			presetText.setText("");
			presetText.setTypeface(Typeface.DEFAULT_BOLD);
			presetText.setGravity(Gravity.LEFT);
			presetText.setLayoutParams(flp_preset);
			presetText.setTextSize(12.f);
			presetText.setTextColor(Color.rgb(180, 180, 180));

			// 残り文字数テキスト
			LayoutParams flp_rest = new LayoutParams(
					getRatioValue(226), getRatioValue(12));
			flp_rest.setMargins(getRatioValue(13), getRatioValue(149), 0,
					0);
			// Starts with a fixed label. onTextChanged and messagehandler overwrite it with the
			// computed remaining count.
			restText = new TextView(context);			
			restText.setText("\ufffd\ufffd\ufffd\ufffd140\ufffd\ufffd\ufffd\ufffd");
			restText.setTypeface(Typeface.DEFAULT_BOLD);
			restText.setGravity(Gravity.CENTER);
			restText.setLayoutParams(flp_rest);
			restText.setTextSize(10.f);
			restText.setTextColor(Color.rgb(0, 255, 156));
			this.addView(restText);

			// キャンセルボタン
			LayoutParams flp_cancelButton = new LayoutParams(
					getRatioValue(92), getRatioValue(26));
			flp_cancelButton.setMargins(getRatioValue(10),
					getRatioValue(167), 0, 0);
			cancelButton = new Button(context);
			cancelButton.setLayoutParams(flp_cancelButton);
			
			cancelButton.setOnClickListener(this);
			cancelButton.setId(0);
			this.addView(cancelButton);

			// 投稿ボタン
			LayoutParams flp_contButton = new LayoutParams(
					getRatioValue(92), getRatioValue(26));
			flp_contButton.setMargins(getRatioValue(150),
					getRatioValue(167), 0, 0);
			setButton = new Button(context);
			setButton.setLayoutParams(flp_contButton);
	
			setButton.setOnClickListener(this);
			setButton.setId(1);
			this.addView(setButton);		
			
			// Resetting the cache to null forces the first setUIByLanguage call to set the button
			// images.
			nowSettingUILanguageLocale = null;
			nowSettingUIDispJapaneseSetting = false;
			setUIByLanguage();
		}

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// Id 0 is cancel. Every other id posts the tweet on a thread of its own, as Android
			// allows no network call on the thread handling the click.
			if (v.getId() == 0) {
				finishTwitterView(TwitterConsts.kTwitterFinish_TweetFinish);
			} else {
				alertDialog.show();
				new Thread() {
					public void run() {
						try {
							tweet();
						} catch (TwitterException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		/**
		 * Remaining = kTwitter_MaxCharacter minus the preset length minus the current body length.
		 * Example: with a 20-character preset and 30 typed characters, the label shows the maximum
		 * minus 50. The value can go below zero, for example when the preset label is longer than
		 * expected.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			SharedPreferences sp = parent.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
			
			if(Locale.JAPAN.equals(Locale.getDefault())){
				if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){	
					restText.setText(String.format("\ufffd\ufffd\ufffd\ufffd%d\ufffd\ufffd\ufffd\ufffd",
							TwitterConsts.kTwitter_MaxCharacter - presetText.getText().length() - s.length()));
				}else{
					restText.setText(String.format("\ufffd\ufffd\ufffd\ufffd%d\ufffd\ufffd\ufffd\ufffd",
							TwitterConsts.kTwitter_MaxCharacter - presetText.getText().length() - s.length()));
				}					
			}else{
				restText.setText(String.format("%d more characters",
						TwitterConsts.kTwitter_MaxCharacter - presetText.getText().length() - s.length()));
			}
		}

		/**
		 * Runs on a worker thread started by onClick. It reads the access token from the
		 * "Twitter_seting" preferences, posts the preset plus the typed body, and reports code 2
		 * (success) or 3 (failure) to connectHandler. Because the post failure is caught here, the
		 * thread's own catch is reached only if something earlier throws.
		 */
		public void tweet() throws TwitterException {

			// 設定管理クラス
			SharedPreferences pref = getContext().getSharedPreferences(
					"Twitter_seting", Context.MODE_PRIVATE);
			// Missing keys fall back to empty strings, and the post is still attempted with them.
			String oauthToken = pref.getString("oauth_token", "");
			String oauthTokenSecret = pref.getString("oauth_token_secret", "");

			// 基本設定
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder.setOAuthAccessToken(oauthToken)
					.setOAuthAccessTokenSecret(oauthTokenSecret)
					.setOAuthConsumerKey(TwitterConsts.CONSUMER_KEY)
					.setOAuthConsumerSecret(TwitterConsts.CONSUMER_SECRET);

			// Twitterインスタンス生成
			Twitter twitter = new TwitterFactory(confbuilder.build())
					.getInstance();

			// ツイート
			Message msg = new Message();
			try {
				twitter.updateStatus(presetStr + tweetText.getText().toString());
				msg.what = 2;
			} catch (TwitterException e) {
				e.printStackTrace();
				msg.what = 3;
			}

			// ダイアログ非表示
			alertDialog.cancel();
			// The flags are reset before the message is sent, so the UI is clickable again by the
			// time connectHandler runs.
			finishFlag = true;
			touchFlag = true;
			connectHandler.sendMessage(msg);
		}
		
		/**
		 * Sets the cancel and post button images for the current locale and, in a Japanese locale,
		 * for the kanji flag. The images are reloaded only on the first call, when the locale has
		 * changed, or when the Japanese-locale kanji flag has changed.
		 */
		public void setUIByLanguage(){

			SharedPreferences sp = parent.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
			
			
			boolean check = false;
			if(nowSettingUILanguageLocale == null){
				check = true;
			}else if(nowSettingUILanguageLocale.equals(Locale.getDefault()) == false){
				check = true;
			}else{
				if(Locale.JAPAN.equals(Locale.getDefault())){
					if(nowSettingUIDispJapaneseSetting != sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){
						check = true;
					}
				}

			}
			
			if(check){
				if(Locale.JAPAN.equals(Locale.getDefault())){
					if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){	
			
						cancelButton.setBackgroundResource(R.drawable.bt_sns_cancel_0_kn);
					}else{
						cancelButton.setBackgroundResource(R.drawable.bt_sns_cancel_0);
					}
				}else{
					cancelButton.setBackgroundResource(R.drawable.bt_sns_cancel_0_en);
				}
				
				if(Locale.JAPAN.equals(Locale.getDefault())){
					if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){	
						setButton.setBackgroundResource(R.drawable.bt_sns_post_0_kn);
					}else{
						setButton.setBackgroundResource(R.drawable.bt_sns_post_0);
					}
				}else{
					setButton.setBackgroundResource(R.drawable.bt_sns_post_0_en);
				}
				// Records the state just drawn, so a repeat call with the same settings does
				// nothing.
				nowSettingUILanguageLocale = Locale.getDefault();
				nowSettingUIDispJapaneseSetting = sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false);
			}
	
			
		}

	}

	/**
	 * Sets the prefix and starting body for the next post. The UI updates go through
	 * messagehandler, so they run on that handler's thread instead of the caller's.
	 */
	public void setPreset(String pre, String tweet) {
		presetStr = pre;
		tweetStr = tweet;
		// Example: a 20-character preset leaves kTwitter_MaxCharacter minus 20 characters for
		// typing, so prefix plus body fit within the maximum.
		InputFilter[] inputFilter = {new InputFilter.LengthFilter(TwitterConsts.kTwitter_MaxCharacter-presetStr.length()),new InputFilter(){
			
	        @Override
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){      	        
	            return source.toString().matches("\r|\n") ? "" : source;
	          }	        
		}};
		tweetText.setFilters(inputFilter);
		// An empty message is enough, because handleMessage reads presetStr and tweetStr directly.
		messagehandler.sendMessage(new Message());
	}

	// アニメーション関連
	@Override
	public void onAnimationEnd(Animation animation) {
		// The animation ends for the view it was started on: mode 1 is the whole-overlay fade-out,
		// and mode 3 is the post page fade-in from authSucceed.
		if (animationMode == 1) {
			this.setVisibility(View.INVISIBLE);
		} else if (animationMode == 3) {
			accountView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	// 変換メソッド
	public int getRatioValue(double value) {
		// The cast truncates. Example: with a 800-pixel-wide screen the ratio is about 1.667, so
		// 226 becomes 376, not 377.
		return (int) (ratio * value);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// タッチイベントを上にわたさない
		return true;
	}

	/**
	 * Runs on TwitterConnectThread. It passes the typed user name and password to twitter4j's
	 * getOAuthAccessToken. On success it stores the user name and token pair in "pref" and sends
	 * code 0; on failure it blanks those entries and sends code 1.
	 */
	public void authConnect() {
		Message msg = new Message();
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(TwitterConsts.CONSUMER_KEY);
		builder.setOAuthConsumerSecret(TwitterConsts.CONSUMER_SECRET);
		TwitterFactory factory = new TwitterFactory(builder.build());
		Twitter twitter = factory.getInstance();

		try {
			AccessToken token = twitter.getOAuthAccessToken(userText.getText()
					.toString(), passText.getText().toString());
			SharedPreferences sp = getContext().getSharedPreferences("pref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(TwitterConsts.kPreferences_TwitterUsername, userText.getText().toString());
			// The password key is removed on both paths, so it is not kept after a login attempt.
			editor.remove(TwitterConsts.kPreferences_TwitterPassword);
			editor.putString(TwitterConsts.kPreferences_TwitterToken, token.getToken());
			editor.putString(TwitterConsts.kPreferences_TwitterTokenSecret, token.getTokenSecret());
			editor.commit();
			msg.what = 0;
		} catch (TwitterException e) {

			SharedPreferences sp = getContext().getSharedPreferences("pref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Blanking the stored values means the next callTwitter shows an empty user-name field
			// and tweetConnect finds no usable token.
			editor.putString(TwitterConsts.kPreferences_TwitterUsername, "");
			editor.remove(TwitterConsts.kPreferences_TwitterPassword);
			editor.putString(TwitterConsts.kPreferences_TwitterToken, "");
			editor.putString(TwitterConsts.kPreferences_TwitterTokenSecret, "");
			editor.commit();
			msg.what = 1;
		}

		// ダイアログ非表示
		alertDialog.cancel();
		finishFlag = true;
		touchFlag = true;
		// connectHandler receives the result code and acts on it.
		connectHandler.sendMessage(msg);
	}

	/**
	 * Called from connectHandler after a successful login. In tweet mode it cross-fades to the
	 * post page; otherwise it closes with the account-finished code.
	 */
	public void authSucceed() {
		if (mode == TwitterConsts.kTwitterMode_Tweet) {
			// Only the fade-in has this view as its listener, so mode 3 hides the login page when
			// the fade-in ends. The login page's own fade-out reports to no one.
			animationMode = 3;
			tweetView.setVisibility(View.VISIBLE);
			AlphaAnimation fadein = new AlphaAnimation(0, 1);
			fadein.setDuration(300);
			fadein.setAnimationListener(this);
			tweetView.startAnimation(fadein);
			AlphaAnimation fadeout = new AlphaAnimation(1, 0);
			fadeout.setDuration(300);
			accountView.startAnimation(fadeout);
		} else {
			finishTwitterView(TwitterConsts.kTwitterFinish_AccountFinish);
		}
	}

	/**
	 * Reached from the close button of the post-success dialog.
	 */
	public void tweetSucceed() {
		finishTwitterView(TwitterConsts.kTwitterFinish_TweetFinish);
	}

	// アカウント接続スレッド
	public class TwitterConnectThread extends Thread {
		/**
		 * Runs authConnect off the UI thread; the result reaches the UI through connectHandler,
		 * not through this thread.
		 */
		public void run() {
			me.authConnect();
			if (me.finishFlag) {
				return;
			}
		}
	}

	// ツイートスレッド
	public class TwitterTweetThread extends Thread {
		public void run() {
			me.tweetConnect();
			if (me.finishFlag) {
				return;
			}
		}
	}

	// ツイートメソッド
	public void tweetConnect() {
		// Same flow and result codes as tweet, but the token pair is the one authConnect saved in
		// "pref".
		Message msg = new Message();

		// 設定管理クラス
		SharedPreferences sp = getContext().getSharedPreferences("pref",
				Context.MODE_PRIVATE);

		// 基本設定
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(TwitterConsts.CONSUMER_KEY);
		builder.setOAuthConsumerSecret(TwitterConsts.CONSUMER_SECRET);
		builder.setOAuthAccessToken(sp.getString(TwitterConsts.kPreferences_TwitterToken, ""));
		builder.setOAuthAccessTokenSecret(sp.getString(TwitterConsts.kPreferences_TwitterTokenSecret,
				""));
		TwitterFactory factory = new TwitterFactory(builder.build());
		Twitter twitter = factory.getInstance();

		// ツイート
		try {
			twitter.updateStatus(presetStr + tweetText.getText().toString());
			msg.what = 2;
		} catch (TwitterException e) {
			e.printStackTrace();
			msg.what = 3;
		}

		// ダイアログ非表示
		alertDialog.cancel();
		finishFlag = true;
		touchFlag = true;
		connectHandler.sendMessage(msg);
	}

	// 表示更新ハンドラ
	private final Handler messagehandler = new Handler() {
		// Runs the UI updates queued by setPreset. Setting tweetText fires onTextChanged while
		// presetText still holds the old prefix, so the count is computed again below from
		// presetStr and tweetStr.
		public void handleMessage(Message msg) {
			// プリセットテキスト生成
			SharedPreferences sp = parent.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
			
			// Clears any leftover login input each time a new preset arrives.
			userText.setText("");
			passText.setText("");
			tweetText.setText(tweetStr);
			tweetView.presetText.setText(presetStr);
			
			// Same formula as onTextChanged, but it uses the stored strings instead of the field
			// contents.
			if(Locale.JAPAN.equals(Locale.getDefault())){
				if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){		
					tweetView.restText.setText(String.format("\ufffd\ufffd\ufffd\ufffd%d\ufffd\ufffd\ufffd\ufffd",TwitterConsts.kTwitter_MaxCharacter - presetStr.length() - tweetStr.length()));
				}else{
					tweetView.restText.setText(String.format("\ufffd\ufffd\ufffd\ufffd%d\ufffd\ufffd\ufffd\ufffd", TwitterConsts.kTwitter_MaxCharacter - presetStr.length() - tweetStr.length()));
				}
			}else{
				tweetView.restText.setText(String.format("%d more characters", TwitterConsts.kTwitter_MaxCharacter - presetStr.length() - tweetStr.length()));
			}
		}
	};

	// 接続結果ハンドラ
	private final Handler connectHandler = new Handler() {
		// Handles the result codes sent by the worker methods: 0 and 1 for login, 2 and 3 for
		// posting. It runs on the looper of the thread that built this view.
		public void handleMessage(Message msg) {
			SharedPreferences sp = parent.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
			
			// A finished login moves on through authSucceed. A failed one needs no dialog here:
			// the account page stays open for another try.
			if (msg.what == 0) {
				authSucceed();
			} else if (msg.what == 1) {

			} else if (msg.what == 2) {
				// 投稿に成功
				
				String alertMessage = "";
				// Both the message and the button label follow the locale and kanji flag, like the
				// rest of the UI.
				String alertTxtClose = "";
				
				if(Locale.JAPAN.equals(Locale.getDefault())){
					if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){		
						alertMessage = "\ufffd\ufffd\ufffdb\ufffdZ\ufffd[\ufffdW\ufffd\ud80c\ude8de\ufffd\ufffd\ufffd\u0702\ufffd\ufffd\ufffd\ufffdB";
						alertTxtClose = "\ufffd\u0082\ufffd\ufffd\ufffd";
					}else{
						alertMessage = "\ufffd\ufffd\ufffdb\ufffdZ\ufffd[\ufffdW\ufffd\ufffd\ufffd\u0182\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0702\ufffd\ufffd\ufffd\ufffdB";
						alertTxtClose = "\ufffd\u0182\ufffd\ufffd\ufffd";
					}
				}else{
					alertMessage = "You posted a message.";
					alertTxtClose = "You Close";
				}
			

				// This dialog can be dismissed by the back key. Only its button calls
				// tweetSucceed, so backing out leaves the post page open.
				new AlertDialog.Builder(parent)
						.setMessage(alertMessage)
						.setPositiveButton(alertTxtClose, new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {
										tweetSucceed();
									}
								}).show();
			} else if (msg.what == 3) {
				// 投稿に失敗
				
				String alertMessage = "";
				String alertTxtClose = "";
				
				if(Locale.JAPAN.equals(Locale.getDefault())){
					if(sp.getBoolean("UDKeyTaleDispJapaneseKanjiTextMode",false)){		
						alertMessage = "\ufffd\ufffd\ufffdb\ufffdZ\ufffd[\ufffdW\ufffd\u0313\ufffd\ufffde\ufffd\u024e\ufffd\ufffds\ufffd\ufffd\ufffd\u0702\ufffd\ufffd\ufffd\ufffdB";
						alertTxtClose = "\ufffd\u0082\ufffd\ufffd\ufffd";
					}else{
						alertMessage = "\ufffd\ufffd\ufffdb\ufffdZ\ufffd[\ufffdW\ufffd\u0302\u0182\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0242\ufffd\ufffd\ufffd\ufffd\u03c2\ufffd\ufffd\ufffd\ufffd\u0702\ufffd\ufffd\ufffd\ufffdB";
						alertTxtClose = "\ufffd\u0182\ufffd\ufffd\ufffd";
					}
				}else{
					alertMessage = "You failed to post messages.";
					alertTxtClose = "You Close";
				}
			
				
				// The button has no listener, so closing the dialog leaves the post page open with
				// the text intact for another try.
				new AlertDialog.Builder(parent)
						.setCancelable(false)
						.setMessage(alertMessage)
						.setPositiveButton(alertTxtClose, null).show();
			}
		}
	};
}
