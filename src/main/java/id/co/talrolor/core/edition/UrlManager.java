/*
 * Resolves per-locale endpoints from the stored manifest. getManifest delegates to
 * ManifestStore.loadManifest, so each lookup re-reads and re-parses the file. The four lookups
 * share one shape: find the first language, in country-then-language order, whose locale id equals
 * the requested one ignoring case, and return one of its sub-entries. An empty string stands for
 * no manifest, no countries array, no match or an absent sub-entry.
 */
package id.co.talrolor.core.edition;

import android.content.Context;

import id.co.a.util.Logger;
import id.co.talrolor.net.model.Country;
import id.co.talrolor.net.model.Language;
import id.co.talrolor.net.parse.dto.CountriesResponse;

public class UrlManager {

    public static CountriesResponse getManifest(final Context aContext) {
        return ManifestStore.loadManifest(aContext);
    }

    /**
     * The manifest's error field is only logged, not checked, so a stored manifest that reports an
     * error still answers lookups. Every language visited before a match must have a non-null
     * locale id, and every country a non-null languages array. Neither is checked here, and the
     * resulting exception is not caught. The base URL is built by the matching language's api
     * entry.
     */
    public static String getBaseUrlForLocale(final Context aContext, final String aLocaleId) {
        CountriesResponse country = getManifest(aContext);

        if (country == null) {
            Logger.log("URLManager", "getBaseUrlBasedOnLocaleId - response is null");
            return "";
        }

        Logger.log("URLManager", "getBaseUrlBasedOnLocaleId - response error: " + country.getError());

        Country[] countries = country.getCountries();
        if (countries == null) {
            return "";
        }

        for (final Country selectedCountry : countries) {
            Language[] languages = selectedCountry.getLanguages();

            for (final Language language : languages) {
                if (language.getLocaleId().equalsIgnoreCase(aLocaleId)) {
                    return language.getApi() == null ? "" : language.getApi().buildUrl();
                }
            }
        }

        return "";
    }

    /**
     * Takes the URL from the matching language's assets entry through resolveSource.
     */
    public static String getAssetsCdnUrlForLocale(final Context aContext, final String aLocaleId) {
        CountriesResponse country = getManifest(aContext);

        if (country == null) {
            Logger.log("URLManager", "getAssetsCdnUrlBasedOnLocaleId - response is null");
            return "";
        }

        Logger.log("URLManager",
                "getAssetsCdnUrlBasedOnLocaleId - response error: " + country.getError());

        Country[] countries = country.getCountries();
        if (countries == null) {
            return "";
        }

        for (final Country selectedCountry : countries) {
            Language[] languages = selectedCountry.getLanguages();

            for (final Language language : languages) {
                if (language.getLocaleId().equalsIgnoreCase(aLocaleId)) {
                    return language.getAssets() == null ? "" : language.getAssets().resolveSource();
                }
            }
        }

        return "";
    }

    /**
     * Takes the URL from the matching language's log entry.
     */
    public static String getTrackingUrlForLocale(final Context aContext, final String aLocaleId) {
        CountriesResponse country = getManifest(aContext);

        if (country == null) {
            Logger.log("URLManager", "getTrackingUrlBasedOnLocaleId - response is null");
            return "";
        }

        Logger.log("URLManager",
                "getTrackingUrlBasedOnLocaleId - response error: " + country.getError());

        Country[] countries = country.getCountries();
        if (countries == null) {
            return "";
        }

        for (final Country selectedCountry : countries) {
            Language[] languages = selectedCountry.getLanguages();

            for (final Language language : languages) {
                if (language.getLocaleId().equalsIgnoreCase(aLocaleId)) {
                    return language.getLog() == null ? "" : language.getLog().getUrl();
                }
            }
        }

        return "";
    }

    /**
     * Takes the URL from the matching language's news entry; LocaleUrls caches it as webUrl.
     */
    public static String getWebUrlForLocale(final Context aContext, final String aLocaleId) {
        CountriesResponse country = getManifest(aContext);

        if (country == null) {
            Logger.log("URLManager", "getWebUrlBasedOnLocaleId - response is null");
            return "";
        }

        Logger.log("URLManager", "getWebUrlBasedOnLocaleId - response error: " + country.getError());

        Country[] countries = country.getCountries();
        if (countries == null) {
            return "";
        }

        for (final Country selectedCountry : countries) {
            Language[] languages = selectedCountry.getLanguages();

            for (final Language language : languages) {
                if (language.getLocaleId().equalsIgnoreCase(aLocaleId)) {
                    return language.getNews() == null ? "" : language.getNews().getUrl();
                }
            }
        }

        return "";
    }

}
