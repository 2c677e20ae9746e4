/*
 * Reacts to the loss of a MAX_STREAMS frame by scheduling the matching update on the stream
 * manager's frame queue and then flushing the connection.
 */
package quic.core;

import java.util.function.Consumer;

/**
 * Loss callback of a MAX_STREAMS frame: schedules the update again, bidirectional or (second
 * constructor) unidirectional.
 */
public final class UpdateTask implements Consumer<Object> {
    public final StreamManager manager;
    public final boolean bidirectional;

    public UpdateTask(StreamManager manager) {
        this.manager = manager;
        this.bidirectional = true;
    }

    public UpdateTask(StreamManager manager, Object unidirectional) {
        this.manager = manager;
        this.bidirectional = false;
    }

    @Override
    public void accept(Object lost) {
        // getAndSet swaps in true and returns the old value, so a loss that finds the flag already
        // set schedules nothing more. The task itself is passed as the callback, so a later loss
        // lands here again.
        boolean pending = (bidirectional ? manager.bidiUpdatePending : manager.uniUpdatePending).getAndSet(true);
        if (!pending) {
            manager.frameQueue.schedule(9, this, bidirectional ? manager.bidiUpdate : manager.uniUpdate);
            manager.connection.flush();
        }
    }
}
