/*
 * Countries reply, adding the countries array to the inherited error code.
 */
package id.co.talrolor.net.parse.dto;

import com.google.gson.annotations.SerializedName;

import id.co.talrolor.net.model.Country;

public class CountriesResponse extends ApiResponse {

    /**
     * Null when the reply has no countries key.
     */
    @SerializedName("countries")
    private Country[] countries;

    public Country[] getCountries() {
        return countries;
    }
}
