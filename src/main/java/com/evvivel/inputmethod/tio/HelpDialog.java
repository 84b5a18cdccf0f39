/*
 * Shows help pages in a WebView inside a dialog attached to the keyboard's window, loading a URL
 * read from a string resource. Page script can call startDemo on an object registered as "Tio",
 * which passes the id to the handler. hide and showAfterHide act on the dialog built by the latest
 * show call, and do nothing before the first one.
 */
package com.evvivel.inputmethod.tio;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelpDialog extends TioDialog {
    
  private final Object mJavascriptInterface = new Object() {

    @JavascriptInterface
    public void startDemo(String xmlId) {      
      mHandler.postStartDemo(xmlId);
    }
  };

  private final TioHandler mHandler;

  public HelpDialog(TioIMEService context, TioHandler handler) {

    super(context);
    mHandler = handler;
  }

  public void show(int resourceId) {
    
    Debug.Assert(getKeyboard() != null);
    String uri = mContext.getResources().getString(resourceId);

    mDialog = new Dialog(mContext);

    Window window = mDialog.getWindow();
    // Android requires window features to be requested before setContentView and throws otherwise.
    window.requestFeature(Window.FEATURE_NO_TITLE);
    WindowManager.LayoutParams lp = window.getAttributes();
    // The dialog takes its window token from getKeyboard() and uses the attached-dialog type, so
    // it is placed as a child of the keyboard's window.
    lp.token = getKeyboard().getWindowToken();
    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
    lp.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    mDialog.setContentView(R.layout.help);

    WebView webView = (WebView)mDialog.findViewById(R.id.help_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(mJavascriptInterface, "Tio");
    webView.setWebViewClient(new WebViewClient(){
      // Loads the help pages' own links in this same WebView; any other page goes to the browser,
      // away from the "Tio" script object.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file:///android_asset/"))
          view.loadUrl(url);
        else
          mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
      }
    });

    webView.loadUrl(uri);
    mDialog.show();
  }

  public void hide()
  {
    if(mDialog != null)
      mDialog.hide();
  }

  public void showAfterHide()
  {
    if(mDialog != null)
      mDialog.show();
  }

}
