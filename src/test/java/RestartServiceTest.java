/*
 * Checks the restartservice command: Main must stop and then start the named init.d service and
 * leave the system folder exactly as it was. The recording script proves the order of the calls.
 * The folder listing and file contents prove that nothing was added, removed or changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** restartservice: stop, wait, start, with no update. */
public class RestartServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    String service = ServiceScripts.uniqueName();

    @After
    public void removeService() throws Exception {
        ServiceScripts.remove(service);
    }

    @Test
    public void restartsTheServiceAndChangesNoFile() throws Exception {
        File system = temp.newFolder("system");
        File record = new File(temp.getRoot(), "record");
        Files.writeString(new File(system, "settings.xml").toPath(), "settings");
        ServiceScripts.install(service, ServiceScripts.text(record));

        Main.main(new String[] {"restartservice", "testbrand", system.getPath(), service});

        assertEquals(List.of(service + " stop", service + " start"), ServiceScripts.recorded(record));
        // The listing must match exactly, so any backup folder or copied file makes this fail.
        assertArrayEquals(new String[] {"settings.xml"}, system.list());
        assertEquals("settings", Files.readString(new File(system, "settings.xml").toPath()));
    }
}
