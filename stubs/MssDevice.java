/*
 * STAND-IN for the scope device (the MSS), which can't be had here. It listens where MSS_Service
 * looks for the scope: image frames go out on port 8061 ("@@SIZE", six ASCII digits of the size,
 * one spare byte, then the JPEG), and each request packet that comes in on port 8051 is answered
 * with packetProc.ackPacket, the scope confirming the change. It has no camera, LEDs or lenses:
 * every frame is the same JPEG.
 *
 * Run beside the app, after the build (mvn test-compile):
 *   java -Djava.library.path=target/native -cp target/classes stubs/MssDevice.java [JPEG [ADDRESS]]
 * JPEG defaults to the bundled texture sample, ADDRESS to 127.0.0.1.
 */
import com.renleza.packetProc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MssDevice {
	static final int COMMAND_PORT = 8051;
	static final int IMAGE_PORT = 8061;
	static final int START_CODE = 0x64;
	static final int HEADER_SIZE = 6;
	static final int TAIL_SIZE = 2;

	interface Session {
		void run(Socket socket) throws IOException, InterruptedException;
	}

	public static void main(String[] args) throws IOException {
		String jpeg = args.length > 0 ? args[0] : "src/main/assets/skin_sample/skintexture.jpg";
		InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
		byte[] image = Files.readAllBytes(Paths.get(jpeg));
		ServerSocket images = new ServerSocket(IMAGE_PORT, 4, address);
		ServerSocket commands = new ServerSocket(COMMAND_PORT, 4, address);
		new Thread(() -> serve(images, socket -> sendImages(socket, image))).start();
		System.out.println("MSS stand-in listening on " + address.getHostAddress() + ", sending " + jpeg);
		serve(commands, MssDevice::answerRequests);
	}

	/** Runs a session for each connection, until the app closes it. */
	static void serve(ServerSocket server, Session session) {
		while (true) {
			try {
				Socket socket = server.accept();
				socket.setTcpNoDelay(true);
				new Thread(() -> {
					try (Socket s = socket) {
						session.run(s);
					} catch (IOException | InterruptedException e) {
						// the app closed the connection
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	static void sendImages(Socket socket, byte[] image) throws IOException, InterruptedException {
		byte[] header = new byte[13];
		byte[] text = String.format("@@SIZE%06d", image.length).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, header, 0, text.length);
		OutputStream out = socket.getOutputStream();
		while (true) {
			out.write(header);
			out.write(image);
			out.flush();
			Thread.sleep(200);
		}
	}

	static void answerRequests(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		while (true) {
			int first = in.read();
			if (first < 0) return;
			if (first != START_CODE) continue;
			byte[] header = new byte[HEADER_SIZE];
			header[0] = (byte) first;
			in.readFully(header, 1, HEADER_SIZE - 1);
			if (header[HEADER_SIZE - 1] < 0) continue;
			byte[] packet = new byte[HEADER_SIZE + header[HEADER_SIZE - 1] + TAIL_SIZE];
			System.arraycopy(header, 0, packet, 0, HEADER_SIZE);
			in.readFully(packet, HEADER_SIZE, packet.length - HEADER_SIZE);
			byte[] ack = packetProc.ackPacket(packet, packet.length);
			System.out.printf("status %d category %d type %d%s%n", packetProc.parsingStatus(packet),
					packetProc.parsingCategory(packet), packetProc.parsingType(packet), ack == null ? "" : ": acknowledged");
			if (ack != null) {
				out.write(ack);
				out.flush();
			}
		}
	}
}
