package nn.pp.rc;

import java.awt.Panel;

/**
 * Host of the console panel that can show the drive redirection and quick-shot thumbnail panes.
 */
public interface DriveRedirectionContainer
{
	void showDriveRedirection(boolean visible);
	void showThumbnailPane(boolean visible, Panel thumbnailPane);
}
