/*
 * Builds a UserInfo from a JSON object. A string "user_id" makes a regular user with an optional
 * nickname. Without one, a "type" of "website" makes the website user. Anything else, including
 * non-object JSON, yields null.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.model.UserInfo;

import java.lang.reflect.Type;

public final class UserDeserializer implements JsonDeserializer<UserInfo> {

    private static final String NICKNAME_KEY = "nickname";
    private static final String USER_ID_KEY = "user_id";
    private static final String AVATAR_KEY = "avatar";
    private static final String TYPE_KEY = "type";

    private static final String WEBSITE_KEY = "website";

    @Override
    public UserInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
            throws JsonParseException {

        UserInfo info = null;
        if (json.isJsonObject()) {

            final JsonObject object = json.getAsJsonObject();

            // A missing key, a JSON null or any other non-string value is treated as absent (null).
            final JsonPrimitive primitiveNickname = object.get(NICKNAME_KEY) instanceof JsonPrimitive ? object.getAsJsonPrimitive(NICKNAME_KEY) : null;
            final String nickname = (primitiveNickname == null || !primitiveNickname.isString()) ? null : primitiveNickname.getAsString();

            final JsonPrimitive primitiveId = object.get(USER_ID_KEY) instanceof JsonPrimitive ? object.getAsJsonPrimitive(USER_ID_KEY) : null;
            final String id = (primitiveId == null || !primitiveId.isString()) ? null : primitiveId.getAsString();

            final JsonPrimitive primitiveType = object.get(TYPE_KEY) instanceof JsonPrimitive ? object.getAsJsonPrimitive(TYPE_KEY) : null;
            final String type = (primitiveType == null || !primitiveType.isString()) ? null : primitiveType.getAsString();

            // The id takes precedence: {"user_id": "u1", "type": "website"} yields a regular user,
            // not the website one, and a missing nickname is passed on as null.
            if (id != null) {
                info = new UserInfo(nickname, id);
            }
            // check website user type
            else if (WEBSITE_KEY.equals(type)) {
                info = UserInfo.createWebsite();
            }
        }

        // Null means no usable user could be read; callers get no exception for malformed input.
        return info;
    }
}
