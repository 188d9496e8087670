/*
 * Exercises UpdateBridge against Robolectric's package manager. setUp gives the installed app
 * signer OURS and versionCode 5. download writes a small file and registers the package, signers
 * and versionCode that the shadow package manager will report for it. Vet tests start a check with
 * vetStart, poll vetResult until it stops saying WAIT, then compare the verdict text and whether
 * the file still exists. Install tests vet first, then inspect the started intent and read the
 * file back through its content URI.
 */
package com.zenvador.pixels.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/* Robolectric plays the platform; the test plays the host app. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBridgeTest {

    private static final String US = "com.zenvador.pixels";
    /**
     * OURS and THEIRS differ, so a file signed by THEIRS does not match the installed app's
     * signer.
     */
    private static final Signature OURS = new Signature("0a0b0c");
    private static final Signature THEIRS = new Signature("0d0e0f");
    private static final String APK = "application/vnd.android.package-archive";

    private Activity a;
    private ShadowPackageManager pm;
    private File dir;
    /**
     * Pre-incremented counter for file names u1.apk, u2.apk and so on, so files made in one test
     * never overwrite each other.
     */
    private int downloads;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(Activity.class).setup().get();
        pm = shadowOf(a.getPackageManager());
        // Sets the baseline every vet compares against: signer OURS and versionCode 5. So 6
        // passes, 5 passes and 4 is older.
        PackageInfo mine = pm.getInternalMutablePackageInfo(US);
        mine.signingInfo = signed(OURS);
        mine.setLongVersionCode(5);
        // dir(a) also creates the folder, as dirMakesTheUpdateFolderInTheCache checks.
        dir = new File(UpdateBridge.dir(a));
    }

    private static SigningInfo signed(Signature... s) {
        SigningInfo si = new SigningInfo();
        // With no arguments this gives an empty signer list, which
        // vetRefusesWhenNeitherSideIsSigned relies on.
        shadowOf(si).setSignatures(s);
        return si;
    }

    /* A downloaded file that the platform reads as the given package, signers and versionCode. */
    private File download(File in, String pkg, SigningInfo si, long version) throws Exception {
        File f = new File(in, "u" + ++downloads + ".apk");
        // The bytes are not a real archive; the shadow reports the info registered below for this
        // absolute path, and a file with none registered reads as unreadable.
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.signingInfo = si;
        pi.setLongVersionCode(version);
        pm.setPackageArchiveInfo(f.getAbsolutePath(), pi);
        return f;
    }

    /* Each check's thread waits in getCacheDir until the test interrupts it. */
    public static class Held extends Activity {
        /**
         * take() on this queue blocks the test until a check thread has reached getCacheDir, and
         * hands the test that thread so it can release it.
         */
        static final BlockingQueue<Thread> CHECKS = new LinkedBlockingQueue<>();

        @Override
        public File getCacheDir() {
            // Only the check thread stops here; getCacheDir calls from the test thread, as in
            // setup and dir, pass straight through.
            if (Thread.currentThread().getName().equals("UpdateBridge-vet")) {
                CHECKS.add(Thread.currentThread());
                // The interrupt is swallowed and the real cache folder returned, so the check then
                // runs to its verdict.
                try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) {}
            }
            return super.getCacheDir();
        }
    }

    private String vet(File f) throws Exception {
        assertTrue(UpdateBridge.vetStart(a, f.getPath()));
        // Polls every 10 ms, at most 1000 times (about 10 s), then returns whatever verdict
        // stands, WAIT included.
        for (int i = 0; i < 1000 && "WAIT".equals(UpdateBridge.vetResult(a)); i++) Thread.sleep(10);
        return UpdateBridge.vetResult(a);
    }

    @Test
    public void dirMakesTheUpdateFolderInTheCache() {
        assertEquals(new File(a.getCacheDir(), "update").getAbsolutePath(), dir.getPath());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void freeBytesGivesTheCacheSpace() {
        assertTrue(UpdateBridge.freeBytes(a) > 0);
    }

    @Test
    public void canInstallFollowsThePlatform() {
        // The shadow refuses install requests until setCanRequestPackageInstalls(true).
        assertFalse(UpdateBridge.canInstall(a));
        pm.setCanRequestPackageInstalls(true);
        assertTrue(UpdateBridge.canInstall(a));
    }

    @Test
    public void vetPassesANewerBuildSignedLikeUs() throws Exception {
        File f = download(dir, US, signed(OURS), 6);
        assertEquals("OK", vet(f));
        assertTrue(f.isFile());
    }

    @Test
    public void vetKeepsOnlyTheLatestChecksVerdict() throws Exception {
        Activity held = Robolectric.buildActivity(Held.class).setup().get();
        File f = download(dir, US, signed(OURS), 6);
        // The same file is checked twice, and each check thread is held in turn.
        assertTrue(UpdateBridge.vetStart(held, f.getPath()));
        Thread first = Held.CHECKS.take();
        assertTrue(UpdateBridge.vetStart(held, f.getPath()));
        Thread second = Held.CHECKS.take();
        // Finishing the older check first must not publish its verdict while a newer check is
        // still pending.
        first.interrupt();
        first.join();
        assertEquals("WAIT", UpdateBridge.vetResult(held));
        // While the latest check is unfinished, install refuses even a file an earlier check would
        // pass.
        assertFalse(UpdateBridge.install(held, f.getPath()));
        second.interrupt();
        second.join();
        assertEquals("OK", UpdateBridge.vetResult(held));
    }

    @Test
    public void clearDeletesTheFilesButNotSubfolders() throws Exception {
        download(dir, US, signed(OURS), 6);
        download(dir, US, signed(OURS), 7);
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdir());
        // clear counts only the two deleted files; the subfolder survives, so one entry remains.
        assertEquals(2, UpdateBridge.clear(a));
        assertTrue(sub.isDirectory());
        assertEquals(1, dir.list().length);
    }

    @Test
    public void vetRefusesAndDeletes() throws Exception {
        File unread = new File(dir, "junk.apk");
        Files.write(unread.toPath(), new byte[] {1, 2, 3});
        // Cases pair by index with the phrases below: unreadable file, other package, other
        // signer, versionCode 4 below the installed 5, and a good file outside the update folder.
        File[] files = {
            unread,
            download(dir, "com.other.app", signed(OURS), 6),
            download(dir, US, signed(THEIRS), 6),
            download(dir, US, signed(OURS), 4),
            download(a.getCacheDir(), US, signed(OURS), 6),
        };
        String[] said = {"not an uplink update", "different app", "not signed", "older", "could not be checked"};
        for (int i = 0; i < files.length; i++) {
            String v = vet(files[i]);
            assertTrue(v, v.contains(said[i]));
            // Every refused file is deleted, not just reported.
            assertFalse(files[i].exists());
        }
    }

    @Test
    public void vetRefusesWhenNeitherSideIsSigned() throws Exception {
        // Empty signer lists on both sides must still be refused rather than count as equal.
        pm.getInternalMutablePackageInfo(US).signingInfo = signed();
        assertTrue(vet(download(dir, US, signed(), 6)).contains("not signed"));
    }

    @Test
    public void vetPassesTheSameVersionCode() throws Exception {
        // Equal versionCode 5 passes, so the check refuses only lower codes.
        assertEquals("OK", vet(download(dir, US, signed(OURS), 5)));
    }

    @Test
    public void vetResultBeforeAnyVetStartSaysRetry() throws Exception {
        /* As in a new process: no vet has run. */
        Field f = UpdateBridge.class.getDeclaredField("sVet");
        // sVet is a private static field, hence setAccessible and a null target.
        f.setAccessible(true);
        f.set(null, "");
        assertTrue(UpdateBridge.vetResult(a).contains("could not be checked"));
    }

    @Test
    public void installHandsTheVettedFileToTheInstaller() throws Exception {
        File f = download(dir, US, signed(OURS), 6);
        assertEquals("OK", vet(f));
        assertTrue(UpdateBridge.install(a, f.getPath()));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, i.getAction());
        // Authority com.zenvador.pixels.update and root name update map the file in the update
        // folder to this URI.
        assertEquals(Uri.parse("content://com.zenvador.pixels.update/update/" + f.getName()), i.getData());
        assertEquals(APK, i.getType());
        // Read grant lets the installer open the URI; NEW_TASK is required as well.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        // The bytes served for the URI must match the file, proving the URI resolves back to it.
        try (InputStream in = a.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void installFallsBackToTheViewer() throws Exception {
        File f = download(dir, US, signed(OURS), 6);
        assertEquals("OK", vet(f));
        // With this on, starting an intent that no activity resolves fails. Only the ACTION_VIEW
        // intent is registered, so install must fall back from ACTION_INSTALL_PACKAGE to it and
        // still report success.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://com.zenvador.pixels.update/update/" + f.getName()), APK);
        ResolveInfo viewer = new ResolveInfo();
        pm.addResolveInfoForIntent(view, viewer);
        assertTrue(UpdateBridge.install(a, f.getPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void installRefuses() throws Exception {
        File vetted = download(dir, US, signed(OURS), 6);
        assertEquals("OK", vet(vetted));
        File other = download(dir, US, signed(OURS), 7);
        File outside = download(a.getCacheDir(), US, signed(OURS), 6);
        // Refused paths: a different file than the one vetted, a file outside the update folder,
        // and the vetted file's bare name as a relative path.
        for (String p : new String[] {other.getPath(), outside.getPath(), vetted.getName()}) {
            assertFalse(p, UpdateBridge.install(a, p));
        }
        // No refusal may start any activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
