/*
 * Fetches the current user's booking history from the web service and shows it on a two-page
 * ViewPager with a tab button above each page. onCreate inflates the layout, wires the back button
 * and calls loadBookings. Its callback passes a successful reply to handleResponse, which stores
 * the past and upcoming lists in the static fields and only then builds the pager through
 * setupViewPager. Pages read those static lists (PlanSettingsFragment reads pastBookings), so the
 * lists must be filled before the adapter is created. onActivityResult reloads everything when
 * request code 2 returns RESULT_OK.
 */
package com.bririza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.meldeto.SettingsPagerAdapter;
import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.selsanex.MyBookingsResponse;
import com.network.ZalrevikServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * MyBookingsActivity
 * Class for displaying the booking history
 */

public class MyBookingsActivity extends FragmentActivity implements View.OnClickListener{

    private ProgressBar progressBar;
    private ViewPager viewPager;
    private Button upcomingTabButton;
    private Button pastTabButton;
    private ImageButton upcomingTabImage;
    private ImageButton pastTabImage;
    private SettingsPagerAdapter pagerAdapter;
    private Activity mActivity;
    private ImageButton backButton;

    /**
     * Shared with the page fragments through static access and survive across instances.
     * handleResponse replaces them rather than adding to them, and onDestroy resets both to empty,
     * so a new instance shows nothing from an earlier one until its own reply arrives.
     */
    public static ArrayList<MyBookingsResponse.PastBookingsList> pastBookings = new ArrayList<>();
    public static ArrayList<MyBookingsResponse.PastBookingsList> upcomingBookings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as the context for preference reads and toasts inside the anonymous Retrofit
        // callback.
        mActivity = this;
        setContentView(R.layout.leftmenu_my_bookings_activity);
        // initViews must run before loadBookings, because loadBookings shows progressBar, which is
        // only looked up here.
        initViews();
        loadBookings();
    }

    private void initViews() {
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        backButton = (ImageButton)findViewById(R.id.imgbtn_back);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen is tracked again, not just the first
        // launch.
        ZalrevikApplication.getInstance().trackScreen("My Ride Screen");
    }

    private void loadBookings(){
        progressBar.setVisibility(View.VISIBLE);
        // Signature input is a fixed tag followed by the user id, in that order. The same stored
        // id is sent as the request's first argument, so both reads must agree.
        ArrayList<String> signatureElements = new ArrayList<>();
        signatureElements.add("getMyBooking507");
        signatureElements.add(AppUtils.getPreference(mActivity,"USER_ID",""));
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.GetApis.class)
                .getMyBookingDetailsResponse(AppUtils.getPreference(mActivity,"USER_ID",""), AppUtils.buildSignature(signatureElements), AppUtils.getAppKey(),
                        new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                // Assumes the service always replies with a MyBookingsResponse;
                                // any other body type fails this cast.
                                MyBookingsResponse myBookingsResponse = (MyBookingsResponse)o;
                                progressBar.setVisibility(View.GONE);
                                handleResponse(myBookingsResponse);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                progressBar.setVisibility(View.GONE);
                                // On failure no pager is built, so the tabs stay without listeners
                                // and only the error message is shown.
                                AppUtils.showToast(mActivity, error.getMessage());
                            }
                        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replaces the lists with new empty ones instead of clearing them, so adapters still
        // holding the old objects are not emptied under them.
        pastBookings = new ArrayList<>();
        upcomingBookings = new ArrayList<>();
    }

    private void handleResponse(MyBookingsResponse myBookingsResponse) {
        // status must be non-null here. Any value other than "success", compared
        // case-insensitively, shows the server's message, and the pager is not set up.
        if(myBookingsResponse.status.equalsIgnoreCase("success")){
            // A null or empty list becomes a new empty list, so readers such as
            // PlanSettingsFragment see an empty list instead of null.
            if(myBookingsResponse.past_list != null && myBookingsResponse.past_list.size() > 0){
                pastBookings = myBookingsResponse.past_list;
            }else{
                pastBookings = new ArrayList<>();
            }

            if(myBookingsResponse.upcoming_list != null && myBookingsResponse.upcoming_list.size() > 0){
                upcomingBookings = myBookingsResponse.upcoming_list;
            }else{
                upcomingBookings = new ArrayList<>();
            }
            // Opens on page 0, which highlightTab treats as the upcoming tab.
            setupViewPager(0);
        }else{
            AppUtils.showToast(mActivity,myBookingsResponse.message);
        }
    }

    /**
     * Initialize ViewPager and set the Adapter.
     *
     * @param selectedPagePosition the selected page position
     */
    public void setupViewPager(int selectedPagePosition) {
        // Must come first, because highlightTab at the end dereferences the tab images looked up
        // in initTabButtons.
        initTabButtons();
        switch (selectedPagePosition) {
            case 0:
            default:
                viewPager = (ViewPager) findViewById(R.id.viewPager);
                // A new adapter is made on each call, so a reload from onActivityResult rebuilds
                // the pages from the freshly stored lists.
                pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(selectedPagePosition);
                // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
                setPageChangeListener();
                highlightTab(selectedPagePosition);
                break;
        }
    }

    public void setPageChangeListener() {
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(pageChangeListener);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            highlightTab(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Highlight the tab which is been selected
     *
     * @param tabPosition the selected tab position
     */
    private void highlightTab(int tabPosition) {
        // Position 0 colours the upcoming tab and clears the past one with resource 0, and
        // position 1 does the reverse. Any other position leaves both tabs unchanged.
        switch (tabPosition) {
            case 0:
                upcomingTabImage.setBackgroundResource(R.color.orange_new);
                pastTabImage.setBackgroundResource(0);
                break;

            case 1:
                upcomingTabImage.setBackgroundResource(0);
                pastTabImage.setBackgroundResource(R.color.orange_new);
                break;
        }
    }

    /**
     * Initialize all buttons and highlight using images and the corresponding views.
     */
    private void initTabButtons() {
        upcomingTabImage = findViewById(R.id.img_ever_send_contacts);
        pastTabImage = findViewById(R.id.img_device_contacts);
        upcomingTabButton = findViewById(R.id.btn_eversend_contacts);
        // A tap highlights first and then moves the pager. If the page actually changes,
        // onPageSelected applies the same highlight again.
        upcomingTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightTab(0);
                // viewPager is assigned later in setupViewPager, but always before a tap can
                // arrive.
                viewPager.setCurrentItem(0);
            }
        });
        pastTabButton = findViewById(R.id.btn_device_contacts);
        pastTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightTab(1);
                viewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the back button is routed here; the tab buttons have their own listeners.
        switch (view.getId()) {
            case R.id.imgbtn_back:
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request code or result leaves the current lists as they are.
        if(resultCode == RESULT_OK && requestCode == 2){
            loadBookings();
        }
    }
}
