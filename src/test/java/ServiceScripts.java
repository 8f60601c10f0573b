/*
 * Test helpers that write real scripts into /etc/init.d, so the tests need Linux and write access
 * there. Each script appends its own file name and first argument to a record file. Tests read
 * that file back to see the exact stop and start calls in order.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

/** Init.d scripts for the tests: each appends "<its name> <argument>" to a record file. */
class ServiceScripts {

    static String uniqueName() {
        // The first eight characters of a random UUID keep scripts from different runs apart.
        return "updatertest" + UUID.randomUUID().toString().substring(0, 8);
    }

    static String text(File record) {
        return "#!/bin/sh\n"
                + "### BEGIN INIT INFO\n# Provides: updatertest\n# Required-Start:\n# Required-Stop:\n"
                + "# Default-Start: 2 3 4 5\n# Default-Stop: 0 1 6\n### END INIT INFO\n"
                + "JAVA_OPTS=\"-Xms256m\"\n"
                + "echo \"$(basename \"$0\") $1\" >> " + record + "\n";
    }

    static void install(String serviceName, String text) throws IOException {
        File script = new File("/etc/init.d/" + serviceName);
        Files.writeString(script.toPath(), text);
        script.setExecutable(true);
    }

    static List<String> recorded(File record) throws IOException {
        return record.exists() ? Files.readAllLines(record.toPath()) : List.of();
    }

    static void remove(String... serviceNames) throws Exception {
        for (String name : serviceNames) {
            new ProcessBuilder("update-rc.d", "-f", name, "remove").start().waitFor();
            new File("/etc/init.d/" + name).delete();
        }
    }
}
