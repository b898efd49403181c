/*
 * Fetches, caches and parses the SDK's JSON configuration and exposes the resulting settings
 * through getters. GetConfigFromServer builds the request URL with FormatConfigURL, downloads the
 * body into memory, writes a copy to the cache file with WriteConfigToCache and then parses it.
 * ReadConfigFromCache, GetDefaultProductionConfiguration and GetDevelopmentConfiguration parse
 * other sources through the same JsonReader constructor. Parsing walks from the root object into
 * the nested SDKConfig object, whose channel sections go to AdFromNode, AnalyticsFromNode and
 * ErrorFromNode, each filling fields of the one instance being built. Once built, an instance is
 * stale when InvalidateConfig has been called or its ValidFor window has passed, as reported by
 * IsConfigStale.
 */
package co.brivalix.sdk;

import android.util.JsonReader;
import android.util.JsonToken;

import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.EventConfig;
import co.brivalix.errorhandling.ErrorConfig;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.localstore.BrivalixDirectory;
import co.brivalix.vast.XMLUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for parsing and representing the SDK config.
 */
public class SDKConfig {

    /**
     * Exception type for signaling that the SDK could not parse the configuration
     * returned from the SDK config endpoint
     */
    public static class SDKConfigException extends SDKException {
        private static final long serialVersionUID = 971933398990536612L;

        public SDKConfigException(String description) {
            super(description);
        }

        public SDKConfigException(String description, Throwable inner)
        {
            super(description, inner);
        }
    }

    /**
     * Exception type to signify that the SDK config endpoint rejected the app id
     */
    public static class InvalidAppIDException extends SDKException {
        private static final long serialVersionUID = 1074258342556685090L;

        public InvalidAppIDException(String description) {
            super(description);
        }

        public InvalidAppIDException(String description, Throwable inner) {
            super(description, inner);
        }
    }

    /**
     * Cache file name, joined directly onto the SDK directory path with no separator added, so the
     * path from BrivalixDirectory.GetDirectoryPath has to end with one; WriteConfigToCache and
     * ReadConfigFromCache build the same path.
     */
    private static final String CACHE_FILE_NAME = "configcache";

    /**
     * Filled as base, app id and version with nothing between the first two, so the base has to
     * end with a slash: base "X/" and app id "abc" give "X/abc?version=" followed by
     * BrivalixSDK.SDK_VERSION.
     */
    private static final String CONFIG_URL_FORMAT = "%s%s?version=%s";
    private static final String CONFIG_SERVER_URL = "https://config.adsdk.example/analytics/config/";

    private static final String UNUSED_PLACEHOLDER_D = "";
    private static final String UNUSED_PLACEHOLDER_E = "";
    private static final String UNUSED_PLACEHOLDER_F = "";
    private static final String UNUSED_PLACEHOLDER_G = "";
    /**
     * Service endpoints; the no-argument constructor sets them to empty strings, while the JSON
     * constructor leaves any whose section or URL key is absent as null, so callers see "" or null
     * depending on how the config was built.
     */
    private String adServerUrl;
    private String analyticsServerUrl;
    private String errorServerUrl;
    private String resourceServerUrl;
    /**
     * Per-name settings keyed by the Name of each entry in the Events and Errors arrays; a later
     * entry with the same name replaces the earlier one.
     */
    private HashMap<String, EventConfig> eventConfigs;
    private HashMap<String, ErrorConfig> errorConfigs;

    private boolean sendAdAnalyticsEvents;

    private int maxWrapperDepth;

    /**
     * True from construction; only InvalidateConfig changes it.
     */
    private boolean configValid = true;

    private boolean useEncryption;
    private boolean useCompression = true;
    private boolean useNotificationAnalytics;
    /**
     * Set from ValidFor when parsed; stays null when the config has no ValidFor key, in which case
     * IsConfigStale never reports the config stale by time. Being public, callers can also move it
     * directly.
     */
    public Date expiryDate;

    private String sceneFileUrl;

    /**
     * Ad-channel tuning values whose defaults hold whenever AdChannel omits the matching key; a
     * key that is present overrides the default, e.g. "AdViewThreshold": 0.5 makes
     * GetAdViewThreshold return 0.5.
     */
    private float adViewThreshold = 0.75F;

    private float maxBufferingTime = 10;

    /**
     * Byte counts: 256 * 1024 = 262144 and 50 * 1024 * 1024 = 52428800; overriding values are read
     * with nextInt, so they have to fit in an int.
     */
    private int videoEndPrebufferSize = 256 * 1024; // 256 KB

    private int adVideoCacheMaxSize = 50 * 1024 * 1024; // 50 MB

    private boolean adVideoCacheEnabled = true;

    private int bufferingPreloadThreshold = 25;
    /**
     * Null unless the config carries EndcardGazeJS.
     */
    private String gazeJsOverride = null;

    /**
     * Builds the config returned by GetEmptyConfig: empty URLs and maps, no expiry and no scene
     * URL. With empty maps, IsEventEnabled returns true for every event and
     * GetDataBlobsToSendWithEvent returns null.
     */
    private SDKConfig()
    {
        adServerUrl = "";
        analyticsServerUrl = "";
        errorServerUrl = "";
        resourceServerUrl = "";
        eventConfigs = new HashMap<>();
        errorConfigs = new HashMap<>();
    }

    /**
     * Expects the reader at the start of a JSON object; only its SDKConfig member is descended
     * into and other members at that level are skipped, so a root without SDKConfig yields a
     * config holding only field defaults. Only IOExceptions from the reader are wrapped as
     * SDKConfigException; anything else it throws passes through unchanged. Because the
     * constructor throws, no partly filled instance reaches the caller.
     */
    private SDKConfig(JsonReader reader) throws SDKConfigException{

        eventConfigs = new HashMap<>();
        errorConfigs = new HashMap<>();

        try
        {
            reader.beginObject();
            while(reader.hasNext())
            {
                switch(reader.nextName()){
                    case "SDKConfig":
                        ReadNestedNode(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }catch(IOException e)
        {
            throw new SDKConfigException("Could not parse root config", e);
        }
    }

    /**
     * Reads the AdChannel object into the ad fields; absent keys keep their field defaults and
     * unknown keys are skipped. JsonReader's nextInt also parses a quoted number, so
     * "MaxWrapperDepth": "6" in the bundled configs yields 6.
     */
    private void AdFromNode(JsonReader reader) throws SDKConfigException{

        try {
            reader.beginObject();
            while(reader.hasNext())
            {
                switch(reader.nextName()){
                    case "URL":
                        adServerUrl = reader.nextString();
                        break;
                    case "SendAdAnalyticsEvents":
                        sendAdAnalyticsEvents = reader.nextBoolean();
                        break;
                    case "MaxWrapperDepth":
                        maxWrapperDepth = reader.nextInt();
                        break;
                    case "AdViewThreshold":
                        adViewThreshold = (float)reader.nextDouble();
                        break;
                    case "MaxBufferingTime":
                        maxBufferingTime = (float)reader.nextDouble();
                        break;
                    case "AdPreloadThreshold":
                        bufferingPreloadThreshold = reader.nextInt();
                        break;
                    case "VideoEndPrebufferSize":
                        videoEndPrebufferSize = reader.nextInt();
                        break;
                    case "AdVideoCacheMaxSize":
                        adVideoCacheMaxSize = reader.nextInt();
                        break;
                    case "AdVideoCacheEnabled":
                        adVideoCacheEnabled = reader.nextBoolean();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }catch(IOException e)
        {
            throw new SDKConfigException("Could not parse ad section", e);
        }
    }

    /**
     * Reads the AnalyticsChannel object: the endpoint URL, the NotificationAnalytics flag and the
     * Events array, whose entries go into eventConfigs through ReadEventNodes.
     */
    private void AnalyticsFromNode(JsonReader reader) throws SDKConfigException{
        try {
            reader.beginObject();
            while(reader.hasNext())
            {
                switch(reader.nextName()){
                    case "URL":
                        // String.replace removes every occurrence of that exact text, so a URL
                        // ending in "sdk?ic=1&ie=0" becomes one ending in "sdk", while the same
                        // flags in another order or with other values stay in place.
                        analyticsServerUrl = reader.nextString();
                        // strip the query flags from the analytics endpoint
                        analyticsServerUrl = analyticsServerUrl.replace("?ic=1&ie=0", "");
                        break;
                    case "NotificationAnalytics":
                        useNotificationAnalytics = reader.nextBoolean();
                        break;
                    case "Events":
                        if(reader.peek() != JsonToken.NULL)
                            ReadEventNodes(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }catch(IOException e)
        {
            throw new SDKConfigException("Could not parse analytics section", e);
        }
    }

    /**
     * Reads the ErrorChannel object: the error endpoint URL and the Errors array, which
     * ReadErrorNodes turns into errorConfigs entries.
     */
    private void ErrorFromNode(JsonReader reader) throws SDKConfigException{
        try {
            reader.beginObject();
            while(reader.hasNext())
            {
                switch(reader.nextName()){
                    case "URL":
                        errorServerUrl = reader.nextString();
                        break;
                    case "Errors":
                        if(reader.peek() != JsonToken.NULL)
                            ReadErrorNodes(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }catch(IOException e)
        {
            throw new SDKConfigException("Could not parse error config", e);
        }
    }

    /**
     * Builds the config request URL from the override base when one is found, otherwise from
     * CONFIG_SERVER_URL. The override line is used verbatim, with no trimming or checks, so stray
     * spaces or a missing trailing slash end up in the URL.
     */
    private static String FormatConfigURL(String appId) {

        // Only the first line of sdkconfig.cfg in the SDK directory is used, as the server base.
        // If the file is missing, empty or reading it fails, the default server is used.
        File configFile = new File(BrivalixDirectory.GetDirectoryPath() + "sdkconfig.cfg");

        BrivalixSDK.Log.v("Checking for cfg at:" + configFile.getAbsolutePath());

        if (configFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(configFile.getAbsolutePath()));
                String configOverride = br.readLine();

                BrivalixSDK.Log.w("Using config server override:" + configOverride);

                // readLine returns null for an empty file, which falls through to the default URL;
                // returning here still runs the finally block, so the reader is closed on both
                // paths.
                if (configOverride != null)
                    return String.format(CONFIG_URL_FORMAT, configOverride, appId, BrivalixSDK.SDK_VERSION);

            } catch (FileNotFoundException e) {
                //do nothing
            } catch (IOException e) {
                //do nothing
            } finally {
                // Close failures are ignored because the URL has already been decided by this
                // point.
                try {
                    if (br != null)
                        br.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }

        return String.format(CONFIG_URL_FORMAT, CONFIG_SERVER_URL, appId, BrivalixSDK.SDK_VERSION);
    }

    /**
     * Downloads the config for appId, caches the raw bytes, then parses them. A 412 response
     * becomes InvalidAppIDException; network and I/O failures, including a MalformedURLException
     * from a bad override line, are wrapped in SDKException.
     */
    public static SDKConfig GetConfigFromServer(String appId) throws SDKException {

        try {

            URL config_url = new URL(FormatConfigURL(appId));
            HttpURLConnection connection = (HttpURLConnection) config_url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // Checked before getInputStream because HttpURLConnection throws from that call on an
            // error status, which would hide the 412 behind a generic I/O failure.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_PRECON_FAILED)
                throw new InvalidAppIDException("Invalid app id");

            InputStream config = connection.getInputStream();
            // The whole body is held in memory so it can be read twice: once to write the cache
            // and once to parse.
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            Utilities.CopyStream(config, outs);
            ByteArrayInputStream configCopy = new ByteArrayInputStream(outs.toByteArray());
            // The cache is written before parsing, so a body that later fails to parse still
            // replaces the previous cache file. Any Throwable from the write is only printed, so
            // caching problems never stop the fetch.
            try
            {
                WriteConfigToCache(configCopy);
            } catch(Throwable e) {
                e.printStackTrace();
            }

            // WriteConfigToCache drains the stream; reset moves a ByteArrayInputStream back to its
            // mark, which is position 0 here since none was set, so the parser sees the full body.
            configCopy.reset();
            InputStream bufferedConfig = new BufferedInputStream(configCopy);
            // The body is decoded explicitly as UTF-8.
            JsonReader reader = new JsonReader(new InputStreamReader(bufferedConfig, "UTF-8"));
            return new SDKConfig(reader);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new SDKException("Could not download SDK configuration", e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SDKException("Could not download SDK configuration", e);
        }
    }

    /**
     * Parses a bundled JSON text through the same constructor as a downloaded config, so the same
     * rules apply: ValidFor starts the expiry window at the time of this call, LogLevelOverride 0
     * is applied to the publisher log level as a side effect, and the analytics URL loses its
     * ?ic=1&ie=0 suffix.
     */
    public static SDKConfig GetDefaultProductionConfiguration() throws SDKConfigException{

        String config = "{\n" +
                "  \"SDKConfig\": {\n" +
                "    \"AdChannel\": {\n" +
                "      \"URL\": \"http://prod-asfe.adsdk.example/service/request-vast.php\",\n" +
                "      \"MaxWrapperDepth\": \"6\",\n" +
                "      \"SendAdAnalyticsEvents\": true\n" +
                "    },\n" +
                "    \"Use Encryption\": \"False\",\n" +
                "    \"Use Compression\": \"True\",\n" +
                "    \"LogLevelOverride\": 0,\n" +
                "    \"AnalyticsChannel\": {\n" +
                "      \"URL\": \"https://prod-receiver.adsdk.example/analytics/signal/sdk?ic=1&ie=0\",\n" +
                "      \"Events\": [\n" +
                "        {\n" +
                "          \"Data Blobs\": [],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"AdView\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"AdViewFinished\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"ComfortData\",\n" +
                "            \"Device\",\n" +
                "            \"PerformanceData\",\n" +
                "            \"GameState\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"ComfortWidget\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"ComfortData\",\n" +
                "            \"HMDRemoval\",\n" +
                "            \"PerformanceData\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"HMDRemoval\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"Device\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"SessionStart\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"SessionData\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"SessionEnd\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"AdEventData\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"AdEvent\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"ErrorEventData\",\n" +
                "            \"GameState\",\n" +
                "            \"Device\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"Error\"\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    \"ValidFor\": \"00:15:00\",\n" +
                "    \"ErrorChannel\": {\n" +
                "      \"URL\": \"error.adsdk.example\",\n" +
                "      \"Errors\": [\n" +
                "        {\n" +
                "          \"Log Odds\": \"0.2\",\n" +
                "          \"Log Remote\": \"True\",\n" +
                "          \"Data Blobs\": [\n" +
                "            \"Blob W\"\n" +
                "          ],\n" +
                "          \"Name\": \"Error A\",\n" +
                "          \"Log Local\": \"False\"\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    \"SceneURL\": \"http://test.adsdk.example/test_export.isf\"\n" +
                "  }\n" +
                "}";


        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))));
        return new SDKConfig(reader);
    }

    /**
     * Builds a config from a second bundled JSON text, parsed the same way as
     * GetDefaultProductionConfiguration and with the same side effects on the log level and
     * expiry.
     */
    public static SDKConfig GetDevelopmentConfiguration() throws SDKConfigException{

        String config = "{\n" +
                "  \"SDKConfig\": {\n" +
                "    \"AdChannel\": {\n" +
                "      \"URL\": \"http://prod-asfe.adsdk.example/service/request-vast.php\",\n" +
                "      \"MaxWrapperDepth\": \"6\",\n" +
                "      \"SendAdAnalyticsEvents\": true\n" +
                "    },\n" +
                "    \"Use Encryption\": \"False\",\n" +
                "    \"Use Compression\": \"True\",\n" +
                "    \"LogLevelOverride\": 0,\n" +
                "    \"AnalyticsChannel\": {\n" +
                "      \"URL\": \"https://prod-receiver.adsdk.example/analytics/signal/sdk?ic=1&ie=0\",\n" +
                "      \"Events\": [\n" +
                "        {\n" +
                "          \"Data Blobs\": [],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"AdView\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"AdViewFinished\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"ComfortData\",\n" +
                "            \"Device\",\n" +
                "            \"PerformanceData\",\n" +
                "            \"GameState\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"ComfortWidget\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"ComfortData\",\n" +
                "            \"HMDRemoval\",\n" +
                "            \"PerformanceData\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"HMDRemoval\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"Device\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"SessionStart\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"SessionData\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"SessionEnd\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"AdEventData\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"AdEvent\"\n" +
                "        },\n" +
                "        {\n" +
                "          \"Data Blobs\": [\n" +
                "            \"ErrorEventData\",\n" +
                "            \"GameState\",\n" +
                "            \"Device\"\n" +
                "          ],\n" +
                "          \"Enabled\": \"True\",\n" +
                "          \"Name\": \"Error\"\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    \"ValidFor\": \"00:15:00\",\n" +
                "    \"ErrorChannel\": {\n" +
                "      \"URL\": \"error.adsdk.example\",\n" +
                "      \"Errors\": [\n" +
                "        {\n" +
                "          \"Log Odds\": \"0.2\",\n" +
                "          \"Log Remote\": \"True\",\n" +
                "          \"Data Blobs\": [\n" +
                "            \"Blob W\"\n" +
                "          ],\n" +
                "          \"Name\": \"Error A\",\n" +
                "          \"Log Local\": \"False\"\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    \"SceneURL\": \"http://test.adsdk.example/test_export.isf\"\n" +
                "  }\n" +
                "}";


        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))));
        return new SDKConfig(reader);
    }

    /**
     * Cannot fail and touches neither files nor network; see the no-argument constructor for what
     * the result holds.
     */
    public static SDKConfig GetEmptyConfig() {
        return new SDKConfig();
    }

    /**
     * Returns null when the cache file is missing, cannot be opened, or does not parse as a
     * config; a parse failure is only logged. The expiry is recomputed from ValidFor at read time,
     * so a cached config gets a fresh validity window each time it is loaded rather than keeping
     * the one it had when fetched.
     */
    public static SDKConfig ReadConfigFromCache(){
        SDKConfig config = null;

        File cacheFile = new File(BrivalixDirectory.GetDirectoryPath() + CACHE_FILE_NAME);

        if(cacheFile.exists()) {
            InputStream inputStream = null;
            JsonReader reader = null;
            try
            {
                inputStream = new FileInputStream(cacheFile.getAbsolutePath());
                reader = new JsonReader(new InputStreamReader(inputStream));
            }catch(FileNotFoundException e){
                // Covers the file vanishing between the exists check and the open.
                return null;
            }

            try
            {
                config = new SDKConfig(reader);
            }catch(SDKConfigException e)
            {
                BrivalixSDK.Log.i("Failed to parse cached SDK config");
            }finally
            {
                // Closing the JsonReader also closes the wrapped file stream; close errors are
                // ignored because the result is already decided.
                try { reader.close(); } catch (IOException e) { }
            }
        }
        return config;
    }

    /**
     * Each new ErrorConfig(reader) has to consume exactly one array element, since the loop checks
     * hasNext and builds the next one straight after it; otherwise the loop and endArray fall out
     * of step with the JSON.
     */
    private void ReadErrorNodes(JsonReader reader) throws SDKConfigException{
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                ErrorConfig config = new ErrorConfig(reader);
                errorConfigs.put(config.name, config);
            }
            reader.endArray();
        }catch(IOException e)
        {
            throw new SDKConfigException("Could not parse analytics section", e);
        }
    }

    /**
     * Same pattern as ReadErrorNodes for the Events array, filling the map that IsEventEnabled and
     * GetDataBlobsToSendWithEvent look up by event type.
     */
    private void ReadEventNodes(JsonReader reader) throws SDKConfigException {
        try {
            reader.beginArray();
            while(reader.hasNext()){
                EventConfig config = new EventConfig(reader);
                eventConfigs.put(config.name, config);
            }
            reader.endArray();
        }catch(IOException e)
        {
            throw new SDKConfigException("Could not parse analytics section", e);
        }
    }

    /**
     * Reads the SDKConfig object, handling top-level settings itself and handing the three channel
     * objects to their readers; keys without a case are skipped whole, nested contents included.
     */
    private void ReadNestedNode(JsonReader reader) throws SDKConfigException{
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "ValidFor":
                        // The window starts when this line runs, not when the server produced the
                        // config: if the helper turns a ValidFor of one hour into 3600000 ms,
                        // parsing at time T gives an expiry of T + 3600000.
                        long validForMillis = XMLUtilities.MillisecondsFromHMSmS(reader.nextString());
                        expiryDate = new Date(validForMillis + System.currentTimeMillis());
                        break;
                    case "SceneURL":
                        sceneFileUrl = reader.nextString();
                        break;
                    case "EndcardGazeJS":
                        gazeJsOverride = reader.nextString();
                        break;
                    case "LogLevelOverride":
                        int logLevel = reader.nextInt();
                        // Parsing changes the global publisher log level as a side effect, for
                        // cached and bundled configs as well as downloaded ones, and the change
                        // stays even if a later key makes parsing fail.
                        BrivalixSDK.Log.SetPublisherLogLevel(logLevel);
                        break;
                    case "AdChannel":
                        AdFromNode(reader);
                        break;
                    case "AnalyticsChannel":
                        AnalyticsFromNode(reader);
                        break;
                    case "ErrorChannel":
                        ErrorFromNode(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }catch(IOException e)
        {
            throw new SDKConfigException("Could not parse root config", e);
        }
    }

    /**
     * Replaces the cache file with the full contents of config, leaving the stream at its end.
     * Every failure is logged at info level and swallowed, so callers get no signal; a write that
     * fails midway can leave a truncated file behind.
     */
    private static void WriteConfigToCache(InputStream config) {

        File configCache = new File(BrivalixDirectory.GetDirectoryPath() + CACHE_FILE_NAME);

        if (configCache.exists())
            configCache.delete();

        try {
            // A failure here is not final: the FileOutputStream below creates the file itself if
            // it does not exist.
            configCache.createNewFile();
        }catch(IOException e) {
            BrivalixSDK.Log.i("Failed to create new file for SDK config cache");
        }

        FileOutputStream cacheWriter = null;

        try {
            cacheWriter = new FileOutputStream(configCache);
            byte[] buffer = new byte[512];
            int readCount = 0;
            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the bytes actually read, e.g. a 1200-byte body is written as 512, 512 and 176.
            while ((readCount = config.read(buffer, 0, buffer.length)) > 0) {
                cacheWriter.write(buffer, 0, readCount);
            }
        }catch(IOException e) {
            BrivalixSDK.Log.i("Failed to write SDK config cache to file");
        }finally {
            if(cacheWriter != null)
                try {
                    cacheWriter.close();
                }catch(IOException e){
                    BrivalixSDK.Log.i("Failed to close SDK config cache file");
                }
        }
    }

    public String GetAdServerUrl(){
        return adServerUrl;
    }

    public boolean GetAdVideoCacheEnabled() { return adVideoCacheEnabled; }

    public int GetAdVideoCacheMaxSize() { return adVideoCacheMaxSize; }

    public float GetAdViewThreshold() { return adViewThreshold; }

    public String GetAnalyticsServerUrl(){
        return analyticsServerUrl;
    }

    public int GetBufferingPreloadThreshold() { return bufferingPreloadThreshold; }

    /**
     * Returns null, not an empty list, for an event type with no entry in the config, and
     * otherwise the EventConfig's own list object, so changes made by the caller are seen by later
     * calls.
     */
    public List<String> GetDataBlobsToSendWithEvent(AnalyticsEvent event){
        EventConfig config = eventConfigs.get(event.type);
        if(config == null)
            return null;

        return config.dataBlobNames;
    }

    /**
     * Returns the internal map itself, so callers that modify it change this config.
     */
    public Map<String, ErrorConfig> GetErrorConfig(){
        return errorConfigs;
    }

    public String GetErrorServerUrl(){
        return errorServerUrl;
    }

    public String GetGazeJSOverride() {
        return gazeJsOverride;
    }

    public float GetMaxBufferingTime() { return maxBufferingTime; }

    public int GetMaxWrapperDepth() {
        return maxWrapperDepth;
    }

    public String GetResourceServerUrl() {
        return resourceServerUrl;
    }

    public String GetSceneFileUrl() {
        return sceneFileUrl;
    }

    public boolean GetSendAdAnalyticsEvents() { return sendAdAnalyticsEvents; }

    public boolean GetUseCompression() { return useCompression; }

    public boolean GetUseEncryption(){
        return useEncryption;
    }

    public boolean GetUseNotificationAnalytics(){
        return useNotificationAnalytics;
    }

    public int GetVideoEndPrebufferSize() { return videoEndPrebufferSize; }

    /**
     * Forces IsConfigStale to return true from now on, even before expiryDate and even for a
     * config with no expiry; a new instance has to be fetched or loaded to get a config that is
     * not stale.
     */
    public void InvalidateConfig() {
        configValid = false;
    }

    /**
     * Invalidation takes precedence over the expiry time, and nothing in this class sets
     * configValid back to true. Otherwise the config is stale only once the current time is
     * strictly past expiryDate; a config without one never expires.
     */
    public boolean IsConfigStale(){
        if(configValid == false){
            return true;
        }

        Date currentDate = new Date(System.currentTimeMillis());

        return expiryDate != null && currentDate.after(expiryDate);
    }

    /**
     * Events the config does not list count as enabled, whereas GetDataBlobsToSendWithEvent
     * returns null for them, so an empty config enables every event and reports null blobs for
     * each.
     */
    public boolean IsEventEnabled(AnalyticsEvent event){
        EventConfig config = eventConfigs.get(event.type);

        if(config == null)
            return true;

        return config.enabled;
    }
}
