package solrafen.frameworks.transfer;

/**
 * How the files of a transfer map to remote objects.
 */
public enum GatheringPolicy {

    /** One object per file. */
    ONE_TO_ONE,

    /** Several files gathered into one object. */
    MANY_TO_ONE
}
