/*
 * Main screen: a four-tab pager of picker fragments, a Make label, ads, a pro upgrade purchase and
 * a rating prompt. onCreate sets up the ads settings, the toolbar and, unless pro is enabled,
 * billing and the banner, then checks the required permissions. setupPagerAndRating runs only once
 * all are granted, either directly from onCreate or from onRequestPermissionsResult with request
 * code 1. The pager adapter tracks the visible fragment, hands it counterListener and forwards
 * Make clicks to it when it implements SelectionHost. The upgrade menu item queries the "pro"
 * product and starts its purchase through billingManager, connecting to the billing service first
 * when needed.
 */
package com.bradeto.giftoaster;

import app.banner.BannerUtil;
import app.gif.ui.GifListFragment;
import app.gif.ui.ImagePickerFragment;
import app.gif.ui.ThumbnailFragment;
import app.gif.ui.VideoPickerFragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.core.billing.BillingManager;
import app.core.billing.PurchaseFlowRequest;
import app.core.billing.SkuDetailsQueryRequest;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.internal.AdClientFactory;
import com.google.android.gms.ads.internal.AdClientFactoryRegistry;
import com.google.android.gms.ads.internal.AdsLog;
import com.google.android.gms.ads.internal.MobileAdsSettingManager;
import com.google.android.gms.ads.internal.SettingsCreator;
import com.google.android.gms.ads.internal.SettingsReadyCallback;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.kobakei.ratethisapp.LaterButtonListener;
import com.kobakei.ratethisapp.NoButtonListener;
import com.kobakei.ratethisapp.PromptCancelListener;
import com.kobakei.ratethisapp.PromptDismissListener;
import com.kobakei.ratethisapp.RateButtonListener;
import com.kobakei.ratethisapp.RateThisApp;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity
{
    
    /**
     * Every entry is checked in onCreate, and the whole array is requested at once if any of them
     * is missing.
     */
    public static final String[] requiredPermissions = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET,
    };
    
    // 'Show Ad' for non-pro version
    public AdView adView;
    // TextView to show 'Make' button state
    public TextView makeTextView;
    // In-app billing manager
    public BillingManager billingManager;
    // Updates 'Make' button with selection count
    public final CountTextUpdater counterListener = new CountTextUpdater();
    
    
    /********************
     * Life cycle methods
     ********************/
    
    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set content view
        setContentView(R.layout.activity_main);
        
        // Initialize AdMob
        String appId = getString(R.string.admob_appId);
        // The shared settings manager is created lazily under its class lock, so concurrent
        // callers end up with one instance.
        Object lock = MobileAdsSettingManager.LOCK;
        MobileAdsSettingManager settingManager;
        synchronized(lock)
        {
            if(MobileAdsSettingManager.instance == null)
                MobileAdsSettingManager.instance = new MobileAdsSettingManager();
            settingManager = MobileAdsSettingManager.instance;
        }
        synchronized(lock)
        {
            // Setup runs only while settings is still null, so later onCreate calls skip it.
            if(settingManager.settings == null)
            {
                try
                {
                    AdClientFactory clientFactory = AdClientFactoryRegistry.getFactory();
                    // Settings are created with this activity as context and initialized before
                    // the app id is set; a RemoteException from any of these steps is only logged,
                    // and the rest of onCreate carries on.
                    settingManager.settings = AdClientFactory.createSettings(this, false, new SettingsCreator(clientFactory, this));
                    settingManager.settings.initialize();
                    if(appId != null)
                        settingManager.settings.setAppId(appId, new ObjectWrapper<>(new SettingsReadyCallback(settingManager, this)));
                }
                catch(RemoteException e)
                {
                    AdsLog.logError("MobileAdsSettingManager initialization failed", e);
                }
            }
        }
        
        // Create and register views
        makeTextView = (TextView)findViewById(R.id.makeTextView);
        adView = (AdView)findViewById(R.id.adView);
        
        // Set toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // 'Show Ad' and initialize in-App Billing
        if(BannerUtil.isProVersionEnabled(this) == true)
            adView.setVisibility(View.GONE);
        else
        {
            // Initialize billing manager
            billingManager = new BillingManager(this, new PurchaseListener());
            
            // Show Ad only for non-pro versions
            adView.loadAd(BannerUtil.getAdRequest(this));
        }
        
        // Check required permissions
        boolean hasNoPermission = false;
        // Stops at the first permission not granted to this process; one missing permission is
        // enough to request all three.
        for(String permission : requiredPermissions)
        {
            // A null entry throws before checkPermission is reached.
            if(permission == null)
                throw new IllegalArgumentException("permission is null");
            if(checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED)
            {
                hasNoPermission = true;
                break;
            }
        }
        if(hasNoPermission == true)
        {
            // Request permissions
            // Request code 1 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, requiredPermissions, 1);
            // Returning here defers the pager and the rating prompt until the user answers;
            // onRequestPermissionsResult runs setupPagerAndRating on success, so each path sets
            // the pager up once.
            return;
        }
        
        // Set pager adapter
        setupPagerAndRating();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    
    /********************
     * Option menu methods
     ********************/
    
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu)
    {
        // Hidden exactly when BannerUtil.isProVersionEnabled(this) is true, the same case in which
        // billingManager is never created. So the upgrade handler only runs with a manager present.
        menu.findItem(R.id.action_upgrade).setVisible(BannerUtil.isProVersionEnabled(this) == false);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(
            MenuItem item)
    {
        int id = item.getItemId();
        
        if(id == R.id.action_settings)
        {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if(id == R.id.action_upgrade)
        {
            // Query product detail
            List<String> skus = Arrays.asList(new String[] {"pro"});
            // Receives the product query result and, on success, offers a purchase dialog built
            // from the first SkuDetails in the list.
            SkuDetailsResponseListener listener = new SkuDetailsResponseListener()
            {
                
                @Override
                public void onSkuDetailsResponse(
                        BillingResult result,
                        List<SkuDetails> skuDetailsList)
                {
                    // Check query result
                    if(result.responseCode != 0 || skuDetailsList == null || skuDetailsList.size() <= 0)
                    {
                        // Show failure
                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.notice).setMessage(R.string.dialog_iapQueryFailed_text).setPositiveButton(R.string.ok, null).show();
                        // A non-zero response code, a null list and an empty list all end here
                        // after the same notice.
                        return;
                    }
                    
                    // Show purchase alert
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    // The button price is the "price" field read from the product's parsed JSON.
                    String price = skuDetails.parsedJson.optString("price");
                    String positiveButtonTitle = String.format("%s (%s)", getString(R.string.upgrade), price);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.action_upgrade);
                    builder.setMessage(R.string.dialog_upgrade_text);
                    DialogInterface.OnClickListener purchaseClickListener = new DialogInterface.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            BillingManager manager = billingManager;
                            PurchaseFlowRequest purchaseRequest = new PurchaseFlowRequest(manager, null, skuDetails);
                            // The purchase runs at once when the billing service is connected;
                            // otherwise connectAndRun is handed the request, the same pattern the
                            // query below uses.
                            if(manager.serviceConnected == true)
                                purchaseRequest.run();
                            else
                                manager.connectAndRun(purchaseRequest);
                        }
                        
                    };
                    // Set positive button
                    // The positive button is set with a custom title that includes the price, e.g.
                    // "<upgrade> (<price>)".
                    builder.setPositiveButton(positiveButtonTitle, purchaseClickListener);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
                
            };
            // Asks for the single "pro" id with product type "inapp", the billing library's type
            // for one-time in-app products.
            SkuDetailsQueryRequest request = new SkuDetailsQueryRequest(billingManager, skus, "inapp", listener);
            if(billingManager.serviceConnected == true)
                request.run();
            else
                billingManager.connectAndRun(request);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Only request code 1, sent from onCreate, is handled here; any other code goes to the
        // superclass.
        if(requestCode == 1)
        {
            // An empty grantResults means the request was interrupted, which counts as a denial.
            boolean grantFailure = grantResults.length == 0;
            for(int grantResult : grantResults)
            {
                // A single denial aborts setup.
                if(grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    grantFailure = true;
                    break;
                }
            }
            // On denial nothing is retried, so the pager stays unset until onCreate runs again.
            if(grantFailure == true)
            {
                Toast.makeText(this, R.string.toast_permissionGrantFailure, Toast.LENGTH_LONG).show();
                return;
            }
            
            // Set pager adapter
            setupPagerAndRating();
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    
    /********************
     * Private methods
     ********************/
    
    public final void setupPagerAndRating()
    {
        // Set pager
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager)findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
        
        // Add listener to 'Make' button
        makeTextView.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(
                    View v)
            {
                // Call handler method to current fragment
                Fragment currentFragment = adapter.currentFragment;
                // Clicks are dropped when no fragment has become primary yet or the current one
                // does not implement SelectionHost.
                if(currentFragment != null && currentFragment instanceof SelectionHost)
                    ((SelectionHost)currentFragment).onViewClicked(v);
            }
            
        });
        
        // Set options for dialog
        RateThisApp.sConfig = new RateThisApp.Config(3, 5);
        
        // RATE THIS APP
        SharedPreferences prefs = getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
        // One editor collects the install date and launch count and writes them with apply; the
        // reads below still see the new values because apply updates the in-memory preferences
        // right away.
        SharedPreferences.Editor editor = prefs.edit();
        
        // Record install date on first launch
        long date_firstLaunch = prefs.getLong("rta_install_date", 0);
        // A stored 0 means no install date yet; the package's firstInstallTime is used, or the
        // current time if the package lookup fails.
        if(date_firstLaunch == 0)
        {
            Date now = new Date();
            PackageManager pm = getPackageManager();
            try
            {
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                now = new Date(packageInfo.firstInstallTime);
            } catch(PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            date_firstLaunch = now.getTime();
            editor.putLong("rta_install_date", date_firstLaunch);
        }
        // Increment launch counter
        int launch_count = prefs.getInt("rta_launch_times", 0);
        // Each run of setupPagerAndRating counts as one launch.
        launch_count++;
        editor.putInt("rta_launch_times", launch_count);
        editor.apply();
        // The library's static fields are filled from the same keys; an unset ask-later value of 0
        // becomes the epoch date.
        RateThisApp.mInstallDate = new Date(prefs.getLong("rta_install_date", 0));
        RateThisApp.mLaunchTimes = prefs.getInt("rta_launch_times", 0);
        RateThisApp.mOptOut = prefs.getBoolean("rta_opt_out", false);
        RateThisApp.mAskLaterDate = new Date(prefs.getLong("rta_ask_later_date", 0));
        
        // Check if the app has been used enough for rating
        boolean shouldShowPrompt = false;
        if(RateThisApp.mOptOut)
            shouldShowPrompt = false;
        else
        {
            // The prompt shows once the launch count reaches the launch criterion, or once both
            // the install date and the last ask-later date lie at least the day threshold in the
            // past. With ask-later unset at the epoch only the install age matters; e.g. with a
            // 3-day threshold, an install 4 days ago shows the prompt even after 2 launches.
            long millis_until_threshold = TimeUnit.DAYS.toMillis(RateThisApp.sConfig.mCriteriaInstallDays);
            if(RateThisApp.mLaunchTimes >= RateThisApp.sConfig.mCriteriaLaunchTimes)
                shouldShowPrompt = true;
            else if((System.currentTimeMillis() - RateThisApp.mInstallDate.getTime() >= millis_until_threshold) &&
                    (System.currentTimeMillis() - RateThisApp.mAskLaterDate.getTime() >= millis_until_threshold))
                shouldShowPrompt = true;
        }
        if(shouldShowPrompt)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            WeakReference<AlertDialog> dialogRef = RateThisApp.sDialogRef;
            // A prompt still referenced through the weak reference blocks a second one; once that
            // dialog is collected the reference yields null and a new prompt may show.
            if(dialogRef == null || dialogRef.get() == null)
            {
                builder.setTitle(R.string.rta_dialog_title);
                builder.setMessage(R.string.rta_dialog_message);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.rta_dialog_ok, new RateButtonListener(this));
                // Set neutral button
                builder.setNeutralButton(R.string.rta_dialog_cancel, new LaterButtonListener(this));
                builder.setNegativeButton(R.string.rta_dialog_no, new NoButtonListener(this));
                builder.setOnCancelListener(new PromptCancelListener(this));
                builder.setOnDismissListener(new PromptDismissListener());
                // show() returns the dialog, which is kept only weakly so the reference does not
                // hold it in memory.
                RateThisApp.sDialogRef = new WeakReference<>(builder.show());
            }
        }
    }
    
    
    /********************
     * SectionsPagerAdapter inner class
     ********************/
    
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        
        // Tab titles, in the order of getItem
        public final int[] tabTitles = new int[] {R.string.tab_photos, R.string.tab_videos, R.string.tab_gifs, R.string.tab_bursts};
        
        // Current fragment
        public Fragment currentFragment;
        
        
        // Constructor
        public SectionsPagerAdapter(
                FragmentManager fm)
        {
            super(fm);
        }
        
        @Override
        public Fragment getItem(
                int position)
        {
            // Positions 0 to 2 map to their own fragments; any other position, here only 3, gets a
            // ThumbnailFragment.
            switch(position)
            {
                case 0:
                    return new ImagePickerFragment();
                case 1:
                    return new VideoPickerFragment();
                case 2:
                    return new GifListFragment();
                default:
                    return new ThumbnailFragment();
            }
        }
        
        @Override
        public int getCount()
        {
            // Four titles give four pages, so tabTitles and getItem have to change together.
            return tabTitles.length;
        }
        
        @Override
        public CharSequence getPageTitle(
                int position)
        {
            return getString(tabTitles[position]);
        }
        
        @Override
        public void setPrimaryItem(
                ViewGroup container,
                int position,
                Object object)
        {
            // The visible tab receives the Make clicks and reports its count to counterListener.
            // The observer is set first, because super tells the fragment it became visible and
            // the fragment then reports its count.
            currentFragment = (Fragment)object;
            if(currentFragment instanceof SelectionHost)
                ((SelectionHost)currentFragment).setObserver(counterListener);
            super.setPrimaryItem(container, position, object);
        }
        
    }
    
    
    /********************
     * PurchaseListener inner class
     ********************/
    
    public class PurchaseListener implements BillingManager.BillingUpdatesListener
    {
        
        // Constructor
        public PurchaseListener()
        {}
        
    }
    
    
    /********************
     * SelectionHost and SelectionObserver interfaces
     ********************/
    
    // Host
    public interface SelectionHost
    {
        
        // Called when user clicks make button
        void onViewClicked(
                View view);
        
        // Sets observer for selection
        void setObserver(
                SelectionObserver observer);
        
    }
    
    // Observer
    public interface SelectionObserver
    {}
    
    
    /********************
     * CountTextUpdater inner class
     ********************/
    
    public class CountTextUpdater implements SelectionObserver
    {

        // Constructor
        public CountTextUpdater()
        {
            super();
        }
        
        // Called when selection count is changed
        public void onCountChanged(
                boolean batchMode,
                int count)
        {
            // Update button state
            if(makeTextView != null)
            {
                // The null check covers a call before onCreate has looked up the view; the label
                // shows the make text with the count, e.g. "(4)", and is visible only in batch
                // mode, whatever the count.
                makeTextView.setText(String.format("%s (%d)", MainActivity.this.getString(R.string.make_capital), count));
                makeTextView.setVisibility(batchMode ? View.VISIBLE : View.GONE);
            }
        }

    }
    
}
