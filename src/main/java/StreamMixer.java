final class StreamMixer {

    static final void prepare(StreamTransform root, byte k) {
    }
}
