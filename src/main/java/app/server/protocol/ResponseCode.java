/*
 * Lists the numeric reply codes the command server sends: codes below 400 report success or invite
 * the next step, 4xx report an aborted or storage-related failure, and 5xx report errors.
 */
package app.server.protocol;

public enum ResponseCode {
    OK(200),
    WELCOME(220),
    GOODBYE(221),
    COMPLETION(250),
    GO_AHEAD(354),

    ACTION_ABORTED(451),
    INSUFFICIENT_STORAGE(452),

    ERROR_COMMAND_SYNTAX(500),
    ERROR_PARAMETER_SYNTAX(501),
    ERROR_REJECTED(550),
    ERROR_ALREADY_IMPORTED(551),
    ERROR_NOT_FOUND(552),
    ERROR_NOT_ALLOWED(553),
    ERROR_INTERNAL_ERROR(554),
    ERROR_LICENSE(555),
    ERROR_PROFILE_OUTDATED(556),
    ERROR_IMPORT_FAILED(557);

    private final int code;

    private ResponseCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
