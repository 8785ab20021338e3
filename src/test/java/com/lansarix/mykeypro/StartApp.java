/*
 * Example run that starts MainActivity under Robolectric and prints the first loaded page. After
 * five seconds of looper time and a faked page finish, it prints the last loaded URL and whether
 * the loading image has scrolled by the window width.
 */
package com.lansarix.mykeypro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 앱 시작 예제: 폰 대신 Robolectric 이 MainActivity 를 띄운다. mvn -B -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadedUrl();
        System.out.println("WebView 페이지: " + page);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // 로딩 시간
        // The same URL is passed back as finished, so the activity's first-load handling runs.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page); // WebView 가 하듯 페이지 로드 끝
        ImageView loading = activity.findViewById(R.id.img_loading);
        System.out.println("WebView 마지막 로드: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("로딩 이미지 닫힘: " + (loading.getScrollX() == activity.getWinWidth()));
    }
}
