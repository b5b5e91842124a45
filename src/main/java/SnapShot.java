// A "push/pull" system using a messenger, with this class as the interface to access it

class SnapShot {

    /*
        Messenger created with load 0
     */
    private final Messenger messenger;

    /**
     * Each method forwards its arguments to the messenger, so any exception it raises reaches the
     * caller unchanged.
     */
    SnapShot() {
        this.messenger = new Messenger(0);
    }

    public void join_consumer(String address) throws Exception {
        this.messenger.join(address);
    }

    public void remove_consumer (String address) throws Exception {
        this.messenger.remove(address);
    }

    public void push_resource(Object resource, boolean blocking) throws Exception {
        this.messenger.broadcast(resource, blocking);
    }

    public Object consumer_wait(String address) throws Exception {
        return this.messenger.receive(address);
    }

}
