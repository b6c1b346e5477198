/*
 * Shows the analysis page for one activity in an embedded WebView. onCreate enables zoom and
 * JavaScript and scales the page to the screen width. It then loads a base address chosen by
 * resolveEnvironment with the ActivityID extra appended. resolveEnvironment asks a separately
 * installed selector package, through its content provider, which server to use. It caches the
 * answer in a static field; when that package is absent, the production base is used.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melridor.fit.ncsist.R;

public class ProfessionalAnalysisActivity extends BaseTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_full_map);
        setTitle(this.getString(R.string.String_Activity_MyActivity_Overview_Analysis));

        WebView mWebView = (WebView) findViewById(R.id.wb_activityfullmap);
        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setPadding(0, 0, 0, 0);
        mWebView.setInitialScale(computeInitialScale());

        String url = "";

        // getExtras() is dereferenced directly, so the intent must carry extras; a missing
        // ActivityID key gives 0.
        String activityID = String.valueOf(this.getIntent().getExtras().getInt("ActivityID"));
        switch (resolveEnvironment(this))
        {
            case Production:
                url = "https://run.tracker.example/activity/view/analytics/";
                break;
            case Sandbox:
                url = "https://run.sandbox.tracker.example/activity/view/analytics/";
                break;
            case Developer:
                url = "https://run.dev.tracker.example/index-dev.php/activity/view/analytics/";
                break;
            default:
                break;
        }

        mWebView.loadUrl(url + activityID);
    }

    /**
     * Gives the percentage scale that fits a 900-pixel-wide page to the display width: a 1080 px
     * screen gives 1080 / 900 * 100 = 120, and a 720 px screen gives 80; the cast drops any
     * fraction.
     */
    private int computeInitialScale() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        double initialScale = (double) width / 900 * 100;

        return (int) initialScale;
    }

    private enum ServerEnvironment {
        none,
        Production,
        Sandbox,
        Developer;
    }

    /**
     * Process-wide cache shared by every instance; none means not yet resolved.
     */
    private static ServerEnvironment environment = ServerEnvironment.none;

    /**
     * getPackageInfo throws when the package is not installed, and the catch turns that into
     * false; a null context also gives false.
     */
    private static boolean isEnvironmentAppInstalled(Context context) {

        try
        {
            if (context != null) {
                context.getPackageManager().getPackageInfo("com.melridor.selectenvironment", PackageManager.GET_ACTIVITIES);
                return true;
            }
        }
        catch (Exception ex)
        {
            //just return false
        }

        return false;
    }

    private static ServerEnvironment resolveEnvironment(Context context) {

        // Only a call with a non-null context that finds the cache at none runs the lookup; later
        // calls return the cached value even if the selector's setting has changed.
        if (environment == ServerEnvironment.none && context != null)
        {
            boolean environmentFound = false;
            Cursor cursor = null;

            if (isEnvironmentAppInstalled(context)) {

                Uri uri = Uri.parse("content://com.melridor.selectenvironment/tb_GOLiFEforQueryEnvironment");
                cursor = context.getContentResolver().query(uri, null, null, null, null);

                if (cursor != null) {
                    cursor.moveToFirst();
                    int rowCount = cursor.getCount();
                    // Only the first column of the first row is read. When rowCount is 0, && stops
                    // before getString is called. Names are matched case-insensitively, and any
                    // other non-null name maps to Production.
                    if (rowCount > 0 && cursor.getString(0) != null) {
                        environmentFound = true;
                        String environmentName = cursor.getString(0);
                        if (environmentName.equalsIgnoreCase("Developer")) {
                            environment = ServerEnvironment.Developer;
                        } else if (environmentName.equalsIgnoreCase("Sandbox")) {
                            environment = ServerEnvironment.Sandbox;
                        } else {
                            environment = ServerEnvironment.Production;
                        }
                    }
                    cursor.close();
                }
            }

            // A missing selector package, a null cursor, no rows or a null value all fall back to
            // Production, so the cache never stays at none after this block.
            if (!environmentFound)
            {
                environment = ServerEnvironment.Production;
            }
        }
        return environment;
    }
}
