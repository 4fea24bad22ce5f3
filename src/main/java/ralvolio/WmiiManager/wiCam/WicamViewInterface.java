/*
 * Listener for WicamView events. Touch methods are called from onTouchEvent, and stream and
 * on_view_update methods from the draw thread. on_stream_flag_info receives the packet buffer with
 * the offset and length of the bytes after the payload.
 */
package ralvolio.WmiiManager.wiCam;

import android.graphics.Canvas;

public interface WicamViewInterface {
	// wiCam view actions
	public void on_view_created(int w, int h);
	public void on_view_changed(int w, int h);
	public void on_view_destroyed();
	public void on_view_touch_down(int x, int y);
	public void on_view_touch_move(int x, int y);
	public void on_view_touch_up(int x, int y);
	public void on_view_update(Canvas canvas);
	// wiCam streaming actions
	public void on_stream_frame(byte[] nalu, int nalu_len, int frame_cnt, int sn_nalu, int new_sn_nalu);
	public void on_stream_signal(int snr, int nf);
	public void on_stream_lost(int sn_head, int sn_tail);
	public void on_stream_checksum_err(int sn);
	public void on_stream_keepalive();
	public void on_stream_flag_info(int flag, byte[] buf, int offset, int length);
}
