/*
 * Supplies the behaviour shared by the app's screens. It keeps a text scale per subclass and per
 * orientation in preferences, and it listens on a local broadcast for service results, reacting to
 * stop, queue and Wi-Fi sign-on codes. It can build a navigation drawer with an expandable section
 * list, and it serves an options menu for exit, log, zoom and cleanup. The lifecycle keeps these
 * in step: onStart registers the receiver, asks the scheduler for STARTUP and reloads the text
 * scale, and onStop unregisters it. A preference listener set up in onCreate can force a recreate
 * at the next onStart.
 */
package com.callazo.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.callazo.Utilities.R;
import com.callazo.androidutil.ResourceUtil;
import com.callazo.androidutil.ServiceUtil;
import com.callazo.appframework.CJApp;
import com.callazo.content.DrawerContent;
import com.callazo.content.MenuEntry;

import java.net.MalformedURLException;
import java.net.URL;

public class CJActivity extends AppCompatActivity {

    protected View drawer;
    protected ExpandableListView drawerList;
    protected NavigationView navigationView;
    protected Toolbar toolBar;
    private TextView queueText;
    /**
     * Created in onCreate but registered only between onStart and onStop, so results broadcast
     * while the activity is stopped are not delivered here.
     */
    private BroadcastReceiver receiver;
    protected ResourceUtil resourceUtil;
    /**
     * Holds whichever ran last: the intent extras from onCreate or onNewIntent, or the saved state
     * from onRestoreInstanceState; it is null when the intent has no extras.
     */
    protected Bundle bundle=null;
    /**
     * True between onResume and onPause.
     */
    protected boolean active=false;
    /**
     * Loaded in onCreate from drawerShownPref; false means the drawer preview in onResume still
     * has to play.
     */
    protected boolean drawerShown;

    protected DrawerLayout drawerLayout = null;
    private float textScale = 1;
    /**
     * Once the user declines the sign-on prompt, this stays true for the life of this instance, so
     * later WALLED_GARDEN results are ignored.
     */
    private boolean signonCancelled = false;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * at the task root always show it.
     */
    private long lastBack = 0;
    protected boolean preferenceChanged = false;
    /**
     * Set after onDestroy so that isFinishing reports true from then on.
     */
    private boolean destroyed = false;
    /**
     * The key uses the runtime subclass name, so each screen keeps its own portrait and landscape
     * scale.
     */
    private String textScalePrefPortrait=getClass().getSimpleName()+"_text_scale_portrait";
    private String textScalePrefLandscape=getClass().getSimpleName()+"_text_scale_landscape";
    /**
     * This key uses CJActivity.class rather than getClass(), so one flag is shared by every
     * subclass and the drawer preview plays only once across all of them.
     */
    private String drawerShownPref = CJActivity.class.getSimpleName() + "_draw_shown";
    /**
     * Starts on the portrait key; updateTextPref switches it to match the orientation.
     */
    private String textScalePref = textScalePrefPortrait;
    private static final String TAG = CJActivity.class.getSimpleName();
    /**
     * Each zoom step multiplies or divides the scale by this factor.
     */
    private static final float TEXT_INCREMENT = (float) 1.1;
    private static final float TEXT_MAX_SCALE = (float) 4;
    /**
     * Window in milliseconds within which a second back press at the task root really goes back.
     */
    private static long BACK_DEBOUNCE = 3500;

    private ActionBarDrawerToggle drawerToggle;
    /**
     * Kept in a field so that onDestroy can unregister it, and because SharedPreferences holds its
     * listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener pcl;


    public float getTextScale() {
        return textScale;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); //must store the new intent otherwise getIntent() will return the old one
        // This may set bundle to null when the new intent carries no extras.
        bundle = intent.getExtras();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved state replaces whatever extras onCreate stored.
        bundle = savedInstanceState;
    }

    /**
     * Subclasses return true to have onCreate register the preference listener that triggers
     * recreate().
     */
    protected boolean shouldRefreshOnPreferenceChange() { return false;}

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate; pcl exists only when
        // shouldRefreshOnPreferenceChange returned true.
        if (pcl != null) {
            CJApp.getResourceUtil().getPrefs().unregisterOnSharedPreferenceChangeListener(pcl);
            pcl = null;
        }
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean isFinishing() {
        // Once onDestroy has run, this reports finishing even if the framework flag was never set.
        return destroyed || super.isFinishing();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Uses the overridden isFinishing, so a destroyed instance that is somehow resumed
        // finishes again at once.
        if (isFinishing()) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resourceUtil = CJApp.getResourceUtil();
        bundle = getIntent().getExtras();
        drawerShown = resourceUtil.getBooleanPref(drawerShownPref);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the SERVICE_REQUEST extra is missing, the code reads as 0 and is passed on
                // like any other value.
                int st = intent.getIntExtra(ServiceUtil.SERVICE_REQUEST, 0);
                CJActivity.this.onReceive(st, intent);
            }

        };

        if (shouldRefreshOnPreferenceChange()) {
            pcl = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only a flag is set here; onStart acts on it. Because onStop clears the flag,
                    // only changes made after the last onStop lead to a recreate.
                    preferenceChanged = true;
                }
            };
            resourceUtil.getPrefs().registerOnSharedPreferenceChangeListener(pcl);
        }
    }

    protected boolean hasDrawer()
    {
        return false;
    }

    /* should only be called after content view has been set */
    protected void setFullScreen(boolean fullscreen) {
        // toolBar is null unless a subclass assigned it, and in that case only the window flags
        // change.
        if (toolBar != null)
            toolBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // Below API 16 the window flag is used, and from API 16 on the decor view's system UI
        // visibility is used.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else
            getWindow().getDecorView().setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
    }

    public boolean isDrawerShown() { return drawerShown; }

    @Override
    protected void onResume() {
        super.onResume();
        active=true;
        if ((drawerLayout != null) && (!isDrawerShown())) { //slide the drawer open and close it to show on first use
            // The flag is saved before the animation is queued, so the preview never repeats, even
            // if the user leaves during it.
            resourceUtil.putPref(drawerShownPref, true);
            drawerShown=true;
            // The drawer opens 300 ms after resume; closeDrawer is called at 3000 ms and adds its
            // own 150 ms delay, so the drawer closes at about 3150 ms.
            drawerLayout.postDelayed(new Runnable() {
                public void run() {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }, 300);
            drawerLayout.postDelayed(new Runnable() {
                public void run() {
                    closeDrawer();
                }
            }, 3000);
        }
    }

    public void hideKeyboard() {
        // Stops the window from showing the keyboard again. The explicit hide below runs only when
        // some view has focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();
        }
    }

    @Override
    protected void onPause() {

        active=false;
        // The drawer actually closes 150 ms later, because closeDrawer posts the close with a
        // delay.
        if ((drawerLayout != null) && (drawerLayout.isDrawerOpen(Gravity.LEFT)))
            closeDrawer();
        super.onPause();
    }

    /**
     * Handles the service codes delivered by the receiver. STOPSERVICE is the code the exit menu
     * item requests, and GETQUEUE is the code the queue log listener requests.
     */
    protected void onReceive(int st, Intent intent) {
        switch (st) {
            case ServiceUtil.STOPSERVICE:
                finish();
                break;
            case ServiceUtil.GETQUEUE:
                String text = intent.getStringExtra(ServiceUtil.SERVICE_MESSAGE);
                // A null queueText means no queue dialog is open, so a new one is shown; otherwise
                // the open dialog's text is replaced.
                if (queueText == null) {
                    showQueue(text);
                } else
                    queueText.setText(text);
                break;
            case ServiceUtil.WALLED_GARDEN:
                // The prompt repeats on every WALLED_GARDEN result until the user declines once.
                if (!signonCancelled) {
                    final String urlStr = intent.getStringExtra(ServiceUtil.SERVICE_MESSAGE);
                    try {

                        // The URL is parsed up front so that a malformed message is only logged
                        // and no prompt appears.
                        final URL url = new URL(urlStr);
                        resourceUtil.ask(getString(R.string.wifilogon_prompt), "Log on", "Cancel", this, new ResourceUtil.AnswerCallback() {
                            @Override
                            public void answer(boolean ans) {
                                // Declining sets signonCancelled, which suppresses any further
                                // prompts; accepting opens the URL in a browser.
                                if (!ans) {
                                    signonCancelled = true;
                                    return;
                                }
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url.toString()));
                                startActivity(browserIntent);
                            }
                        });

                    } catch (MalformedURLException mue) {
                        ResourceUtil.logd(TAG, "Malformed URL %s", urlStr);
                    }
                }
                break;
            default:
        }
    }

    /**
     * queueText stays non-null while this dialog is open, so later GETQUEUE updates refresh it in
     * place. OK or cancel clears it, so the next update opens a new dialog.
     */
    private void showQueue(String text) {
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setTitle("Queue");

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.logview, null);

        queueText = (TextView) v.findViewById(R.id.logview);
        queueText.setText(text);
        // Log changes are routed back as a GETQUEUE service request, and the resulting broadcast
        // updates the dialog text.
        resourceUtil.setLogListener(new ResourceUtil.LogListener() {
            @Override
            public void logUpdated() {
                CJApp.getScheduler().requestService(ServiceUtil.GETQUEUE);
            }
        });

        ad.setView(v);

        ad.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        resourceUtil.setLogListener(null);
                        queueText = null;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                resourceUtil.setLogListener(null);
                queueText = null;
                dialogInterface.cancel();
            }
        });

        ad.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu, menu);

        //only include the advanced options menu if debug features are enabled
        if (resourceUtil.isDebugFeatures())
            inflater.inflate(R.menu.advancedmenu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        boolean handled = true;

        // The home button is tried first; if onHomeButtonPressed returns false, the item falls
        // through to the superclass.
        if (id == android.R.id.home) {
            if (onHomeButtonPressed())
                return handled;
        } else if (id == R.id.exit_app) {
            // Exit asks the scheduler to stop, which is broadcast back as STOPSERVICE and also
            // finishes any other started screens. It then finishes this one and, with no return,
            // still falls through to super.onOptionsItemSelected, whose result is returned.
            CJApp.getScheduler().requestService(ServiceUtil.STOPSERVICE);
            finish();
        } else if (id == R.id.show_logview) {
            showLogView();
            return handled;
        } else if (id == R.id.text_larger) {
            textZoomIn();
            return handled;
        } else if (id == R.id.text_smaller) {
            textZoomOut();
            return handled;
        } else if (id == R.id.menu_cleanup) {
            // Asks the scheduler for service code 26516 and consumes the click.
            CJApp.getScheduler().requestService(26516);
            return handled;
        }

        // Items not matched above, and exit, report whatever the superclass returns.
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Grows the scale by 10% while it is below 4 and persists it on every call. Starting from 1,
     * step 14 reaches about 3.80 and returns true, while step 15 reaches about 4.18 and returns
     * false; no further growth happens after that.
     */
    public boolean textZoomIn() {
        if (textScale<TEXT_MAX_SCALE)
            textScale *= TEXT_INCREMENT;
        onTextScaleChanged();
        return (textScale<TEXT_MAX_SCALE);
    }


    /**
     * Shrinks the scale by 10% while it is above 0.25 and persists it each time. From 1, step 14
     * gives about 0.263 and returns true, while step 15 gives about 0.239 and returns false.
     */
    public boolean textZoomOut() {
        if (textScale>0.25)
            textScale /= TEXT_INCREMENT;
        onTextScaleChanged();
        return (textScale>0.25);
    }

    public void textZoomReset() {
        textScale = 1;
        onTextScaleChanged();
    }

    /**
     * Returning early for an unchanged value avoids a needless preference write.
     */
    public void setTextScale(float scale) {
        if (textScale == scale)
            return;

        textScale = scale;
        onTextScaleChanged();
    }

    /**
     * Saves under the key for the current orientation; an override that skips super stops the
     * value being persisted.
     */
    protected void onTextScaleChanged() {
        resourceUtil.putPref(textScalePref, textScale);
    }

    /**
     * Log listener for the log dialog: each update reloads the full log text and scrolls to the
     * end.
     */
    private class LogUpdater implements ResourceUtil.LogListener {

        final private TextView tv;
        final private ScrollView sv;

        private LogUpdater(TextView tv, ScrollView sv) {
            this.tv = tv;
            this.sv = sv;
        }

        @Override
        public void logUpdated() {
            // Posting through runOnUiThread keeps the view updates on the UI thread, whatever
            // thread reports the log change.
            CJActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setText(resourceUtil.getLog());
                    sv.invalidate();
                    sv.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Shows the whole log in a scrolling dialog that follows new entries until it is dismissed.
     */
    private void showLogView() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Log");

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.logview, null);

        ScrollView sv = (ScrollView)v.findViewById(R.id.scroller);
        TextView tv = (TextView)v.findViewById(R.id.logview);
        // The listener is installed before the first text is set, so changes that arrive while the
        // dialog is being built still refresh it.
        resourceUtil.setLogListener(new LogUpdater(tv, sv));

        tv.setText(resourceUtil.getLog());

        ad.setView(v);
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
                // Both OK and cancel detach the listener, so no updates go to the dismissed
                // dialog's views.
                resourceUtil.setLogListener(null);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                resourceUtil.setLogListener(null);
                dialogInterface.cancel();
            }
        });

        ad.show();
    }

    /**
     * By default, home simply closes this screen; subclasses can return false to let the
     * superclass handle the item.
     */
    public boolean onHomeButtonPressed()
    {
        finish();
        return true;
    }

    /**
     * Returns null when no drawer list was built; otherwise it expects the list's adapter to be a
     * DrawerAdapter.
     */
    public DrawerContent getDrawerContent()
    {
        if (drawerList == null)
            return null;

        DrawerAdapter adapter=((DrawerAdapter)drawerList.getExpandableListAdapter());
        return adapter.getContent();
    }

    /**
     * Must run after the content view is set and toolBar is assigned. Nothing happens without a
     * toolbar, and the drawer is wired only when both drawer_layout and navigationview exist in
     * the layout.
     */
    public void addDrawer()
    {
        if (toolBar != null)
        {
            setSupportActionBar(toolBar);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // Enable the Up button so that the person can return to previous activity
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayShowHomeEnabled(true);

                //Set the app icon
                ab.setIcon(R.mipmap.ic_launcher); // NOTE: remove this if we wish to use the standard hamburger icon
                ab.setDisplayShowTitleEnabled(false); //this hides the text title
            }

// Obtain handle to Navigation View
            drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
            navigationView = (NavigationView) this.findViewById(R.id.navigationview);

            if ((drawerLayout != null) && (navigationView != null)) {

                // The drawer content is titled with the app's label from the manifest.
                int stringId = this.getApplicationInfo().labelRes;
                String appName = getString(stringId);
                DrawerContent drawerContent = new DrawerContent(appName);

                navigationView.setNavigationItemSelectedListener(
                        new NavigationView.OnNavigationItemSelectedListener() {
                            @Override
                            public boolean onNavigationItemSelected(MenuItem menuItem) {
                                // Subclass handling runs first, and then the drawer closes after
                                // its short delay.
                                CJActivity.this.onNavigationItemSelected(menuItem);
                                closeDrawer();
                                return true;
                            }
                        });

                drawerList = (ExpandableListView) this.findViewById(R.id.drawer_sections);
                if (drawerList != null) {
                    drawerList.setAdapter(new DrawerAdapter(this, drawerContent));
                    ExpandableListView.OnChildClickListener oicl = new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView expandableListView, View view, int group, int child, long l) {
                            MenuEntry me = (MenuEntry) expandableListView.getExpandableListAdapter().getChild(group, child);
                            // If invoke returns true, the entry handled itself and the drawer just
                            // closes; otherwise the subclass hook onMenuSelected decides.
                            if (me.invoke(CJActivity.this))
                                closeDrawer();
                            else
                                onMenuSelected(me);
                            return true;
                        }
                    };

                    ExpandableListView.OnGroupClickListener ogcl = new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView expandableListView, View view, int group, long l) {
                            boolean isEmpty = false;
                            DrawerAdapter adapter = (DrawerAdapter) drawerList.getExpandableListAdapter();
                            MenuEntry me = (MenuEntry) adapter.getGroup(group);
                            // A group with no children acts as a plain item and is invoked
                            // directly.
                            if (me.isEmpty()) {
                                me.invoke(CJActivity.this);
                                isEmpty = true;
                            }
                            // Returning true consumes the click for empty groups; false lets the
                            // list expand or collapse groups that have children.
                            return isEmpty;
                        }
                    };

                    drawerList.setOnChildClickListener(oicl);
                    drawerList.setOnGroupClickListener(ogcl);
                }

                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolBar, R.string.drawer_open, R.string.drawer_close){
                    /** Called when a drawer has settled in a completely closed state */
                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                        CJActivity.this.onDrawerClosed();
                    }

                    /** Called when a drawer has settled in a completely open state */
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        CJActivity.this.onDrawerOpened();
                    }

                };

                drawerLayout.addDrawerListener(drawerToggle); //have a toggle between open and closed

                // Aligns the toggle icon with the drawer's current open or closed state.
                drawerToggle.syncState();
            }
        }
    }

    /**
     * Hook for navigation view items; empty by default.
     */
    public void onNavigationItemSelected(MenuItem menuItem) {
    }

    /**
     * Default handling for entries whose invoke returned false: just close the drawer.
     */
    protected void onMenuSelected(MenuEntry me) {
        closeDrawer();
    }

    protected void onDrawerOpened()
    {

    }

    /**
     * Collapses every expandable group so the drawer reopens folded. The index i follows the
     * iteration order of DrawerContent and is used as the group position.
     */
    protected void onDrawerClosed()
    {
        DrawerContent dc = getDrawerContent();
        if (dc != null) {
            int i = 0;
            for (MenuEntry me : dc) {
                if (!me.isEmpty())
                    drawerList.collapseGroup(i);
                i++;
            }
        }
    }

    protected void closeDrawer()
    {
        // Posted with a 150 ms delay, so a close requested right after a click or an open still
        // animates.
        if (drawerLayout != null)
            // close after a short delay
            drawerLayout.postDelayed(new Runnable() {
                public void run() {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }, 150);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // drawerToggle exists only when addDrawer found a drawer layout.
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);

        // An orientation change switches to that orientation's saved scale.
        updateTextPref();
    }

    private void updateTextPref() {
        // The orientation is read from the app resources and picks the portrait or landscape key;
        // the scale is loaded with 1 as the default and is not written back.
        if (resourceUtil.getRes().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            textScalePref = textScalePrefLandscape;
        else
            textScalePref = textScalePrefPortrait;

        textScale = resourceUtil.getFloatPref(textScalePref, 1);
    }

    @Override
    protected void onStart () {

        super.onStart();

        // A preference changed since the last onStop rebuilds the activity, and the flag is
        // cleared for the new run.
        if (preferenceChanged) {
            recreate();
            preferenceChanged = false;
        }

        // Only SERVICE_RESULT broadcasts reach onReceive; this registration is undone in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ServiceUtil.SERVICE_RESULT));

        // Every start asks the scheduler for STARTUP.
        CJApp.getScheduler().requestService(ServiceUtil.STARTUP);

        updateTextPref();
    }

    @Override
    protected void onStop(){
        preferenceChanged = false;
        // Unregistering here pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // At the task root, a press more than 3500 ms after the last toast shows the toast again.
        // With lastBack at 10000, a press at 12000 fails the check (10000 > 8500) and goes back,
        // while a press at 14000 passes (10000 <= 10500) and only toasts. Off the task root, back
        // always goes through.
        if (isTaskRoot() && lastBack <= System.currentTimeMillis() - BACK_DEBOUNCE) {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_LONG).show();
            lastBack = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isActive() { return active; }
}
