/*
 * Being an IOException, it passes through I/O method signatures while still carrying a
 * BrowseErrCode; the code and the message are set independently.
 */
package solrafen.frameworks.browse;

import java.io.IOException;

/**
 * A browse failure with its code.
 */
public class BrowseException extends IOException {

    private static final long serialVersionUID = 1L;

    private final BrowseErrCode mBrowseErrCode;

    public BrowseException(BrowseErrCode pCode, String pMessage) {
        super(pMessage);
        mBrowseErrCode = pCode;
    }

    public BrowseErrCode getBrowseErrCode() {
        return mBrowseErrCode;
    }
}
