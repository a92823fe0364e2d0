/*
 * Holds the end-user's company details for Gson. The constructor only stores its five nullable
 * arguments, and Employment and Geolocation become nested objects under "employment" and
 * "geolocation".
 */
package im.crisp.client.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * Company information of the end-user.
 */
public final class Company {

    @SerializedName("name")
    @Nullable
    private String name;

    /**
     * Gson writes a java.net.URL field as its text form.
     */
    @SerializedName("url")
    @Nullable
    private URL url;

    @SerializedName("description")
    @Nullable
    private String description;

    @SerializedName("employment")
    @Nullable
    private Employment employment;

    @SerializedName("geolocation")
    @Nullable
    private Geolocation geolocation;

    /**
     * @param name        The company name.
     * @param url         The company website URL.
     * @param description A short description of the company.
     * @param employment  The end-user's job in the company.
     * @param geolocation Where the company is located.
     */
    public Company(@Nullable String name, @Nullable URL url, @Nullable String description,
                   @Nullable Employment employment, @Nullable Geolocation geolocation) {
        this.name = name;
        this.url = url;
        this.description = description;
        this.employment = employment;
        this.geolocation = geolocation;
    }

}
