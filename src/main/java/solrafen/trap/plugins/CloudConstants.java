/*
 * Default part and single-put sizes, each 64 MiB (64 * 1024 * 1024 bytes).
 */
package solrafen.trap.plugins;

public interface CloudConstants {

    long MB                     = 1024 * 1024;
    long  DEFAULT_DOWNLOAD_PART  = 64 * MB;
    long DEFAULT_UPLOAD_PART    = 64 * MB;
    long DEFAULT_SINGLE_PUT     = 64 * MB;

}
