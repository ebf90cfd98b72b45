package com.pridenix.watermark.ffmpeg

/**
 * ffmpeg command lines, run by FFmpegHandler. Each starts with "ffmpeg" and overwrites its target.
 */
object FFmpegUtils {
    private const val FFPROBE = "/usr/bin/ffprobe"

    /**
     * mp4, avi, mkv and mov with their default codecs; 3gp's defaults (h263 and amr) don't take
     * every size, so it gets H.264 and AAC.
     */
    @JvmStatic
    fun transformVideo(srcFile: String, targetFile: String, format: String): Array<String> {
        return if (format == "3gp") {
            arrayOf("ffmpeg", "-y", "-i", srcFile, "-c:v", "libx264", "-c:a", "aac", targetFile)
        } else {
            arrayOf("ffmpeg", "-y", "-i", srcFile, targetFile)
        }
    }

    /**
     * Blurs the region (video pixels) out of every frame.
     */
    @JvmStatic
    fun removeWaterMark(srcFile: String, x: Int, y: Int, width: Int, height: Int, targetFile: String): Array<String> {
        return arrayOf("ffmpeg", "-y", "-i", srcFile, "-vf", delogo(srcFile, x, y, width, height), targetFile)
    }

    @JvmStatic
    fun removeImgWaterMark(srcFile: String, x: Int, y: Int, width: Int, height: Int, targetFile: String): Array<String> {
        return arrayOf("ffmpeg", "-y", "-i", srcFile, "-vf", delogo(srcFile, x, y, width, height),
                "-frames:v", "1", targetFile)
    }

    /**
     * Crops width x height at x,y (video pixels), kept inside the frame and even-sized for H.264.
     */
    @JvmStatic
    fun clipVideo(srcFile: String, width: Int, height: Int, x: Int, y: Int, targetFile: String): Array<String> {
        var crop = "crop=$width:$height:$x:$y"
        val size = frameSize(srcFile)
        if (size != null) {
            val w = minOf(width, size[0]) / 2 * 2
            val h = minOf(height, size[1]) / 2 * 2
            crop = "crop=$w:$h:${x.coerceIn(0, size[0] - w)}:${y.coerceIn(0, size[1] - h)}"
        }
        return arrayOf("ffmpeg", "-y", "-i", srcFile, "-vf", crop, targetFile)
    }

    /**
     * durationSec seconds from startSec, re-encoded so the cut starts exactly there.
     */
    @JvmStatic
    fun cutVideo(srcFile: String, startSec: Int, durationSec: Int, targetFile: String): Array<String> {
        return arrayOf("ffmpeg", "-y", "-ss", startSec.toString(), "-t", durationSec.toString(),
                "-i", srcFile, targetFile)
    }

    @JvmStatic
    fun filpVideo(srcFile: String, targetFile: String, isVertical: Boolean): Array<String> {
        return arrayOf("ffmpeg", "-y", "-i", srcFile, "-vf", if (isVertical) "vflip" else "hflip", targetFile)
    }

    /**
     * Picture and sound at speed (atempo takes 0.5 to 100); onlyVideo drops the sound.
     */
    @JvmStatic
    fun changeSpeed(srcFile: String, targetFile: String, speed: Float, onlyVideo: Boolean): Array<String> {
        val audio = if (onlyVideo) arrayOf("-an") else arrayOf("-af", "atempo=$speed")
        return arrayOf("ffmpeg", "-y", "-i", srcFile, "-vf", "setpts=PTS/$speed") + audio + targetFile
    }

    /**
     * delogo needs the region 1 px inside every edge; the crop frame can touch the edges.
     */
    private fun delogo(srcFile: String, x: Int, y: Int, width: Int, height: Int): String {
        val size = frameSize(srcFile) ?: return "delogo=x=$x:y=$y:w=$width:h=$height"
        val left = x.coerceIn(1, size[0] - 2)
        val top = y.coerceIn(1, size[1] - 2)
        return "delogo=x=$left:y=$top:w=${width.coerceIn(1, size[0] - 1 - left)}:h=${height.coerceIn(1, size[1] - 1 - top)}"
    }

    /**
     * Width and height of the first video stream (or image), from ffprobe; null if it can't tell.
     */
    private fun frameSize(path: String): IntArray? {
        return try {
            val process = ProcessBuilder(FFPROBE, "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height", "-of", "csv=p=0", path).start()
            val out = process.inputStream.bufferedReader().readText().trim()
            process.waitFor()
            val size = out.lines().first().split(",").map { it.trim().toInt() }
            intArrayOf(size[0], size[1])
        } catch (e: Exception) {
            null
        }
    }
}
