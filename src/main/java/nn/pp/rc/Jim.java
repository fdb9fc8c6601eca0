package nn.pp.rc;

/**
 * Set by SIMTestApplication: the console runs the video self-test once connected.
 */
class Jim
{
	static volatile boolean isCMTest = false;
}
