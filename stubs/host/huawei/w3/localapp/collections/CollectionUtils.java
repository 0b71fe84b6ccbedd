/*
 * Stand-in for the favourites bundle's huawei.w3.localapp.collections.CollectionUtils: where the files of favourites
 * live, one folder per kind under the app's files folder (external when there is one).
 */
package huawei.w3.localapp.collections;

import java.io.File;
import java.util.Locale;

import android.content.Context;

import com.huawei.w3.mobile.core.utility.Commons;

public class CollectionUtils {

    /** The local path of a service-number file of the kind; its folder is created. */
    public static String getPubsubFilePath(CollectionType type, String fileName) {
        Context context = Commons.getApplicationContext();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, "collections/" + type.name().toLowerCase(Locale.ENGLISH));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getAbsolutePath();
    }
}
