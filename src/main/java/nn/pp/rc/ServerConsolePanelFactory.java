package nn.pp.rc;

/**
 * Picks the console panel variant: the one whose menus the start parameters feed.
 */
class ServerConsolePanelFactory
{
	static ServerConsolePanelBase createPanel()
	{
		return new ServerConsolePanel_xp();
	}
}
