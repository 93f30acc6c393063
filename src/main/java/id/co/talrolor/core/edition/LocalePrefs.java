/*
 * Stores the selected locale id in selectedLocaleId.txt and keeps the last successfully written id
 * in a static field, which getLocaleId prefers over the file. It also checks ids against the
 * stored manifest.
 */
package id.co.talrolor.core.edition;

import android.content.Context;

import id.co.a.util.FileUtils;
import id.co.a.util.ResultCode;
import id.co.talrolor.net.model.Country;
import id.co.talrolor.net.model.Language;
import id.co.talrolor.net.parse.dto.CountriesResponse;

public class LocalePrefs {

    /**
     * Set only after a write returns KErrNone, so a failed write leaves the earlier id in effect.
     * While this is null, each getLocaleId call reads the file.
     */
    private static String selectedLocaleId = null;

    public static ResultCode setLocaleId(final Context aContext, String aLocaleId) {
        final ResultCode result = FileUtils.write(aContext, "selectedLocaleId.txt", aLocaleId, false);

        if (result == ResultCode.KErrNone) {
            selectedLocaleId = aLocaleId;
        }

        return result;
    }

    public static String getLocaleId(Context aContext) {
        return selectedLocaleId != null ? selectedLocaleId : FileUtils.read(aContext, "selectedLocaleId.txt");
    }

    /**
     * Searches every language's locale id in the stored manifest, ignoring case. A missing
     * manifest, a null aLocaleId or any other exception is caught and gives false.
     */
    public static boolean hasLocaleId(Context aContext, String aLocaleId) {
        boolean isAvailable = false;

        try {
            final CountriesResponse manifest = UrlManager.getManifest(aContext);

            for (int i = 0; i < manifest.getCountries().length; i++) {
                final Country country = manifest.getCountries()[i];

                for (int j = 0; j < country.getLanguages().length; j++) {
                    final Language language = country.getLanguages()[j];
                    if (aLocaleId.equalsIgnoreCase(language.getLocaleId())) {
                        isAvailable = true;
                        return isAvailable;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAvailable;
    }

}
