/*
 * Stand-in for the place picker library com.sucho.placepicker (not served): instead of a map, a
 * small screen with the start latitude and longitude for editing (empty when no start was given)
 * and an address line. OK returns the place as AddressData under "ADDRESS_INTENT" with
 * RESULT_OK; back cancels. Its views are built in code; their ids are the constants below.
 */
package com.sucho.placepicker;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacePickerActivity extends Activity {

    public static final String EXTRA_LATITUDE = "com.sucho.placepicker.LATITUDE";
    public static final String EXTRA_LONGITUDE = "com.sucho.placepicker.LONGITUDE";
    public static final String EXTRA_SHOW_LAT_LONG = "com.sucho.placepicker.SHOW_LAT_LONG";
    public static final String ADDRESS_INTENT = "ADDRESS_INTENT";

    public static final int LATITUDE_ID = 1;
    public static final int LONGITUDE_ID = 2;
    public static final int ADDRESS_ID = 3;
    public static final int OK_ID = 4;

    private EditText mLatitude;
    private EditText mLongitude;
    private EditText mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a place");
        Intent intent = getIntent();
        boolean showLatLong = intent.getBooleanExtra(EXTRA_SHOW_LAT_LONG, true);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        int numberType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        mLatitude = addField(layout, "Latitude", LATITUDE_ID, numberType, showLatLong);
        mLongitude = addField(layout, "Longitude", LONGITUDE_ID, numberType, showLatLong);
        mAddress = addField(layout, "Address", ADDRESS_ID, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, true);
        if (intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)) {
            mLatitude.setText(String.valueOf(intent.getDoubleExtra(EXTRA_LATITUDE, 0)));
            mLongitude.setText(String.valueOf(intent.getDoubleExtra(EXTRA_LONGITUDE, 0)));
        }

        Button ok = new Button(this);
        ok.setId(OK_ID);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPlace();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String label, int id, int inputType, boolean visible) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(label);
        field.setInputType(inputType);
        field.setSingleLine(true);
        if (!visible) {
            labelView.setVisibility(View.GONE);
            field.setVisibility(View.GONE);
        }
        layout.addView(labelView);
        layout.addView(field);
        return field;
    }

    private void returnPlace() {
        Double latitude = parseCoordinate(mLatitude, 90);
        Double longitude = parseCoordinate(mLongitude, 180);
        String addressLine = mAddress.getText().toString().trim();
        if (addressLine.isEmpty()) {
            mAddress.setError("Enter an address");
        }
        if (latitude == null || longitude == null || addressLine.isEmpty()) {
            return;
        }
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, addressLine);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        List<Address> addresses = new ArrayList<Address>();
        addresses.add(address);

        Intent result = new Intent();
        result.putExtra(ADDRESS_INTENT, new AddressData(latitude, longitude, addresses));
        setResult(RESULT_OK, result);
        finish();
    }

    /** The field's value when it is a number within plus or minus limit, else null (the field shows why). */
    private Double parseCoordinate(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (value >= -limit && value <= limit) {
                return value;
            }
        } catch (NumberFormatException e) {
            // shown below
        }
        field.setError("Enter a number from " + (int) -limit + " to " + (int) limit);
        return null;
    }
}
