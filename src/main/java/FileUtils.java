/*
 * Small file helpers built on java.io.File and java.nio.file: existence checks, single and
 * pattern-based deletion, and recursive copying. copy creates each target folder with
 * PathUtils.createDirectory before recursing into its children. The private list helper turns a
 * null listing into an IOException, so deletWildcard and copy fail on a missing or unreadable
 * folder instead of throwing a NullPointerException.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static void delete(String path) throws IOException {
        Files.delete(Paths.get(path));
    }

    /** Deletes the files directly inside folder whose whole name matches the regular expression. */
    public static void deletWildcard(String folder, String pattern) throws IOException {
        for (File file : list(new File(folder))) {
            // matches needs the whole name to match, so "log" misses "mail.log" but ".*\\.log"
            // hits it; subfolders are never entered.
            if (file.isFile() && file.getName().matches(pattern)) {
                delete(file.getPath());
            }
        }
    }

    /** Copies a file to a file, or the contents of a folder into a folder, recursively. */
    public static void copy(String source, String target, boolean overwrite) throws IOException {
        File from = new File(source);
        if (from.isDirectory()) {
            PathUtils.createDirectory(target);
            for (File child : list(from)) {
                copy(child.getPath(), new File(target, child.getName()).getPath(), overwrite);
            }
        } else {
            // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException when the
            // target exists.
            CopyOption[] options = overwrite
                    ? new CopyOption[] {StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING}
                    : new CopyOption[] {StandardCopyOption.COPY_ATTRIBUTES};
            Files.copy(from.toPath(), Paths.get(target), options);
        }
    }

    private static File[] list(File folder) throws IOException {
        File[] files = folder.listFiles();
        // listFiles returns null when folder is not a directory or cannot be read.
        if (files == null) {
            throw new IOException("Cannot list folder " + folder);
        }
        return files;
    }
}
