/*
 * Retrofit declarations that fetch avatar images as raw response bodies, leaving decoding to the
 * caller. Both paths embed the id and a pixel size, so website "abc" at size 64 requests
 * avatar/website/abc/64/.
 */
package im.crisp.client.internal.image;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryName;

/**
 * Avatar image endpoints. The last argument is a bare query, as in ".../64/?123", so that a new
 * value bypasses cached images.
 */
interface AvatarService {

    @GET("avatar/website/{website_id}/{size}/")
    Call<ResponseBody> getWebsiteAvatar(@Path("website_id") String websiteId, @Path("size") int size,
                                        @QueryName long buster);

    /**
     * The timestamp plays the same part as the website buster: a changed value gives a new URL.
     */
    @GET("avatar/operator/{operator_id}/{size}/")
    Call<ResponseBody> getOperatorAvatar(@Path("operator_id") String operatorId, @Path("size") int size,
                                         @QueryName long timestamp);
}
