/*
 * Stores the selected country id as the whole content of selectedCountryId.txt through FileUtils
 * and reads it back; the setter returns the write's ResultCode unchanged.
 */
package id.co.talrolor.core.edition;

import android.content.Context;

import id.co.a.util.FileUtils;
import id.co.a.util.ResultCode;

public class CountryPrefs {

    public static ResultCode setSelectedCountryId(final Context aContext, final String aId) {
        return FileUtils.write(aContext, "selectedCountryId.txt", aId, false);
    }

    public static String getSelectedCountryId(final Context aContext) {
        return FileUtils.read(aContext, "selectedCountryId.txt");
    }

}
