/*
 * Turns a count of seconds into a compact "1h 2m 3s" string, leaving out parts that are zero.
 */
package com.teltevik.world.utils

class TimeUtils {
    companion object {
        fun formatSeconds(timeInSeconds: Int): String {
        var secondsLeft = timeInSeconds

        // Example: 3725 gives 1 hour, 2 minutes and 5 seconds, so "1h 2m 5s"; 120 gives "2m " with
        // a trailing space, and 0 or a negative count gives "".
        val hours = secondsLeft / 3600
        secondsLeft -= hours * 3600
        val minutes = secondsLeft / 60
        secondsLeft -= minutes * 60
        val seconds = secondsLeft
        var timeInMinsSecs = ""

        if (hours > 0) {
            timeInMinsSecs = "$hours" + "h "
        }
        if (minutes > 0) {
            timeInMinsSecs += "$minutes" + "m "
        }
        if (seconds > 0) {
            timeInMinsSecs += "$seconds" + "s"
        }
        return timeInMinsSecs
    }
}
}
