/*
 * Loads the offers available to the current user and lists them through OffersAdapter, or shows a
 * "no offers" text when the reply holds none. The network is checked once in initViews; without it
 * a toast is shown and no request is made. The callback hides the progress bar on both outcomes
 * and passes a reply on to showOffers only when it is non-null with status "success".
 */
package com.bririza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldeto.OffersAdapter;
import com.zalrevik.R;
import com.selsanex.OffersResponseModelClass;
import com.network.ZalrevikServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * OffersAndPromotionsActivity
 * Class for showing the different offers list
 */

public class OffersAndPromotionsActivity extends Activity implements View.OnClickListener{

    private ListView offersList;
    private ProgressBar progressBar;
    private ImageButton backButton;
    private Activity mActivity;
    private TextView noOffersText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leftmenu_offers_list_layout);
        mActivity = this;
        initViews();
    }

    private void initViews() {
        offersList = (ListView)findViewById(R.id.list_offers);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        backButton = (ImageButton)findViewById(R.id.imgbtn_left_menu);
        noOffersText = (TextView)findViewById(R.id.tv_no_offers);
        backButton.setOnClickListener(this);
        // Checked only at creation; there is no retry if the connection returns while the screen
        // is open.
        if(AppUtils.isNetworkAvailable(mActivity)){
            loadOffers();
        }else{
            AppUtils.showToast(mActivity,getString(R.string.no_internet_connection));
        }
       
    }

    private void loadOffers() {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> signatureElements = new ArrayList<>();
        signatureElements.add("getOffers527");
        // If no user id is stored, "-1" is used in both the signature and the request argument, so
        // the two stay equal.
        signatureElements.add(AppUtils.getPreference(mActivity,"USER_ID","-1"));
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
                .getOffersResponse(AppUtils.getPreference(mActivity,"USER_ID","-1"),AppUtils.buildSignature(signatureElements), AppUtils.getAppKey(),
                        new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                progressBar.setVisibility(View.GONE);
                                OffersResponseModelClass offersResponse = (OffersResponseModelClass)o;
                                // A null body or a non-success status ends here silently: the list
                                // stays empty and the "no offers" text is not shown.
                                if(offersResponse != null && offersResponse.status.equalsIgnoreCase("success")){
                                    showOffers(offersResponse);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Failure only hides the spinner; the user gets no message.
                                progressBar.setVisibility(View.GONE);
                            }
                        });

    }

    private void showOffers(OffersResponseModelClass offersResponse) {
        // A null or empty list shows both the inline text and a toast. Otherwise the adapter
        // receives the reply's list.
        if(offersResponse.list != null && offersResponse.list.size() > 0){
            offersList.setAdapter(new OffersAdapter(OffersAndPromotionsActivity.this,offersResponse.list));
        }else{
            noOffersText.setVisibility(View.VISIBLE);
            AppUtils.showToast(mActivity,"No Offers found");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgbtn_left_menu:
                finish();
                break;
        }
    }
}
