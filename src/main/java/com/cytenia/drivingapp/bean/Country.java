/*
 * Holds one country's name, ISO code, dial code and flag drawable name, read from a JSON object
 * with the keys name, iso, dialCode and flag, and exposes them through getters only.
 */
package com.cytenia.drivingapp.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country of the shipped list: its name, ISO code, dial code and flag drawable name.
 */
public class Country {

    private String name;
    private String isoCode;
    private String dialCode;
    private String resourceId;

    /**
     * Keys are read in order, so a missing key stops reading at that point and leaves that field
     * and every later one null.
     */
    public Country(JSONObject json) {
        try {
            this.name = json.getString("name");
            this.isoCode = json.getString("iso");
            this.dialCode = json.getString("dialCode");
            this.resourceId = json.getString("flag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return this.name;
    }

    public String getIsoCode() {
        return this.isoCode;
    }

    public String getDialCode() {
        return this.dialCode;
    }

    public String getResourceId() {
        return this.resourceId;
    }
}
