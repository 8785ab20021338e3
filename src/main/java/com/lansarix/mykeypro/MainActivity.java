/*
 * Runs a hybrid app. A full-screen WebView shows local HTML pages from the assets, and the pages
 * call back into Java through the HybridApp bridge to animate a page-move overlay, vibrate, play
 * sounds and save the user record. The record is kept in a private file as fields joined by
 * "TTTT": car number, phone 1, phone 2, lock flag, password and second code. onCreate loads the
 * record into saveData and derives strMyPhoneNumber from it, and the page-finished hook pushes
 * both values into the page. Bridge calls post their work to handler, so views and shared fields
 * change on the UI thread.
 */
package com.lansarix.mykeypro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MainActivity extends Activity {

	/**
	 * Compared in onCreate to pick which default phone number is used; any value other than "true"
	 * selects the test branch.
	 */
	String NowRealMode = "false";
    public int WinWidth = 0;
    public int WinHeight = 0;
    public String phoneNo = "";
    /**
     * The current main phone number, shared between onCreate, the page hooks and the bridge
     * methods; bridge calls can replace it at any time.
     */
    String strMyPhoneNumber = "";
    WebView webView;
	LinearLayout linearImgPageMove;
    boolean strCheckWifi = true;
    public int intLoadingTime = 6000;
    /**
     * Name of the app-private file that holds the saved record; FuncSetData and FuncGetData both
     * use it.
     */
    public String fileData = "MyKeyProDB.txt";
    /**
     * The whole saved record as one string, fields joined by "TTTT", for example
     * "CTTTTPTTTTQTTTT0TTTTTTTTS" splits into [C, P, Q, 0, "", S].
     */
    public String saveData = "";
    ImageView imgLoading;
    Vibrator vibe;
    
    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// The defaults set here survive only if reading the stored record below throws, because
		// the try block otherwise always overwrites strMyPhoneNumber.
		if(NowRealMode == "true"){ // 실제 서버
			strMyPhoneNumber = "01000000000";
		}else{ // 개발 테스트 서버
			// Only the last of these three assignments takes effect.
			strMyPhoneNumber = "01000000001";
			strMyPhoneNumber = "01000000002";
			strMyPhoneNumber = "01000000003";
		}
		

		try{
	    	FuncGetData(); // 사용자 정보 꺼내기
			// Records of 25 characters or fewer count as no saved user; the 17-character record
			// written by FuncAuthDelete therefore clears the number on the next launch.
			if( saveData.length() > 25){
				String[] arrSaveData = saveData.split("TTTT");
				strMyPhoneNumber = arrSaveData[1];
				// If field 1 (phone 1) has fewer than 10 characters, phone 2 is used instead; for
				// example [C, "", Q, ...] yields Q.
				if( strMyPhoneNumber.length() < 10){
					strMyPhoneNumber = arrSaveData[2];
				}
	    	}else{ // 없는 상태일때
	    		strMyPhoneNumber = "";
	    	
	    	}
		}catch( Exception  e){ }
		
		
        imgLoading = (ImageView) findViewById(R.id.img_loading);
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        
        Window win = this.getWindow();
        win.setContentView(R.layout.activity_main);

		/* 로딩 이미지 페이지 이동용 */
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is added on top of the main layout and starts hidden; the bridge's page-move
        // calls show and animate it.
        linearImgPageMove = (LinearLayout) inflater.inflate(R.layout.pagemove, null);
        LinearLayout.LayoutParams paramlinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        win.addContentView(linearImgPageMove, paramlinear);
        linearImgPageMove.setVisibility(View.GONE);
        
        
        webView = (WebView) findViewById(R.id.webView);
        // 브라우저가 화면범위에 맞게 컨덴츠의 크기를 자동 조절 합니다. 단 이 속성은 WebSetting.setUserWideViewPort(true) 상태 일 때만 유효합니다.
        webView.getSettings().setLoadWithOverviewMode(true);
        // 자바스크립트 사용 가능하게 한다.
        webView.getSettings().setJavaScriptEnabled(true);
        // 스크롤바 숨김
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Exposes AndroidBridge to page scripts as the global object HybridApp.
        webView.addJavascriptInterface(new AndroidBridge(), "HybridApp");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        
        webView.getSettings().setAppCacheEnabled(true);
        webView.setBackgroundColor(Color.BLACK);


        // The first page loads immediately, while the five-second timer below runs in parallel
        // with it.
        webView.loadUrl("file:///android_asset/www/index6.html");
        new CountDownTimer(5000, 1000) { // 5초 후 로딩 이미지 닫기

		    @Override
		    public void onTick(long millisUntilFinished) {
		    }

           	@Override
           	public void onFinish() {
           		
           		// Nothing in this class sets strCheckWifi to false, so the loading image closes
           		// and the page's FuncLoadingPageEnd runs whenever the timer finishes.
           		if(strCheckWifi == true){
           			FuncLoadingImgClose();
           			webView.loadUrl("javascript:FuncLoadingPageEnd();");
           		}
            }
         }.start();

		final Activity activity = this;
        // This client replaces the plain WebChromeClient set earlier, so JavaScript alert and
        // confirm calls show native dialogs.
        webView.setWebChromeClient(new WebChromeClient()
        {
	            /**
	             * Alert 창. 알림 정도의 확인을 받는다.
	             */
	            @Override
	            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	            {
		            new AlertDialog.Builder(activity)
		            .setTitle("확인")
		            .setMessage(message)
		            .setPositiveButton(android.R.string.ok,
		            new AlertDialog.OnClickListener()
		            {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                result.confirm();
			            }
		            })
		            .setCancelable(false)
		            .create()
		            .show();
		            // Returning true tells the WebView the dialog is handled; the script stays
		            // blocked until confirm or cancel is called, and setCancelable(false) means
		            // only a button can end it.
		            return true;
	            }
	     
	            /**
	             * OK, Cancel 버튼이 있는 Confirm 창. 수락 / 거절의 확인을 받는다.
	             */
	            @Override
	            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
	            {
		            new AlertDialog.Builder(activity)
		            .setTitle("확인")
		            .setMessage(message)
		            .setPositiveButton(android.R.string.ok,
		            new AlertDialog.OnClickListener()
		            {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                result.confirm();
			            }
		            })
		            .setNegativeButton(android.R.string.cancel,
		            new AlertDialog.OnClickListener()
		            {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                // Cancel makes the page's confirm() return false.
			                result.cancel();
			            }
		            })
		            .setCancelable(false)
		            .create()
		            .show();
		            return true;
	            }
        });
        
        // This client replaces the default one set earlier; its two flags belong to this one
        // instance, so each one-time step runs once per activity.
        webView.setWebViewClient(new WebViewClient() {

        	public Boolean strCheckOneLoad = false;
        	public Boolean strCheckOneLoadLogin = false;
        
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                   // Every navigation, including external links, is loaded inside this same
                   // WebView instead of being handed to another app.
                   view.loadUrl(url);
                   return true;
            }
             
             @Override
             public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	 Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
            	 super.onReceivedError(view, errorCode, description, failingUrl);
             }
             
             @Override
             public void onPageFinished(WebView view, String url) {
            	 Log.d("setWebViewClient Load = ", url);
            	 Log.d("login","okokokok.............................................................................................");

            	 // On the first page finish only, the code marks the page as phone mode and passes
            	 // it the saved record and main number as single-quoted JavaScript strings.
            	 if(strCheckOneLoad == false){
                	 webView.loadUrl("javascript:document.getElementById('ViewMode').value='phone';");

                     webView.loadUrl("javascript:FuncLoadDataSet('"+saveData+"', '"+strMyPhoneNumber+"');");
                	 webView.loadUrl("javascript:FuncMainStatusAllCheck()");             	
                	 
                	 strCheckOneLoad = true;
            	 }

            	 // Each time the authentication page finishes loading, it receives the raw saved
            	 // record again.
            	 if( url.contains("/pageCarAuth.") ){
                	 webView.loadUrl("javascript:FuncAuthDataSet('"+saveData+"');");
            	 }

            	try{
	            	 if(strCheckOneLoadLogin == false){

	                	 String[] arrSaveData = saveData.split("TTTT");
	                	 // A lock flag (field 3) of "1" jumps to the app-lock section. If the
	                	 // record has fewer than four fields, the index throws before the flag is
	                	 // set, so this check runs again on each later page load.
	                	 if( arrSaveData[3].equals("1")){
	    	            	webView.loadUrl("file:///android_asset/www/index6.html#pageAppLock");
	                	 }

	            		 strCheckOneLoadLogin = true;
	            	 }
            	}catch( Exception  e){ }
             }
        });
         
 	}
    
    public void FuncGoPageMoveStart(){
    	// Plays the fade-in animation on the overlay; FuncPageMoveStart makes the overlay visible
    	// first.
    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
    	linearImgPageMove.startAnimation(anim);
	}
    
    
    public void FuncGoPageMoveEnd(){
    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_end);
    	linearImgPageMove.startAnimation(anim);
	}
    
    
    public void FuncVibe(){
    	vibe.vibrate(500);
	}
    
    public void FuncWifiErrorMsg(){
    }
    
    
    public int getWinWidth(){
        // Width in pixels of the default display, read each time it is called and not cached.
        return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }
    public int getWinHeight(){
        return ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }
    public void FuncLoadingImgClose(){
        // Makes the loading image transparent and scrolls its content one full screen width and
        // height away, so nothing stays drawn.
        imgLoading = (ImageView) findViewById(R.id.img_loading);
		imgLoading.setBackgroundColor(Color.parseColor("#00000000"));
		imgLoading.scrollTo(getWinWidth(), getWinHeight() );
    }

    public void FuncAppPageMoveStart(){
    	linearImgPageMove.setVisibility(View.VISIBLE);
    }
    
    /**
     * Its methods are called from page scripts rather than the UI thread, so each one posts its
     * work to handler before touching views or shared fields.
     */
    private class AndroidBridge {

    	// 페이지 이동 | 인자 xPage = 페이지명, xP = 사용자의 폰번호
    	public void FuncGoToPage(final String xPage, final String xP){
    		handler.post(new Runnable() {
	            public void run() {
					// xPage is a path relative to the www asset folder, and can carry a "#section"
					// part.
					webView.loadUrl("file:///android_asset/www/"+xPage);
					strMyPhoneNumber = xP;
					Log.d("strMyPhoneNumber", xP);
	            }
    		});
    	}
    	
    	// 사용자의 폰번호 전달
		public void FuncMyPhoneNumGet(){
			handler.post(new Runnable() {
	            public void run() {
					// Hands the current main number to the page's FuncDataPush as a quoted string.
					webView.loadUrl("javascript:FuncDataPush('"+strMyPhoneNumber+"')");
	            }
			});
			
		}
		
		// 차량정보 / 폰번호 저장
		public void FuncAuthOkSaveNum(final String CarNum, final String PhoneNum1, final String PhoneNum2, final String PasswdUse, final String Passwd ,final String SecoundCode){
			handler.post(new Runnable() {
	            public void run() {
					// Stores the lock flag as "0" and an empty password, with SecoundCode as field
					// 5; the PasswdUse and Passwd arguments are not written here.
					saveData = CarNum + "TTTT" + PhoneNum1 + "TTTT" + PhoneNum2 +  "TTTT0TTTTTTTT" + SecoundCode;
					FuncSetData();
					Log.d("save Data", saveData);
					
					// 메인 폰번호 지정
					strMyPhoneNumber = PhoneNum1;
					// Phone 2 becomes the main number only when phone 1 is empty.
					if( strMyPhoneNumber.equals("")){
						strMyPhoneNumber = PhoneNum2;
					}
					
	            }
			});
		}

		public void FuncAppPasswdSave(final String PasswdUse, final String Passwd){
			handler.post(new Runnable() {
	            public void run() {
					// 저장이 안 되었거나 끝 칸이 빈 경우도 6칸이 되도록 빈 칸을 덧붙여 나눔
					String[] arrSaveData = (saveData + "TTTTTTTTTTTTTTTTTTTT").split("TTTT", -1);
					
					// Keeps fields 0 to 2 and field 5 and replaces the lock flag and password. For
					// an empty record, the padding gives six empty fields, so the result is
					// "TTTTTTTTTTTT" + PasswdUse + "TTTT" + Passwd + "TTTT".
					saveData = arrSaveData[0] + "TTTT" + arrSaveData[1] + "TTTT" + arrSaveData[2] + "TTTT" + PasswdUse + "TTTT" + Passwd + "TTTT" + arrSaveData[5];
					
					FuncSetData();
					
	            }
			});
		}


    	
        // 차량 정보/ 폰번호 삭제
		public void FuncAuthDelete(){
			handler.post(new Runnable() {
	            public void run() {
					// 저장된 파일 수정
					saveData = "TTTTTTTTTTTT0TTTT";
					FuncSetData();
					Log.d("save Data", saveData);
					strMyPhoneNumber = "";
	            }
			});
		}
		
		public void FuncVibeCall(){
			handler.post(new Runnable() {
	            public void run() {
	            	FuncVibe();
	            }
			});
		}
		
		public void FuncPageMoveStart(){
			handler.post(new Runnable() {
	            public void run() {
	            	// The overlay must be visible before the animation starts, or the fade would
	            	// not show.
	            	linearImgPageMove.setVisibility(View.VISIBLE);
	            	FuncGoPageMoveStart();
	            	Log.d("페이지 이동", "..........................시작.....................");
	            }
			});
		}
		
		public void FuncPageMoveEnd(){
			handler.post(new Runnable() {
	            public void run() {
	    			// The end animation starts and the overlay is hidden in the same step.
	    			FuncGoPageMoveEnd();            	
	            	linearImgPageMove.setVisibility(View.GONE);
	            	Log.d("페이지 이동", "..........................끝.....................");
	            }
			});
		}
		 public void FuncDack(){
		    handler.post(new Runnable() {
			    public void run() {
				    Log.d("pass", "꼬끼요...");
				    }
			    });
		    }
		 
		 
			public void FuncSoundEngineStart(){
				handler.post(new Runnable() {
		            public void run() {
		        	    Log.d("pass", "FuncSoundEngineStart...");

            				// A new player is created for every call, so sounds can overlap;
            				// soundRelease frees each one when its clip ends.
            				MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.engine_start);
    				    	mp.setOnCompletionListener(soundRelease);
    				    	mp.start();
		            }
		        });
			}
			public void FuncSoundDoorClose(){
				handler.post(new Runnable() {
		            public void run() {
		        	    Log.d("pass", "FuncSoundDoorClose...");
   				    	MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.car_lock);
   					     mp.setOnCompletionListener(soundRelease);
   					     mp.start();
		            }
		        });
			}
	
			public void FuncSoundDoorOpen(){
				handler.post(new Runnable() {
		            public void run() {
		        	    Log.d("pass", "FuncSoundDoorOpen...");

            				MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.car_unlock);
    				    	mp.setOnCompletionListener(soundRelease);
    				    	mp.start();
		            }
				});
			}
			
			public void FuncSoundAlert(){
				handler.post(new Runnable() {
		            public void run() {
		        	    Log.d("pass", "FuncSoundAlert...");

            				MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.alert);
    				    	mp.setOnCompletionListener(soundRelease);
    				    	mp.start();
		            }
				});
			}
			
			public void FuncSoundPanicOn(){
				handler.post(new Runnable() {
		            public void run() {
		        	    Log.d("pass", "FuncSoundAlert...");

            				MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.panic_on);
    				    	mp.setOnCompletionListener(soundRelease);
    				    	mp.start();
		            }
				});
			}

			public void FuncSoundTrunk(){
				handler.post(new Runnable() {
		            public void run() {
		        	    Log.d("pass", "FuncSoundAlert...");

            				MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.trunk);
    				    	mp.setOnCompletionListener(soundRelease);
    				    	mp.start();
		            }
				});
			}
			
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	
    	boolean result=false;
    	// The menu key closes any open options menu and is consumed here.
    	if(keyCode==KeyEvent.KEYCODE_MENU){
    		super.closeOptionsMenu();
    		result=true;
    	}else if(keyCode==KeyEvent.KEYCODE_BACK){

        	// 현재 위치 페이지에 따라 뒤로 가기 또는 종료 확인
    		String strUrl =webView.getUrl();
    		Log.d("위치", strUrl);
    		boolean pageChk = false;
    		// The start pages, the no-registration page, the lock page and a URL with no "#"
    		// section ask to exit; any other section goes back in WebView history.
    		if(strUrl.contains("#pageNoneRegist")){
    			pageChk = true;
    		}
			if(strUrl.contains("#index")){
    			pageChk = true;
    		}
			if(strUrl.contains("#pageAppLock")){
    			pageChk = true;
    		}
    		if( strUrl.contains("#") == false){
    			pageChk = true;
    		}

    		if(pageChk == false){
            	// The overlay is shown before going back; the page is expected to hide it through
            	// FuncPageMoveEnd.
            	FuncAppPageMoveStart();
    			webView.goBack();
    		}else{
				
				new AlertDialog.Builder(this)
				.setTitle("알림")
				.setMessage("종료 하시겠습니까?")
				.setPositiveButton("확인",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton("취소" ,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
    			
    		}
    		// Back is reported as not consumed even after it has been handled here; every other
    		// key also returns false without reaching the superclass.
    		return false;  
    	}

    	return result;
    }
    
    @Override
    public void onBackPressed() {
        
		// Asks to exit instead of finishing at once; "취소" closes the dialog and nothing else.
		new AlertDialog.Builder(this)
		.setTitle("알림")
		.setMessage("종료 하시겠습니까?")
		.setPositiveButton("확인",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setNegativeButton("취소" ,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
    }
    
	public void FuncSetData(){
		String contents = saveData;
		FileOutputStream os = null;
		try { //꼭 try/catch로 감싸야 함
			// MODE_PRIVATE replaces the file's old contents on each save.
			os = openFileOutput(fileData, MODE_PRIVATE);
			// A record shorter than 3 characters is stored as a single space, which is non-empty
			// when read back but too short to count as a saved user.
			if(contents.length()<3){
				os.write(" ".getBytes());
			}else{
				os.write(contents.getBytes());
			}
			os.close();
		} catch (Exception e) {
			// A failed save is logged only; saveData in memory keeps the new value, so memory and
			// file can differ until the next successful save.
			Log.e("FuncSetData", "저장 실패: " + fileData, e);
			try { if(os != null) os.close(); } catch (Exception e2) { }
		}
	}
	private void FuncGetData(){
		String Reval = "";
		
		try { // 파일이 없을 경우도 있으므로
			FileInputStream is = openFileInput(fileData);
			// The buffer is sized from available(); an empty file takes the else branch and leaves
			// Reval empty.
			byte[] buffer = new byte[is.available()];
			if ( buffer.length > 0){
				while (is.read(buffer) > -1) {
					is.read(buffer);
				}
				Reval = new String(buffer);
			}else{
				Reval = "";
			}
			is.close();
			
		} catch (Exception e) {
		}
		
		// A missing or empty file keeps the current saveData rather than clearing it.
		if(!Reval.equals("")){
			saveData =  Reval;
		}
	}
	
	/**
	 * Built when the activity instance is constructed on the main thread, so the runnables posted
	 * here run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	// 다 재생한 소리의 MediaPlayer 는 놓아 준다
	private final MediaPlayer.OnCompletionListener soundRelease = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Releasing the player in its completion callback frees each one-shot player without
			// the bridge keeping any reference to it.
			mp.release();
		}
	};
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills the options menu from the main menu resource; returning true lets it be shown.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
     
}
