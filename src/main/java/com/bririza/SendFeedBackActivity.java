/*
 * Sends the text typed by the user to the web service as feedback and closes the screen once the
 * server accepts it. The submit handler checks for non-blank input, then network availability,
 * before calling submitFeedback. The callback hides the progress bar and re-enables the button on
 * both outcomes. handleFeedbackResponse finishes the activity only when status is "success";
 * otherwise it shows the server's message and leaves the input for another try.
 */
package com.bririza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zalrevik.R;
import com.selsanex.RegisterUserResponse;
import com.network.ZalrevikServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * SendFeedBackActivity
 * Class for sending the user feedback
 */

public class SendFeedBackActivity extends Activity implements View.OnClickListener{

    private Button submitButton;
    private EditText feedbackInput;
    private ImageButton backButton;
    private Activity mActivity;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leftmenu_feedback_layout);
        mActivity = this;
        initViews();
    }

    private void initViews() {
        backButton = (ImageButton)findViewById(R.id.imgbtn_back);
        submitButton = (Button)findViewById(R.id.btn_submit_feedback);
        feedbackInput = (EditText)findViewById(R.id.edt_feedback);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgbtn_back:
                finish();
                break;

            case R.id.btn_submit_feedback:
                // The text is trimmed, so input of only spaces has length 0 and gets the "please
                // enter" toast instead of a request.
                if(feedbackInput.getText().toString().trim().length() > 0){
                    if(AppUtils.isNetworkAvailable(mActivity)){
                        submitFeedback();
                    }else{
                        AppUtils.showToast(mActivity,getString(R.string.no_internet_connection));
                    }                  
                }else{
                    AppUtils.showToast(mActivity,getString(R.string.please_enter_the_feedback));
                }
                break;
        }
    }

    private void submitFeedback() {
        progressBar.setVisibility(View.VISIBLE);
        // Disabled until the reply comes, so a second tap sends no duplicate.
        submitButton.setEnabled(false);
        // Signature order is a fixed tag, the trimmed feedback, then the user id. The request
        // sends the same trimmed text and id, so those two values must match what was signed.
        ArrayList<String> signatureElements = new ArrayList<>();
        signatureElements.add("feedback523");
        signatureElements.add(feedbackInput.getText().toString().trim());
        signatureElements.add(AppUtils.getPreference(mActivity,"USER_ID","-1"));
        ZalrevikServiceClient.getInstance().getService(mActivity, WebserviceBuilder.CabsWala.class)
                .sendFeedbackResponse(AppUtils.getPreference(mActivity,"USER_ID","-1"),feedbackInput.getText().toString().trim(),AppUtils.buildSignature(signatureElements), AppUtils.getAppKey(),
                        new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                progressBar.setVisibility(View.GONE);
                                submitButton.setEnabled(true);
                                // A null body re-enables the button but shows nothing and keeps
                                // the screen open.
                                if(o != null){
                                    // The reply is read as a RegisterUserResponse; only its status
                                    // and message fields are used.
                                    RegisterUserResponse registerUserResponse = (RegisterUserResponse)o;
                                    handleFeedbackResponse(registerUserResponse);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                progressBar.setVisibility(View.GONE);
                                submitButton.setEnabled(true);
                                // The button is re-enabled so the user can retry after seeing
                                // Retrofit's error message.
                                AppUtils.showToast(mActivity,error.getMessage());
                            }
                        });
    }

    private void handleFeedbackResponse(RegisterUserResponse registerUserResponse) {
        // status must be non-null here. Success shows the local confirmation string and finishes;
        // any other status shows the server's message and keeps the typed text.
        if(registerUserResponse.status.equalsIgnoreCase("success")){
            AppUtils.showToast(mActivity,getString(R.string.feedback_success));
            finish();
        }else{
            AppUtils.showToast(mActivity,registerUserResponse.message);
        }
    }
}
