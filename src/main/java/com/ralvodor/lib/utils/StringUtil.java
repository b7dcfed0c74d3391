package com.ralvodor.lib.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;

import android.os.Environment;

import com.ralvodor.lib.Constants;
import com.ralvodor.lib.RalvodorApplication;

/**
 * String helpers: emptiness checks, hashes, time and size text, stream reading and HTML escaping.
 */
public class StringUtil {
    private static final String TAG = StringUtil.class.getSimpleName();

    private static final String UTF_8 = "UTF-8";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtil() {
        // not allowed to instantiate
    }

    /**
     * @return true if the string is null or has no characters
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return the MD5 hash of the string's UTF-8 bytes as 32 lower-case hex characters
     */
    public static String md5(String s) {
        return hash("MD5", s);
    }

    /**
     * @return the SHA-1 hash of the string's UTF-8 bytes as 40 lower-case hex characters
     */
    public static String sha1(String s) {
        return hash("SHA-1", s);
    }

    private static String hash(String algorithm, String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest(s.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
                sb.append(HEX_DIGITS[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5 and SHA-1
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Timer text for a number of seconds: minutes, a colon, then two digits of seconds,
     * e.g. 75 gives "1:15" and 3600 gives "60:00".
     */
    public static String timeDisplayFromSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%d:%02d", seconds / Constants.SECONDS_PER_MINUTE, seconds % Constants.SECONDS_PER_MINUTE);
    }

    /**
     * Read the whole content of an HTTP entity as UTF-8 text. A null entity gives "".
     */
    public static String convertEntityToString(HttpEntity entity) throws IOException {
        if (entity == null) {
            return "";
        }
        InputStream is = entity.getContent();
        try {
            return convertStreamToString(is);
        } finally {
            FileUtil.close(is);
        }
    }

    /**
     * Read the rest of a stream as UTF-8 text. A null stream gives "". The stream is not closed.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, UTF_8), 8192);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /**
     * Escape the characters that have a meaning in HTML (&amp; &lt; &gt; &quot; and ') so the
     * text shows as typed. A null string gives "".
     */
    public static String escapeHtmlChars(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * @return a new random GUID string
     */
    public static String getNewGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Human-readable size, e.g. 512 gives "512 B" and 12900000 gives "12.3 MB".
     */
    public static String getSizeString(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Debug aid: write the content to a new temp file (on external storage when it is available,
     * else in the app's cache dir). Errors are only logged.
     *
     * @return the file written, or null on failure
     */
    public static File writeStringToTempFile(String content, String prefix, String suffix) {
        Writer w = null;
        try {
            File dir = null;
            if (FileUtil.externalStorageIsAvailable()) {
                dir = Environment.getExternalStorageDirectory();
            } else if (RalvodorApplication.getMainApp() != null) {
                dir = RalvodorApplication.getContext().getCacheDir();
            }
            File f = File.createTempFile(prefix, suffix, dir);
            w = new OutputStreamWriter(new FileOutputStream(f), UTF_8);
            w.write(content == null ? "" : content);
            w.flush();
            Log.verbose(TAG, "Wrote string to temp file: %s", f.getAbsolutePath());
            return f;
        } catch (Exception e) {
            Log.warning(TAG, "Could not write temp file: %s", e.getMessage());
            return null;
        } finally {
            FileUtil.close(w);
        }
    }
}
