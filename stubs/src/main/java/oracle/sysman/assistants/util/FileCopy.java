/* Stand-in for the assistants utility library's file copy helper (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileCopy {

    public static void copy(File src, File dest) throws IOException {
        if (!src.isFile())
            throw new IOException("Cannot copy " + src + ": no such file");
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
