package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for Google Places' autocomplete screen: an EditText and a search button, built in code.
 * The typed text is looked up with Android's Geocoder inside the bounds bias, and the first match
 * is returned (name, latitude, longitude) for PlaceAutocomplete.getPlace. With no match the screen
 * stays open and says so.
 */
public class PlaceSearchActivity extends Activity {
    private EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setSingleLine(true);
        layout.addView(query);
        Button search = new Button(this);
        search.setText(android.R.string.search_go);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(query.getText().toString().trim());
            }
        });
        layout.addView(search);
        setContentView(layout);
    }

    private void search(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        double[] bounds = getIntent().getDoubleArrayExtra(PlaceAutocomplete.EXTRA_BOUNDS);
        List<Address> found;
        try {
            Geocoder geocoder = new Geocoder(this);
            found = bounds == null ? geocoder.getFromLocationName(text, 1)
                    : geocoder.getFromLocationName(text, 1, bounds[0], bounds[1], bounds[2], bounds[3]);
        } catch (IOException e) {
            found = null;
        }
        if (found == null || found.isEmpty()) {
            query.setError("Sin resultados");
            return;
        }
        Address address = found.get(0);
        String name = address.getFeatureName() != null ? address.getFeatureName() : text;
        Intent result = new Intent();
        result.putExtra(PlaceAutocomplete.EXTRA_NAME, name);
        result.putExtra(PlaceAutocomplete.EXTRA_LATITUDE, address.getLatitude());
        result.putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, address.getLongitude());
        setResult(RESULT_OK, result);
        finish();
    }
}
