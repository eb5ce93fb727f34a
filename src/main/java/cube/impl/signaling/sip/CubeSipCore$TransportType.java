package cube.impl.signaling.sip;

public class CubeSipCore$TransportType {
    public static final String TRANSPORT_TCP = "tcp";
    public static final String TRANSPORT_TLS = "tls";
    public static final String TRANSPORT_UDP = "udp";
}
