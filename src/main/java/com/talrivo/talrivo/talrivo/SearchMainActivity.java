/*
 * Builds the search form: a sex toggle and two age spinners over the same ages array, with labels
 * switched to Spanish when the LANGUAGE extra asks for it. On submit, the toggle becomes a
 * one-letter sex code and the spinner choices become strings. These go to SearchResultsActivity
 * together with the username and language received from the calling screen.
 */
package com.talrivo.talrivo.talrivo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class SearchMainActivity extends AppCompatActivity {

    Switch targetSexToggleSwitch;
    Spinner fromAge;
    Spinner toAge;
    TextView lookingForTextView, sexTextview, ageLabel;

    String LANGUAGE,USERNAME,sex,targetSex;
    String sFrom_age,sTo_age;
    Button submitButton;
    ArrayAdapter<CharSequence> from_ageAdapter;
    ArrayAdapter<CharSequence> to_ageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_main);

        // Both extras are only forwarded. LANGUAGE must be present, because the switch below
        // cannot take null.
        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        sTo_age = "";
        sFrom_age = "";
        targetSex = "";
        sex = "";

        targetSexToggleSwitch = findViewById(R.id.targetSexToggleSwitch);
        lookingForTextView = findViewById(R.id.lookingForTextView);
        sexTextview = findViewById(R.id.sexTextview);
        ageLabel = findViewById(R.id.ageLabel);
        fromAge = findViewById(R.id.fromAge);
        toAge = findViewById(R.id.toAge);
        submitButton = findViewById(R.id.submitSearch);

        // These are the English toggle labels; the Spanish case below overwrites them. Starting
        // checked fixes the default target sex sent on submit.
        targetSexToggleSwitch.setTextOn("Man");
        targetSexToggleSwitch.setTextOff("Woman");
        targetSexToggleSwitch.setChecked(true);

        from_ageAdapter = ArrayAdapter.createFromResource(this, R.array.ages, android.R.layout.simple_spinner_item);
        from_ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fromAge.setAdapter(from_ageAdapter);
        fromAge.setSelection(0);

        // Each spinner gets its own adapter over the same ages array, so moving one never changes
        // the other's list state.
        to_ageAdapter = ArrayAdapter.createFromResource(this, R.array.ages, android.R.layout.simple_spinner_item);
        to_ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        toAge.setAdapter(to_ageAdapter);
        // The default range runs from position 0 to position 51 of that array.
        toAge.setSelection(51);

        // Switching on a null String throws NullPointerException. ENGLISH and any unlisted value
        // keep the English texts already set.
        switch(LANGUAGE){
            case "SPANISH":
                lookingForTextView.setText("Estoy buscando para");
                targetSexToggleSwitch.setTextOn("Hombre");
                targetSexToggleSwitch.setTextOff("Mujer");
                sexTextview.setText("Hombre  /  Mujer");
                ageLabel.setText("Edad");
                submitButton.setText("ENTREGAR");
                break;
            case "ENGLISH":break;
        }
    }

    public void onSubmitSearchButtonClick(View view){

        // Checked sends "F" and unchecked sends "M". Because the toggle starts checked, an
        // untouched form sends "F".
        if(targetSexToggleSwitch.isChecked()) {
            targetSex = "F";
        }
        else
            targetSex = "M";

        // Both bounds are sent as the displayed item text, in whatever order the user chose them.
        sFrom_age = fromAge.getSelectedItem().toString();
        sTo_age = toAge.getSelectedItem().toString();

        Intent intent = new Intent(this, SearchResultsActivity.class);
        intent.putExtra("USERNAME",USERNAME);
        intent.putExtra("FROMAGE",sFrom_age);
        intent.putExtra("LANGUAGE",LANGUAGE);
        intent.putExtra("TOAGE",sTo_age);
        intent.putExtra("TARGETSEX", targetSex);
        startActivity(intent);
    }
}
