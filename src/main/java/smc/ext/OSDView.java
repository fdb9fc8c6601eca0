package smc.ext;

/**
 * View that draws the OSD messages; repainted when a message is added, removed or times out.
 */
public interface OSDView
{
	void repaintOSD();
}
