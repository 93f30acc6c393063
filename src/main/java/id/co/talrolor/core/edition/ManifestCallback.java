/*
 * Receives a LocaleLoader's outcome: the locale count found, or an error when no manifest loads.
 */
package id.co.talrolor.core.edition;

import id.co.a.util.ResultCode;

public interface ManifestCallback {

    void onLocalesAvailable(final LocaleLoader aLoader, final int aNumLocales);

    void onLocaleError(final LocaleLoader aLoader, final ResultCode aError);

}
