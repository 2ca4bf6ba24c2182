/**
 * The outcome of Context.openUrl: status 0 while pending, 1 once stream is open, 2 on failure.
 */
final class ServerResponse {
    volatile int status = 0;
    volatile Object stream;
}
