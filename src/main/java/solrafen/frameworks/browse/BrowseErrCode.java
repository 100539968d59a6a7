/*
 * Reasons a browse can fail, each with a fixed readable message returned by getMessage.
 */
package solrafen.frameworks.browse;

/**
 * Why a browse request failed.
 */
public enum BrowseErrCode {

    NOT_FOUND("Not found"),
    ACCESS_DENIED("Access denied"),
    IO_ERROR("I/O error");

    private final String mMessage;

    BrowseErrCode(String pMessage) {
        mMessage = pMessage;
    }

    public String getMessage() {
        return mMessage;
    }
}
