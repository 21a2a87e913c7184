// Stand-in for the serial pager transmitter (not the real device): reads the other end of a
// socat pseudo-terminal pair and prints the pager each frame calls.
// Start: java stubs/PagerStub.java <path of the other end>
import java.io.DataInputStream;
import java.io.FileInputStream;

public class PagerStub {
    public static void main(String[] args) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(args[0]))) {
            System.out.println("Pager stand-in reading " + args[0]);
            while (true) {
                // frame: 02 01, the number's high and low byte, checksum 1 ^ high ^ low
                byte[] frame = new byte[5];
                in.readFully(frame);
                if (frame[0] != 2 || frame[1] != 1) {
                    System.out.printf("not a pager frame: %02x %02x %02x %02x %02x%n", frame[0], frame[1], frame[2], frame[3], frame[4]);
                } else if ((1 ^ frame[2] ^ frame[3]) != frame[4]) {
                    System.out.println("checksum wrong for pager " + ((frame[2] & 0xFF) * 256 + (frame[3] & 0xFF)));
                } else {
                    System.out.println("calling pager " + ((frame[2] & 0xFF) * 256 + (frame[3] & 0xFF)));
                }
            }
        }
    }
}
