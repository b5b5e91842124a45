// Network address of a client, written as the "host:port" string that keys its queues and containers
class Address {
    private final String host;

    private final int port;

    Address(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static Address fromString(String address) {
        int separator = address.lastIndexOf(':');
        return new Address(address.substring(0, separator), Integer.parseInt(address.substring(separator + 1)));
    }

    @Override
    public String toString() {
        return String.format("%s:%d", this.host, this.port);
    }
}
