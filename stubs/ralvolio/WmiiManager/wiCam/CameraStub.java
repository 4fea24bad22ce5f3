/*
 * run() reads requests on sock and starts a stream thread whenever a new sender asks. That thread
 * stops once peer changes or three seconds pass without a request. It sends each picture as one
 * keyframe, cut into payloads of at most 2032 bytes, through the synchronized send().
 */
package ralvolio.WmiiManager.wiCam;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.scale.AWTUtil;

/**
 * Stand-in for the Wi-Fi camera, a device: a UDP server on 127.0.0.1. A request such as "qvga300k" streams the
 * given pictures, encoded as H.264 at that size, to the sender in the camera's packet format while the request
 * comes again every second; "stop" ends the stream with a packet flagged 0x8000.
 */
public class CameraStub extends Thread {
	public final DatagramSocket sock = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	private final List<BufferedImage> images = new ArrayList<>();
	private volatile SocketAddress peer;
	private volatile long last_request;
	private int sn_pkt;

	public CameraStub(String... files) throws IOException {
		for(String file : files) images.add(ImageIO.read(new File(file)));
		setDaemon(true);
		start();
	}

	public void run() {
		byte[] buf = new byte[64];
		DatagramPacket request = new DatagramPacket(buf, buf.length);
		while(true) {
			try {
				sock.receive(request);
			} catch(IOException e) {
				return;
			}
			String msg = new String(buf, 0, request.getLength());
			SocketAddress from = request.getSocketAddress();
			last_request = System.currentTimeMillis();
			if("stop".equals(msg)) {
				peer = null;
				send(from, 0x8000, 0, new byte[0], 0, 0);
			} else if(!from.equals(peer)) {
				peer = from;
				new Thread(() -> stream(from, msg)).start();
			}
		}
	}

	private void stream(SocketAddress to, String request) {
		int w = request.startsWith("vga") ? 640 : request.startsWith("qcif") ? 176 : 320;
		int h = w == 640 ? 480 : w == 176 ? 144 : 240;
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(1);
		sn_pkt = 0;
		for(int sn_nalu = 0; to.equals(peer) && System.currentTimeMillis() - last_request < 3000; sn_nalu++) {
			BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
			frame.getGraphics().drawImage(images.get(sn_nalu % images.size()), 0, 0, w, h, null);
			ByteBuffer nal = encoder.encodeFrame(AWTUtil.fromBufferedImage(frame, ColorSpace.YUV420J),
					ByteBuffer.allocate(w * h * 3)).getData();
			byte[] data = new byte[nal.remaining()];
			nal.get(data);
			for(int off = 0; off < data.length; off += 2032)
				send(to, 0, sn_nalu, data, off, Math.min(2032, data.length - off));
			try {
				Thread.sleep(200);
			} catch(InterruptedException e) {
				return;
			}
		}
	}

	private synchronized void send(SocketAddress to, int flag, int sn_nalu, byte[] data, int off, int len) {
		int chk = 0;
		for(int i = off; i < off + len; i++) chk += data[i];
		ByteBuffer pkt = ByteBuffer.allocate(16 + len).order(ByteOrder.LITTLE_ENDIAN);
		pkt.putShort((short) sn_pkt++).putShort((short) sn_nalu).putInt((int) System.currentTimeMillis())
			.put((byte) 40).put((byte) 90).putShort((short) flag).putShort((short) len).put((byte) chk).put((byte) 0)
			.put(data, off, len);
		try {
			sock.send(new DatagramPacket(pkt.array(), pkt.capacity(), to));
		} catch(IOException e) {
			peer = null;
		}
	}
}
