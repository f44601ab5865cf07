/*
 * Feeds a BenchmarkRecorder three frames, one without stage timings, and three memory readings,
 * then checks the report's counts, rate, quantiles and the quoted CSV row.
 */
package io.daltadex.sdk.core.bench

import io.daltadex.sdk.core.pipeline.StageTimings
import io.daltadex.sdk.recognizer.Accelerator
import io.daltadex.sdk.recognizer.DeviceBenchmark
import io.daltadex.sdk.recognizer.PerformanceProfile
import org.junit.Assert.assertEquals
import org.junit.Test

class BenchmarkRecorderTest {
    @Test
    fun reportsQuantilesAndCsvRow() {
        val recorder = BenchmarkRecorder()
        recorder.onFrame(1000, 10.0, StageTimings(1.0, 2.0, 3.0, 4.0, rawBoxes = 1, recognizerRuns = 1))
        recorder.onFrame(1500, 20.0, null)
        recorder.onFrame(2000, 30.0, StageTimings(2.0, 4.0, 6.0, 8.0, rawBoxes = 3, recognizerRuns = 4))
        recorder.onMemory(100)
        recorder.onMemory(150)
        recorder.onMemory(120)
        val meta = RunMeta(
            device = "Pixel, 7",
            os = "14",
            sdkVersion = "0.0.1-SNAPSHOT",
            modelVersion = "2025.01.3",
            benchmark = DeviceBenchmark(PerformanceProfile.MID, 12.34, 56.78, 20, Accelerator.CPU, false),
            scenario = "shelf \"A\"",
        )
        val report = recorder.report(meta)
        assertEquals(3, report.frames)
        // Frames at 1000, 1500 and 2000 give two intervals over one second, so 2.0 fps.
        assertEquals(2.0, report.fps, 1e-9)
        // Totals 10, 20 and 30 give 20 and 30 as the two quantiles.
        assertEquals(Quantiles(20.0, 30.0), report.total)
        // The detector is the second StageTimings value; only the two timed frames count, giving
        // 2.0 and 4.0.
        assertEquals(Quantiles(2.0, 4.0), report.detector)
        assertEquals(3.0, report.boxesP95, 1e-9)
        // Fields holding a comma or quote are quoted with inner quotes doubled, 56.78 prints as
        // 56.8, and memory shows 150, the largest reading.
        assertEquals(
            "\"Pixel, 7\",14,0.0.1-SNAPSHOT,2025.01.3,\"shelf \"\"A\"\"\",MID,CPU,56.8,3,2.0," +
                "20.0,30.0,1.0,2.0,2.0,4.0,3.0,6.0,4.0,8.0,3.0,150",
            report.csvRow(),
        )
    }
}
