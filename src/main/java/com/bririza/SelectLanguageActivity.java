/*
 * Lets the user pick one of twelve app languages and stores its code under the "SELECTED_LANGUAGE"
 * preference. onCreate applies the stored locale before inflating, so this screen's own strings
 * appear in that language. Each row's click maps to an index from 0 to 11, and saveLanguage turns
 * that index into a language code. The launching Intent's "IS_FROM_SPLASH" flag decides the header
 * text and what follows a choice: going on to the login screen, or closing.
 */
package com.bririza;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.R;
import com.cydatia.LoginScreenActivity;
import com.utilities.AppUtils;

import java.util.Locale;

/**
 * SelectLanguageActivity
 * Class for selecting the language
 */

public class SelectLanguageActivity extends Activity implements View.OnClickListener{

    private RelativeLayout englishLayout;
    private RelativeLayout hindiLayout;
    private RelativeLayout tamilLayout;
    private RelativeLayout kannadaLayout;
    private RelativeLayout bengaliLayout;
    private RelativeLayout teluguLayout;
    private RelativeLayout marathiLayout;
    private RelativeLayout gujaratiLayout;
    private RelativeLayout malayalamLayout;
    private RelativeLayout odiaLayout;
    private RelativeLayout punjabiLayout;
    private RelativeLayout assameseLayout;
    private ImageButton backButton;
    private TextView headerText;
    /**
     * Derived in initViews from the stored code, using the same index order as saveLanguage.
     */
    private int selectedIndex;
    private Activity mActivity;
    private String selectedLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so strings resolved during inflation use the stored
        // language; "en" is used when nothing is stored.
        setAppLocale(AppUtils.getPreference(this,"SELECTED_LANGUAGE","en"));
        setContentView(R.layout.leftmenu_select_language);
        mActivity = this;
        initViews();
    }

    private void initViews() {
        englishLayout = (RelativeLayout)findViewById(R.id.rel_english);
        hindiLayout = (RelativeLayout)findViewById(R.id.rel_hindi);
        tamilLayout = (RelativeLayout)findViewById(R.id.rel_tamil);
        kannadaLayout = (RelativeLayout)findViewById(R.id.rel_kannada);
        bengaliLayout = (RelativeLayout)findViewById(R.id.rel_bengali);
        teluguLayout = (RelativeLayout)findViewById(R.id.rel_telagu);
        marathiLayout = (RelativeLayout)findViewById(R.id.rel_marathi);
        gujaratiLayout = (RelativeLayout)findViewById(R.id.rel_gujrati);
        malayalamLayout = (RelativeLayout)findViewById(R.id.rel_malyalam);
        odiaLayout = (RelativeLayout)findViewById(R.id.rel_odia);
        punjabiLayout = (RelativeLayout)findViewById(R.id.rel_punjabi);
        assameseLayout = (RelativeLayout)findViewById(R.id.rel_aasame);

        backButton = (ImageButton)findViewById(R.id.imgbtn_back);
        headerText = (TextView)findViewById(R.id.tv_header);

        // Each language row and the back button share this activity's single onClick, which
        // dispatches on view id.
        englishLayout.setOnClickListener(this);
        hindiLayout.setOnClickListener(this);
        tamilLayout.setOnClickListener(this);
        kannadaLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        bengaliLayout.setOnClickListener(this);
        teluguLayout.setOnClickListener(this);
        marathiLayout.setOnClickListener(this);
        gujaratiLayout.setOnClickListener(this);
        malayalamLayout.setOnClickListener(this);
        odiaLayout.setOnClickListener(this);
        punjabiLayout.setOnClickListener(this);
        assameseLayout.setOnClickListener(this);

        // Missing extra counts as false, so the "change language" header is the default.
        if(getIntent().getBooleanExtra("IS_FROM_SPLASH",false)){
            headerText.setText(getString(R.string.choose_language));
        }else{
            headerText.setText(getString(R.string.change_language));
        }

        selectedLanguage = AppUtils.getPreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","en");
        // Codes are compared case-insensitively. A code matching none of the twelve leaves
        // selectedIndex at its default 0. For example, "ta" gives 2.
        if(selectedLanguage.equalsIgnoreCase("en")){
            selectedIndex = 0;
        }else if(selectedLanguage.equalsIgnoreCase("hi")){
        selectedIndex = 1;
    }else if(selectedLanguage.equalsIgnoreCase("ta")){
        selectedIndex = 2;
    }else if(selectedLanguage.equalsIgnoreCase("kn")){
        selectedIndex = 3;
    }else if(selectedLanguage.equalsIgnoreCase("bn")){
        selectedIndex = 4;
    }else if(selectedLanguage.equalsIgnoreCase("te")){
        selectedIndex = 5;
    }else if(selectedLanguage.equalsIgnoreCase("mr")){
        selectedIndex = 6;
    }else if(selectedLanguage.equalsIgnoreCase("gu")){
        selectedIndex = 7;
    }else if(selectedLanguage.equalsIgnoreCase("ml")){
        selectedIndex = 8;
    }else if(selectedLanguage.equalsIgnoreCase("or")){
        selectedIndex = 9;
    }else if(selectedLanguage.equalsIgnoreCase("pa")){
        selectedIndex = 10;
    }else if(selectedLanguage.equalsIgnoreCase("as")){
        selectedIndex = 11;
    }

}

    /**
     * Builds a Locale from the bare code, makes it the JVM default and pushes it into the base
     * context's resources, so later string lookups in this activity use it.
     */
    private void setAppLocale(String localeCode){
        Locale locale = new Locale(localeCode);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View view) {
        // The index for each row must match the order in saveLanguage. For example, rel_tamil
        // gives 2, which saves "ta".
        switch (view.getId()) {

            case R.id.imgbtn_back:
                finish();
                break;

            case R.id.rel_english:
                saveLanguage(0);
                break;

            case R.id.rel_hindi:
                saveLanguage(1);
                break;

            case R.id.rel_tamil:
                saveLanguage(2);
                break;

            case R.id.rel_kannada:
                saveLanguage(3);
                break;

            case R.id.rel_bengali:
                saveLanguage(4);
                break;

            case R.id.rel_telagu:
                saveLanguage(5);
                break;

            case R.id.rel_marathi:
                saveLanguage(6);
                break;

            case R.id.rel_gujrati:
                saveLanguage(7);
                break;

            case R.id.rel_malyalam:
                saveLanguage(8);
                break;

            case R.id.rel_odia:
                saveLanguage(9);
                break;

            case R.id.rel_punjabi:
                saveLanguage(10);
                break;

            case R.id.rel_aasame:
                saveLanguage(11);
                break;
        }
    }

    /**
     * The parameter shadows the field of the same name. An index outside 0 to 11 saves nothing,
     * but the navigation below still runs.
     */
    private void saveLanguage(int selectedIndex) {
        switch (selectedIndex){
            case 0:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","en");
                break;
            case 1:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","hi");
                break;
            case 2:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","ta");
                break;
            case 3:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","kn");
                break;
            case 4:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","bn");
                break;
            case 5:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","te");
                break;
            case 6:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","mr");
                break;
            case 7:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","gu");
                break;
            case 8:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","ml");
                break;
            case 9:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","or");
                break;
            case 10:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","pa");
                break;
            case 11:
                AppUtils.savePreference(SelectLanguageActivity.this,"SELECTED_LANGUAGE","as");
                break;
        }

        // From the splash flow, the login screen is started with IS_FROM_LANGUAGE set, and this
        // activity is not finished, so it stays on the back stack.
        if(getIntent().getBooleanExtra("IS_FROM_SPLASH",false)){
            Intent intent = new Intent(mActivity,LoginScreenActivity.class);
            intent.putExtra("IS_FROM_LANGUAGE",true);
            startActivity(intent);
        }else{
            // Otherwise the activity closes right after recreate is called. The stored code is
            // applied by setAppLocale whenever this screen is created again.
            recreate();
            finish();
        }
    }
}
