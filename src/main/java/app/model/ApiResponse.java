package app.model;

/**
 * Base of every server answer. Code 999 is success; any other code carries the server's message.
 */
public class ApiResponse {
    public static final int SUCCESS = 999;

    private int code;
    private String message;

    public ApiResponse() {
    }

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
