package com.solrovia.playfi.sdk.iheartradio;

/**
 * <p>Holds the stages and end reasons used when reporting streams.</p>
 */
public class StreamReporting {

    // *********************************************************************************************
    // region Nested types

    protected enum ReportStage {
        /**
         * This enum is protected, so only this package and subclasses can name these stages or the
         * end reasons nested inside.
         */
        REPORT_STREAM_ONE,
        REPORT_STREAM_TWO,
        REPORT_STREAM_DONE;

        /**
         * Because it is nested in ReportStage, callers refer to it as
         * StreamReporting.ReportStage.StreamEndReason.
         */
        public enum StreamEndReason {
            STREAM_COMPLETED,
            STREAM_SKIPPED,
            STREAM_STOPPED,
            STREAM_STATION_CHANGED,
            APP_CLOSED
        }
    }
    // endregion
    // *********************************************************************************************

}
