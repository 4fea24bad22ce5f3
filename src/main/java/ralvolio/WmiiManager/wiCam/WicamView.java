/*
 * Receives a UDP video stream from a camera server and shows it in this SurfaceView. Packet
 * payloads are joined into NAL units, which are split on the four-byte 00 00 00 01 start code.
 * Each unit is decoded by the native methods into an RGB_565 pixel buffer, which is then drawn
 * scaled onto the surface. wc_start chooses the decode size and rate, then sets state to PLAY. One
 * DrawLoop thread, started by the first surfaceCreated, checks the volatile state and runs the
 * receive loop while it is PLAY or RECORD. wc_callback_setup must be called before touches or
 * streaming, since those paths call the listener without a null check.
 */
package ralvolio.WmiiManager.wiCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class WicamView extends SurfaceView implements SurfaceHolder.Callback{

	public native int InitDecoder(int width, int height);
	public native int UninitDecoder();
	public native int DecoderNal(byte[] in, int insize, byte[] out);
	static { System.loadLibrary("wiCam"); }

	// Surface view controlers
	private SurfaceHolder holder = null;
	private WicamViewInterface wiCam_cb;
	private Thread draw_thread = null;
    // video socket
    private DatagramSocket v_sock;
    private String server_ip = "192.168.1.254";
    private int server_v_port = 5544;
    boolean v_sock_flag = false;
	private int w, h, decode_w, decode_h, touch_x, touch_y;
	/**
	 * Byte offsets into each received packet's header, with the payload starting at 16. Multi-byte
	 * fields are read little-endian: 2-byte packet number, 2-byte NAL number, 4-byte timestamp,
	 * one SNR byte, one noise-floor byte, 2-byte flag, 2-byte payload length, one checksum byte
	 * and one control byte.
	 */
	private static final int POS_PKT_PSN  = 0;
	private static final int POS_PKT_NSN  = 2;
	private static final int POS_PKT_TS   = 4;
	private static final int POS_PKT_SNR  = 8;
	private static final int POS_PKT_NF   = 9;
	private static final int POS_PKT_FLAG = 10;
	private static final int POS_PKT_FLEN = 12;
	private static final int POS_PKT_FCHK = 14;
	private static final int POS_PKT_FCTL = 15;
	private static final int POS_PKT_LOAD = 16;
	public enum  wiCam_state {PLAY, REPLAY, RECORD, IDLE};
	/**
	 * The UI thread writes this in wc_start and wc_stop, and the draw thread writes it on an
	 * end-flag packet; volatile makes each write visible to the draw loop.
	 */
	volatile wiCam_state state = wiCam_state.IDLE;

	// video format
	private String reso;
	private String rate;

	// decoded frame buffers
    byte[] mPixel;
    ByteBuffer buffer;
    Bitmap VideoBit;

	public WicamView(Context context, AttributeSet attr) {
		super(context, attr);
		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
		setKeepScreenOn(true);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		w = getWidth();
		h = getHeight();
		if(null != wiCam_cb)
			wiCam_cb.on_view_created(w, h);
		state = wiCam_state.IDLE;
		// Only the first surface starts the draw thread; run() never returns.
		if(null == draw_thread) {
			draw_thread = new Thread(new DrawLoop());
			draw_thread.start();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		w = width;
		h = height;
		if(null != wiCam_cb)
			wiCam_cb.on_view_changed(w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if(null != wiCam_cb)
			wiCam_cb.on_view_destroyed();
	}

	public void wc_callback_setup(WicamViewInterface cb) {
		wiCam_cb = cb;
	}

	public int wc_view_get_width() {
		return w;
	}
	
	public int wc_view_get_height() {
		return h;
	}

	/**
	 * An unknown resolution falls back to qvga at 320x240, and an unknown rate falls back to
	 * "300k". Together they make the request string, such as "qvga300k". The caller is blocked for
	 * one second before the state flips to PLAY.
	 */
	public void wc_start(String ip, int port, String resolution, String coderate) {
		server_ip = ip;
		server_v_port = port;
		reso = resolution;
		if("vga".equals(resolution)) {
			decode_w = 640; decode_h = 480; 
		} else if("qcif".equals(resolution)) {
			decode_w = 176; decode_h = 144;
		} else {			
			decode_w = 320; decode_h = 240; reso = "qvga";
		}
		rate = coderate;
		if(!"500k".equals(coderate) && !"200k".equals(coderate)) {
			rate = "300k";
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		state = wiCam_state.PLAY;
	}

	/**
	 * Returns early if the play loop never opened a socket. Setting IDLE ends the receive loop
	 * within about one receive timeout.
	 */
	public void wc_stop() {
		if(null == v_sock)
			return;
		try {
			VSockSendStr("stop");
		} catch (Exception e) {
			e.printStackTrace();
		}
		state = wiCam_state.IDLE;
	}

	/**
	 * Every event is consumed by returning true, and the coordinates are truncated to whole
	 * pixels.
	 */
	public boolean onTouchEvent(MotionEvent event){
		touch_x = (int) event.getX();
		touch_y = (int) event.getY();
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			wiCam_cb.on_view_touch_down(touch_x, touch_y);
			break;
		case MotionEvent.ACTION_MOVE:
			wiCam_cb.on_view_touch_move(touch_x, touch_y);
			break;
		case MotionEvent.ACTION_UP:
			wiCam_cb.on_view_touch_up(touch_x, touch_y);
			break;
		}
		return true;
    }

	/**
	 * Encodes the text with the platform default charset and sends it to server_ip:server_v_port;
	 * any failure is ignored.
	 */
	private void VSockSendStr(String msg) {
		try {
			byte[] outBuf = msg.getBytes();
			DatagramPacket dataPacket = new DatagramPacket(outBuf, outBuf.length);
	    	dataPacket.setAddress(InetAddress.getByName(server_ip));
	    	dataPacket.setPort(server_v_port);
	    	dataPacket.setLength(outBuf.length);
	    	v_sock.send(dataPacket);
		} catch(Exception ex) {
		}
	}

	// +++ DrawLoop -------------------------------------------------------------------------------
	class DrawLoop implements Runnable {
		/**
		 * Never returns. Idle and replay passes only sleep one second, so a state change is picked
		 * up within about that time.
		 */
		public void run() {
			while(true) {
				switch(state) {
				case PLAY:
				case RECORD:
					stat_play_routing();
					break;
				case REPLAY:
					stat_replay_routing();
					break;
				case IDLE:
					stat_idle_routing();
					break;
				}
			}
		}

		private void stat_idle_routing() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}

		private void stat_replay_routing() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}

		/**
		 * Reallocates the pixel buffer and bitmap on each session so a new decode size from
		 * wc_start takes effect. If the socket cannot be created it returns, and run calls it
		 * again while the state stays PLAY.
		 */
		private void stat_play_routing() {
			long last_probe = System.currentTimeMillis(); 
			mPixel = new byte[decode_w * decode_h * 2];
			buffer = ByteBuffer.wrap(mPixel);			
			VideoBit = Bitmap.createBitmap(decode_w, decode_h, Bitmap.Config.RGB_565);
	    	for(int pixi=0; pixi<mPixel.length; pixi++) mPixel[pixi] = (byte) 0x01;
			try {
				v_sock = new DatagramSocket();
			}catch(Exception ex) {
				return;
			}
			v_sock_flag = true;
			int frame_cnt = 0, packet_cnt = 0; 
		    int sn_pkt = 0;
		    int sn_nalu = 0;
		    int NalBufUsed = 0;
		    // Keeps partial NAL data between packets; if a payload would overflow it, the buffer
		    // is reset rather than grown.
		    byte[] NalBuf = new byte[40980];
		    byte[] PktBuf = new byte[2048];
	    	InitDecoder(decode_w, decode_h);
	    	VSockSendStr(reso + rate);
		    DatagramPacket receivePacket = new DatagramPacket(PktBuf, 2048);
		    // The one-second receive timeout lets the loop check state and send keep-alives even
		    // when no packets arrive.
		    try { v_sock.setSoTimeout(1000); } catch(Exception ex) {}
		    while(state==wiCam_state.PLAY || state==wiCam_state.RECORD) {
		    	// send app keep-alive packet
		    	if(System.currentTimeMillis() - last_probe > 1000) {
		    		VSockSendStr(reso + rate);
		    		last_probe = System.currentTimeMillis();
		    		wiCam_cb.on_stream_keepalive();
		    	}
		    	// receive packets
		    	try {
		    		v_sock.receive(receivePacket);
		    	}catch(Exception ex) {
		    		continue;
		    	}
		    	// parse packet
		    	int PktLen = receivePacket.getLength();
		    	if(PktLen < 14) continue;
		    	int new_sn_pkt  =   PktBuf[POS_PKT_PSN + 0] & 0xFF;
		    		new_sn_pkt += ((PktBuf[POS_PKT_PSN + 1] & 0xFF) <<  8);
		    	int new_sn_nalu =   PktBuf[POS_PKT_NSN + 0] & 0xFF;
		    		new_sn_nalu += ((PktBuf[POS_PKT_NSN + 1] & 0xFF) <<  8);
		    	int new_ts      =   PktBuf[POS_PKT_TS + 0] & 0xFF;
		    		new_ts      += ((PktBuf[POS_PKT_TS + 1] & 0xFF) <<  8);
		    		new_ts      += ((PktBuf[POS_PKT_TS + 2] & 0xFF) << 16);
		    		new_ts      += ((PktBuf[POS_PKT_TS + 3] & 0xFF) << 24);
		    	int new_snr     =   PktBuf[POS_PKT_SNR] & 0xFF;
		    	// The noise floor is stored negated, so a byte of 90 becomes -90.
		    	int new_nf      = -(PktBuf[POS_PKT_NF] & 0xFF);
		    	wiCam_cb.on_stream_signal(new_snr, new_nf);
		    	short new_flag  =   (short) (PktBuf[POS_PKT_FLAG + 0] & 0xFF);	    		
		    		new_flag += ((PktBuf[POS_PKT_FLAG + 1] & 0xFF) <<  8);	
		    	int new_flen    =   PktBuf[POS_PKT_FLEN + 0] & 0xFF;
		    		new_flen += ((PktBuf[POS_PKT_FLEN + 1] & 0xFF) <<  8);
		    	int new_fchk    =   PktBuf[POS_PKT_FCHK] & 0xFF;
		    	int new_fctrl  =   PktBuf[POS_PKT_FCTL] & 0xFF;
		    	// The payload length must fit in the bytes after the header; a 100-byte packet
		    	// allows at most 84.
		    	if(new_flen > Math.max(0, PktLen - POS_PKT_LOAD)) continue;
		    	boolean flag_lost = false;
		    	// check packet flag
		    	if(0 != new_flag) {
		    		// handle packet flag
		    		wiCam_cb.on_stream_flag_info(new_flag, PktBuf, POS_PKT_LOAD + new_flen, PktLen - (POS_PKT_LOAD + new_flen));
		    		// process end packet
		    		if((new_flag & 0x8000) > 0) {
		    			state = wiCam_state.IDLE;
		    			continue;
		    		}
		    	}
		    	// check sum and make sure no packet lost
		    	int chk_sum = 0;
		    	// Sums the payload as signed bytes and keeps the low 8 bits to compare with the
		    	// header checksum.
		    	for(int pi = POS_PKT_LOAD; pi < POS_PKT_LOAD + new_flen; pi++) chk_sum += PktBuf[pi];
		    	chk_sum &= 0xFF;    	
		    	if(chk_sum != new_fchk) {
		    		wiCam_cb.on_stream_checksum_err(new_sn_pkt);
		    		flag_lost = true;
		    	}
		    	// On a sequence gap the expected number resyncs to the received one; the counter
		    	// wraps at 16 bits.
		    	if(sn_pkt != new_sn_pkt) {
		    		wiCam_cb.on_stream_lost(sn_pkt, new_sn_pkt);
		    		flag_lost = true;
		    		sn_pkt = new_sn_pkt;
		    	}
		    	sn_pkt++;
		    	if(sn_pkt == 0x10000) sn_pkt = 0;
		    	// reset packet buffer
		    	if(flag_lost) NalBufUsed = 0;		    	
		    	if(NalBufUsed + new_flen > NalBuf.length) NalBufUsed = 0;
		    	// copy data to NALU buffer
		    	System.arraycopy(PktBuf, POS_PKT_LOAD, NalBuf, NalBufUsed, new_flen);
		    	NalBufUsed += new_flen;
	    		// process complete NALU
		    	int bi = 0;
	    		while(bi < (NalBufUsed - 3) && (NalBuf[bi + 0] != 0 || NalBuf[bi + 1] != 0 || NalBuf[bi + 2] != 0 || NalBuf[bi + 3] != 1)) bi++;
	    		if(bi >= NalBufUsed - 3) { NalBufUsed = 0; continue; }
	    		if(bi > 0) {
	    			NalBufUsed -= bi;
	    			System.arraycopy(NalBuf, bi, NalBuf, 0, NalBufUsed);
	    		}
	    		// Each unit runs from offset 0 to the next start code, searched from 4 to skip its
	    		// own. The last unit stays buffered until a later start code arrives. For example,
	    		// 00 00 00 01 X Y 00 00 00 01 Z gives ii=6, decodes 6 bytes and leaves 5.
	    		while(NalBufUsed > 0) {
	    			int ii = 4;
		    		while(ii < (NalBufUsed - 3) && (NalBuf[ii + 0] != 0 || NalBuf[ii + 1] != 0 || NalBuf[ii + 2] != 0 || NalBuf[ii + 3] != 1)) ii++;
		    		if(ii >= NalBufUsed - 3) break;

		    		// The decoder writes into mPixel, which Buf2Canvas then copies into the
		    		// bitmap.
		    		DecoderNal(NalBuf, ii, mPixel);
	    			Buf2Canvas();
		    		wiCam_cb.on_stream_frame(NalBuf, ii, frame_cnt, sn_nalu, new_sn_nalu);
		    		sn_nalu = new_sn_nalu;
		    		frame_cnt++;
		    		NalBufUsed -= ii;
		    		System.arraycopy(NalBuf, ii, NalBuf, 0, NalBufUsed);
	    		}
		    }
		    // Runs once the state leaves PLAY or RECORD, then pauses one second before the next
		    // state pass.
		    UninitDecoder();
		    v_sock.close();
		    v_sock_flag = false;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}

		/**
		 * Stretches the decoded bitmap to the current view size, then lets the listener draw on
		 * the same canvas before it is posted.
		 */
		private void Buf2Canvas() {
			try {
				// Failures are swallowed, including a null canvas once the surface is gone. A locked
				// canvas is posted even when a step after the lock fails.
				Canvas canvas = holder.lockCanvas();
				try {
					Rect win = new Rect(0, 0, w, h);
					buffer.rewind();
					VideoBit.copyPixelsFromBuffer(buffer);
					canvas.drawBitmap(VideoBit, null, win, null);
					wiCam_cb.on_view_update(canvas);
				} finally {
					if(null != canvas) holder.unlockCanvasAndPost(canvas);
				}
			} catch(Exception e) {}
		}
	}
}
