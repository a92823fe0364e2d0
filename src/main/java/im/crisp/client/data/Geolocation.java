/*
 * Pairs a nullable city and country that Gson writes under "city" and "country". Company nests it
 * under "geolocation", and the constructor does not check the country format.
 */
package im.crisp.client.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Location of the end-user's company.
 */
public final class Geolocation {

    @SerializedName("city")
    @Nullable
    private String city;

    @SerializedName("country")
    @Nullable
    private String country;

    /**
     * @param city    The city name.
     * @param country The country, as an ISO 3166-1 alpha-2 code, e.g. "FR".
     */
    public Geolocation(@Nullable String city, @Nullable String country) {
        this.city = city;
        this.country = country;
    }

}
