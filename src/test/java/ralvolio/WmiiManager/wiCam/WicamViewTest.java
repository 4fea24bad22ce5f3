/*
 * Drives a WicamView under Robolectric against a DatagramSocket that the test owns as the camera,
 * so each test reads the view's requests and hand-crafts the packets sent back. Every callback
 * arrives as a text line in calls, and await or next read those lines in order, dropping the ones
 * they skip. A test must receive a request before calling send, since replies go to the address of
 * the last request. close stops play and waits for v_sock_flag to fall, so that no play loop
 * outlives its test.
 */
package ralvolio.WmiiManager.wiCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.SurfaceHolder;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

@RunWith(RobolectricTestRunner.class)
public class WicamViewTest {
	/**
	 * Drained in order by await, so a line that was passed over is gone for later awaits.
	 */
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
	private WicamView view;
	private FakeSurfaceHolder holder;
	/** The camera's side, where a test answers the view's request itself. */
	private DatagramSocket camera;
	/**
	 * Reused by every receive. After a receive, its socket address is the view's sending port;
	 * send answers that port, and tests compare ports to tell play loops apart.
	 */
	private final DatagramPacket request = new DatagramPacket(new byte[64], 64);

	@Before
	public void open() throws Exception {
		// Port 0 takes any free loopback port. The timeout makes a receive with no request fail
		// after 10 s instead of hanging.
		camera = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		camera.setSoTimeout(10000);
		view = WicamExample.open(WicamExample.callbacks(calls::add));
		holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
	}

	@After
	public void close() throws Exception {
		view.wc_stop();
		waitFor(() -> !view.v_sock_flag);
		camera.close();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and fails the test once 10 s have passed.
		for(long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** The next callback whose line starts with prefix, the ones before it passed over. */
	private String await(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// poll is given the time left; once that is zero or below, poll returns null at once on an
		// empty queue, which ends the loop.
		for(String call; null != (call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)); )
			if(call.startsWith(prefix)) return call;
		throw new AssertionError("no " + prefix);
	}

	/** The next stream callback but keep-alive. */
	private String next() throws InterruptedException {
		String call = await("on_stream");
		return call.equals("on_stream_keepalive") ? next() : call;
	}

	private String receive() throws Exception {
		camera.receive(request);
		return new String(request.getData(), 0, request.getLength());
	}

	/** Starts play against the test's camera socket and gives the first request. */
	private String start(String resolution, String rate) throws Exception {
		view.wc_start("127.0.0.1", camera.getLocalPort(), resolution, rate);
		return receive();
	}

	/** Sends the view a packet: serial, flag, checksum and payload length in the header, then bytes. */
	private void send(int sn, int flag, int chk, int len, int... bytes) throws Exception {
		// The header is 16 little-endian bytes: serial, two zero fields, bytes 40 and 90, flag,
		// length, checksum, then a zero byte. len is written as given, so a test can make it
		// disagree with the bytes actually sent.
		ByteBuffer pkt = ByteBuffer.allocate(16 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
		pkt.putShort((short) sn).putShort((short) 0).putInt(0).put((byte) 40).put((byte) 90)
			.putShort((short) flag).putShort((short) len).put((byte) chk).put((byte) 0);
		for(int b : bytes) pkt.put((byte) b);
		camera.send(new DatagramPacket(pkt.array(), pkt.capacity(), request.getSocketAddress()));
	}

	@Test
	public void surfaceLifeReachesCallbacks() throws Exception {
		// open has already emitted created and changed with the laid-out size.
		String size = " " + view.getWidth() + " " + view.getHeight();
		assertEquals("on_view_created" + size, await("on_view"));
		assertEquals("on_view_changed" + size, await("on_view"));
		holder.emitSurfaceChanged(0, 200, 100);
		assertEquals("on_view_changed 200 100", await("on_view"));
		assertEquals(200, view.wc_view_get_width());
		assertEquals(100, view.wc_view_get_height());
		for(SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
		await("on_view_destroyed");
	}

	@Test
	public void touchReachesCallbacks() throws Exception {
		WicamExample.touch(view, 12, 34);
		assertEquals("on_view_touch_down 12 34", await("on_view_touch"));
		assertEquals("on_view_touch_move 12 34", await("on_view_touch"));
		assertEquals("on_view_touch_up 12 34", await("on_view_touch"));
	}

	@Test
	public void startRequestsResolutionAndRateAndKeepsAlive() throws Exception {
		// The request joins resolution and rate, so vga and 500k give vga500k. The view sends it
		// again while playing, and an on_stream_keepalive callback is expected.
		assertEquals("vga500k", start("vga", "500k"));
		assertEquals("vga500k", receive());
		await("on_stream_keepalive");
		int first = request.getPort();
		view.wc_stop();
		waitFor(() -> !view.v_sock_flag);
		// Per the assertion below, the view requests qvga300k for svga and 1m. Requests still
		// arriving from the old port are skipped; the loop ends only if the restart sends from a
		// new port.
		view.wc_start("127.0.0.1", camera.getLocalPort(), "svga", "1m");
		String again;
		do again = receive(); while(request.getPort() == first);
		assertEquals("qvga300k", again);
	}

	private boolean shows(int color) {
		SurfaceStub surface = Shadow.extract(view);
		// Reads the centre pixel, which is 0 while nothing has been drawn. Alpha is ignored.
		// Colours match when the channel differences sum below 60: pixel (250, 10, 5) against red
		// (255, 0, 0) sums 5 + 10 + 5 = 20.
		int pixel = null == surface.bitmap ? 0 : surface.bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
			+ Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
	}

	@Test
	public void playDrawsEachPicture() throws Exception {
		List<String> files = new ArrayList<>();
		for(java.awt.Color color : new java.awt.Color[] {java.awt.Color.RED, java.awt.Color.BLUE}) {
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(color);
			g.fillRect(0, 0, 32, 32);
			File file = File.createTempFile("picture", ".png");
			ImageIO.write(image, "png", file);
			files.add(file.getPath());
		}
		// The first on_view_update fails; the surface must still be posted and draw the next pictures.
		boolean[] failed = {false};
		view.wc_callback_setup(WicamExample.callbacks(call -> {
			calls.add(call);
			// The line is queued before the throw, so await still sees the call that failed.
			if(call.equals("on_view_update") && !failed[0]) {
				failed[0] = true;
				throw new IllegalStateException();
			}
		}));
		view.wc_start("127.0.0.1", new CameraStub(files.toArray(new String[0])).sock.getLocalPort(), "qvga", "300k");
		// The third token is the second number of on_stream_frame, and it must grow by one from
		// one frame to the next.
		int frame_cnt = Integer.parseInt(await("on_stream_frame").split(" ")[2]);
		assertEquals("frame_cnt", frame_cnt + 1, Integer.parseInt(await("on_stream_frame").split(" ")[2]));
		await("on_view_update");
		await("on_view_update");
		// Red and then blue in the centre show that drawing went on after the thrown callback,
		// since SurfaceStub gives no canvas until the last one is unlocked.
		waitFor(() -> shows(Color.RED));
		waitFor(() -> shows(Color.BLUE));
	}

	@Test
	public void faultsAreReportedAndPacketsCheckedBeforeUse() throws Exception {
		start("qvga", "300k");
		// Each packet first yields on_stream_signal 40 -90 from its two header bytes. Checksum
		// 0x55 against 1 + 2 + 3 = 6 adds on_stream_checksum_err 0. Serial 5 after 0 adds
		// on_stream_lost 1 5, and serial 6 is clean.
		send(0, 0, 0x55, 3, 1, 2, 3);
		send(5, 0, 6, 3, 1, 2, 3);
		send(6, 0, 6, 3, 1, 2, 3);
		// The 13-byte datagram is shorter than the header and yields no callback. The packet whose
		// length says 4 for 3 bytes yields only its signal. Checksum 0 against 6 yields
		// on_stream_checksum_err 7.
		camera.send(new DatagramPacket(new byte[13], 13, request.getSocketAddress()));
		send(7, 0, 6, 4, 1, 2, 3);
		send(7, 0, 0, 3, 1, 2, 3);
		String signal = "on_stream_signal 40 -90";
		List<String> expected = List.of(signal, "on_stream_checksum_err 0", signal, "on_stream_lost 1 5", signal,
				signal, signal, "on_stream_checksum_err 7");
		for(String call : expected) assertEquals(call, next());
	}

	@Test
	public void flagsAreReportedAndEndEndsPlay() throws Exception {
		start("qvga", "300k");
		// Flag 1, with length 3 but five bytes sent, gives 19 = 16 header bytes + the length
		// field, and 2 for the bytes beyond it.
		send(0, 1, 6, 3, 1, 2, 3, 7, 8);
		assertEquals("on_stream_flag_info 1 19 2", await("on_stream_flag"));
		// Flag 0x8000 read as a signed short is -32768. With no payload the numbers are 16 and 0,
		// and play ends.
		send(1, 0x8000, 0, 0);
		assertEquals("on_stream_flag_info -32768 16 0", await("on_stream_flag"));
		waitFor(() -> !view.v_sock_flag);
	}

	@Test
	public void stopSendsStopAndEndsPlay() throws Exception {
		start("qvga", "300k");
		view.wc_stop();
		while(!"stop".equals(receive()));
		waitFor(() -> !view.v_sock_flag);
	}

	@Test
	public void secondSurfaceStartsNoSecondPlayLoop() throws Exception {
		// A second surfaceCreated must not start a second loop: the first request and the next two
		// must all come from one port.
		for(SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		start("qvga", "300k");
		Set<Integer> senders = new HashSet<>(List.of(request.getPort()));
		for(int i = 0; i < 2; i++) {
			receive();
			senders.add(request.getPort());
		}
		assertEquals(1, senders.size());
	}
}
