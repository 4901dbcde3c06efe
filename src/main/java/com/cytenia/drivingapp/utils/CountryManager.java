/*
 * Loads the bundled country list from the raw countries resource into a static list on first use
 * and serves it by index or ISO code. Every accessor goes through getCountries, so the first call
 * made with any context triggers the load.
 */
package com.cytenia.drivingapp.utils;

import android.content.Context;

import com.cytenia.drivingapp.R;
import com.cytenia.drivingapp.bean.Country;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The countries of the list that ships with the app (res/raw/countries.json), read once.
 */
public class CountryManager {

    private static List<Country> countries = null;

    public static List<Country> getCountries(Context context) {
        if (countries == null) {
            List<Country> list = new ArrayList<>();
            try (InputStream is = context.getResources().openRawResource(R.raw.countries)) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as one string.
                JSONArray arr = new JSONArray(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
                for (int i = 0; i < arr.length(); i++) {
                    list.add(new Country(arr.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            // Cached even when reading or parsing failed, so a failure leaves an empty or partial
            // list that is not loaded again.
            countries = list;
        }
        return countries;
    }

    /**
     * The index of the country with that ISO code, 0 when it is unknown.
     */
    public static int getCountryIndex(Context context, String iso) {
        List<Country> list = getCountries(context);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getIsoCode().equalsIgnoreCase(iso)) {
                return i;
            }
        }
        // Also 0 when no ISO code matches, which cannot be told apart from a match on the first
        // country.
        return 0;
    }

    public static Country getCountry(Context context, int index) {
        // index must lie within the list, or get throws IndexOutOfBoundsException.
        return getCountries(context).get(index);
    }
}
