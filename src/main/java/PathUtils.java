import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class PathUtils {

    public static void createDirectory(String path) throws IOException {
        Files.createDirectories(Paths.get(path));
    }

    public static void delete(String path, boolean recursive) throws IOException {
        if (!recursive) {
            Files.delete(Paths.get(path));
            return;
        }
        // Deepest paths first, so each folder is empty when its turn comes. Links are not followed.
        try (Stream<Path> paths = Files.walk(Paths.get(path))) {
            for (Path each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(each);
            }
        }
    }
}
