/*
 * Checks that Main, given only an update folder and a brand name, updates the installation at
 * /usr/local/<brand> and restarts the init.d service named after the brand. A unique brand name
 * keeps separate runs apart. The real init.d script and the installation folder are removed after
 * each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The update with two arguments: the installation at /usr/local/<brandName>, the service named after the brand. */
public class DefaultInstallUpdateTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    String brand = ServiceScripts.uniqueName();
    File system = new File("/usr/local/" + brand);

    @After
    public void removeInstallation() throws Exception {
        ServiceScripts.remove(brand);
        PathUtils.delete(system.getPath(), true);
    }

    @Test
    public void updatesTheBrandsInstallation() throws Exception {
        File update = temp.newFolder("update");
        File record = new File(temp.getRoot(), "record");
        new File(system, "lib").mkdirs();
        // Gives the installation a version file that names a server product at build 1300.
        Files.writeString(new File(system, "lib/version.nfo").toPath(),
                "version.server=2.0\nversion.serverbuildno=1300\nversion.product=server\n");
        Files.writeString(new File(update, "server.txt").toPath(), "new");
        ServiceScripts.install(brand, ServiceScripts.text(record));

        Main.main(new String[] {update.getPath(), brand});

        assertEquals("new", Files.readString(new File(system, "server.txt").toPath()));
        assertFalse(update.exists());
        // These lines appear only if Main used the brand as the service name, stopping before it
        // starts.
        assertEquals(List.of(brand + " stop", brand + " start"), ServiceScripts.recorded(record));
    }
}
