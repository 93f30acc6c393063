/*
 * Holds a user's login status and profile fields; Gson annotations map each field to a JSON key,
 * which toJson uses when writing the object out. fillFromJson merges a server response into an
 * existing instance and overwrites only the fields whose keys are present and not null. It logs
 * the object before and after the merge, with token fields masked.
 */
package id.co.quavinia.util;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class LoginData implements Serializable {
	// status: -1=successful login, 0=failed, 1=cancelled
	@SerializedName("status") public int status;
	@SerializedName("error_msg") public String errorMsg;
	@SerializedName("login_type") public int loginType;
	@SerializedName("userType") public int userType;
	
	// Babe profile
	@SerializedName("id") public int babeId;
	@SerializedName("name") public String babeName;
	@SerializedName("userAvatar") public String babeAvatar;
	@SerializedName("token") public String babeToken;
    @SerializedName("gcm_id") public String babeGcm;
	@SerializedName("gender") public String gender;
	@SerializedName("age_range") public String ageRange;
	@SerializedName("birthday") public String birthday;
	@SerializedName("email") public String email;
	
    // Facebook
	@SerializedName("fb_id") public String fbId;
	@SerializedName("fb_token") public String fbToken;
	
	// Google
	@SerializedName("gp_id") public String gpId;
	@SerializedName("gp_email") public String gpEmail;
	@SerializedName("gp_token") public String gpToken;

    /**
     * Merging stops at the first JSONException, e.g. a non-numeric id: fields read before that
     * point stay updated and the rest keep their old values. A response that is not a JSON object
     * changes nothing.
     */
    public static void fillFromJson(String response, LoginData loginData) {
        logLoginData("BEFORE", loginData);
        try {
            JSONObject json = new JSONObject(response);

            // isNull is true for both a missing key and an explicit JSON null, so either case
            // keeps the current value.
            if (!json.isNull("gcm_id"))
				loginData.babeGcm = json.getString("gcm_id");

            // getInt accepts a number or a numeric string; any other value throws and ends the
            // merge here.
            if (!json.isNull("id"))
                loginData.babeId = json.getInt("id");

            if (!json.isNull("name"))
                loginData.babeName = json.getString("name");

            if (!json.isNull("token"))
                loginData.babeToken = json.getString("token");

            if (!json.isNull("userAvatar"))
				loginData.babeAvatar = json.getString("userAvatar");

            if (!json.isNull("email"))
                loginData.email = json.getString("email");

            if (!json.isNull("fb_id"))
                loginData.fbId = json.getString("fb_id");

            if (!json.isNull("fb_token"))
                loginData.fbToken = json.getString("fb_token");

            if (!json.isNull("gp_email"))
                loginData.gpEmail = json.getString("gp_email");

            if (!json.isNull("gp_id"))
                loginData.gpId = json.getString("gp_id");

            if (!json.isNull("gp_token"))
                loginData.gpToken = json.getString("gp_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logLoginData("AFTER", loginData);
    }

    /**
     * Token fields are printed as <hidden> so that credentials stay out of the log; gender, age
     * range, birthday and the login and user types are not logged.
     */
    private static void logLoginData(String key, LoginData loginData) {
        AppLogger.log("LoginData", "---- "+key+" ----");
        AppLogger.log("LoginData", "status: " + loginData.status);
        AppLogger.log("LoginData", "error_msg: " + loginData.errorMsg);
        AppLogger.log("LoginData", "babe_gcm: " + loginData.babeGcm);
        AppLogger.log("LoginData", "babe_id: " + loginData.babeId);
        AppLogger.log("LoginData", "babe_name: " + loginData.babeName);
        AppLogger.log("LoginData", "babe_token: <hidden>");
        AppLogger.log("LoginData", "babe_avatar: " + loginData.babeAvatar);

        AppLogger.log("LoginData", "fb_email: " + loginData.email);
        AppLogger.log("LoginData", "fb_id: " + loginData.fbId);
        AppLogger.log("LoginData", "fb_token: <hidden>");

        AppLogger.log("LoginData", "gp_email: " + loginData.gpEmail);
        AppLogger.log("LoginData", "gp_id: " + loginData.gpId);
        AppLogger.log("LoginData", "gp_token: <hidden>");
    }

    public static String toJson(LoginData loginData) {
        Gson gson = new Gson();
        return gson.toJson(loginData);
    }
}
