package nn.pp.rc;

/**
 * Told when the console connects or disconnects.
 */
public interface StateMessageInterface
{
	void setStateMessage(boolean connected);
}
