/*
 * Runs an ffmpeg command line as a child process on a new thread and turns its output into
 * Messages for the caller's Handler. run sends begin, then reads the merged stdout and stderr line
 * by line. From those lines it takes the input duration and the -progress out_time_us values, and
 * it sends a progress message whenever the whole percent changes. It ends with the exit code and
 * the last log lines. The listener object turns these events into Messages.
 */
package com.pridenix.watermark.ffmpeg

import android.os.Handler
import android.util.Log
import com.pridenix.watermark.listener.IHandlerListener

/**
 * Runs an FFmpegUtils command with Debian's ffmpeg on a thread of its own and tells the screen's
 * handler: MSG_BEGIN, MSG_PROGRESS (arg1 percent, arg2 duration in ms), MSG_FINISH (arg1 exit code;
 * sent after a failure too, whose ffmpeg output is logged).
 */
class FFmpegHandler(private val handler: Handler) {

    companion object {
        const val MSG_BEGIN = 9012
        const val MSG_PROGRESS = 1002
        const val MSG_FINISH = 1112
        private const val TAG = "FFmpegHandler"
        private const val FFMPEG = "/usr/bin/ffmpeg"
        /**
         * Example: "Duration: 00:01:30.50" gives (0*3600 + 1*60)*1000 + 30.5*1000 = 90500 ms.
         */
        private val DURATION = Regex("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        /**
         * Matches the key=value lines of -progress output, which are kept out of the log sent with
         * the result.
         */
        private val PROGRESS_LINE = Regex("^\\w+=\\S*$")
    }

    private val listener = object : IHandlerListener {
        override fun onBegin() {
            handler.obtainMessage(MSG_BEGIN).sendToTarget()
        }

        override fun onProgress(progress: Int, duration: Int) {
            handler.obtainMessage(MSG_PROGRESS, progress, duration).sendToTarget()
        }

        override fun onEnd(resultCode: Int, resultMsg: String?) {
            if (resultCode != 0) Log.e(TAG, "ffmpeg exited with $resultCode:\n$resultMsg")
            handler.obtainMessage(MSG_FINISH, resultCode, 0, resultMsg).sendToTarget()
        }
    }

    /**
     * A null or empty command does nothing.
     */
    fun executeFFmpegCmd(commandLine: Array<String>?) {
        if (commandLine == null || commandLine.isEmpty()) return
        Thread { run(commandLine) }.start()
    }

    private fun run(commandLine: Array<String>) {
        listener.onBegin()
        // A "-t" limits the output to that many seconds, less than the input's duration.
        val t = commandLine.indexOf("-t")
        // Example: "-t 10" gives 10000 ms, so progress is measured against 10 s even when the
        // input is longer.
        val limitMs = if (t >= 0 && t + 1 < commandLine.size) (commandLine[t + 1].toDouble() * 1000).toLong() else Long.MAX_VALUE
        try {
            // The leading "ffmpeg" entry is dropped and FFMPEG takes its place; -progress pipe:1
            // writes key=value progress lines to stdout, and -nostats removes the usual stats
            // line.
            val command = listOf(FFMPEG, "-nostdin", "-nostats", "-progress", "pipe:1") + commandLine.drop(1)
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            var durationMs = 0L
            var percent = -1
            val log = ArrayDeque<String>()
            process.inputStream.bufferedReader().forEachLine { line ->
                val duration = DURATION.find(line)
                if (durationMs == 0L && duration != null) {
                    val (h, m, s) = duration.destructured
                    durationMs = minOf(limitMs, ((h.toLong() * 3600 + m.toLong() * 60) * 1000 + s.toDouble() * 1000).toLong())
                }
                val outTimeUs = if (line.startsWith("out_time_us=")) line.substringAfter('=').toLongOrNull() else null
                val done = when {
                    line == "progress=end" -> 100
                    // out_time_us is in microseconds, so percent = us/1000/ms*100 = us/10/ms; e.g.
                    // 30,000,000 us of a 60000 ms duration gives 50.
                    outTimeUs != null && durationMs > 0 -> (outTimeUs / 10 / durationMs).toInt().coerceIn(0, 100)
                    else -> percent
                }
                if (done != percent) {
                    percent = done
                    listener.onProgress(percent, durationMs.toInt())
                }
                if (!PROGRESS_LINE.matches(line)) {
                    log.addLast(line)
                    // Only the last 20 non-progress lines are kept, to go with the exit code in
                    // onEnd.
                    if (log.size > 20) log.removeFirst()
                }
            }
            listener.onEnd(process.waitFor(), log.joinToString("\n"))
        } catch (e: Exception) {
            listener.onEnd(-1, e.toString())
        }
    }
}
