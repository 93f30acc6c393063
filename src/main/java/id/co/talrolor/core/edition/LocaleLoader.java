/*
 * Obtains the locale manifest, either from the stored copy or by downloading it, and reports
 * through ManifestCallback how many locale ids it offers. requestManifest picks the source. A
 * download goes through prepareRequest and httpTask, and its result arrives in
 * httpCallback.onComplete, which screens the response and hands the body to
 * handleManifestResponse. Any rejection along the way goes to handleFailure, which falls back to
 * the stored manifest. Every success path sets the manifest field, auto-selects the locale when
 * exactly one exists, then calls onLocalesAvailable. onLocaleError is reached only when no stored
 * manifest loads either.
 */
package id.co.talrolor.core.edition;

import android.content.Context;

import id.co.a.a.http.GetRequest;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.a.util.Logger;
import id.co.a.util.ResultCode;
import id.co.talrolor.net.model.Country;
import id.co.talrolor.net.model.Language;
import id.co.talrolor.net.parse.ResponseParser;
import id.co.talrolor.net.parse.dto.CountriesResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocaleLoader {

    /**
     * Maps each completed download to one outcome. A null response gives KErrNotFound. A negative
     * status code gives KErrServerTerminated when it equals that code and KErrHostUnreach
     * otherwise. A null body gives KErrCorrupt and an empty body KErrNotFound. Any other body is
     * decoded with the platform default charset and parsed.
     */
    private final HttpManagerObserver httpCallback = new HttpManagerObserver() {

        @Override
        public void onProgress(HttpRequest task, final int requestId, double progress) {}

        @Override
        public void onComplete(HttpRequest task, final int requestId, final Response2 aResponse) {
            Logger.log("ProcessLocale", "OnComplete is called");
            if (null == aResponse) {
                Logger.log("ProcessLocale", "aResponse is null");
                handleFailure(ResultCode.KErrNotFound);
                return;
            }
            byte[] contentByte = null;
            if (aResponse.getStatusCode() < 0) {
                Logger.log("ProcessLocale", "OnComplete - aResponse.StatusCode is less than 0");
                if (aResponse.getStatusCode() == ResultCode.KErrServerTerminated.getValue()) {
                    Logger.log("ProcessLocale", "OnComplete - aResponse.StatusCode is -15");
                    handleFailure(ResultCode.KErrServerTerminated);
                } else {
                    handleFailure(ResultCode.KErrHostUnreach);
                }
            } else {
                contentByte = aResponse.getBody();

                if (null == contentByte) {
                    Logger.log("ProcessLocale", "OnComplete - contentByte is null");
                    handleFailure(ResultCode.KErrCorrupt);
                } else {
                    Logger.log("ProcessLocale", "Task category returned");
                    Logger.log("ProcessLocale", "Status code: " + aResponse.getStatusCode());
                    Logger.log("ProcessLocale", "Response Length: " + aResponse.getBody().length);
                    Logger.log("ProcessLocale", "Response: " + new String(aResponse.getBody()));

                    if (contentByte.length == 0) {
                        Logger.log("ProcessLocale", "OnComplete - contentByte length is 0");
                        handleFailure(ResultCode.KErrNotFound);
                    } else {
                        final String response = new String(contentByte);
                        Logger.log("ProcessLocale", "metadata response : " + response);

                        handleManifestResponse(response);
                    }
                }
            }
        }

        @Override
        public void onFailure(HttpRequest task, final int requestId) {}
    };

    private Context context;
    private HashMap<String, String> headers;
    /**
     * Last manifest this loader worked with. handleFailure and the cached path overwrite it with
     * the stored copy, and getLocaleIds reads only this field, so it must be assigned before
     * locales are counted.
     */
    private CountriesResponse manifest;
    private ManifestCallback listener;
    private final String manifestUrl;
    /**
     * Created once by prepareRequest and reused; every request is placed in its slot 0.
     */
    private HttpRequest httpTask;

    public LocaleLoader(final String aManifestUrl, final ManifestCallback aListener,
            final HashMap<String, String> someHeaders, final Context aContext) {
        manifestUrl = aManifestUrl;
        listener = aListener;
        headers = someHeaders;
        context = aContext;
    }

    /**
     * Falls back to the stored manifest whatever aError is. With no stored manifest the listener
     * receives aError. With one, aError is dropped and the listener hears success with the stored
     * count, for example 4 when the cached manifest lists four languages across its countries.
     */
    private void handleFailure(final ResultCode aError) {
        manifest = ManifestStore.loadManifest(context);

        if (manifest == null) {
            listener.onLocaleError(this, aError);
        } else {
            final List<String> locales = getLocaleIds();
            final int numLocales = locales.size();

            // A single locale leaves nothing to choose, so it is written to LocalePrefs before the
            // listener is told.
            if (numLocales == 1) {
                Logger.log("ProcessLocale", "auto-selecting: " + locales.get(0));
                LocalePrefs.setLocaleId(context, locales.get(0));
            }

            listener.onLocalesAvailable(this, numLocales);
        }
    }

    /**
     * Builds a fresh GET for manifestUrl on each call and copies any headers into it. It installs
     * the GET in slot 0 of the shared httpTask, so a repeat download replaces the previous
     * request.
     */
    private void prepareRequest() {
        Logger.log("ProcessLocale", "preSetup - entry");

        if (null == httpTask) {
            Logger.log("ProcessLocale", "preSetup - mHttpTask is Null, let's assign!");
            httpTask = new HttpRequest(1, httpCallback);
        }

        Logger.log("ProcessLocale", "Setting Locale Manifest from URL: " + manifestUrl);
        GetRequest locomanRequest = new GetRequest(manifestUrl);

        if (headers != null) {
            Logger.log("ProcessLocale", "Headers -> " + headers.toString());
            locomanRequest.getHeaders().putAll(headers);
        }

        Logger.log("ProcessLocale", "Setting locManifest Package to Execute");
        httpTask.setRequest(0, locomanRequest);
        Logger.log("ProcessLocale", "preSetup - exit");
    }

    public void fetchLocales() {
        requestManifest(false);
    }

    /**
     * Downloads when forced, or when needsDownload finds the stamp missing or older than a day.
     * Otherwise it serves the stored manifest, and still downloads if that copy cannot be loaded.
     * The cached branch calls the listener before returning, while the download branch leaves that
     * to httpCallback.
     */
    public void requestManifest(final boolean aForceDownload) {
        Logger.log("ProcessLocale", "requestManifest - entry");

        if (needsDownload(context) || aForceDownload) {
            Logger.log("ProcessLocale", "requestManifest - initiating pre-setup");
            prepareRequest();

            Logger.log("ProcessLocale", "requestManifest - executing mHttpTask");
            httpTask.execute(0, true, 5000, 10000);
        } else {
            manifest = ManifestStore.loadManifest(context);

            if (manifest == null) {
                Logger.log("ProcessLocale", "requestManifest - initiating pre-setup");
                prepareRequest();

                Logger.log("ProcessLocale", "requestManifest - executing mHttpTask");
                httpTask.execute(0, true, 5000, 10000);
            } else {
                Logger.log("ProcessLocale", "requestManifest - sending cache content to caller.");

                final List<String> locales = getLocaleIds();
                final int numLocales = locales.size();

                if (numLocales == 1) {
                    Logger.log("ProcessLocale", "auto-selecting: " + locales.get(0));
                    LocalePrefs.setLocaleId(context, locales.get(0));
                }

                listener.onLocalesAvailable(this, numLocales);
            }
        }

        Logger.log("ProcessLocale", "requestManifest - exit");
    }

    /**
     * Accepts the downloaded text only when it parses, its error field equals KErrNone, and it has
     * a countries array. Each rejection goes to handleFailure, which also replaces the rejected
     * manifest in the field with the stored copy. An accepted body is logged, stored and counted.
     */
    private void handleManifestResponse(final String aResponse) {
        manifest = ResponseParser.parse(aResponse);

        if (manifest == null) {
            Logger.log("ProcessLocale",
                    "handleLocaleManifest - parsing failed. Reading from cache.");

            handleFailure(ResultCode.KErrCorrupt);
        } else if (manifest.getError() != ResultCode.KErrNone.getValue()) {
            Logger.log("ProcessLocale", "handleLocaleManifest - error is: " + manifest.getError()
                    + ". Reading from cache.");
            handleFailure(ResultCode.KErrGeneral);

        } else if (manifest.getCountries() == null) {
            Logger.log("ProcessLocale", "handleLocaleManifest - no countries. Reading from cache.");
            handleFailure(ResultCode.KErrCorrupt);
        } else {
            Country[] countries = manifest.getCountries();

            for (final Country country : countries) {
                Logger.log("ProcessLocale", "name: " + country.getName());
                Logger.log("ProcessLocale", "localized_name: " + country.getLocalizedName());
                Logger.log("ProcessLocale", "code: " + country.getCode());
                Logger.log("ProcessLocale", "timezone: " + country.getTimezone());
                Logger.log("ProcessLocale", "countries: ");

                final Language[] languages = country.getLanguages();

                for (final Language lang : languages) {
                    Logger.log("ProcessLocale", "\tname: " + lang.getName());
                    Logger.log("ProcessLocale", "\tlocalized_name: " + lang.getLocalizedName());
                    Logger.log("ProcessLocale", "\tcode: " + lang.getCode());
                    Logger.log("ProcessLocale", "\tlocale_id: " + lang.getLocaleId());
                    Logger.log("ProcessLocale", "\tapi: ");
                    // A language without an API entry is logged without a URL.
                    Logger.log("ProcessLocale", "\t\turl: " + (lang.getApi() == null ? null : lang.getApi().buildUrl()));
                }
            }

            // Cache the raw manifest so it can be reused when a later download fails
            final ResultCode result = ManifestStore.saveManifest(context, aResponse);
            // saveManifest also stamps the download time when its write succeeds, which keeps
            // needsDownload from fetching again within a day. A failed save is only logged, and
            // the fresh manifest is still used.
            Logger.log("ProcessLocale", "saving to local storage status: " + result.getValue());

            // Counts from the freshly parsed manifest held in the field, not from the file just
            // written.
            final List<String> locales = getLocaleIds();
            final int numLocales = locales.size();

            if (numLocales == 1) {
                Logger.log("ProcessLocale", "auto-selecting: " + locales.get(0));
                LocalePrefs.setLocaleId(context, locales.get(0));
            }

            listener.onLocalesAvailable(this, numLocales);
        }
    }

    /**
     * True when there is no readable stamp (-1) or the stamp is over a day old. A stamp 36 hours
     * old gives 129,600,000 / 86,400,000 = 1.5 days and downloads, while exactly 24 hours gives
     * 1.0 and keeps the stored copy. A stamp later than now gives a negative difference and also
     * keeps it.
     */
    private boolean needsDownload(final Context aContext) {
        boolean needToDownloadLocale = false;

        // check last locale manifest download
        final long lastDownloadTime = ManifestStore.getLastDownloadTime(aContext);

        if (lastDownloadTime == -1) {
            Logger.log("ProcessLocale", "needToDownloadLocale = " + true);
            needToDownloadLocale = true;
        } else {
            // calculate the time difference
            final long downloadTimeDiffMsec = System.currentTimeMillis() - lastDownloadTime;

            // convert to days
            final double downloadTimeDiffDays = downloadTimeDiffMsec / (1000.0 * 60 * 60 * 24);

            needToDownloadLocale = downloadTimeDiffDays > 1;

            Logger.log("ProcessLocale", "needToDownloadLocale = " + needToDownloadLocale);
        }

        return needToDownloadLocale;
    }

    /**
     * Flattens the manifest field into locale ids in country-then-language order, skipping null
     * countries or languages arrays. Duplicates are kept, so the reported count is the number of
     * language entries. A null manifest gives an empty list and a count of 0.
     */
    private List<String> getLocaleIds() {
        final List<String> localeIds = new ArrayList<>();

        if (manifest != null) {
            final Country[] countries = manifest.getCountries();

            if (countries != null) {
                for (final Country country : countries) {
                    final Language[] languages = country.getLanguages();

                    if (languages != null) {
                        for (final Language lang : languages) {
                            localeIds.add(lang.getLocaleId());
                        }
                    }
                }
            }
        }

        return localeIds;
    }

}
