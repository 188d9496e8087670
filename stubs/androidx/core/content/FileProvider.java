/*
 * Stand-in for androidx.core's FileProvider, which the registries reachable
 * here do not serve. It maps a file under a cache-path root, named in the
 * provider's android.support.FILE_PROVIDER_PATHS meta-data, to
 * content://<authority>/<root name>/<path below the root>, and opens such a
 * URI read-only again. Other root kinds are not read.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String below = below(root.getValue(), file);
            if (below != null) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey()).appendEncodedPath(Uri.encode(below, "/")).build();
            }
        }
        throw new IllegalArgumentException("No configured root holds " + file);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        File root = seg.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(seg.get(0));
        File f = root == null ? null : new File(root, String.join("/", seg.subList(1, seg.size())));
        if (f == null || below(root, f) == null) throw new FileNotFoundException(uri.toString());
        // Opens read-only whatever mode is passed, while androidx's FileProvider opens in the
        // requested mode.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /* The path of file below root, or null when it is not below it. */
    private static String below(File root, File file) {
        try {
            String r = root.getCanonicalPath() + File.separator;
            String f = file.getCanonicalPath();
            return f.startsWith(r) ? f.substring(r.length()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /* Root name to folder, from the cache-path elements of the provider's meta-data. */
    private static Map<String, File> roots(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser xml = info == null ? null : info.loadXmlMetaData(pm, META_DATA);
        if (xml == null) throw new IllegalArgumentException("No " + META_DATA + " for " + authority);
        Map<String, File> out = new HashMap<>();
        try (xml) {
            for (int t = xml.next(); t != XmlPullParser.END_DOCUMENT; t = xml.next()) {
                if (t == XmlPullParser.START_TAG && "cache-path".equals(xml.getName())) {
                    out.put(xml.getAttributeValue(null, "name"),
                            new File(context.getCacheDir(), xml.getAttributeValue(null, "path")));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + META_DATA + " for " + authority, e);
        }
        return out;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Returns null here, while androidx's FileProvider returns a cursor with the file's
        // display name and size.
        return null;
    }

    /**
     * Gives null for every URI, while androidx's FileProvider gives a MIME type from the file
     * extension.
     */
    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    /**
     * Returns 0 without deleting, while androidx's FileProvider deletes the file.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
