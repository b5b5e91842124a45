/**
 * A connected client's fixed address and a name that stays null until set_name is called.
 */
class ServerSideClient {
    private String name;
    private final Address address;

    ServerSideClient(Address address) {
        this.address = address;
    }

    public void set_name(String name) {
        this.name = name;
    }

    public String get_name() {
        return this.name;
    }

    public Address get_address() {
        return this.address;
    }
}
