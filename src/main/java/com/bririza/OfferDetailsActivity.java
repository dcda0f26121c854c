/*
 * Shows one offer, passed as the string extra "OFFER_OBJ" and parsed by AppUtils.parseOffer, and
 * lets the user copy or share its coupon code. initViews finds the views, wires the three click
 * targets and fills the views only when parsing produced an offer. onClick handles back, share and
 * copy; share and copy do nothing when there is no offer.
 */
package com.bririza;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.R;
import com.selsanex.OffersResponseModelClass;
import com.squareup.picasso.Picasso;
import com.utilities.AppUtils;

/**
 * OfferDetailsActivity
 * Class for showing the details of selected offer
 */

public class OfferDetailsActivity extends Activity implements View.OnClickListener{

    private ImageButton backButton;
    private TextView headerText;
    private TextView descriptionText;
    private TextView expiryText;
    private TextView couponText;
    private ImageView bigImage;
    private ImageView copyButton;
    private ImageView shareButton;
    private RelativeLayout dateLayout;
    /**
     * May be null. Every use in this class checks for that first.
     */
    private OffersResponseModelClass.OffersList offer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leftmenu_offers_details_layout);
        initViews();
    }

    private void initViews() {
        offer = AppUtils.parseOffer(getIntent().getStringExtra("OFFER_OBJ"));

        headerText = (TextView)findViewById(R.id.tv_offer_header);
        expiryText = (TextView)findViewById(R.id.tv_expirey_date);
        descriptionText = (TextView)findViewById(R.id.tv_offer_description);
        couponText = (TextView)findViewById(R.id.tv_coupon_code);
        copyButton = (ImageView)findViewById(R.id.img_copy);
        shareButton = (ImageView)findViewById(R.id.img_share);
        bigImage = (ImageView)findViewById(R.id.img_offer_big_image);
        backButton = (ImageButton)findViewById(R.id.imgbtn_left_menu);
        dateLayout = (RelativeLayout)findViewById(R.id.rel_date);

        // Listeners are attached before the offer check, so back still works when no offer could
        // be parsed.
        backButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // With no offer, every view keeps whatever the layout defines.
        if(offer != null){
            headerText.setText(offer.title);
            descriptionText.setText(offer.desc);
            couponText.setText(offer.couponcode);
            // This text is set even when edate is null or empty. In that case the enclosing date
            // layout is hidden below, so the text never shows.
            expiryText.setText("Expiry Date "+offer.edate);

            // A null or empty expiry date hides the whole date row.
            if(offer.edate != null && offer.edate.length() > 0){
                dateLayout.setVisibility(View.VISIBLE);
                expiryText.setText("Expiry Date "+offer.edate);
            }else{
                dateLayout.setVisibility(View.GONE);
            }
            if(offer.offer_image != null && offer.offer_image.length() > 0){
                // Picasso loads asynchronously and shows the placeholder until the image arrives.
                Picasso.with(OfferDetailsActivity.this).load(offer.offer_image).placeholder(R.mipmap.squer_big).into(bigImage);
            }else{
                // Without a URL, the placeholder image is used as the final picture.
                bigImage.setImageResource(R.mipmap.squer_big);
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgbtn_left_menu:
                finish();
                break;

            case R.id.img_share:
                if(offer != null){
                    // Shared text is the prefix "Coupon Code - " followed by the raw code.
                    String text = "Coupon Code - "+offer.couponcode;

                    // Share the coupon code through an app chosen by the user
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    // Wrapping in a chooser makes the picker appear each time instead of using a
                    // remembered default app.
                    startActivity(Intent.createChooser(intent, "Zalrevik"));
                }
                break;

            case R.id.img_copy:
                if(offer != null){
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The label is only clip metadata; the text pasted by the user is the bare
                    // coupon code.
                    ClipData clip = ClipData.newPlainText("Referral code", offer.couponcode);
                    clipboard.setPrimaryClip(clip);
                    AppUtils.showToast(OfferDetailsActivity.this,"Copied to Clipboard!");
                }
                break;

        }
    }
}
