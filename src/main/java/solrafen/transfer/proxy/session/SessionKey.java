/*
 * Wraps the URI a session is opened for; createRemoteSession receives it.
 */
package solrafen.transfer.proxy.session;

import java.net.URI;

/**
 * What identifies a session: its URI.
 */
public class SessionKey {

    private final URI mURI;

    public SessionKey(URI pURI) {
        mURI = pURI;
    }

    public URI getURI() {
        return mURI;
    }
}
