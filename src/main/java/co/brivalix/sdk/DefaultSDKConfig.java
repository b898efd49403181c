/*
 * Holds a built-in SDK configuration as one JSON string. It gives ad-channel settings, flags for
 * encryption, compression and a log-level override, and an analytics channel that lists which
 * events are enabled and which data blobs each event carries. It also gives a validity period, an
 * error channel and a scene URL.
 */
package co.brivalix.sdk;

public class DefaultSDKConfig {
	/**
	 * The values mix types: MaxWrapperDepth and the Enabled, Use Encryption and Use Compression
	 * flags are strings, while SendAdAnalyticsEvents is a JSON boolean and LogLevelOverride is a
	 * number. All eight analytics events are enabled, and blob lists differ in length; for
	 * example, ComfortWidget carries four blobs and SessionStart carries one. ValidFor is a
	 * colon-separated time string. The error channel lists one rule, whose Log Odds value is the
	 * string 0.2.
	 */
	public static final String DEFAULT_CONFIG_JSON = "{\n" +
			"  \"SDKConfig\": {\n" +
			"    \"AdChannel\": {\n" +
			"      \"URL\": \"http://adserver.vendor.example/service/request-vast.php\",\n" +
			"      \"MaxWrapperDepth\": \"6\",\n" +
			"      \"SendAdAnalyticsEvents\": true\n" +
			"    },\n" +
			"    \"Use Encryption\": \"False\",\n" +
			"    \"Use Compression\": \"True\",\n" +
			"    \"LogLevelOverride\": 0,\n" +
			"    \"AnalyticsChannel\": {\n" +
			"      \"URL\": \"https://analytics.vendor.example/analytics/signal/vendor?ic=1&ie=0\",\n" +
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
			"      \"URL\": \"error.vendor.example\",\n" +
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
			"    \"SceneURL\": \"http://test.vendor.example/test_export.isf\"\n" +
			"  }\n" +
			"}";
}
