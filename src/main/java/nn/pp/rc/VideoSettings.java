package nn.pp.rc;

/** Last video settings received from the server (message 8). */
public class VideoSettings {
	public int brightness, contrast_red, contrast_green, contrast_blue, clock, phase,
		x_offset, y_offset, x_res, y_res, refresh, y_max_offset;
}
