/*
 * Shows the product-information screen: app name, author text, version, icon, a credits dialog and
 * release notes for the running version. onCreate reads the package version, shows it, and stores
 * its versionCode in a preference. showIfNew compares that stored code with the installed one and
 * opens this screen only when they differ. As a result, the screen appears once after each install
 * or update, and viewing it records the version. Credits HTML is read from assets in onCreate and
 * kept in creditText, which onCredits later shows in a dialog WebView.
 */
package com.callazo.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callazo.Utilities.R;
import com.callazo.androidutil.ResourceUtil;
import com.callazo.appframework.CJApp;
import com.callazo.view.CJActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *
 * About displays the Product Information screen.
 *
 */


public class About extends CJActivity {
  /*
  ===========================================================================================
   object state
  ===========================================================================================
   */

  private String creditText;


  /*
  ===========================================================================================
   constants
  ===========================================================================================
   */

  private static final String TAG = About.class.getSimpleName();


  /*
  ===========================================================================================
   observers
  ===========================================================================================
   */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.about);

    ImageView iv = findViewById(R.id.icon);
    TextView tv = findViewById(R.id.about_author);
    // Html.fromHtml renders markup in the author string as styled text rather than showing the
    // tags.
    tv.setText(Html.fromHtml(getResources().getString(R.string.about_author)));
    tv = findViewById(R.id.about_appname);
    tv.setText(getString(R.string.app_name));


    String version = "1.0.0";
    tv = findViewById(R.id.about_version);
    Button credits = findViewById(R.id.credits);

    try {
      PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = pkgInfo.versionName;
      tv.setText("Version " + version);
      iv.setImageDrawable(getPackageManager().getApplicationIcon(getApplicationInfo()));
      // Recording the code here is what stops showIfNew reopening this screen for the same
      // version.
      CJApp.getResourceUtil().putPref(R.string.current_version_number, pkgInfo.versionCode);

    } catch (PackageManager.NameNotFoundException e) {
      // On failure, the version text and icon keep their layout values and the preference is not
      // updated, so showIfNew will open the screen again next time.
      ResourceUtil.logd(TAG, "Exception getting version name: %s", e.toString());
    }

    // load credits
    try {
      InputStream reader = getAssets().open("credits.html");
      // If credits.html cannot be opened, the IOException skips the rest of this block: creditText
      // stays null, the button stays as the layout left it, and no release notes load.
      creditText = convertStreamToString(reader);
      reader.close();
      // The button is shown only after creditText has loaded, which is what onCredits relies on.
      credits.setVisibility(View.VISIBLE);

      // load release notes
      reader = getAssets().open("relnotes/"+version+".html");
      String relnotes = convertStreamToString(reader);
      reader.close();
      WebView wv = findViewById(R.id.about_relnotes);
      wv.loadData(relnotes, "text/html; charset=UTF-8", null);
    } catch (IOException e) {
      ResourceUtil.logd(TAG, "Exception opening relnotes: %s", e.toString());
    }

  }

  public void onOK(View v) {
    onBackPressed();
  }

  public void onCredits(View v)  {
    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setTitle("Credits");

    WebView wv = new WebView(this);
    wv.loadData(creditText, "text/html", "UTF-8");
    // Links tapped in the credits load inside the same WebView; returning true tells it the URL
    // was handled here rather than by another app.
    wv.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
      }
    });
    alert.setView(wv);

    alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    alert.show();
  }


  /*
  ===========================================================================================
   class methods
  ===========================================================================================
   */


  public static String convertStreamToString(InputStream is) throws IOException {
    // Uses the platform default charset and appends "\n" after every line, so non-empty output
    // always ends with a newline.
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = reader.readLine()) != null) {
      sb.append(line).append("\n");
    }
    // Closing the reader also closes the wrapped stream, so the caller's own close afterwards is a
    // second close.
    reader.close();
    return sb.toString();
  }

  /*
  ===========================================================================================
   static methods (public interface)
  ===========================================================================================
   */

  public static void showIfNew(Context ctx) {
    // Stays 0 if the lookup fails; with no stored preference, that matches the default 0, so
    // nothing is shown.
    int version = 0;
    try {
      PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      version = pkgInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      ResourceUtil.logd(TAG, "Exception getting version name: %s", e.toString());
    }
    int oldVersion = CJApp.getResourceUtil().getIntPref(R.string.current_version_number, 0);
    // Any difference triggers the screen, whether the installed code is newer or older than the
    // stored one.
    if (version != oldVersion)
      invoke(ctx);
  }

  @Override
  public boolean isDrawerShown() {
    return true;
  }

  public static void invoke(Context context) {
    context.startActivity(new Intent(context, About.class));
  }

}
