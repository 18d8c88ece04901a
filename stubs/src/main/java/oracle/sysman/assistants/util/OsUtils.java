/* Stand-in for the assistants utility library's local file and operating-system helper (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import oracle.ops.mgmt.trace.Trace;

/**
 * Local file operations, done for real on this machine.
 */
public class OsUtils {

    OsUtils() {
    }

    /** Copies src to dest; the folder of dest must exist. */
    public void copyFile(String src, String dest) throws IOException {
        File s = new File(src);
        File d = new File(dest);
        if (!s.isFile())
            throw new IOException("Cannot copy " + src + ": no such file");
        File parent = d.getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory())
            throw new IOException("Cannot copy " + src + " to " + dest + ": folder " + parent + " does not exist");
        Files.copy(s.toPath(), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Trace.out("copied " + src + " to " + dest);
    }

    public void deleteFile(String file) {
        if (file == null)
            return;
        File f = new File(file);
        if (f.exists() && !f.delete())
            Trace.out("could not delete " + file);
    }

    /** The SIDs of the local oratab. */
    public String[] enumerateSIDs() {
        List sids = new ArrayList();
        try {
            List lines = ClusterUtils.readLines(new File(ClusterUtils.getHostFolder(), "oratab"));
            for (int i = 0; i < lines.size(); i++) {
                String line = ((String) lines.get(i)).trim();
                int colon = line.indexOf(':');
                if (line.length() == 0 || line.startsWith("#") || colon <= 0)
                    continue;
                String sid = line.substring(0, colon);
                if (!sids.contains(sid))
                    sids.add(sid);
            }
        } catch (IOException e) {
            Trace.out(e);
        }
        return (String[]) sids.toArray(new String[sids.size()]);
    }

    /** True when both paths name the same file (canonical form). */
    public boolean isSamePath(String p1, String p2) {
        if (p1 == null || p2 == null)
            return false;
        try {
            return new File(p1).getCanonicalPath().equals(new File(p2).getCanonicalPath());
        } catch (IOException e) {
            return ClusterUtils.samePath(p1, p2);
        }
    }

    /** oracle.base of cluster.properties (relative to the host folder), else the folder above the home. */
    public String getOracleBase(String oracleHome) {
        String base = ClusterUtils.getClusterProperties().getProperty("oracle.base");
        if (base != null && base.trim().length() > 0)
            return ClusterUtils.norm(ClusterUtils.hostFile(base.trim()).getPath());
        File home = new File(oracleHome);
        if (home.getParent() != null)
            return home.getParent();
        return home.getAbsoluteFile().getParent();
    }

    /** Deletes a file or a folder with all it holds. */
    public void recDelete(File f) {
        if (f == null || !f.exists())
            return;
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) {
            if (kids[i].isDirectory() && !Files.isSymbolicLink(kids[i].toPath()))
                recDelete(kids[i]);
            else
                kids[i].delete();
        }
        if (!f.delete())
            Trace.out("could not delete " + f);
    }
}
