/*
 * Runs the command-line entry point end to end on a folder store in a temporary directory. It
 * uploads 5000 seeded random bytes, downloads them back and compares them, then checks the exit
 * code of a download given only a URI.
 */
package solrafen.transfer.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrapMainTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void uploadThenDownloadGivesBackTheFile() throws Exception {
        byte[] bytes = new byte[5000];
        new Random(1).nextBytes(bytes);
        File local = mTmp.newFile("local.bin");
        Files.write(local.toPath(), bytes);
        File back = new File(mTmp.getRoot(), "back.bin");
        // With a part size and single-put maximum of 1024, the 5000-byte file is over the maximum
        // and goes up as a multipart upload.
        String uri = "folder://" + mTmp.newFolder("store").getPath() + "/object.bin?plugin=FolderPlugin&part-size=1024&single-put-max=1024";

        assertEquals(0, TrapMain.run(new String[] {"upload", local.getPath(), uri, "owner=me"}));
        assertEquals(0, TrapMain.run(new String[] {"download", uri, "5000", back.getPath()}));
        assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
        assertEquals(2, TrapMain.run(new String[] {"download", uri}));
    }
}
