/*
 * Runs a full update of an old agent installation at build 1060 and checks its visible results.
 * These include backups of config and db, replaced and removed lib files, copied docs and
 * untouched extra files. The alert sets, logs and update folder must be gone, and the Windows
 * launcher must not be copied. The init.d script must be refreshed with the agent heap, and the
 * watchdog service installed and registered. Two unique service names are used, one for the main
 * service and one for the watchdog named in brand.nfo, and both are removed afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The full update: Main with updatePath, brandName, systemPath and serviceName. */
public class UpdateTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    String service = ServiceScripts.uniqueName();
    String watchdog = ServiceScripts.uniqueName();

    @After
    public void removeServices() throws Exception {
        ServiceScripts.remove(service, watchdog);
    }

    static void write(File file, String text) throws Exception {
        // The parent is never null here, because every caller passes a file inside a folder.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    public void updatesAnOldAgentInstallation() throws Exception {
        File system = temp.newFolder("system");
        File update = temp.newFolder("update");
        File record = new File(temp.getRoot(), "record");
        write(new File(system, "lib/version.nfo"), "version.agent=1.0\nversion.agentbuildno=1060\n");
        write(new File(system, "lib/brand.nfo"), "agent.watchdogname=" + watchdog + "\n");
        write(new File(system, "lib/old.jar"), "old");
        write(new File(system, "lib/common.jar"), "old");
        write(new File(system, "config/settings.xml"), "settings");
        write(new File(system, "db/data.db"), "data");
        write(new File(system, "alertsets/000_testbrand_default.xml"), "alerts");
        write(new File(system, "log/mail.log"), "mail");
        write(new File(system, "kept.txt"), "kept");
        write(new File(update, "lib/common.jar"), "new");
        write(new File(update, "lib/new.jar"), "new");
        write(new File(update, "docs/readme.txt"), "readme");
        write(new File(update, service + ".exe"), "launcher");
        write(new File(update, "watchdog.jar"), "watchdog");
        String script = ServiceScripts.text(record);
        write(new File(update, "initd/testbrand"), script);
        // The installed script differs from the update's copy by its heap and a trailing line, so
        // the final comparison shows the script was replaced.
        ServiceScripts.install(service, script.replace("-Xms256m", "-Xms64m") + "# old\n");

        Main.main(new String[] {update.getPath(), "testbrand", system.getPath(), service});

        // Backup folder names are only known by their prefix, so the folders are found by prefix
        // and the first match is read.
        File[] configBackups = system.listFiles((dir, name) -> name.startsWith("config_"));
        File[] dbBackups = system.listFiles((dir, name) -> name.startsWith("db_"));
        assertEquals("settings", Files.readString(new File(configBackups[0], "settings.xml").toPath()));
        assertEquals("data", Files.readString(new File(dbBackups[0], "data.db").toPath()));
        String[] libs = new File(system, "lib").list();
        Arrays.sort(libs);
        // old.jar is gone while brand.nfo and version.nfo remain, so lib is expected to be
        // replaced except for those two files.
        assertArrayEquals(new String[] {"brand.nfo", "common.jar", "new.jar", "version.nfo"}, libs);
        assertEquals("new", Files.readString(new File(system, "lib/common.jar").toPath()));
        assertEquals("readme", Files.readString(new File(system, "docs/readme.txt").toPath()));
        assertTrue(new File(system, "kept.txt").exists());
        assertTrue(new File(system, "watchdog.jar").exists());
        assertFalse(new File(system, service + ".exe").exists());
        assertFalse(new File(system, "alertsets/000_testbrand_default.xml").exists());
        assertFalse(new File(system, "log/mail.log").exists());
        assertFalse(update.exists());
        // The update's script replaced the old one, with the agent's minimum heap set.
        assertEquals(script.replace("-Xms256m", "-Xms1024m"), Files.readString(new File("/etc/init.d/" + service).toPath()));
        assertEquals(script, Files.readString(new File("/etc/init.d/" + watchdog).toPath()));
        // rc2.d holds the runlevel-2 links that update-rc.d creates, so a name ending in the
        // watchdog's name shows it was registered.
        assertTrue(Arrays.stream(new File("/etc/rc2.d").list()).anyMatch(name -> name.endsWith(watchdog)));
        // The watchdog start is recorded twice, between the main service's stop and start.
        assertEquals(List.of(service + " stop", watchdog + " stop", watchdog + " start", watchdog + " start",
                service + " start"), ServiceScripts.recorded(record));
    }
}
