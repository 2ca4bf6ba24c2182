/*
 * Routes the AudioOutput device hooks to one channel of a Dispatcher: position reads, opening,
 * release, block writes and resizing all pass channelId. The dispatcher is static, so each
 * constructor call replaces it for every instance; setSize rejects sizes above 32768.
 */
import java.awt.Component;

final class ChannelOutput extends AudioOutput {

    private static Dispatcher dispatcher;
    private int channelId;


    final int getPos() {
        return dispatcher.getPosition(this.channelId, -118);
    }

    final void setComponent(Component c) throws Exception {
        dispatcher.open(c, ArraySorter.sampleRate, -114, PacketBuffer.stereo);
    }

    final void release() {
        dispatcher.release(true, this.channelId);
    }

    final void onFlush() {
        dispatcher.write(this.channelId, this.buffer);
    }

    final void setSize(int size) throws Exception {
        if(size > 32768) {
            throw new IllegalArgumentException();
        } else {
            dispatcher.setBufferSize(size, this.channelId, -82);
        }
    }

    ChannelOutput(Context context, int channelId) {
                dispatcher = context.getDispatcher(17);
        this.channelId = channelId;
    }
}
