/*
 * Checks how Main chooses its update steps from lib/version.nfo and from whether watchdog.jar is
 * present. Also checks that a failed service stop leaves the installation as it was. readVersion
 * writes a version file and an installed watchdog, then calls getVersion and setUpdateFlags in
 * turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the update rests on: what version.nfo and the installed watchdog decide, and a failed stop. */
public class UpdateRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    String service = ServiceScripts.uniqueName();
    File system;

    @Before
    public void freshInstallation() throws Exception {
        system = temp.newFolder("system");
        new File(system, "lib").mkdirs();
        Main.initLog(system.getPath());
        // Main's static fields keep their values from earlier tests in the same JVM, so each one
        // is reset to the agent defaults.
        Main.build = "";
        Main.isAgent = true;
        Main.isThinAgent = false;
        Main.isServer = false;
    }

    @After
    public void removeService() throws Exception {
        ServiceScripts.remove(service);
    }

    void readVersion(String versionNfo) throws Exception {
        Files.writeString(new File(system, "lib/version.nfo").toPath(), versionNfo);
        Files.writeString(new File(system, "watchdog.jar").toPath(), "watchdog");
        Main.getVersion(system.getPath());
        Main.setUpdateFlags(system.getPath());
    }

    @Test
    public void missingVersionFileGetsEveryUpgradeStep() {
        Main.getVersion(system.getPath());
        Main.setUpdateFlags(system.getPath());
        assertTrue(Main.isAgent);
        assertTrue(Main.createBackup && Main.updateServiceScripts && Main.installWatchdog && Main.updateAgentMemSize);
    }

    @Test
    public void serverKeysMakeANonAgentInstall() throws Exception {
        readVersion("version.server=2.0\nversion.serverbuildno=1073\n");
        assertEquals("1073", Main.build);
        assertFalse(Main.isAgent);
        // Build 1073 updates the service scripts of non-agent installs only.
        assertTrue(Main.updateServiceScripts);
    }

    @Test
    public void thinAgentProductTypeSetsTheRole() throws Exception {
        // The thinagent product must set isThinAgent alone. Build 1071 is expected to turn on both
        // the memory and the watchdog updates.
        readVersion("version.agent=1.0\nversion.agentbuildno=1071\nversion.product=thinagent\n");
        assertTrue(Main.isThinAgent);
        assertFalse(Main.isAgent || Main.isServer);
        assertTrue(Main.updateAgentMemSize && Main.updateWatchdog);
    }

    @Test
    public void missingInstalledWatchdogForcesItsInstall() throws Exception {
        readVersion("version.agent=1.0\nversion.agentbuildno=1100\n");
        assertTrue(Main.updateWatchdog);
        assertFalse(Main.installWatchdog);

        // Once the installed watchdog is removed, the flags must switch from updating it to
        // installing it.
        new File(system, "watchdog.jar").delete();
        Main.setUpdateFlags(system.getPath());
        assertTrue(Main.installWatchdog);
        assertFalse(Main.updateWatchdog);
    }

    @Test
    public void failedStopLeavesTheInstallationUntouched() throws Exception {
        File update = temp.newFolder("update");
        File record = new File(temp.getRoot(), "record");
        Files.writeString(new File(system, "lib/old.jar").toPath(), "old");
        Files.writeString(new File(update, "new.txt").toPath(), "new");
        // The stop records its line and then exits 1, while start exits 0, so run throws on the
        // stop.
        ServiceScripts.install(service, ServiceScripts.text(record) + "[ \"$1\" = stop ] && exit 1\nexit 0\n");

        Main.main(new String[] {update.getPath(), "testbrand", system.getPath(), service});

        assertTrue(new File(system, "lib/old.jar").exists());
        assertFalse(new File(system, "new.txt").exists());
        assertTrue(new File(update, "new.txt").exists());
        // The start is still recorded, so the service is expected to be started again after the
        // failed stop.
        assertEquals(List.of(service + " stop", service + " start"), ServiceScripts.recorded(record));
    }
}
