/*
 * Retry helpers for HTTP transfers. parseRetryAfter turns a Retry-After value into milliseconds to
 * wait. retryWhile repeats a download attempt with growing delays while a continue check allows
 * it, reading the retryAfter of a TemporaryHttpException as milliseconds. It ends with
 * BridgeIoException when paused or when that wait is too long.
 */
package app.push;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import io.sentry.flutter.FlutterAction;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class RetryPolicy {
    public static final Set RETRYABLE_CODES = SetsKt.setOf(new Integer[]{408, 429, 500, 502, 503, 504});

    /**
     * Returns null for a null value, a value that is blank or longer than 128 characters after
     * trimming, or an unparseable date. A string of digits is read as seconds and anything else as
     * an HTTP date; for example, "120" gives 120000.
     */
    public static Long parseRetryAfter(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        Long valueOf = Long.MAX_VALUE;
        if (str != null) {
            String string = StringsKt.trim(str).toString();
            if (string.length() <= 0 || string.length() > 128) {
                string = null;
            }
            if (string != null) {
                int index = 0;
                while (index < string.length()) {
                    char charAt = string.charAt(index);
                    // Scans for the first non-digit; reaching the end means the whole value is
                    // digits.
                    if ('0' <= charAt && charAt < ':') {
                        index++;
                        continue;
                    }
                    // not a number of seconds, so it must be an HTTP date
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                        simpleDateFormat.setLenient(false);
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        ParsePosition parsePosition = new ParsePosition(0);
                        Date date = simpleDateFormat.parse(string, parsePosition);
                        if (date == null) {
                            return null;
                        }
                        long time = date.getTime();
                        // Trailing text after a valid date makes the whole value invalid.
                        if (parsePosition.getIndex() != string.length()) {
                            return null;
                        }
                        // A date that is now or already past means retry at once.
                        if (time <= currentTimeMillis) {
                            return 0L;
                        }
                        // Guards the subtraction against overflow; when it cannot be done,
                        // Long.MAX_VALUE is returned.
                        if (currentTimeMillis >= 0 || time <= Long.MAX_VALUE + currentTimeMillis) {
                            return time - currentTimeMillis;
                        }
                        return Long.MAX_VALUE;
                    } catch (Exception unused) {
                        return null;
                    }
                }
                // toLongOrNull gives null for digit strings too long for a long, and those fall
                // through to Long.MAX_VALUE.
                Long seconds = StringsKt.toLongOrNull(string);
                if (seconds != null) {
                    long secondsValue = seconds;
                    // 9223372036854775 is the largest number of seconds whose product with 1000
                    // fits in a long; larger values give Long.MAX_VALUE.
                    if (secondsValue <= 9223372036854775L) {
                        return secondsValue * 1000;
                    }
                }
                return valueOf;
            }
        }
        return null;
    }

    /**
     * Runs downloadJob until it returns, for as long as transferRunnable reports true. The number
     * from progress is used to reset the attempt counter. A BridgeIoException from the job passes
     * straight through; any other IOException is retried.
     */
    public static void retryWhile(TransferRunnable transferRunnable, FlutterAction progress, DownloadJob downloadJob) throws IOException, InterruptedException {
        long currentProgress;
        long backoff;
        long retryAfterMs;
        int attempt = 0;
        long lastProgress = ((Number) progress.invoke()).longValue();
        while (((Boolean) transferRunnable.invoke()).booleanValue()) {
            try {
                // lets the IOException catch compile; invoke() throws it undeclared
                if (false) {
                    throw (IOException) null;
                }
                downloadJob.invoke();
                return;
            } catch (IOException e) {
                if (e instanceof BridgeIoException) {
                    throw e;
                }
                if (!((Boolean) transferRunnable.invoke()).booleanValue()) {
                    throw new BridgeIoException("paused");
                }
                currentProgress = ((Number) progress.invoke()).longValue();
                // Any progress since the last failure resets the attempt count. Eight consecutive
                // failures without progress are retried and the ninth is rethrown.
                if (currentProgress > lastProgress) {
                    lastProgress = currentProgress;
                    attempt = 0;
                }
                if (attempt >= 8) {
                    throw e;
                }
                // Backoff by attempt is 1, 2, 4, 8 and 15 seconds, then 30 seconds for attempts 5
                // to 7.
                switch (attempt) {
                    case 0:
                        backoff = 1000;
                        break;
                    case 1:
                        backoff = 2000;
                        break;
                    case 2:
                        backoff = 4000;
                        break;
                    case 3:
                        backoff = 8000;
                        break;
                    case 4:
                        backoff = 15000;
                        break;
                    default:
                        backoff = 30000;
                        break;
                }
                TemporaryHttpException temporaryHttpException = e instanceof TemporaryHttpException ? (TemporaryHttpException) e : null;
                Long retryAfter = temporaryHttpException != null ? temporaryHttpException.retryAfter : null;
                if (retryAfter != null) {
                    retryAfterMs = retryAfter.longValue();
                } else {
                    retryAfterMs = 0;
                }
                // A Retry-After above 120000 ms aborts with server_busy. Otherwise the wait is the
                // longer of backoff and Retry-After; for example, attempt 2 with Retry-After 3000
                // waits max(4000, 3000) = 4000 ms.
                if (retryAfter == null || retryAfterMs <= 120000L) {
                    long max = Math.max(backoff, retryAfterMs);
                    attempt++;
                    // Sleeps in slices of at most 200 ms and checks transferRunnable before each
                    // one, so a pause is noticed within one slice; a 4000 ms wait takes 20 slices.
                    while (max > 0) {
                        if (!((Boolean) transferRunnable.invoke()).booleanValue()) {
                            throw new BridgeIoException("paused");
                        }
                        long min = Math.min(200L, max);
                        Thread.sleep(min);
                        max -= min;
                    }
                } else {
                    throw new BridgeIoException("server_busy");
                }
            }
        }
        // Reached when transferRunnable turns false before an attempt starts.
        throw new BridgeIoException("paused");
    }
}
