/*
 * Keeps the raw manifest text in localeManifest.json and its storage time, as epoch milliseconds,
 * in lastLocalManifestDownload.txt, and parses the text on request. LocaleLoader uses the stamp to
 * decide when to download and the parsed copy as a fallback. clearManifestCache removes both
 * files.
 */
package id.co.talrolor.core.edition;

import android.content.Context;

import id.co.a.util.FileUtils;
import id.co.a.util.Logger;
import id.co.a.util.ResultCode;
import id.co.talrolor.net.parse.ResponseParser;
import id.co.talrolor.net.parse.dto.CountriesResponse;

public class ManifestStore {

    public static void clearManifestCache(final Context aContext) {
        aContext.deleteFile("lastLocalManifestDownload.txt");
        aContext.deleteFile("localeManifest.json");
    }

    protected static ResultCode saveLastDownloadTime(final Context aContext, final long aTime) {
        return FileUtils.write(aContext, "lastLocalManifestDownload.txt", Long.toString(aTime), false);
    }

    /**
     * Returns -1 unless the stamp file's content parses as a long. A parse failure is swallowed,
     * so an unreadable stamp counts as no download and the next requestManifest fetches.
     */
    protected static long getLastDownloadTime(final Context aContext) {
        long lastDownloadTime = -1;

        String lastLocaleDwnldTime = FileUtils.read(aContext, "lastLocalManifestDownload.txt");
        if (lastLocaleDwnldTime != "") {
            try {
                lastDownloadTime = Long.parseLong(lastLocaleDwnldTime);
            } catch (Exception ex) {
            }
        }

        return lastDownloadTime;
    }

    /**
     * The stamp is written only after the manifest write reports KErrNone, so it never dates a
     * copy that was not stored. The stamp write's own result is ignored.
     */
    public static ResultCode saveManifest(final Context aContext, final String aManifest) {
        ResultCode result = FileUtils.write(aContext, "localeManifest.json", aManifest, false);

        if (result == ResultCode.KErrNone) {
            ManifestStore.saveLastDownloadTime(aContext, System.currentTimeMillis());
        }

        return result;
    }

    protected static String readManifest(final Context aContext) {
        return FileUtils.read(aContext, "localeManifest.json");
    }

    /**
     * Reads and parses the file on every call, returning null for empty content or when
     * ResponseParser cannot parse it.
     */
    public static CountriesResponse loadManifest(final Context aContext) {
        CountriesResponse country = null;

        final String json = ManifestStore.readManifest(aContext);

        if (json.length() == 0) {
            Logger.log("LocaleManifestManager", "loadAndParseLocaleManifestJson - json length is 0");
        } else {
            Logger.log("LocaleManifestManager",
                    "loadAndParseLocaleManifestJson - json length is more than 0, parsing");
            Logger.log("LocaleManifestManager", "json content: " + json);
            country = ResponseParser.parse(json);
        }

        return country;
    }
}
