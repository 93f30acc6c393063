/*
 * Keeps the chosen app language in selectedAppLang.txt and answers questions against the manifest
 * cached by ManifestStore, reached through UrlManager.getManifest. Both manifest scans walk
 * countries and their languages in stored order. Both catch every exception, so a missing manifest
 * yields an empty list or false rather than a throw.
 */
package id.co.talrolor.core.edition;

import android.content.Context;

import id.co.a.util.FileUtils;
import id.co.a.util.ResultCode;
import id.co.talrolor.net.model.Country;
import id.co.talrolor.net.model.Language;
import id.co.talrolor.net.parse.dto.CountriesResponse;

import java.util.AbstractMap;
import java.util.ArrayList;

public class LanguagePrefs {

    public static ResultCode setAppLanguage(final Context aContext, final String selectedAppLang) {
        return FileUtils.write(aContext, "selectedAppLang.txt", selectedAppLang, false);
    }

    public static String getAppLanguage(final Context aContext) {
        return FileUtils.read(aContext, "selectedAppLang.txt");
    }

    /**
     * Flattens the manifest into one (language, country) pair per language, so a country with
     * three languages contributes three entries that share that country. If anything throws
     * partway, the pairs collected so far are returned.
     */
    public static ArrayList<AbstractMap.SimpleEntry<Language, Country>> listCountries(Context aContext) {
        final ArrayList<AbstractMap.SimpleEntry<Language, Country>> countries = new ArrayList<>();

        try {
            final CountriesResponse manifest = UrlManager.getManifest(aContext);

            for (int i = 0; i < manifest.getCountries().length; i++) {
                final Country country = manifest.getCountries()[i];

                for (int j = 0; j < country.getLanguages().length; j++) {
                    final Language language = country.getLanguages()[j];
                    countries.add(new AbstractMap.SimpleEntry<>(language, country));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countries;
    }

    /**
     * Returns true as soon as the stored app language equals some language code in the manifest,
     * ignoring case. The stored value is re-read from the file on every inner iteration. A missing
     * manifest or any thrown exception gives false.
     */
    public static boolean hasSelectedCountry(Context aContext) {
        try {
            final CountriesResponse manifest = UrlManager.getManifest(aContext);

            for (int i = 0; i < manifest.getCountries().length; i++) {
                final Country country = manifest.getCountries()[i];

                for (int j = 0; j < country.getLanguages().length; j++) {
                    final Language language = country.getLanguages()[j];

                    if (getAppLanguage(aContext).equalsIgnoreCase(language.getCode())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
