/*
 * Opens the URL passed under the argument "Url" in an in-app WebView fragment. The toolbar shows
 * the page title and URL, a tap on the toolbar shows a copy-URL popup, and the menu can refresh
 * the page or open it in an external browser. On attach, the fragment registers itself with
 * ActMain as the back-key listener. Back then closes the popup, steps back in WebView history, or
 * removes the fragment, in that order. Links with the intent:, tel:, sms: or mailto: schemes are
 * handed to other apps, while http(s) links load in the same WebView. Removing the fragment clears
 * the WebView cache and every cookie in the app-wide CookieManager, then removes the fragment
 * tagged "URL_FRAG".
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvatix.doznut.R;

public class FragmentWeb extends Fragment implements FragBackPressedListener {
    ActMain mainAct;

    View root_view;
    Toolbar fragment_toolbar;
    FrameLayout copy_popup;
    TextView copy_url;
    TextView touch_copy;
    LinearLayout touch_end_top;
    ImageView touch_end_bottom;
    WebView fragWebView;

    ClsLang lang;
    Toast copy_toast;

    String getUrl;      /* 전달받은 URL */
    String pageUrl;     /* 최종 펭이지 URL */
    String pageTitle;   /* 최종 페이지 제목 */

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host activity to be an ActMain; any other host throws
        // ClassCastException.
        super.onAttach(activity);
        ((ActMain) activity).setOnKeyBackPressedListener(this);
    }

    @Override
    public void onBackKey() {
        // The checks go from the innermost state outward. An open popup is closed first, then
        // WebView history is used, and the fragment is removed only when no history is left.
        if(copy_popup.getVisibility() == View.VISIBLE) {
            if(copy_toast != null) {
                copy_toast.cancel();
            }
            copy_popup.setVisibility(View.GONE);
        } else if (fragWebView.canGoBack()) {
            fragWebView.goBack();
        } else {
            // The listener is cleared after removal, so later back presses no longer reach this
            // fragment.
            removeFragment();
            mainAct.setOnKeyBackPressedListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mainAct = ((ActMain) getActivity());
        lang = new ClsLang(mainAct);
        // The fragment must be created with arguments that contain "Url", or getArguments()
        // returns null and this throws.
        getUrl = getArguments().getString("Url");

        root_view = inflater.inflate(R.layout.fragment_web, container , false);

        copy_popup = (FrameLayout) root_view.findViewById(R.id.fragment_copy_popup);
        copy_url = (TextView) root_view.findViewById(R.id.copy_url);
        touch_copy = (TextView) root_view.findViewById(R.id.copy_popup_touch_copy);
        touch_end_top = (LinearLayout) root_view.findViewById(R.id.copy_popup_touch_end_top);
        touch_end_bottom = (ImageView) root_view.findViewById(R.id.copy_popup_touch_end_bottom);

        fragment_toolbar = (Toolbar) root_view.findViewById(R.id.fragment_toolbar);
        if(fragment_toolbar != null) {
            // The toolbar becomes the activity's action bar. Its up indicator is frag_close, and
            // onOptionsItemSelected treats android.R.id.home as close.
            mainAct.setSupportActionBar(fragment_toolbar);
            android.support.v7.app.ActionBar actionBar = ((ActMain) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.frag_close);
        }

        fragWebView = (WebView) root_view.findViewById(R.id.fragment_webview);
        // FragmentWebViewClient reads getSupportActionBar() when it is built. It must therefore be
        // created after setSupportActionBar above, or it would hold the previous bar.
        fragWebView.setWebViewClient(new FragmentWebViewClient());

        fragWebView.getSettings().setJavaScriptEnabled(true);
        fragWebView.getSettings().setUseWideViewPort(true);                 /* 특정 콘텐츠 화면에 맞게 가져오기 */
        fragWebView.getSettings().setLoadWithOverviewMode(true);            /* page fit */
        fragWebView.getSettings().setBuiltInZoomControls(true);
        fragWebView.getSettings().setSupportZoom(true);                     /* 확대/축소 지원 */

        /* KITKAT 이상은 하드웨어 레이어, 그 외는 소프트웨어 레이어 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fragWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            fragWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The load starts only after the client and settings are in place, so the first page
        // already goes through FragmentWebViewClient.
        fragWebView.loadUrl(getUrl);

        fragment_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url_sub = pageUrl;
                // A URL of 38 or more characters is cut to its first 37 characters plus "...". For
                // example, a 50-character URL shows as 40 characters, while a 37-character URL
                // stays whole.
                if(url_sub.length() >= 38) { url_sub = url_sub.substring(0, 37) + "..."; }
                copy_popup.setVisibility(View.VISIBLE);
                // A clickable popup takes the touches itself, so taps on it do not reach the
                // WebView underneath.
                copy_popup.setClickable(true);
                copy_url.setText(url_sub);
            }
        });

        // The top area and the bottom image close the popup the same way, and each first cancels
        // any copy toast still showing.
        touch_end_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(copy_toast != null) {
                    copy_toast.cancel();
                }
                copy_popup.setVisibility(View.GONE);
            }
        });

        touch_end_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(copy_toast != null) {
                    copy_toast.cancel();
                }
                copy_popup.setVisibility(View.GONE);
            }
        });

        touch_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) mainAct.getSystemService(Context.CLIPBOARD_SERVICE);
                // The full pageUrl is copied, not the shortened text shown in the popup.
                ClipData clip = ClipData.newPlainText("copy", pageUrl);
                clipboard.setPrimaryClip(clip);
                // The toast is kept in a field so the close buttons and onBackKey can cancel it.
                copy_toast = Toast.makeText(mainAct, lang.getLang("copy_url"), Toast.LENGTH_SHORT);
                // The toast appears near the top, 350 pixels down.
                copy_toast.setGravity(Gravity.TOP, 0, 350);
                copy_toast.show();
            }
        });

        return root_view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {     /* menu resoure inflater */
        inflater.inflate(R.menu.toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:       /* 뒤로가기  frag닫기 */
                // Home does the same as the last branch of onBackKey.
                removeFragment();
                mainAct.setOnKeyBackPressedListener(null);
                break;

            case R.id.menu_refresh_icon:        /* URL 새로고침 */
                fragWebView.reload();
                break;


            case R.id.menu_default_browser:     /* 기본 브라우저 */
                /* 기본 브라우저 팝업설정 */
                AlertDialog.Builder callBrowserDialog = new AlertDialog.Builder(mainAct, android.R.style.Theme_DeviceDefault_Light_Dialog);
                callBrowserDialog.setMessage(lang.getLang("open_default_browser"));
                callBrowserDialog.setPositiveButton(lang.getLang("back_finish_msg_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The WebView's URL is read when the button is pressed, not the cached
                        // pageUrl.
                        callDefaultBrowser(fragWebView.getUrl());
                    }
                });
                callBrowserDialog.setNegativeButton(lang.getLang("back_finish_msg_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                callBrowserDialog.show();
                break;


        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    private class FragmentWebViewClient extends WebViewClient {
        ActionBar actionBar = ((ActMain) getActivity()).getSupportActionBar();

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An intent: URL is parsed, and its data URI is opened with ACTION_VIEW. If no app
            // handles it, the store page for the intent's package is opened instead.
            if (url.startsWith("intent:")) {
                try {
                    Intent schemeIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    Uri uri = Uri.parse(schemeIntent.getDataString());
                    try {
                        Intent moveUri = new Intent(Intent.ACTION_VIEW, uri);
                        mainAct.startActivity(moveUri);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        /* 앱이 없으면 마켓으로 이동 */
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + schemeIntent.getPackage()));
                        // Here the fragment's startActivity is used, while the first attempt used
                        // mainAct.
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("tel:")) {
                Intent moveTel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    mainAct.startActivity(moveTel);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("sms:") || url.startsWith("mailto:")) {
                Intent moveSms = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    mainAct.startActivity(moveSms);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (!url.contains("vguardend://") && (url.startsWith("http://") || url.startsWith("https://"))) {
                view.loadUrl(url);
            }

            // Returning true in every case keeps the WebView from loading any URL itself, so only
            // the branches above act.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The WebView's current URL is read rather than the url parameter. It also serves as
            // the title until the page finishes loading.
            pageUrl = view.getUrl();

            /* 로딩중에는 제목을 url로 설정 */
            actionBar.setTitle(pageUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageUrl = view.getUrl();
            pageTitle = view.getTitle();
            // When loading finishes, the title replaces the URL, and the URL moves to the
            // subtitle.
            actionBar.setTitle(pageTitle);
            actionBar.setSubtitle(pageUrl);
        }
    }


    private void removeFragment() {
        // Passing true clears the disk cache files as well as the memory cache.
        fragWebView.clearCache(true);       /* cashe 제거 */

        /* 쿠키 제거 */
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(fragWebView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieSyncManager.sync();

        // The fragment must have been added with the tag "URL_FRAG" for this lookup to find it.
        android.app.Fragment fragment = mainAct.getFragmentManager().findFragmentByTag("URL_FRAG");
        FragmentTransaction fragmentTransaction = mainAct.getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.frag_anim_hold, R.animator.frag_anim_slide_out_right);
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    /** 기본 브라우저 열기 */
    public void callDefaultBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Any failure, such as no app able to view the URL, is caught and only printed.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
