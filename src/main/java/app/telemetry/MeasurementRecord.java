/*
 * Holds one media measurement as public mutable fields that callers read and write directly. Both
 * constructors first read the SDK core settings field, then give every field a starting value:
 * numbers and strings get -16384 (strings as the text "-16384"), and statusCode and resultCode get
 * the NOT_PERFORMED result code. The four-argument constructor then sets its arguments and
 * overwrites nine fields a second time with -32768, so the two constructors leave different
 * starting values.
 */
package app.telemetry;

public class MeasurementRecord {
        public double downloadTime;
        public double startTime;
        public double endTime;
        public double loadTime;

        public double bufferTime;
        public double stallTime;

        public int width;
        public int height;
        public int bitrate;
        public int frameRate;
        public int fps;
        public int duration;
        public int index;

        public String errorMessage;
        public String mediaType;
        public String userAgent;
        public String url;

        public int statusCode;
        public int resultCode;
        public int retries;
        public int tries;
        public int errorCount;
        public int attempts;

        /**
         * Fields not overwritten later in this constructor keep the -16384 starting values from
         * the block below. For example, new MeasurementRecord(1280, 720, 500, null) ends with
         * width 1280, errorMessage null, startTime -32768 and tries -16384.
         */
        public MeasurementRecord(int width, int height, int bitrate, String errorMessage) {
            // reading the field loads the SDK core class
            com.tutelatechnologies.sdk.framework.SdkSettings settings = com.tutelatechnologies.sdk.framework.SdkCore.settings;
            this.downloadTime = -16384;
            this.startTime = -16384;
            this.endTime = -16384;
            this.loadTime = -16384;
            this.bufferTime = -16384;
            this.stallTime = -16384;
            this.width = -16384;
            this.height = -16384;
            this.bitrate = -16384;
            this.frameRate = -16384;
            this.duration = -16384;
            // resultCode and statusCode take their start value from the result enum rather than
            // from the -16384 placeholder used for every other int.
            this.resultCode = com.tutelatechnologies.sdk.framework.TestResult.NOT_PERFORMED.getCode();
            this.url = "-16384";
            this.userAgent = "-16384";
            this.errorMessage = "-16384";
            this.statusCode = com.tutelatechnologies.sdk.framework.TestResult.NOT_PERFORMED.getCode();
            this.tries = -16384;
            this.retries = -16384;
            this.errorCount = -16384;
            this.fps = -16384;
            this.attempts = -16384;
            this.mediaType = "-16384";
            this.index = -16384;

            // The arguments are stored without checks, so a null errorMessage replaces the
            // "-16384" text with null.
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.errorMessage = errorMessage;

            // This second pass over the six timing fields, frameRate, duration and userAgent sets
            // them to -32768, which differs from the -16384 the no-argument constructor leaves
            // there.
            this.downloadTime = -32768;
            this.startTime = -32768;
            this.endTime = -32768;
            this.loadTime = -32768;
            this.bufferTime = -32768;
            this.stallTime = -32768;
            this.frameRate = -32768;
            this.duration = -32768;
            this.userAgent = "-32768";
        }

        /**
         * Applies only the first, -16384 pass, so a record built here keeps -16384 in every number
         * and string field, including the four the other constructor takes as arguments.
         */
        public MeasurementRecord() {
            // reading the field loads the SDK core class
            com.tutelatechnologies.sdk.framework.SdkSettings settings = com.tutelatechnologies.sdk.framework.SdkCore.settings;
            this.downloadTime = -16384;
            this.startTime = -16384;
            this.endTime = -16384;
            this.loadTime = -16384;
            this.bufferTime = -16384;
            this.stallTime = -16384;
            this.width = -16384;
            this.height = -16384;
            this.bitrate = -16384;
            this.frameRate = -16384;
            this.duration = -16384;
            this.resultCode = com.tutelatechnologies.sdk.framework.TestResult.NOT_PERFORMED.getCode();
            this.url = "-16384";
            this.userAgent = "-16384";
            this.errorMessage = "-16384";
            this.statusCode = com.tutelatechnologies.sdk.framework.TestResult.NOT_PERFORMED.getCode();
            this.tries = -16384;
            this.retries = -16384;
            this.errorCount = -16384;
            this.fps = -16384;
            this.attempts = -16384;
            this.mediaType = "-16384";
            this.index = -16384;
        }
    }
