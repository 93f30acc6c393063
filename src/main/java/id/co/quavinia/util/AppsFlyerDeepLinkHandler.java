/*
 * Reads attribution values shaped like campaign tokens and turns them into stored preferences or
 * launch extras. A value containing "acid" stores an audience cluster id and name. A value
 * containing "article" but not "acid" puts article and locale extras on the activity's current
 * intent and remembers the article id.
 */
package id.co.quavinia.util;

import android.app.Activity;

import java.util.Map;

public class AppsFlyerDeepLinkHandler {
    /**
     * Expects values shaped "prefix:id/rest". A value with no "/" or a null value is skipped, and
     * later keys are still examined.
     */
    public static void handleAttribution(Activity activity, Map<String, String> attributionData) {
        if (attributionData != null) {
            // A ":" that falls after the "/" makes substring throw. The catch then ends the whole
            // loop, so the remaining keys are not examined.
            try {
                for (String attrName : attributionData.keySet()) {
                    String campa_name = attributionData.get(attrName);
                    if (campa_name == null || campa_name.indexOf("/") < 0) {
                        continue;
                    }

                    if(campa_name.contains("acid")) {
                        //handle acid campaign
                        String acid_id = campa_name.substring(campa_name.indexOf(":")+1, campa_name.indexOf("/"));
                        String acid_name = campa_name.substring(campa_name.indexOf("/")+1);

                        if(acid_id != null && acid_name != null) {
                            Managers.getPrefManager().setAudienceClusterId(acid_id,acid_name);
                        }
                    } else if(campa_name.contains("article")) {
                        //handle article campaign
                        String article_id = campa_name.substring(campa_name.indexOf(":")+1, campa_name.indexOf("/"));
                        String locale_code = campa_name.substring(campa_name.indexOf("/")+1);

                        // The extras are added only when the id differs from the stored deeplink
                        // id, so a repeated value leaves the intent unchanged.
                        if (!Managers.getPrefManager().getDeeplinkId().equals(article_id)) {
                            activity.getIntent().putExtra("article", article_id);
                            activity.getIntent().putExtra("locale", locale_code);

                            AppLogger.log("JAppsFlyer", "set article id: " + article_id);
                            Managers.getPrefManager().setDeeplinkId(article_id);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLogger.log("JAppsFlyer", "error: " + ex.getMessage());
            }
        }
    }


}
