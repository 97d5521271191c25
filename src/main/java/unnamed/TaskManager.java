package unnamed;

/**
 * Ties the update senders to their controller.
 */
public class TaskManager {

    /**
     * A sender of SmsSendController: its handlers forward their results to outer.handler.
     */
    static class HandlerOwner {
        final SmsSendController outer;

        HandlerOwner(SmsSendController outer) {
            this.outer = outer;
        }
    }
}
