package solrafen.transfer.proxy.session;

/**
 * The configuration a session is opened with.
 */
public class SessionConfig {
}
