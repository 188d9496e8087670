package com.zenvador.pixels.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/**
 * Carries a downloaded update to the platform installer. A file is only
 * handed over once {@link #vetStart} has checked, on a background thread,
 * that it is a build of this app, signed the way this app is signed, and no
 * older than this app; {@link #vetResult} reports that verdict.
 */
public final class UpdateBridge {

    private UpdateBridge() {}

    private static final String TAG = "UpdateBridge";

    /* Where the bytes land, inside the cache directory. */
    private static final String FOLDER = "update";

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /* The answer for a vet that could not be completed. */
    private static final String RETRY = "The update could not be checked, so it was thrown away. Try again.";

    /* The verdict of the last vet: "WAIT" while it runs, "OK" or a reason after. */
    private static volatile String sVet = "";

    /* Canonical path of the file the last vet passed, or null. */
    private static volatile String sVetted;

    /* Counts vetStart calls, under the class lock; only the latest one's check
     * may touch the file or write a verdict. */
    private static long sRuns;

    public static String dir(Activity a) {
        try {
            File d = new File(a.getCacheDir(), FOLDER);
            // Failures come back as a string starting with "ERR: " instead of a path, so callers
            // have to check that prefix.
            if (!d.isDirectory() && !d.mkdirs()) return "ERR: cannot make " + FOLDER;
            return d.getAbsolutePath();
        } catch (Throwable t) {
            Log.w(TAG, "dir: " + why(t));
            return "ERR: " + why(t);
        }
    }

    /* -1 when it cannot be known. */
    public static long freeBytes(Activity a) {
        try { return a.getCacheDir().getUsableSpace(); }
        catch (Throwable t) { Log.w(TAG, "freeBytes: " + why(t)); return -1; }
    }

    public static boolean canInstall(Activity a) {
        try { return a.getPackageManager().canRequestPackageInstalls(); }
        catch (Throwable t) { Log.w(TAG, "canInstall: " + why(t)); return false; }
    }

    /* Hand a file to the installer, but only a file directly inside the
     * folder dir() names, and only the exact file the last vetStart passed. */
    public static boolean install(Activity a, String path) {
        if (a == null || path == null) return false;
        try {
            File f = new File(path);
            File dir = new File(a.getCacheDir(), FOLDER);
            // A bare file name has no parent, so getParentFile gives null; the
            // NullPointerException is caught below and the method returns false.
            if (!f.isFile()
                    || !dir.getCanonicalPath().equals(f.getParentFile().getCanonicalPath())) {
                Log.w(TAG, "install: not a file in " + FOLDER);
                return false;
            }
            /* Fail closed: if vetStart never passed this exact file, hand nothing over. */
            String vetted = sVetted;
            if (vetted == null || !vetted.equals(f.getCanonicalPath())) {
                Log.w(TAG, "install: the file was not checked (vetStart)");
                return false;
            }
            Uri uri = FileProvider.getUriForFile(
                    a, a.getPackageName() + ".update", f);
            long n = f.length();
            /* Starting an activity has to happen on the UI thread. */
            a.runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                            .setDataAndType(uri, APK_TYPE)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        a.startActivity(i);
                        Log.i(TAG, "install: the installer (" + n + " bytes)");
                    } catch (ActivityNotFoundException e) {
                        /* No installer resolves for it: fall back to a viewer. */
                        Intent v = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, APK_TYPE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                        a.startActivity(v);
                        Log.i(TAG, "install: the viewer (" + n + " bytes)");
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "install: " + why(t));
                }
            });
            // True only means the intent was queued for the UI thread; a failure to start the
            // installer or the viewer is logged there and never reaches the caller.
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "install: " + why(t));
            return false;
        }
    }

    /* Start checking the downloaded file on a background thread; the verdict
     * is read later through vetResult. Returns whether the check was started. */
    public static boolean vetStart(Activity a, String path) {
        if (a == null || path == null) return false;
        try {
            // Clearing the previous pass first means install refuses any file, even one vetted
            // earlier, until this check reports back.
            final long run;
            synchronized (UpdateBridge.class) {
                run = ++sRuns;
                sVetted = null;
                sVet = "WAIT";
            }
            new Thread(() -> {
                String verdict;
                try {
                    verdict = vet(a, path);
                } catch (Throwable t) {
                    Log.w(TAG, "vet: " + why(t));
                    verdict = RETRY;
                }
                synchronized (UpdateBridge.class) {
                    /* A later vetStart has taken the file and the verdict over. */
                    if (run != sRuns) return;
                    /* Throw the file away unless every check passed. */
                    if (!"OK".equals(verdict)) {
                        // If the delete fails, the file stays on disk, but sVetted is still null, so
                        // install will not take it.
                        try { new File(path).delete(); } catch (Throwable ignore) {}
                    } else {
                        // sVetted is written before sVet, and both are volatile, so a caller that
                        // reads "OK" from vetResult also sees the path that install compares against.
                        try { sVetted = new File(path).getCanonicalPath(); }
                        catch (Throwable t) {
                            try { new File(path).delete(); } catch (Throwable ignore) {}
                            verdict = RETRY;
                        }
                    }
                    sVet = verdict;
                }
            }, "UpdateBridge-vet").start();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "vetStart: " + why(t));
            sVet = RETRY;
            return false;
        }
    }

    /* The verdict for the last vetStart: "OK" to install it, "WAIT" while it
     * is still being checked, an explanation otherwise. */
    public static String vetResult(Activity a) {
        String v = sVet;
        // Before any vetStart, sVet is the empty string, so the caller gets RETRY rather than WAIT
        // and does not wait forever.
        return (v != null && v.length() != 0) ? v : RETRY;
    }

    /* Checks that the file is in the update folder, is a readable APK of this
     * package, is signed by the same certificates as this app, and is not an
     * older version. Returns "OK" or the reason it was refused. */
    private static String vet(Activity a, String path) throws Exception {
        File f = new File(path);
        File dir = new File(a.getCacheDir(), FOLDER);
        // If the parent is null here, the exception escapes to the vet thread, which deletes the
        // file and reports RETRY.
        if (!f.isFile()
                || !dir.getCanonicalPath().equals(f.getParentFile().getCanonicalPath())) {
            return RETRY;
        }
        PackageManager pm = a.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(f.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        if (pi == null) {                  /* not an APK at all, or too broken to read */
            Log.w(TAG, "vet: not a readable APK (" + f.length() + " bytes)");
            return "The download is not an uplink update, so it was thrown away.";
        }
        String us = a.getPackageName();
        if (!us.equals(pi.packageName)) {
            Log.w(TAG, "vet: package " + pi.packageName);
            return "The download is for a different app, so it was thrown away.";
        }
        /* The certificates are compared as SHA-256 digests. */
        PackageInfo mine = pm.getPackageInfo(us,
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        Set<String> expected = certs(mine.signingInfo);
        Set<String> got = certs(pi.signingInfo);
        /* An empty set never matches, so two unsigned sides cannot pass as equal. */
        if (expected.isEmpty() || !expected.equals(got)) {
            Log.w(TAG, "vet: signer " + got.size() + " cert(s), not this app's");
            return "The download was not signed by the archive, so it was thrown away.";
        }
        // Only a strictly lower versionCode is refused, so a build with the same versionCode still
        // reaches the installer.
        if (pi.getLongVersionCode() < mine.getLongVersionCode()) {
            Log.w(TAG, "vet: versionCode "
                    + pi.getLongVersionCode() + " < " + mine.getLongVersionCode());
            return "The download is older than this uplink, so it was thrown away.";
        }
        Log.i(TAG, "vet: package, signer and versionCode "
                + pi.getLongVersionCode() + " OK");
        return "OK";
    }

    /* SHA-256 of every APK contents signer, as lowercase hex. */
    private static Set<String> certs(SigningInfo si) throws Exception {
        Set<String> out = new HashSet<>();
        if (si == null) return out;
        Signature[] sigs = si.getApkContentsSigners();
        if (sigs == null) return out;
        for (Signature s : sigs) {
            // Each signer's encoded certificate gives a 32-byte digest, which is 64 hex
            // characters, the size the builder below is given.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
            StringBuilder h = new StringBuilder(64);
            for (byte b : d) h.append(String.format("%02x", b));
            out.add(h.toString());
        }
        return out;
    }

    /* Deletes the files in the update folder; returns how many, or -1 on error. */
    public static int clear(Activity a) {
        try {
            File dir = new File(a.getCacheDir(), FOLDER);
            File[] files = dir.listFiles();
            int n = 0;
            if (files != null) {
                // Subfolders are neither deleted nor counted, and sVetted is not cleared; install
                // then refuses the removed file because isFile is false.
                for (File f : files) if (f.isFile() && f.delete()) n++;
            }
            if (n > 0) Log.i(TAG, "clear: " + n + " old file(s)");
            return n;
        } catch (Throwable t) {
            Log.w(TAG, "clear: " + why(t));
            return -1;
        }
    }

    /* The exception as one line of printable ASCII, at most 120 characters. */
    private static String why(Throwable t) {
        String s = t.getClass().getSimpleName()
                 + (t.getMessage() == null ? "" : ": " + t.getMessage());
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length() && out.length() < 120; i++) {
            char c = s.charAt(i);
            // Control and non-ASCII characters become '?', so "IOException: a\nb" is logged as
            // "IOException: a?b" on one line.
            out.append(c < 0x20 || c > 0x7E ? '?' : c);
        }
        return out.toString();
    }
}
