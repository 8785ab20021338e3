/*
 * Drives MainActivity under Robolectric and checks how it works with its WebView page: restoring a
 * saved record on first load, bridge calls that save or delete the record in MyKeyProDB.txt,
 * overlay fades, vibration, sounds, JavaScript dialogs, the back key and the menu. Each test first
 * calls start, which can write the record file, builds the activity and clears the URL log. The
 * test then either fakes page-finished events through the activity's WebViewClient or calls
 * HybridApp bridge methods by reflection and idles the main looper. Results are read from LoadLog,
 * the last loaded URL, the saved file and Robolectric shadows.
 */
package com.lansarix.mykeypro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadLog.class)
public class MainActivityTest {
    static final String WWW = "file:///android_asset/www/";
    /**
     * A record as these tests build it, with fields split by TTTT: a first field, a main phone, a
     * second phone, the lock flag 0, an empty password field and a last field. Tests derive
     * variants with replace.
     */
    static final String SAVED = "12가3456TTTT01011112222TTTT01033334444TTTT0TTTTTTTT9876";

    /** WebView 가 받은 loadUrl 을 모두 적는다 (shadow 는 마지막 것만 둔다). */
    @Implements(WebView.class)
    public static class LoadLog extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView in the JVM; start clears it after setup so the
         * activity's own startup loads are not counted.
         */
        static final List<String> urls = new ArrayList<>();
        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling the parent keeps getLastLoadedUrl current, which last() relies on.
            super.loadUrl(url);
        }
    }

    MainActivity activity;
    WebView webView;

    private void start(String saved) throws Exception {
        // A null record leaves any existing file in place, which is why one test deletes the file
        // before starting without a record.
        if (saved != null) {
            // Writes with the default charset into the private file the app reads; saved() reads
            // it back the same way.
            try (FileOutputStream os = RuntimeEnvironment.getApplication().openFileOutput("MyKeyProDB.txt", Context.MODE_PRIVATE)) {
                os.write(saved.getBytes());
            }
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        LoadLog.urls.clear();
    }

    private void pageFinished(String page) {
        // Robolectric's WebView never loads real pages, so the finish event is delivered by
        // calling the activity's client directly.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, WWW + page);
    }

    /** 페이지가 부르듯 HybridApp 의 메소드를 부른다. */
    private void page(String name, String... args) throws Exception {
        call(name, args);
        // Running posted main-thread work lets the bridge's effects, such as URL loads and file
        // writes, land before the asserts.
        looper().idle();
    }

    private void call(String name, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("HybridApp");
        // Every public method with this name is invoked with the strings as arguments. A name with
        // no match does nothing, and an argument count that does not fit makes invoke throw.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, (Object[]) args);
            }
        }
    }

    private String saved() throws Exception {
        try (FileInputStream is = RuntimeEnvironment.getApplication().openFileInput("MyKeyProDB.txt")) {
            return new String(is.readAllBytes());
        }
    }

    private static ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }

    private String last() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private View overlay() {
        // The overlay is reached as the parent of button1, not by an id of its own.
        return (View) activity.findViewById(R.id.button1).getParent();
    }

    @Test
    public void startShowsLoadingThenEndsIt() throws Exception {
        start(null);
        ImageView loading = activity.findViewById(R.id.img_loading);
        assertEquals(R.drawable.loading, shadowOf(loading.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, overlay().getVisibility());
        assertEquals(WWW + "index6.html", last());

        // Five seconds of looper time lets the delayed end of loading run: the loading image
        // scrolls by the window width and the page gets FuncLoadingPageEnd.
        looper().idleFor(Duration.ofSeconds(5));
        assertEquals(activity.getWinWidth(), loading.getScrollX());
        assertEquals(List.of("javascript:FuncLoadingPageEnd();"), LoadLog.urls);
    }

    @Test
    public void firstLoadRestoresRegistration() throws Exception {
        start(SAVED);
        pageFinished("index6.html");
        assertEquals(List.of("javascript:document.getElementById('ViewMode').value='phone';",
                "javascript:FuncLoadDataSet('" + SAVED + "', '01011112222');",
                "javascript:FuncMainStatusAllCheck()"), LoadLog.urls);
    }

    @Test
    public void mainPhoneFallsBackToPhone2AndNothingSavedGivesNone() throws Exception {
        // The main-phone field holds only 010, so FuncLoadDataSet gets the second phone,
        // 01033334444, as its second argument.
        String shortPhone1 = "12가3456TTTT010TTTT01033334444TTTT0TTTTTTTT9876";
        start(shortPhone1);
        pageFinished("index6.html");
        assertEquals("javascript:FuncLoadDataSet('" + shortPhone1 + "', '01033334444');", LoadLog.urls.get(1));

        // Without this delete, start(null) would reuse the first record. With no file, both
        // arguments are empty strings.
        RuntimeEnvironment.getApplication().deleteFile("MyKeyProDB.txt");
        start(null);
        pageFinished("index6.html");
        assertEquals("javascript:FuncLoadDataSet('', '');", LoadLog.urls.get(1));
    }

    @Test
    public void lockFlagSendsFirstLoadToAppLock() throws Exception {
        // Turning the lock flag from 0 to 1 sends the first finished load to #pageAppLock. A
        // second finish of index6.html then loads nothing at all.
        start(SAVED.replace("TTTT0TTTT", "TTTT1TTTT"));
        pageFinished("index6.html");
        assertEquals(WWW + "index6.html#pageAppLock", last());
        LoadLog.urls.clear();
        pageFinished("index6.html");
        assertTrue(LoadLog.urls.isEmpty());
    }

    @Test
    public void carAuthPageGetsSavedLine() throws Exception {
        start(SAVED);
        pageFinished("index6.html");
        // The first load of index6.html is finished before the car-auth page, which then receives
        // the whole saved line.
        pageFinished("pageCarAuth.html");
        assertEquals("javascript:FuncAuthDataSet('" + SAVED + "');", last());
    }

    @Test
    public void registerSavesAndSurvivesRestart() throws Exception {
        start(null);
        // The empty main phone stays as an empty field between separators. The lock argument 1 and
        // the password pw are not stored: the record keeps 0 and an empty password. With no main
        // phone, FuncMyPhoneNumGet then pushes the second phone.
        page("FuncAuthOkSaveNum", "12가3456", "", "01033334444", "1", "pw", "9876");
        assertEquals("12가3456TTTTTTTT01033334444TTTT0TTTTTTTT9876", saved());
        page("FuncMyPhoneNumGet");
        assertEquals("javascript:FuncDataPush('01033334444')", last());

        page("FuncAuthOkSaveNum", "12가3456", "01011112222", "01033334444", "0", "", "9876");
        assertEquals(SAVED, saved());
        // The restart reads the file the bridge wrote, so the record and the main phone survive a
        // new activity.
        start(null);
        pageFinished("index6.html");
        assertEquals("javascript:FuncLoadDataSet('" + SAVED + "', '01011112222');", LoadLog.urls.get(1));
    }

    @Test
    public void passwordReplacesFields4And5() throws Exception {
        start(SAVED);
        page("FuncAppPasswdSave", "1", "4321");
        // Only the lock and password fields change, to 1 and 4321.
        assertEquals("12가3456TTTT01011112222TTTT01033334444TTTT1TTTT4321TTTT9876", saved());

        // 삭제 뒤의 빈 칸들도 자리를 지킨다
        page("FuncAuthDelete");
        page("FuncAppPasswdSave", "1", "4321");
        // After the delete the record has five fields, the last one empty. The password save
        // writes by position and adds a sixth empty field.
        assertEquals("TTTTTTTTTTTT1TTTT4321TTTT", saved());
    }

    @Test
    public void deleteResetsRecordAndPhone() throws Exception {
        start(SAVED);
        page("FuncAuthDelete");
        assertEquals("TTTTTTTTTTTT0TTTT", saved());
        page("FuncMyPhoneNumGet");
        assertEquals("javascript:FuncDataPush('')", last());
    }

    @Test
    public void goToPageLoadsItAndSetsPhone() throws Exception {
        start(SAVED);
        // The page name is loaded under the www asset root, and the phone argument becomes the
        // phone that FuncMyPhoneNumGet pushes.
        page("FuncGoToPage", "pageCarAuth.html", "01099998888");
        assertEquals(WWW + "pageCarAuth.html", last());
        page("FuncMyPhoneNumGet");
        assertEquals("javascript:FuncDataPush('01099998888')", last());
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        looper().idle();
    }

    /** 브리지가 막 시작한 애니메이션이 끝날 때의 투명도 (프레임이 돌기 전에 읽는다) */
    private float endAlpha(String bridgeCall) throws Exception {
        // Draining earlier work first means the single task run after the call is the one that
        // starts the animation.
        looper().idle();
        call(bridgeCall);
        looper().runOneTask();
        Animation anim = overlay().getAnimation();
        Transformation t = new Transformation();
        // Sampling at time 0 fixes the start time. Sampling again at the duration gives the final
        // alpha without running any frames.
        anim.getTransformation(0, t);
        anim.getTransformation(anim.getDuration(), t);
        return t.getAlpha();
    }

    @Test
    public void pageMoveOverlayFadesInAndOut() throws Exception {
        start(null);
        // A delta of 0 demands an exact fade to fully opaque on start and fully transparent on
        // end.
        assertEquals(1f, endAlpha("FuncPageMoveStart"), 0f);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(0f, endAlpha("FuncPageMoveEnd"), 0f);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void vibrateCall() throws Exception {
        start(null);
        page("FuncVibeCall");
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void carSoundsPlay() throws Exception {
        // 소리 장치의 대역: 각 raw 소리의 미디어 정보를 등록한다
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in creation order, so index i matches the i-th sound call only if
        // each call creates exactly one player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start(null);
        String[] sounds = {"EngineStart", "DoorClose", "DoorOpen", "Alert", "PanicOn", "Trunk"};
        // The two arrays must stay in step: DoorClose plays car_lock and DoorOpen plays
        // car_unlock.
        int[] raws = {R.raw.engine_start, R.raw.car_lock, R.raw.car_unlock, R.raw.alert, R.raw.panic_on, R.raw.trunk};
        for (int i = 0; i < raws.length; i++) {
            page("FuncSound" + sounds[i]);
            assertEquals(DataSource.toDataSource("android.resource://com.lansarix.mykeypro/" + raws[i]), players.get(i).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(i).getState());
        }
    }

    @Test
    public void pageAlertAndConfirmUseNativeDialogs() throws Exception {
        start(null);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] done = {false};
        // done records the result the alert hands to its callback. Pressing the positive button
        // must make it true.
        JsResult alert = new JsResult(r -> done[0] = r.getResult());
        assertTrue(chrome.onJsAlert(webView, WWW, "등록 되었습니다.", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("확인", shadowOf(dialog).getTitle().toString());
        assertEquals("등록 되었습니다.", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(done[0]);

        JsResult confirm = new JsResult(r -> fail("cancel must not confirm"));
        chrome.onJsConfirm(webView, WWW, "삭제 하시겠습니까?", confirm);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button must cancel the page's confirm, as the shadow records.
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackInSubPageAndAsksToQuitOnRoots() throws Exception {
        start(null);
        shadowOf(webView).setCanGoBack(true);
        // With canGoBack true and a sub-page hash, back goes back once and shows the overlay, with
        // no dialog.
        webView.loadUrl(WWW + "pageCarAuth.html#pageCarAuth");
        back();
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The menu key is also reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        // onBackPressed asks to quit even on a sub-page, and the negative button keeps the
        // activity open.
        activity.onBackPressed();
        assertEquals("알림", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // Each of these URLs counts as a root, where back asks to quit instead of going back, so
        // the goBack count stays 1.
        for (String url : new String[] {"index6.html#index", "index6.html#pageNoneRegist", "index6.html#pageAppLock", "index6.html"}) {
            // Resetting makes getLatestAlertDialog see only this loop pass's dialog.
            ShadowAlertDialog.reset();
            webView.loadUrl(WWW + url);
            back();
            assertEquals("종료 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuHasSettings() throws Exception {
        start(null);
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("설정", menu.findItem(R.id.action_settings).getTitle().toString());
    }

    @Test
    public void linksStayInWebViewAndErrorsAreLogged() throws Exception {
        start(null);
        // The link is loaded into the same WebView and reported as handled, so it does not leave
        // the app.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, WWW + "pageCarAuth.html"));
        assertEquals(WWW + "pageCarAuth.html", last());
        // Error code -2 must be logged under the WEB_VIEW_TEST tag as "error code:-2".
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "fail", WWW);
        assertEquals("error code:-2", ShadowLog.getLogsForTag("WEB_VIEW_TEST").get(0).msg);
    }
}
