/*
 * Checks how CloudConnector takes its transfer settings from the wrapped plugin and in what order
 * it prepares a browse session. Each test wraps a FolderPlugin, or an anonymous subclass that
 * replaces one or two methods. The results are read back through
 * getServiceConfig().getTransferConfig() or createBrowseSession.
 */
package solrafen.trap.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

import folder.FolderPlugin;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.TransferConfig;

public class CloudConnectorTest {

    @Test
    public void configureFromUriAppliesDefaults() {
        CloudConnector connector = new CloudConnector(new FolderPlugin());
        // FolderPlugin passes these query values through unchanged, so the 64 MB values come from
        // CloudConnector: part-size 0, single-put-max -1 and download-part-size -5 all fall back
        // to it.
        connector.configureFromUri(URI.create("folder:///x?plugin=FolderPlugin&part-size=0&single-put-max=-1&download-part-size=-5"));
        TransferConfig cfg = connector.getServiceConfig().getTransferConfig();
        assertEquals(64 * CloudConstants.MB, cfg.getUploadPartSize());
        assertEquals(64 * CloudConstants.MB, cfg.getSinglePutMaximumSize());
        assertEquals(64 * CloudConstants.MB, cfg.getDownloadPartSize());
        assertEquals(GatheringPolicy.MANY_TO_ONE, cfg.getGatheringPolicy());

        // A second configureFromUri on the same connector replaces the earlier values. Positive
        // sizes stay as given, and single-put-max 0 stays 0, while part-size 0 above became 64 MB.
        connector.configureFromUri(URI.create("folder:///x?plugin=FolderPlugin&part-size=10&single-put-max=0&download-part-size=7"));
        cfg = connector.getServiceConfig().getTransferConfig();
        assertEquals(10, cfg.getUploadPartSize());
        assertEquals(0, cfg.getSinglePutMaximumSize());
        assertEquals(7, cfg.getDownloadPartSize());
    }

    @Test
    public void refusesMissingOrOneToOnePolicy() {
        // A plugin whose configuration gives a null policy or ONE_TO_ONE must make
        // configureFromUri throw; the URI has no size query, so only the policy is at issue.
        for (final GatheringPolicy policy : new GatheringPolicy[] {null, GatheringPolicy.ONE_TO_ONE}) {
            CloudConnector connector = new CloudConnector(new FolderPlugin() {
                @Override
                public TransferConfiguration getTransferConfiguration() {
                    return new TransferConfiguration() {
                        public long getSinglePutMaximumSize() { return 0; }
                        public GatheringPolicy getGatheringPolicy() { return policy; }
                        public long getUploadPartSize() { return 0; }
                        public long getDownloadPartSize() { return 0; }
                    };
                }
            });
            assertThrows(IllegalArgumentException.class, () -> connector.configureFromUri(URI.create("folder:///x")));
        }
    }

    @Test
    public void browseSessionIsThePluginsAfterTheExecutorIsMade() {
        // A one-element array lets the anonymous plugin set a flag that the test method can still
        // read.
        final boolean[] executorMade = {false};
        final BrowseSession session = new BrowseSession() {
        };
        CloudConnector connector = new CloudConnector(new FolderPlugin() {
            @Override
            public int getMaxBrowseThreadCount() {
                // Reading the browse thread count marks that the executor was made; the assertion
                // in createBrowseSession fails if the connector asks for a session first.
                executorMade[0] = true;
                return 1;
            }
            @Override
            public BrowseSession createBrowseSession() {
                assertTrue(executorMade[0]);
                return session;
            }
        });
        // assertSame shows that the connector hands out the plugin's own session object, not a
        // wrapper.
        assertSame(session, connector.createBrowseSession());
        connector.disconnect();
    }
}
