/*
 * Lays out and drives a remote console view. init builds the tool bars, the option menu, the
 * status bar and the RCCanvasPanel, along with its keyboard and mouse handlers. start(profile)
 * then loads an RFBHandler, adds the menus that depend on the profile, and connects. The handler
 * reports back through connected and disconnected, which enable or disable the controls.
 * actionPerformed and itemStateChanged turn clicks and menu choices either into writes on
 * primeRFBHandler.rfbProto or into local view changes such as zoom, full screen and screenshots.
 * Subclasses choose the menu and button content through populateMenu, populateStdBtnPane and the
 * getCtrlPanel/getMenuPanel hooks. init must run before start, and close hides the side windows
 * before it calls stop.
 */
package nn.pp.rc;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

import smc.ext.KVMType;

/**
 * Base panel of the remote console: tool bar, status bar, option menu and the
 * console canvas.
 */
public abstract class ServerConsolePanelBase extends Panel implements
		FocusHandler, ItemListener, ActionListener, MouseListener {

	/**
	 * Set to true by the background check thread in connected once testVideoResult holds a real
	 * result.
	 */
	boolean isTestVideoResultAvailable = false;

	/**
	 * Holds 100 until testVideoSignal has run; after that it holds that method's return code (0,
	 * 1, 2, 5 or 6).
	 */
	int testVideoResult = 100;

	/////////////// FullScreen ////////////////////////////////
	GraphicsDevice graphicsDevice;

	/**
	 * Display mode read when full screen is entered; fullScreenMode sets it back right after
	 * making the frame full screen, so the screen resolution stays unchanged.
	 */
	DisplayMode orgdm;

	/**
	 * Read by changeMode to choose between fullScreenMode and windowScreenMode.
	 */
	boolean isFullScreenMode = false;

	/**
	 * Undecorated frame that holds the console while in full screen; windowScreenMode disposes it.
	 */
	JFrame fullFrame;

	/////////////////// QuickShot ////////////////////////////////
	ImageIcon imageStart;

	ImageIcon imageStop;

	ImageIcon imageFullScreen;

	ImageIcon imageScreenShot;

	ImageIcon imageQuickShot;

	ImageIcon imageQuickShotView;

	ImageIcon imageZoomIn;

	ImageIcon imageZoomOut;

	JButton buttonStart;

	JButton buttonStop;

	JButton buttonFullScreen;

	JButton buttonScreenShot;

	JButton buttonQuickShot;

	JButton buttonQuickShotView;

	JButton buttonZoomIn;

	JButton buttonZoomOut;

	/**
	 * Zoom steps in falling order from 300% down to 10%, followed by "Scale to fit". The zoom
	 * buttons move the selection by index, so this order decides their direction.
	 */
	Choice comboBoxzoomStep;

	JToolBar smCtrlPane;

	/**
	 * Shared by every screenshot; the constructor limits it to jpg and png, and filePreviewer is
	 * set as its accessory before each use.
	 */
	JFileChooser saveFileChooser = new JFileChooser();

	/**
	 * Path chosen in the save dialog, read later by the background thread that writes the
	 * screenshot.
	 */
	String saveFilename;

	/**
	 * Capture taken when the screenshot button is clicked, before the save dialog opens, so the
	 * saved picture shows the screen at click time.
	 */
	BufferedImage image;

	/**
	 * Tracks whether the parent currently shows quickShotThumbnailPanel; the quick-shot thread and
	 * the view button both flip it.
	 */
	boolean isShowThumbnailPanel = false;

	QuickShotThumbnailPanel quickShotThumbnailPanel = new QuickShotThumbnailPanel();

	FilePreviewer filePreviewer = new FilePreviewer();

	BufferedImage quickShotImage;

	Image thumbnail;

	/**
	 * The first quick shot asks for a target directory; this flag is cleared only after a
	 * directory was approved.
	 */
	boolean isFirstTimeQuickShot = true;

	/////////////////// Keyboard Mouse Setting ////////////////////////////////
	KeyboardMouseSettingPanel keyboardMouseSettingPanel = null;

	MenuItem miKeyboardMouseSetting;

	// Debug-level settings
	public static final boolean debug = false;

	/**
	 * Static, so the layout name chosen by the latest init applies to every instance; it falls
	 * back to "pc104".
	 */
	public static String defkbd;

	/**
	 * Margin in pixels added to each side length of the scroll pane around the canvas, e.g. a
	 * 640x480 canvas gets a 644x484 pane.
	 */
	private static final int SPRIM = 4;

	private MenuItem sc100;

	private MenuItem sc50;

	private MenuItem sc25;

	private MenuItem sc2fit;

	private MenuItem scfilter;

	/**
	 * Last chosen item of the sc100/sc50/sc25/sc2fit group, compared in itemStateChanged so a
	 * repeated choice does not rescale again.
	 */
	private MenuItem currentScale = sc100;

	private Menu laymi;

	private Menu mapmi;

	private MenuItem hardmapmi;

	/**
	 * Name of the keyboard layout loaded into keh; it starts as defkbd.
	 */
	private String curlayout;

	private Locale locale;

	/**
	 * Locale used by the soft keyboard mapping, reported to the server as "softkbd_mapping"
	 * whenever it changes.
	 */
	private Locale curmapping;

	private Locale curhardmapping;

	/**
	 * Reduced view hides buttonpane and shrinks logpane; showReduced only acts when the requested
	 * state differs from this one.
	 */
	private boolean showReduced = false;

	/**
	 * True while console sits inside sccsp rather than directly in this panel's centre.
	 */
	private boolean useScrollPane = false;

	private boolean truecolor = false;

	private ButtonPanel buttonpane;

	/**
	 * Cached result of suggestButtonLocation, either "South" or "West".
	 */
	private String buttonpane_loc;

	private KeyEventHandler keh;

	// soft keyboard
	private Window softkbdwin = null;

	private SoftKbd softkbd = null;

	public RFBProfile profile;

	private Component sccpanel;

	private ScrollPane sccsp;

	private ChatFrame chat;

	private String boardname;

	private MenuItem cursormi;

	private Image imageButtons;

	private Image wlanimageButtons;

	private Image sharemodeButtons;

	private CheckboxMenuItem itemRO, itemVNC, itemExcl = null, itemChat,
			itemSoftKbd, itemVideoSettings;

	/**
	 * Read-only state button on the status bar; LoadROButton picks image 5 in monitor mode and 4
	 * otherwise.
	 */
	private ImageButton btnRO = null;

	private ImageButton btnWL = null;

	private ImageButton btnSM = null;

	private Dimension btnDim;

	private MenuItem miMouseSyncFast, miMouseSyncHard;

	private MenuItem miMouseRel, miMouseAbs;

	private MenuItem miVideoRefresh;

	private Menu mMouse, mMouseMode;

	private Menu kbd;

	private Menu encodingMenu;

	private Menu fixSubMenu;

	private Menu compSubMenu;

	private Menu colorSubMenu;

	private CheckboxMenuItem lossymi = null;

	protected boolean showEncodingMenu = true;

	protected boolean showSoftKbdMenu = true;

	protected boolean showHotkeys = true;

	private String synckey;

	protected boolean bneedmouse;

	protected boolean vs_type_full;

	private VideoSettingsFrame vsframe = null;

	/**
	 * monitorModeOn is the current monitor-only state; monitorPerm decides whether
	 * addMonitorModeMenu offers the toggle at all.
	 */
	private boolean monitorModeOn, monitorPerm;

	private boolean exclusiveAccessPerm = false;

	private boolean exclusiveAccessOn = false;

	private PopupMenu optionmenu;

	public ToolTip mytooltip = null;

	private PlainFlowText wlantext = null;

	/**
	 * Its text is replaced through setTitle.
	 */
	private TrafficLabel trafficlabel;

	// index of the button panel holding the drive redirection button:
	// 0 for the left one, 1 for the right one
	int drvRedirIndex = 0;

	protected ImageButton btnDrvRedir = null;

	protected ImageButton btnMouseSync;

	protected ImageButton btnMouseMode;

	protected ImageButton btnAA;

	protected ImageButton btnForensic = null;

	protected PopupMenu hotkey_menu;

	protected PopupMenu kvmkey_menu;

	protected Label menu;

	protected Panel stdbtnpane;

	protected Panel[] stdbtnpanecontent;

	protected Panel ctrlpane;

	protected Panel statusbar;

	protected Panel menupane;

	protected Logger logpane;

	private URL codeBase;

	private ClassLoader classLoader;

	private boolean inFrame;

	private ServerConsoleFrame scframe = null;

	/**
	 * Canvas showing the remote screen; it moves between this panel, sccsp and fullFrame as the
	 * view mode changes.
	 */
	RCCanvasPanel console;

	/**
	 * Handler of the first connection; every protocol write from menus and buttons goes through
	 * its rfbProto.
	 */
	RFBHandler primeRFBHandler;

	/**
	 * Handler whose format flags and framebuffer requests the encoding menus use; start sets it to
	 * the same object as primeRFBHandler.
	 */
	RFBHandler currentRFBHandler;

	MouseHandler mhandler;

	/**
	 * mhandler always points to one of these two. mhandler_rel stays null when no relative handler
	 * could be created.
	 */
	MouseHandler mhandler_abs, mhandler_rel = null;

	PrintStream logger;

	TrafficMonitor traffic;

	CustomCursor cursors;

	CursorType currentCursor;

	CloseablePanel drvRedirPanel = null;

	private boolean is_wlanEnabled;

	private boolean have_DriveRedir;

	private String softKbdMapping;

	private String localKbdMapping;

	private String kbdLayout;

	private JVMVersionInfo verInfo;

	private StateMessageInterface stateMessenger;

	ForensicPanel forensicPanel;

	private boolean exclusive = false;

	private boolean showDriveRedirection = false;

	private boolean showForensic = false;

	private int userscount = 0;

	private CheckboxMenuItem itemRFB;

	/**
	 * Explanation kept from init for setMouseSingle when the relative mouse handler could not be
	 * created; it is null when there is nothing to report.
	 */
	private String noRelativeMouseHandlerReason = null;

	/**
	 * Static, so the encoding menu is added by the first start of any instance in this class
	 * loader and never again.
	 */
	static boolean isAddedEncodeMenu = false;

	boolean isAddKMSettingMenu = false;

	/**
	 * These make sure the window-closing listener that unchecks the chat or video-settings menu
	 * item is registered only once.
	 */
	private boolean wlChatReg = false;

	private boolean wlVideoReg = false;

	BufferedImage orgImage = null;

	BufferedImage capImage = null;

	/**
	 * Limits the shared save dialog to jpg and png files before any screenshot is taken.
	 */
	public ServerConsolePanelBase() {
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("png");
		filter.setDescription("JPG or PNG Images");
		saveFileChooser.setFileFilter(filter);
	}

	/**
	 * Builds smCtrlPane from icons loaded as class resources and registers this panel as action
	 * and mouse listener on each control. It relies on btnDim, which init sets before calling it.
	 */
	protected void LoadSupermicroButton() {

		imageStart = new ImageIcon(
				ServerConsolePanelBase.class.getResource("SM_Start.gif"));
		imageStop = new ImageIcon(
				ServerConsolePanelBase.class.getResource("SM_Stop.gif"));
		imageFullScreen = new ImageIcon(
				ServerConsolePanelBase.class
						.getResource("SM_FullScreen.gif"));
		imageScreenShot = new ImageIcon(
				ServerConsolePanelBase.class
						.getResource("SM_Screenshot.gif"));
		imageQuickShot = new ImageIcon(
				ServerConsolePanelBase.class
						.getResource("SM_QuickShot.gif"));
		imageQuickShotView = new ImageIcon(
						ServerConsolePanelBase.class
								.getResource("SM_QuickShotView.gif"));
		imageZoomIn = new ImageIcon(
				ServerConsolePanelBase.class
						.getResource("SM_ZoomIn.gif"));
		imageZoomOut = new ImageIcon(
				ServerConsolePanelBase.class
						.getResource("SM_ZoomOut.gif"));

		buttonStart = new JButton(imageStart);
		buttonStop = new JButton(imageStop);
		buttonFullScreen = new JButton(imageFullScreen);
		buttonScreenShot = new JButton(imageScreenShot);
		buttonQuickShot = new JButton(imageQuickShot);
		buttonQuickShotView = new JButton(imageQuickShotView);
		buttonZoomIn = new JButton(imageZoomIn);
		buttonZoomOut = new JButton(imageZoomOut);
		comboBoxzoomStep = new Choice();

		// All buttons share btnDim (30x26 after init) so the tool bar keeps a uniform height.
		buttonStart.setPreferredSize(btnDim);
		buttonStop.setPreferredSize(btnDim);
		buttonFullScreen.setPreferredSize(btnDim);
		buttonScreenShot.setPreferredSize(btnDim);
		buttonQuickShot.setPreferredSize(btnDim);
		buttonQuickShotView.setPreferredSize(btnDim);
		buttonZoomIn.setPreferredSize(btnDim);
		buttonZoomOut.setPreferredSize(btnDim);

		buttonStart.setToolTipText(T.__("Start video redireciton"));
		buttonStop.setToolTipText(T.__("Stop video redirection"));
		buttonFullScreen.setToolTipText(T.__("Full Screen (Alt+Enter)"));
		buttonScreenShot.setToolTipText(T.__("Capture Screen"));
		buttonZoomIn.setToolTipText(T.__("Zoom In"));
		buttonZoomOut.setToolTipText(T.__("Zoom Out"));

		comboBoxzoomStep.addItem("300%");
		comboBoxzoomStep.addItem("250%");
		comboBoxzoomStep.addItem("200%");
		comboBoxzoomStep.addItem("150%");
		comboBoxzoomStep.addItem("100%");
		comboBoxzoomStep.addItem("75%");
		comboBoxzoomStep.addItem("50%");
		comboBoxzoomStep.addItem("25%");
		comboBoxzoomStep.addItem("10%");
		comboBoxzoomStep.addItem(T.__("Scale to fit"));
		// Preselecting 100% matches the unscaled canvas; fullScreenMode selects it again before
		// switching.
		comboBoxzoomStep.select("100%");

		smCtrlPane = new JToolBar();
		smCtrlPane.setFloatable(false);
		smCtrlPane.setAlignmentX(CENTER_ALIGNMENT);
		smCtrlPane.setAlignmentY(CENTER_ALIGNMENT);
		smCtrlPane.add(buttonStart);
		smCtrlPane.add(buttonStop);
		smCtrlPane.addSeparator();
		smCtrlPane.add(buttonFullScreen);
		smCtrlPane.add(buttonScreenShot);
		smCtrlPane.addSeparator();
		smCtrlPane.add(buttonQuickShot);
		smCtrlPane.add(buttonQuickShotView);
		smCtrlPane.addSeparator();
		smCtrlPane.add(buttonZoomIn);
		smCtrlPane.add(comboBoxzoomStep);
		smCtrlPane.add(buttonZoomOut);
		smCtrlPane.addSeparator();
		smCtrlPane.setBorderPainted(false);

		buttonStart.addActionListener(this);
		buttonStop.addActionListener(this);
		buttonFullScreen.addActionListener(this);
		buttonScreenShot.addActionListener(this);
		buttonQuickShot.addActionListener(this);
		buttonQuickShotView.addActionListener(this);
		buttonZoomIn.addActionListener(this);
		buttonZoomOut.addActionListener(this);

		buttonStart.addMouseListener(this);
		buttonStop.addMouseListener(this);
		buttonFullScreen.addMouseListener(this);
		buttonScreenShot.addMouseListener(this);
		buttonQuickShot.addMouseListener(this);
		buttonQuickShotView.addMouseListener(this);
		buttonZoomIn.addMouseListener(this);
		buttonZoomOut.addMouseListener(this);
		comboBoxzoomStep.addMouseListener(this);
		// The zoom Choice reports through itemStateChanged, which maps the selected label to a
		// scale.
		comboBoxzoomStep.addItemListener(this);
	}

	/**
	 * Enables the view controls once a session is up; only the start button becomes unavailable.
	 */
	protected void SetSupermicroButtonConnectedMode() {

		buttonStart.setEnabled(false);
		buttonStop.setEnabled(true);
		buttonFullScreen.setEnabled(true);
		buttonScreenShot.setEnabled(true);
		buttonQuickShot.setEnabled(true);
		buttonQuickShotView.setEnabled(true);
		buttonZoomIn.setEnabled(true);
		comboBoxzoomStep.setEnabled(true);
		buttonZoomOut.setEnabled(true);

	}

	/**
	 * Leaves only the start button usable while no session is active.
	 */
	protected void SetSupermicroButtonDisconnectedMode() {

		buttonStart.setEnabled(true);
		buttonStop.setEnabled(false);
		buttonFullScreen.setEnabled(false);
		buttonScreenShot.setEnabled(false);
		buttonQuickShot.setEnabled(false);
		buttonZoomIn.setEnabled(false);
		comboBoxzoomStep.setEnabled(false);
		buttonZoomOut.setEnabled(false);

	}

	/**
	 * Image index 5 stands for monitor mode and 4 for normal mode; changeMonitorState switches
	 * between the same two indexes.
	 */
	protected void LoadROButton(boolean monitorMode) {
		btnRO = new ImageButton(imageButtons, btnDim, monitorMode ? 5 : 4, true);
	}

	protected void LoadWLButton() {
		// Starts at image 0; init then disables it and shows image 2 until setWLANQuality reports
		// a value.
		btnWL = new ImageButton(wlanimageButtons, btnDim, 0, true);

	}

	protected void LoadSMButton() {
		btnSM = new ImageButton(sharemodeButtons, btnDim, 0, true);
		btnSM.addMouseListener(this);
	}

	/**
	 * Stores the settings, then builds every component in a fixed order. The keyboard handler and
	 * console must exist before populateMenu, because the hard keyboard menu calls
	 * console.setKbdLocale. The menus must exist before the mouse handler is switched, because
	 * switchMouseHandler checks menu items. Nothing that needs a profile is built here; that part
	 * waits for start.
	 */
	public void init(URL codeBase, ClassLoader classLoader, boolean inFrame,
			StateMessageInterface stateMessenger, JVMVersionInfo verInfo,
			String boardName, String[] keyCombination, String[] keyCodes,
			String[] keyNames, int hotkeypause, boolean monitorMode,
			boolean monitorPerm, boolean exclAccessState,
			boolean exclAccessPerm, Locale lang, String synckey,
			String keyCodesSyncMouse, String cursorconfig, boolean mousemode,
			int videoSettingsKind, boolean vs_type_full, boolean bneedmouse,
			boolean is_wlanEnabled, boolean have_DriveRedir, String softKbdMapping, String localKbdMapping, String kbdLayout) {

		this.codeBase = codeBase;
		this.classLoader = classLoader;
		this.inFrame = inFrame;
		this.stateMessenger = stateMessenger;
		this.boardname = boardName;
		this.synckey = synckey;
		this.monitorPerm = monitorPerm;
		this.monitorModeOn = monitorMode;
		this.exclusiveAccessPerm = exclAccessPerm;
		this.exclusiveAccessOn = exclAccessState;
		this.bneedmouse = bneedmouse;
		this.locale = lang;
		this.is_wlanEnabled = is_wlanEnabled;
		this.have_DriveRedir = have_DriveRedir;
		this.softKbdMapping = softKbdMapping;
		this.localKbdMapping = localKbdMapping;
		this.kbdLayout = kbdLayout;
		this.verInfo = verInfo;

		this.vs_type_full = vs_type_full;

		// Children are placed by region: the control pane at North, the status bar at South and
		// the console or its scroll pane at Center.
		setLayout(new BorderLayout());

		// Basic components
		ctrlpane = new Panel(new BorderLayout());
		ctrlpane.setBackground(SystemColor.control);
		menupane = new Panel(new BorderLayout());
		stdbtnpane = new Panel(new BorderLayout());
		stdbtnpanecontent = new Panel[2];
		stdbtnpanecontent[0] = new Panel(new BorderLayout());
		stdbtnpanecontent[1] = new Panel(new BorderLayout());
		stdbtnpane.add(stdbtnpanecontent[0], BorderLayout.WEST);
		stdbtnpane.add(stdbtnpanecontent[1], BorderLayout.EAST);
		// The Logger is created first so that logger is ready for every component built below.
		logpane = new Logger("", this, redirectLogger());
		logger = logpane.getPrintStream();
		// Must be set before any ImageButton is built, since each one takes this size.
		btnDim = new Dimension(30, 26);

		// Images
		ImageLoader loader = new ImageLoader(codeBase);

		imageButtons = loader.loadImage("nn/pp/rc/buttons.gif");
		wlanimageButtons = loader.loadImage("nn/pp/rc/wlanbars.gif");
		sharemodeButtons = loader.loadImage("nn/pp/rc/sharemode.gif");

		defkbd = kbdLayout;
		// A missing name or one shorter than 2 characters falls back to the default layout name.
		if (defkbd == null || defkbd.length() < 2)
			defkbd = "pc104";

		curlayout = defkbd;
		keh = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout(defkbd));

		// The drive redirection button exists only when the board supports it; later code checks
		// it for null.
		if (have_DriveRedir) {
			btnDrvRedir = new ImageButton(imageButtons, btnDim, 6);

			btnDrvRedir.addActionListener(this);
			btnDrvRedir.addMouseListener(this);
		}

		cursors = new CustomCursor(cursorconfig);
		currentCursor = cursors.getCurrentCursor();

		// Without bneedmouse the sync and mode buttons are never built; later code checks them for
		// null or tests bneedmouse.
		if (bneedmouse) {
			btnMouseSync = new ImageButton(T.__("Sync"), imageButtons, btnDim, 2);

			btnMouseSync.addActionListener(this);
			btnMouseMode = new ImageButton(imageButtons, btnDim, 1);
			btnMouseMode.addActionListener(this);
		}

		LoadROButton(monitorMode);

		if (btnRO != null) {
			btnRO.setEnabled(false);

			// Special "debug" command when clicking on the RO icon
			btnRO.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					// Acts only on triple or longer clicks without Alt. With Meta held, it
					// switches the frame rate handling of the primary handler; otherwise it
					// toggles the console's keyboard debug output and logs the new state.
					if (evt.getClickCount() > 2 && !evt.isAltDown()) {
						if (evt.isMetaDown()) {
							primeRFBHandler.switchFPS();
						} else {
							console.debug = !console.debug;
							logger.println(T.__("Kbd Debug")
									+ " "
									+ (console.debug ? T.__("on") : T
											.__("off")));
						}
					}
				}
			});
		}

		wlantext = new PlainFlowText(T.__("n/a"));
		if (is_wlanEnabled) {
			LoadWLButton();
			if (btnWL != null) {
				btnWL.setEnabled(false);
				btnWL.setImageIndex(2);
			}
		}

		LoadSMButton();
		if (btnSM != null)
			btnSM.setEnabled(false);

		// A videoSettingsKind of 0 means no settings frame; addVideoSettings then greys out its
		// menu item.
		if (videoSettingsKind != 0) {
			vsframe = new VideoSettingsFrame(this, boardName, logger, false,
					monitorMode, videoSettingsKind, vs_type_full);
		}

		// KVM-Key-Menu
		kvmkey_menu = new HotkeyMenu(T.__("KVM keys"), this, keh, keyCombination,
				keyCodes, keyNames, logger, true, hotkeypause);
		// Hotkey-Menu
		hotkey_menu = new HotkeyMenu(T.__("Hotkeys"), this, keh, keyCombination,
				keyCodes, keyNames, logger, false, hotkeypause);

		// Chat, RCCanvasPanel, KeyboardPanel
		try {
			// A failure to build the chat window is ignored and leaves chat null; every later use
			// of chat checks for null first.
			chat = new ChatFrame(this, logger, codeBase);
		} catch (Exception e) {
		}

		// The console starts at 640x480; canvasSizeChanged resizes the surrounding containers when
		// the real size arrives.
		console = new RCCanvasPanel(this, lang, logger, 640, 480, monitorMode,
				keh, keyCodesSyncMouse);
		buttonpane = new ButtonPanel(this, keh, keyCombination, keyCodes,
				keyNames, logger, monitorMode, hotkeypause);
		// Makes the button pane as wide as the console's preferred width.
		buttonpane.setPreferredWidth(console.getPreferredSize().width);

		// Option-Menu
		optionmenu = new PopupMenu(T.__("Options"));
		menu = new MenuLabel(optionmenu);
		// The subclass fills the option menu and the standard button pane here; the fields it
		// relies on have all been set above.
		populateMenu();
		populateStdBtnPane();

		// Absolute Mouse-Handler
		mhandler = mhandler_abs = new MouseHandlerAbsolute(console);

		noRelativeMouseHandlerReason = null;
		if (bneedmouse) {
			// The relative handler needs a Java 1.3 VM and a non-empty sync key. On success,
			// mousemode decides which handler starts active.
			if (verInfo.isJava13() && synckey != null && synckey.length() > 0) {
				// Relative Mouse-Handler, needs a sync key
				try {
					mhandler_rel = new MouseHandlerRelative(console,
							cursors, logger, synckey);

					switchMouseHandler(mousemode);

				} catch (AWTException awte) {
					// could not create Robot-Instance
					noRelativeMouseHandlerReason = new String(
							"Relative mouse mode not supported");
					System.out.println(noRelativeMouseHandlerReason);
				} catch (SecurityException eSec) {
					// thrown by the Java VM if the applet is not trusted
					noRelativeMouseHandlerReason = new String(
							"Entering the single mouse mode is not possible\ndue"
									+ " to security restrictions in the Java VM.\nThe most common reason"
									+ " for the problem is\nan applet which is not trusted by the user.\n\n"
									+ "Please try to restart your browser and\nanswer the question whether"
									+ " the applet should be\ntrusted with \"Yes\" or \"Always\".\n"
									+ "If this does not help solving the problem,\n"
									+ "look into the manual"
									+ " about other possible solutions.");
					System.out.println(noRelativeMouseHandlerReason);
				}
			}

			// When no relative handler exists, the absolute one is forced, and
			// noRelativeMouseHandlerReason may stay null if creation was never attempted.
			if (mhandler_rel == null) {
				// A reason why relative-mouse-handler is
				// unavailable is at this point set and must
				// be reported to the user when the user tries
				// to change to single-mouse-mode.
				switchMouseHandler(false);
			}
		} else {
			console.setMouseHandler(mhandler);
		}
		console.setCursor(currentCursor.cursor);

		// Mouse sync controls are disabled while monitor-only mode is on.
		allowMouseHandling(!monitorMode);

		// Traffic Monitor
		traffic = new TrafficMonitor(this);

		// Scrollpane
		sccsp = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		// Wraps the console in sccsp without validating yet, since the layout is not complete.
		useScrollPane(true, false);

		Component comp;
		comp = getCtrlPanelWest();
		if (comp != null)
			ctrlpane.add(comp, BorderLayout.WEST);
		comp = getCtrlPanelCenter();
		if (comp != null)
			ctrlpane.add(comp, BorderLayout.CENTER);
		comp = getCtrlPanelSouth();
		if (comp != null)
			ctrlpane.add(comp, BorderLayout.SOUTH);

		comp = getMenuPanelWest();
		if (comp != null)
			menupane.add(comp, BorderLayout.WEST);
		comp = getMenuPanelCenter();
		if (comp != null)
			menupane.add(comp, BorderLayout.CENTER);
		comp = getMenuPanelEast();
		if (comp != null)
			menupane.add(comp, BorderLayout.EAST);
		ctrlpane.add(menupane, BorderLayout.EAST);
		// Drops the button pane that a ctrl-panel hook may have placed, because its buttons are
		// moved into smCtrlPane below.
		ctrlpane.remove(buttonpane);

		LoadSupermicroButton();
		SetSupermicroButtonDisconnectedMode();

		// Every control starts disabled until connected is called.
		switchCtrlPaneButtons(false);

		// Adding each button to smCtrlPane takes it out of buttonpane, since an AWT component has
		// only one parent.
		for (int i = 0; i < buttonpane.buttons.size(); i++) {
			Component c = (Component) buttonpane.buttons.get(i);
			smCtrlPane.add(c);
		}

		ctrlpane.add(smCtrlPane, BorderLayout.WEST);

		placeCtrlPane();

		statusbar = new Panel();
		Panel statusEastPanel = new Panel();
		statusEastPanel.setLayout(new BorderLayout());
		statusbar.setLayout(new BorderLayout());
		Panel buttonsPanel = new Panel();
		trafficlabel = new TrafficLabel();
		// The grid has one column for each status button that exists, filled in the order share
		// mode, read-only, WLAN.
		int panelsize = 0;

		if (btnRO != null)
			panelsize++;
		if (btnWL != null)
			panelsize++;

		if (btnSM != null)
			panelsize++;

		buttonsPanel.setLayout(new GridLayout(1, panelsize));
		if (btnSM != null)
			buttonsPanel.add(btnSM);
		if (btnRO != null)
			buttonsPanel.add(btnRO);
		if (btnWL != null)
			buttonsPanel.add(btnWL);

		statusEastPanel.add(buttonsPanel, BorderLayout.EAST);
		statusEastPanel.add(trafficlabel, BorderLayout.WEST);
		statusbar.add(statusEastPanel, BorderLayout.EAST);
		statusbar.add(logpane, BorderLayout.CENTER);

		placeStatusBar();

		adjustGUIArbitrarily();
		enableEvents(101L);
		// Takes the console back out of the scroll pane and validates; start wraps it again with
		// useScrollPane(true, true).
		useScrollPane(false, true);
	}

	void setDrvRedirPanel(CloseablePanel drvRedirPanel) {
		this.drvRedirPanel = drvRedirPanel;
	}

	/**
	 * Asks the parent frame, which must be a ServerConsoleFrame, for a forensic panel. Only if one
	 * is returned does it add the toggle button to the status bar. The immediate switchForensic
	 * call turns showForensic from false to true, so the panel starts visible with image 9.
	 */
	ForensicPanel addForensicButton(boolean flag1, boolean flag2,
			boolean flag3, boolean flag4) {
		forensicPanel = ((ServerConsoleFrame) getParent()).addForensicPanel(
				flag1, flag2, flag3, flag4);
		if (forensicPanel == null)
			return null;
		btnForensic = new ImageButton(imageButtons, btnDim, 8);
		statusbar.add(btnForensic, BorderLayout.WEST);
		btnForensic.addActionListener(this);
		switchForensic();
		return forensicPanel;
	}

	Locale getCurMapping() {
		return curmapping;
	}

	/**
	 * Returns the button pane for the west side only when hotkeys are shown, the VM is not a PJava
	 * one, and the pane fits the width limit.
	 */
	protected Component getCtrlPanelWest() {
		if (showHotkeys && !verInfo.isPJava()
				&& suggestButtonLocation(true).equals("West"))
			return buttonpane;
		return null;
	}

	protected Component getCtrlPanelCenter() {
		return null;
	}

	/**
	 * Takes the button pane when it is too wide for the west side; init removes it again after the
	 * hooks run.
	 */
	protected Component getCtrlPanelSouth() {
		if (!verInfo.isPJava() && suggestButtonLocation(true).equals("South"))
			return buttonpane;
		return null;
	}

	protected Component getMenuPanelWest() {
		if (!verInfo.isPJava())
			return stdbtnpane;
		return null;
	}

	protected Component getMenuPanelCenter() {
		return menu;
	}

	protected Component getMenuPanelEast() {
		return null;
	}

	protected void placeCtrlPane() {
		add(ctrlpane, "North");
	}

	protected void placeStatusBar() {
		add(statusbar, "South");
	}

	protected abstract void populateMenu();

	protected abstract void populateStdBtnPane();

	/**
	 * Offered only with monitor permission; its initial check state follows monitorModeOn.
	 */
	protected void addMonitorModeMenu() {
		if (monitorPerm) {
			itemRO = createCBMenuItem(T.__("Monitor Only"), this, monitorModeOn);
			optionmenu.add(itemRO);
		}
	}

	protected void addExclusiveAccessMenu() {
		if (exclusiveAccessPerm) {
			itemExcl = createCBMenuItem(T.__("Exclusive Access"), this,
					exclusiveAccessOn);
			optionmenu.add(itemExcl);
		}
	}

	/**
	 * The readability filter is offered only on Java 1.3 VMs; its selection calls
	 * console.setInterpol.
	 */
	protected void addInterpolationMenu() {
		if (verInfo.isJava13())
			optionmenu.add(scfilter = createCBMenuItem(T
					.__("Readability Filter"), this, false));
	}

	protected void addScalingMenu() {
	}

	protected void addMouseHandlingMenu() {
		if (bneedmouse) {
			mMouse = new Menu(T.__("Mouse Handling"));
			// The fast sync caption shows the sync key in brackets when one is set, e.g. "Fast
			// Sync (F12)"; otherwise the caption has no bracket.
			miMouseSyncFast = createMenuItem(
					T.__("Fast Sync")
							+ " "
							+ ((synckey != null && synckey.length() > 0) ? "("
									+ synckey + ")" : ""), this);
			miMouseSyncHard = createMenuItem(T.__("Intelligent Sync"), this);
			mMouseMode = new Menu(T.__("Mouse Mode"));
			miMouseRel = createCBMenuItem(T.__("Single Mouse Mode"), this, false);
			// Double mode starts checked, to match the absolute handler that init installs as the
			// default.
			miMouseAbs = createCBMenuItem(T.__("Double Mouse Mode"), this, true);

			mMouseMode.add(miMouseRel);
			mMouseMode.add(miMouseAbs);

			mMouse.add(miMouseSyncFast);
			mMouse.add(miMouseSyncHard);
			mMouse.add(mMouseMode);

			optionmenu.add(mMouse);
		}
	}

	protected void addLocalCursorMenu() {
		if (!verInfo.isPJava()) {
			cursormi = createCBMenu(T.__("Local Cursor"), cursors.getCursors(), this, currentCursor);
			optionmenu.add(cursormi);
		}
	}

	protected void addChatMenu() {
		itemChat = createCBMenuItem(T.__("Chat Window"), this, false);
		optionmenu.add(itemChat);
	}

	protected void addVideoSettings() {
		itemVideoSettings = createCBMenuItem(T.__("Video Settings"), this,
				false);
		optionmenu.add(itemVideoSettings);
		if (vsframe == null)
			itemVideoSettings.setEnabled(false);
	}

	protected void addVideoRefresh() {
		miVideoRefresh = createMenuItem(T.__("Refresh Video"), this);
		optionmenu.add(miVideoRefresh);
	}

	/**
	 * Reads an initial mapping such as "en_US" into Locale("en", "US") from characters 0-1 and 3
	 * onward. Strings of 3 characters or fewer are ignored, and the panel locale is used when no
	 * mapping was set.
	 */
	protected void addSoftKbdMenu() {
		String softkbdmap = softKbdMapping;

		kbd = new Menu(T.__("Soft Keyboard"));
		itemSoftKbd = new CheckboxMenuItem(T.__("Show"));
		itemSoftKbd.addItemListener(this);
		kbd.add(itemSoftKbd);

		if (softkbdmap != null && softkbdmap.length() > 3)
			curmapping = new Locale(softkbdmap.substring(0, 2), softkbdmap
					.substring(3));
		if (curmapping == null) {
			curmapping = locale;
		}
		mapmi = createCBMenu(T.__("Mapping"), KbdFactory.getInstance()
				.getKbdMappingNames(), this, curmapping);

		kbd.add(mapmi);

		// The menu is always built, so itemSoftKbd and mapmi exist, but it is attached only when
		// showSoftKbdMenu is true.
		if (showSoftKbdMenu)
			optionmenu.add(kbd);
	}

	/**
	 * Uses the panel locale when no hardware mapping was chosen yet and sends it to the console
	 * before the menu is built, so the checked item matches what the console uses.
	 */
	protected void addHardKbdMenu() {
		if (curhardmapping == null) {
			curhardmapping = locale;
		}
		console.setKbdLocale(curhardmapping);
		hardmapmi = createCBMenu(T.__("Local Keyboard"), KbdFactory
				.getInstance().getKbdTranslatorNames(), this, curhardmapping);

		optionmenu.add(hardmapmi);
	}

	/**
	 * The menus are added only when the panel runs inside a frame, and each is skipped when it has
	 * no keys.
	 */
	protected void addHotkeyMenu() {
		// Hotkeys and KVM keys get their own menus
		if (!inFrame)
			return;

		if (!((HotkeyMenu) kvmkey_menu).isEmpty())
			optionmenu.add(((HotkeyMenu) kvmkey_menu).getPlainMenu("KVM keys"));
		if (!((HotkeyMenu) hotkey_menu).isEmpty())
			optionmenu.add(((HotkeyMenu) hotkey_menu).getPlainMenu("Hotkeys"));

	}

	/**
	 * Needs profile.encoding, so it can only run from start after the profile is set. The
	 * predefined entries are plain items handled in actionPerformed, while compression, colour
	 * depth and lossy are check items handled in itemStateChanged.
	 */
	protected void addEncodingMenu() {
		RFBEncoding encoding = profile.encoding;

		encodingMenu = new Menu(T.__("Encoding"));

		// Predefined
		String[] fixenc = encoding.getFixNames();
		fixSubMenu = new Menu(T.__("Predefined"));

		for (int i = 0; i < fixenc.length; i++) {
			Object o = fixenc[i];
			String name = o instanceof Locale ? ((Locale) o).getDisplayName()
					: T.__(o.toString());
			MenuItem menuItem = new MenuItem(name);
			menuItem.addActionListener(this);
			fixSubMenu.add(menuItem);
		}

		// ColorDepth
		String[] coldep = encoding.getColorNames();
		colorSubMenu = createCBMenu(T.__("Color Depth"), coldep, this, encoding.getCurrentColorName());

		// Compression
		String[] comp = encoding.getCompressionNames();
		compSubMenu = createCBMenu(T.__("Compression"), comp, this, encoding.getCurrentCompName());

		encodingMenu.add(fixSubMenu);
		encodingMenu.add(compSubMenu);
		encodingMenu.add(colorSubMenu);
		// The lossy item is created only with hardware support; adjustEncodingSubmenus checks the
		// same condition before touching it.
		if (encoding.isHwSupported()) {
			lossymi = createCBMenuItem("Lossy", this, encoding.isLossy());
			encodingMenu.add(lossymi);
		}

		optionmenu.add(encodingMenu);

		adjustEncodingSubmenus();
	}


	protected void addKeyboardMouseSettingMenu() {

		miKeyboardMouseSetting = createMenuItem(T.__("Keyboard/Mouse Settings..."), this);
		optionmenu.add(miKeyboardMouseSetting);

	}


	/**
	 * buttonpos is an index into stdbtnpanecontent, 0 for the west panel and 1 for the east one;
	 * the index is remembered for hideDrvRedirButton.
	 */
	protected void addDrvRedirButton(int buttonpos, String alignment) {
		if (btnDrvRedir != null) {
			drvRedirIndex = buttonpos;
			stdbtnpanecontent[buttonpos].add(btnDrvRedir, alignment);
		}
	}

	void hideDrvRedirButton() {
		if (btnDrvRedir != null) {
			stdbtnpanecontent[drvRedirIndex].remove(btnDrvRedir);
		}
	}

	protected void addAAButton(int buttonpos, String alignment) {
		btnAA = new ImageButton(imageButtons, btnDim, 3);
		btnAA.addActionListener(this);
		btnAA.addMouseListener(this);

		stdbtnpanecontent[buttonpos].add(btnAA, alignment);
	}

	/**
	 * The sync and mode buttons are placed only when mouse handling is needed, which is also the
	 * only case where init creates them.
	 */
	protected void addMouseSyncButton(int buttonpos, String alignment) {
		if (!verInfo.isPJava() && bneedmouse)
			stdbtnpanecontent[buttonpos].add(btnMouseSync, alignment);
	}

	protected void addMouseModeButton(int buttonpos, String alignment) {
		if (!verInfo.isPJava() && bneedmouse)
			stdbtnpanecontent[buttonpos].add(btnMouseMode, alignment);

	}

	protected void adjustGUIArbitrarily() {
	}

	protected boolean redirectLogger() {
		return false;
	}

	public boolean displayStateMsg() {
		return true;
	}

	/**
	 * Moves the state message position three units back, e.g. 10 becomes 7.
	 */
	public int adjustStateMsgPos(int orgPos) {
			return orgPos - 3;
	}

	/**
	 * Builds the keyboard/mouse settings panel from the profile's host and credentials, loads a
	 * handler and wires it to the shared console, chat, traffic, video and mouse objects. It adds
	 * the menus that need the profile, then connects. If no handler loads, it logs the failure and
	 * returns before any menu changes.
	 */
	public void start(RFBProfile profile) {
		this.profile = profile;

		keyboardMouseSettingPanel = new KeyboardMouseSettingPanel(profile.remoteHost,profile.username ,profile.password);

		currentRFBHandler = primeRFBHandler = RFBHandlerFactory.loadRfbHandler(profile);


		if (currentRFBHandler == null)
		{
			logger.println("Unable to load protocol handler!");
			return;
		}

		currentRFBHandler.init(this, console, chat, traffic, vsframe, mhandler_abs, mhandler_rel, logger, profile);

		// The static flag makes the encoding menu appear once per class load. It is skipped when
		// the profile encoding runs in auto mode or the subclass hides it.
		if (!isAddedEncodeMenu) {
			if (showEncodingMenu && !profile.encoding.isModeAuto())
				addEncodingMenu();
			isAddedEncodeMenu = true;
		}

		if (!isAddKMSettingMenu){
			addKeyboardMouseSettingMenu();
			isAddKMSettingMenu=true;
		}

		primeRFBHandler.connect();

		console.enableEvent();
		// From here on the console sits inside the scroll pane, so zoom levels above 100% can be
		// scrolled.
		useScrollPane(true, true);

		// Greys out video settings unless the KVM type query reports type 20. This relies on
		// addVideoSettings having created itemVideoSettings during populateMenu.
		if(!ifSupportVideoSetting()) {
			itemVideoSettings.setEnabled(false);
		}
	}

	/**
	 * Opens a KVMType query with the profile's host and credentials on every call and reports true
	 * only for type 20.
	 */
	public boolean ifSupportVideoSetting(){
		boolean isSupport = false;
		KVMType kvmType = new KVMType();
		kvmType.init(profile.remoteHost,profile.username,profile.password);
		if (kvmType.getKVMType() == 20){
			isSupport = true;
		}
		return isSupport;
	}

	/**
	 * Queues the change on the event dispatch thread, because it is also called from the
	 * background thread started for the settings menu item. The sync controls are disabled when
	 * the settings report a Windows USB mouse type and enabled otherwise.
	 */
	public void adjustMouseSyncButtonAndMenuBySetting(){
		if (keyboardMouseSettingPanel.isWindowUSBMouseType()){
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setMouseSyncButtonAndMenuEnable(false);
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setMouseSyncButtonAndMenuEnable(true);
				}
			});
		}
	}

	public void setMouseSyncButtonAndMenuEnable(boolean isEnable){
		// Does nothing without bneedmouse, because btnMouseSync, btnMouseMode and mMouse are only
		// created in that case.
		if (bneedmouse) {
			btnMouseSync.setEnabled(isEnable);
			btnMouseMode.setEnabled(isEnable);
			mMouse.setEnabled(isEnable);
		}
	}

	/**
	 * Disconnects the primary handler, then removes the OSD timer of each renderer the current
	 * handler still holds and clears its reference. It unregisters the handler as keyboard
	 * listener before both handler fields are set to null, so a later start begins with a fresh
	 * handler.
	 */
	public void stop() {
		if (primeRFBHandler != null)
			primeRFBHandler.disconnect();
		if (currentRFBHandler != null)  {
			if (currentRFBHandler.rdr != null) {
				currentRFBHandler.rdr.removeOSDTimer();
				currentRFBHandler.rdr = null;
			}
			if (currentRFBHandler.rdr8 != null) {
				currentRFBHandler.rdr8.removeOSDTimer();
				currentRFBHandler.rdr8 = null;
			}
			if (currentRFBHandler.rdr16 != null) {
				currentRFBHandler.rdr16.removeOSDTimer();
				currentRFBHandler.rdr16 = null;
			}
		}
		keh.removeKeyboardListener(currentRFBHandler);
		currentRFBHandler = null;
		primeRFBHandler = null;
		System.gc();
	}

	/**
	 * Closes the console, sizes it to the scroll pane viewport and takes it back out of the pane.
	 * It then closes the log, chat, video settings and soft keyboard windows before the connection
	 * is stopped.
	 */
	public void close()
	{
		console.close();
		console.setSize(sccsp.getViewportSize());
		useScrollPane(false,true);
		logpane.close();
		if (chat != null)
			chat.close();
		if (vsframe != null)
			vsframe.close();
		if (softkbdwin != null) {
			softkbdwin.hide();
			softkbdwin.dispose();
		}
		stop();
	}

	public void connected(RCHandler rfbHandler) {
		switchCtrlPaneButtons(true);
		menu.setEnabled(true);

		// Only the primary session reports state and exclusive access
		if (rfbHandler == primeRFBHandler) {
			if (stateMessenger != null)
				stateMessenger.setStateMessage(true);
			if (exclusiveAccessOn) {
				try {
					primeRFBHandler.rfbProto
							.writeUserPropChangeEvent("exclusive", "on");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setShareIcon();
		// In test mode a thread waits 10 seconds for video to arrive, then stores the result of
		// testVideoSignal.
		if (Jim.isCMTest) {
			new Thread() {
				public void run() {
					try {
						Thread.sleep(1000 * 10);
					} catch (InterruptedException exception) {
					}

					testVideoResult = testVideoSignal();
					isTestVideoResultAvailable = true;

				}
			}.start();
		}
		adjustMouseSyncButtonAndMenuBySetting();
	}

	/**
	 * Disables the controls and reports the lost state; the share icon is recomputed, which shows
	 * image 3 if exclusive mode was on.
	 */
	public void disconnected(RCHandler rfbHandler) {
		switchCtrlPaneButtons(false);
		if (stateMessenger != null)
			stateMessenger.setStateMessage(false);

		setExclusive(itemRFB);
		setShareIcon();
	}

	/**
	 * Enables or disables every session control together and switches smCtrlPane between its
	 * connected and disconnected states.
	 */
	protected void switchCtrlPaneButtons(boolean b) {
		if (btnMouseMode != null) {
			btnMouseMode.setEnabled(b);
		}
		if (btnAA != null)
			btnAA.setEnabled(b);
		if (btnMouseSync != null)
			btnMouseSync.setEnabled(b);

		menu.setEnabled(b);

		buttonpane.setEnabled(b);
		if (drvRedirPanel != null) {
			drvRedirPanel.setEnabled(b);
		}

		if (b) {
			SetSupermicroButtonConnectedMode();
		} else {
			SetSupermicroButtonDisconnectedMode();
		}
	}

	/**
	 * Uses requestFocusInWindow on 1.4 VMs and falls back to requestFocus on older ones.
	 */
	public void handleFocus(Component c) {
		if (verInfo.isJava14())
			console.requestFocusInWindow();
		else
			console.requestFocus();
	}

	public void setTitle(String label) {
		trafficlabel.setText(label);
	}

	public void setSCFrame(ServerConsoleFrame frame) {
		this.scframe = frame;
	}

	/**
	 * Space left for the canvas once the control pane and status bar are subtracted, e.g. 800x600
	 * with a 40 px control pane and a 20 px status bar gives 800x540.
	 */
	public Dimension getBlankSize() {
		Dimension bigSize = getSize();
		Dimension ctrlSize = ctrlpane.getSize();
		Dimension statSize = statusbar.getSize();
		return new Dimension(bigSize.width, bigSize.height - ctrlSize.height
				- statSize.height);
	}

	/**
	 * Resizes the scroll pane (or this panel when no scroll pane is used) to the canvas plus
	 * SPRIM. When the parent is a Frame, it caps the frame's preferred size at the screen size,
	 * minus the screen insets on 1.4 VMs.
	 */
	public void canvasSizeChanged(Dimension dim) {
		Component sccc = this;
		if (useScrollPane)
			sccc = sccsp;
		sccc.setSize(dim.width + SPRIM, dim.height + SPRIM);

		buttonpane.setPreferredWidth(dim.width);
		if (getParent() instanceof Frame) {
			Frame c = (Frame) getParent();
			Dimension nd = c.getPreferredSize();
			Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
			if (verInfo.isJava14()) {
				Insets ins = new J14GetGraphicsConfigurationHelper()
						.getScreenInsets(c);
				ds.width -= ins.left + ins.right;
				ds.height -= ins.top + ins.bottom;
			}
			if (nd.width > ds.width)
				nd.width = ds.width;
			if (nd.height > ds.height)
				nd.height = ds.height;
			c.setSize(nd);
		}
		validate();
		handleFocus(null);
	}

	public void adjustLayout() {
		if (verInfo.isPJava())
			return;
		// The left operand is read before suggestButtonLocation(true) updates the cache, so this
		// compares the old and new location. Both values are string literals, which makes the
		// identity test work.
		if (buttonpane_loc != suggestButtonLocation(true)) {
			ctrlpane.remove(buttonpane);
			ctrlpane.add(buttonpane, suggestButtonLocation(false));
		}
	}

	/**
	 * A resize sets the button pane to the panel width; every component event is then passed on to
	 * the console.
	 */
	public void processComponentEvent(ComponentEvent evt) {
		if (evt.getID() == ComponentEvent.COMPONENT_RESIZED) {
			buttonpane.setPreferredWidth(getSize().width);
		}
		console.processEvent(evt);
	}

	/**
	 * An open soft keyboard loads the layout itself; otherwise the key handler is reinitialised
	 * with it. The forensic panel, if any, gets the same layout and the current mapping.
	 */
	public void setSoftKbdLayout(String xmlfile) {
		if (softkbd != null)
			softkbd.setLayout(xmlfile);
		else
			keh.init(KbdFactory.getInstance().getKbdLayout(xmlfile));
		if (forensicPanel != null)
			forensicPanel.newKbdLayout(xmlfile);

		if (softkbd != null)
			softkbd.setMapping(curmapping);
		if (forensicPanel != null)
			forensicPanel.newKbdMapping(curmapping);
	}

	/**
	 * With recalc, or when no value is cached yet, a button pane wider than getMaxButtonPaneSize
	 * goes south and otherwise west. For example, a 300 px pane against the 260 px limit gives
	 * "South".
	 */
	protected String suggestButtonLocation(boolean recalc) {
		if (null == buttonpane_loc || recalc) {
			if (buttonpane.getPreferredSize().width > getMaxButtonPaneSize())
				buttonpane_loc = "South";
			else
				buttonpane_loc = "West";
		}
		return buttonpane_loc;
	}

	protected int getMaxButtonPaneSize() {
		return 260;
	}

	private void showReduced(boolean reduced, boolean validate) {
		if (verInfo.isPJava())
			return;
		if (reduced == showReduced)
			return;

		showReduced = reduced;
		if (showReduced) {
			logpane.setTiny(true);
			ctrlpane.remove(buttonpane);
		} else {
			logpane.setTiny(false);
			ctrlpane.add(buttonpane, suggestButtonLocation(false));
		}
		if (validate) {
			validate();
		}
	}

	/**
	 * Does nothing when the state already matches. Otherwise it moves the console between sccsp
	 * and this panel's centre, sizing the pane to the console's preferred size plus SPRIM.
	 */
	public void useScrollPane(boolean sp, boolean validate) {
		if (sp == useScrollPane)
			return;
		useScrollPane = sp;
		if (useScrollPane) {
			remove(console);
			Dimension d = console.getPreferredSize();
			sccsp.setSize(d.width + SPRIM, d.height + SPRIM);
			add(sccsp, BorderLayout.CENTER);
			sccsp.add(console);
		} else {
			remove(sccsp);
			add(console, BorderLayout.CENTER);
		}
		if (validate) {
			validate();
		}
	}

	private MenuItem createMenuItem(String caption, ActionListener listener) {
		MenuItem result = new MenuItem(caption);
		result.addActionListener(listener);
		return result;
	}

	private CheckboxMenuItem createCBMenuItem(String caption,
			ItemListener listener, boolean state) {

		CheckboxMenuItem cbmi = new CheckboxMenuItem(caption, state);
		cbmi.addItemListener(listener);
		return cbmi;
	}

	/**
	 * Builds one MyCBMenuItem per entry, keeping the object so handlers can read it back. Locales
	 * are labelled by their display name and everything else by its translated string; only
	 * entries equal to highlight start checked.
	 */
	private Menu createCBMenu(String caption, Object[] cbarray,
			ItemListener listener, Object highlight) {

		Menu result = new Menu(caption);

		for (int i = 0; i < cbarray.length; i++) {
			Object o = cbarray[i];
			String label = o instanceof Locale ? ((Locale) o).getDisplayName()
					: T.__(o.toString());
			CheckboxMenuItem item = new MyCBMenuItem(label, o, o.equals(highlight));
			item.addItemListener(listener);
			result.add(item);
		}

		return result;
	}

	/**
	 * Checks item and clears every sibling. The parent must be a Menu whose items are all check
	 * items; a null item is ignored.
	 */
	private void setExclusive(CheckboxMenuItem item) {
		if (item == null)
			return;
		Menu parent = (Menu) item.getParent();
		for (int i = 0; i < parent.getItemCount(); i++) {
			CheckboxMenuItem mi = (CheckboxMenuItem) parent.getItem(i);
			if (mi != item)
				mi.setState(false);
		}
		item.setState(true);
	}

	/**
	 * Only affects the sync controls when mouse handling is needed and the active handler takes
	 * part in it.
	 */
	private void allowMouseHandling(boolean b) {
		if (bneedmouse && mhandler.needMouseHandling()) {
			if (btnMouseSync != null)
				btnMouseSync.setEnabled(b);
			if (miMouseSyncFast != null)
				miMouseSyncFast.setEnabled(b);
			if (miMouseSyncHard != null)
				miMouseSyncHard.setEnabled(b);
		}
	}

	/**
	 * Selects a handler, checks its menu item and enables the sync controls unless monitor mode is
	 * on; they are disabled if the handler needs no mouse handling. The mode button image becomes
	 * 1 or 0 only when a relative handler exists. Switching to absolute also sends sync event 2 if
	 * a connection exists.
	 */
	private void switchMouseHandler(boolean rel) {
		if (rel) {
			mhandler = mhandler_rel;
			setExclusive((CheckboxMenuItem) miMouseRel);
		} else {
			mhandler = mhandler_abs;
			setExclusive((CheckboxMenuItem) miMouseAbs);
		}

		if (mhandler.needMouseHandling()) {
			if (miMouseSyncFast != null)
				miMouseSyncFast.setEnabled(!monitorModeOn);
			if (miMouseSyncHard != null)
				miMouseSyncHard.setEnabled(!monitorModeOn);
			if(btnMouseSync != null)
				btnMouseSync.setEnabled(!monitorModeOn);
			if (mhandler_rel != null)
				btnMouseMode.setImageIndex(1);
		} else {

			if (miMouseSyncFast != null)
				miMouseSyncFast.setEnabled(false);
			if (miMouseSyncHard != null)
				miMouseSyncHard.setEnabled(false);
			if (btnMouseSync != null)
				btnMouseSync.setEnabled(false);
			if(mhandler_rel != null)
				btnMouseMode.setImageIndex(0);
		}

		console.setMouseHandler(mhandler);
		if (!rel) {
			try {
				if (primeRFBHandler != null)
					primeRFBHandler.rfbProto
							.writeMouseSyncEvent((byte) 2);
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches by event source. Protocol-side actions write through primeRFBHandler.rfbProto,
	 * while view actions change zoom, full screen or captures locally. Focus goes back to the
	 * console afterwards, except when the forensic panel was just opened. An IOException from a
	 * write is only printed.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object o = evt.getSource();
		try {
			boolean handleFocus = true;
			if (o == btnDrvRedir) {
				switchDriveRedirection();
			} else if (o == btnForensic) {
				switchForensic();
				if (showForensic)
					handleFocus = false;
			} else if (o == btnMouseSync) {
				primeRFBHandler.rfbProto
						.writeMouseSyncEvent((byte) 0);
			} else if (o == miMouseSyncFast) {
				primeRFBHandler.rfbProto
						.writeMouseSyncEvent((byte) 2);
			} else if (o == miMouseSyncHard) {
				primeRFBHandler.rfbProto
						.writeMouseSyncEvent((byte) 1);
				// Trigger a mouse motion event at the last known position
				Date mev_date1 = new Date();
				MouseEvent mev1 = new MouseEvent(console, MouseEvent.MOUSE_MOVED,
						mev_date1.getTime(), 0,
						mhandler.oldPos.x, mhandler.oldPos.y, 0, false);
				console.processEvent(mev1);
			} else if (o == btnAA) {
				primeRFBHandler.rfbProto
						.writeVideoSettingsEvent(VideoSettingsFrame.VSAutoAdjust, (short) 0);
			} else if (o == miVideoRefresh) {
				primeRFBHandler.rfbProto.writeVideoRefresh();
			} else if (o == btnMouseMode) {
				if (mhandler == mhandler_abs)
					setMouseSingle();
				else {
					setMouseDouble();
				}
			} else if (o == buttonStart) {
				start();

			} else if (o == buttonStop) {

				int choice = JOptionPane.showConfirmDialog(ServerConsolePanelBase.this,
						T.__("Are you sure to quit video redirection?"), T
								.__("Confirmation"),
						JOptionPane.YES_NO_OPTION);
				if (choice == JOptionPane.YES_OPTION) {
					close();
				}

			} else if (o == buttonFullScreen) {

				JOptionPane.showMessageDialog(ServerConsolePanelBase.this, T
						.__("Press Alt+Enter to return to window mode"),
						T.__("Full Screen"), JOptionPane.INFORMATION_MESSAGE);
				fullScreenMode();

			} else if (o == buttonScreenShot) {

				buttonScreenShot.setEnabled(false);
				image = ComponentWriter.captureScreenByRCCanvasPanel(console);

				filePreviewer.init(saveFileChooser, image);
				saveFileChooser.setAccessory(filePreviewer);

				// The file is written on its own thread so encoding the image does not block the
				// event thread; the button is enabled again as soon as the dialog closes.
				if (saveFileChooser.showSaveDialog(ServerConsolePanelBase.this) == JFileChooser.APPROVE_OPTION) {
					saveFilename = saveFileChooser.getSelectedFile().getPath();

					Thread thd = new Thread() {
						public void run() {

							captureScreen(image, saveFilename);

						}
					};
					thd.start();

				}
				buttonScreenShot.setEnabled(true);
			} else if (o == buttonZoomIn) {

				// Index 0 is 300%, so zooming in means moving to a lower index. Choice.select
				// raises no item event, so itemStateChanged is called directly.
				int choice = comboBoxzoomStep.getSelectedIndex();
				if (choice != 0) {
					comboBoxzoomStep.select(choice - 1);
					itemStateChanged(new ItemEvent(comboBoxzoomStep,
							0, null, 0));
				}

			} else if (o == buttonZoomOut) {

				int choice = comboBoxzoomStep.getSelectedIndex();
				// The last index is "Scale to fit", so zooming out stops there.
				if (choice != comboBoxzoomStep.getItemCount() - 1) {
					comboBoxzoomStep.select(choice + 1);
					itemStateChanged(new ItemEvent(comboBoxzoomStep,
							0, null, 0));
				}
			} else if (o == buttonQuickShot) {

				if (isFirstTimeQuickShot) {
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int returnVal = fileChooser.showSaveDialog(ServerConsolePanelBase.this);

					// Cancelling the directory dialog returns without capturing and leaves the
					// first-time flag set, so the next click asks again.
					if (returnVal != JFileChooser.APPROVE_OPTION)
						return;

					File directory = fileChooser.getSelectedFile();
					quickShotThumbnailPanel.setDirectory(directory);

					isFirstTimeQuickShot = false;

				}

				Thread thd = new Thread() {
					public void run() {
						// Runs off the event thread. The button stays disabled while the capture
						// is stored and is enabled again whether or not addImage succeeded.
						buttonQuickShot.setEnabled(false);

						quickShotImage = ComponentWriter
								.captureScreenByRCCanvasPanel(console);

						File fileDir = quickShotThumbnailPanel
								.addImage(quickShotImage);

						// A null result from addImage is reported as an error. The thumbnail pane
						// is opened automatically only while it is hidden, and only by a parent
						// that is a DriveRedirectionContainer (not the applet's embedded loader).
						if (fileDir != null) {
							logger.println(T.__("Quick Shot to ")
									+ fileDir.getAbsolutePath());
							// Switch to QuickShot Panel Mode
							if (isShowThumbnailPanel == false
									&& getParent() instanceof DriveRedirectionContainer) {
								isShowThumbnailPanel = true;
								((DriveRedirectionContainer) getParent())
										.showThumbnailPane(
												isShowThumbnailPanel,
												quickShotThumbnailPanel);
								quickShotThumbnailPanel.invalidate();
							}
						} else {
							logger.println(T.__("Quick Shot error"));
						}
						buttonQuickShot.setEnabled(true);
					}
				};
				thd.start();
			} else if (o == buttonQuickShotView) {
				// Toggles the thumbnail pane; this branch casts the parent to
				// DriveRedirectionContainer without checking its type.
				if (isShowThumbnailPanel) {

					isShowThumbnailPanel = false;
					((DriveRedirectionContainer) getParent()).showThumbnailPane(
							isShowThumbnailPanel, quickShotThumbnailPanel);
				} else {
					isShowThumbnailPanel = true;
					((DriveRedirectionContainer) getParent()).showThumbnailPane(
							isShowThumbnailPanel, quickShotThumbnailPanel);
					quickShotThumbnailPanel.invalidate();
				}

			} else if (((MenuItem) o).getParent() != null
					&& ((MenuItem) o).getParent() == fixSubMenu) {
				// Applies a predefined encoding by label. A full framebuffer update is requested
				// only when the colour depth changed as a result; otherwise the format change flag
				// alone is set.
				MenuItem mi = (MenuItem) o;
				RFBEncoding encoding = profile.encoding;
				String prevCol = encoding.getCurrentColorName();
				boolean ok = encoding.setFixEncoding(mi.getLabel());
				boolean colChg = !prevCol.equals(encoding.getCurrentColorName());
				if (ok) {
					adjustEncodingSubmenus();
					currentRFBHandler.pendingFormatChange = true;
					if (colChg) {
						try {
							currentRFBHandler.sendFullFramebufferUpdateRequest();
						} catch (IOException tex) {
							logger.println(T.__("Unable to send Full Framebuffer Update Request message"));
						}
					}
				}
			} else if (o == miKeyboardMouseSetting) {
				// Runs on its own thread, because the settings panel fetches its data before the
				// dialog opens; the sync controls are then updated to match the saved setting.
				Thread thd = new Thread() {
					public void run() {
						helpHandleMiKeyboardMouseSetting();
						adjustMouseSyncButtonAndMenuBySetting();
					}
				};
				thd.start();
			}


			if (handleFocus)
				handleFocus(null);
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	private void helpHandleMiKeyboardMouseSetting(){

		// Shows nothing when the current settings cannot be read, and saves only when the dialog
		// returns OK.
		if (!keyboardMouseSettingPanel.getData()){
			return;
		}

		Object[] msgObjects = { keyboardMouseSettingPanel };

		int confirm = JOptionPane.showOptionDialog(
				ServerConsolePanelBase.this,
				msgObjects,
				"Keyboard/Mouse Setting",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, null, null);


		if (confirm == JOptionPane.OK_OPTION) {

			keyboardMouseSettingPanel.setData();

		}
	}


	/**
	 * Zoom labels of the Choice are compared literally, apart from the translated "Scale to fit".
	 * Every zoom step leaves reduced view and uses the scroll pane, except scale-to-fit, which
	 * removes it. All other sources are menu items, matched by identity or by parent menu.
	 */
	public void itemStateChanged(ItemEvent ievt) {
		// Handle ComboBox
		if (ievt.getSource() instanceof Choice) {
			Choice cb = (Choice) ievt.getSource();

			if ("300%".equals(cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(true, true);
				console.setScaleToFit(false);
				console.setScale(3.0, 3.0);

			} else if ("250%".equals(cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(true, true);
				console.setScaleToFit(false);

				console.setScale(2.5, 2.5);

			} else if ("200%".equals(cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(true, true);
				console.setScaleToFit(false);
				console.setScale(2.0, 2.0);
			} else if ("150%".equals(cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(true, true);
				console.setScaleToFit(false);
				console.setScale(1.5, 1.5);
			} else if ("100%".equals(cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(true, true);
				console.setScaleToFit(false);
				console.setScale(1.0, 1.0);
			} else if ("75%".equals(cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(true, true);
				console.setScaleToFit(false);
				console.setScale(0.75, 0.75);
			} else if ("50%".equals(cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(true, true);
				console.setScaleToFit(false);
				console.setScale(0.5, 0.5);
			} else if ("25%".equals(cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(true, true);
				console.setScaleToFit(false);
				console.setScale(0.25, 0.25);
			} else if ("10%".equals(cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(true, true);
				console.setScaleToFit(false);
				console.setScale(0.1, 0.1);
			} else if (T.__("Scale to fit").equalsIgnoreCase("" + cb.getSelectedItem())) {
				showReduced(false, true);
				useScrollPane(false, true);
				console.setScaleToFit(true);
			}
		} else {
			// Remaining items are menu-items
			MenuItem source = (MenuItem) ievt.getSource();
			if (source == itemRO) {
				changeMonitorState(ievt.getStateChange() == ItemEvent.SELECTED);
			} else if (source == itemExcl) {
				String val = ievt.getStateChange() == ItemEvent.SELECTED ? "on"
						: "off";
				try {
					primeRFBHandler.rfbProto
							.writeUserPropChangeEvent("exclusive", val);
				} catch (Exception e) {
					logger.println(T.__("Exclusive") + " " + val + " "
							+ e.getMessage());
				}
				handleFocus(null);
			} else if (source == scfilter) {
				if (ievt.getStateChange() == ItemEvent.SELECTED)
					console.setInterpol(true);
				else
					console.setInterpol(false);
				handleFocus(null);
			} else if (source == sc100 || source == sc50 || source == sc25
					|| source == sc2fit) {
				// 100% and scale-to-fit show the full view; 50% and 25% switch to reduced view
				// with the scroll pane. Layout is validated once at the end of the chain.
				if (currentScale != source) {
					currentScale = source;
					if (source == sc2fit) {
						showReduced(false, false);
						useScrollPane(false, true);
						console.setScaleToFit(true);
					} else if (source == sc100) {
						showReduced(false, false);
						useScrollPane(true, true);
						console.setScaleToFit(false);
						console.setScale(1.0, 1.0);
					} else {
						showReduced(true, false);
						useScrollPane(true, false);
						console.setScaleToFit(false);
						if (source == sc50) {
							console.setScale(0.5, 0.5);
						} else if (source == sc25) {
							console.setScale(0.25, 0.25);
						}
					}
				}
				setExclusive((CheckboxMenuItem) source);
				handleFocus(null);
			} else if (source == itemChat) {
				if (chat != null)
					if (ievt.getStateChange() == ItemEvent.SELECTED) {
						if (!wlChatReg) {
							final CheckboxMenuItem myItem = (CheckboxMenuItem) ievt
									.getSource();
							chat.getAsWindow().addWindowListener(
									new WindowAdapter() {
										public void windowClosing(
												WindowEvent e) {
											myItem.setState(false);
										}
									});
							wlChatReg = true;
						}
						chat.setVisible(true);
					} else
						chat.setVisible(false);
				handleFocus(null);
			} else if (source == itemSoftKbd) {
				final CheckboxMenuItem mi = (CheckboxMenuItem) source;
				// The window is created on first check. If no soft keyboard is available for
				// curmapping, the item is unchecked and a hint is logged, so the block below only
				// hides windows.
				if (null == softkbdwin) {
					if (mi.getState()) {
						softkbd = KbdFactory.getInstance().getSoftKbd(keh,
								curmapping, boardname, true);
						if (softkbd != null) {
							softkbdwin = softkbd.getAsWindow(this);
							softkbdwin.addWindowListener(new WindowAdapter() {
								public void windowClosing(WindowEvent e) {
									mi.setState(false);
								}
							});
						} else {
							mi.setState(false);
							softkbdwin = null;
							logger
									.println("Show failed, please choose a soft keyboard mapping first");
						}
					}
				}
				if (!mi.getState() || softkbdwin == null) {
					if (softkbdwin != null) {
						softkbdwin.hide();
						softkbdwin.dispose();
					}
					softkbdwin = null;
				} else {
					Component sc = this;
					Point pos = sc.getLocationOnScreen();
					Dimension dim = sc.getSize();
					Dimension softkbdsize = softkbdwin.getSize();
					// Aligns the keyboard window's lower right corner with this panel's plus 4 px.
					// For example, a panel at (100,100) of 800x600 and a 400x200 keyboard give
					// (504,504).
					pos.translate(dim.width - softkbdsize.width + 4,
							dim.height - softkbdsize.height + 4);
					softkbdwin.setLocation(pos);
					softkbdwin.show();
				}
			} else if (source.getParent() != null
					&& source.getParent() == mapmi
					|| source.getParent() == hardmapmi) {
				MyCBMenuItem mi = (MyCBMenuItem) source;
				if (mapmi == source.getParent()) {
					// A soft keyboard mapping change goes to the soft keyboard, the forensic panel
					// and the server; a hardware mapping change only goes to the console.
					curmapping = (Locale) mi.item;
					if (softkbd != null)
						softkbd.setMapping(curmapping);
					if (forensicPanel != null)
						forensicPanel.newKbdMapping(curmapping);
					try {
						primeRFBHandler.rfbProto
								.writeUserPropChangeEvent("softkbd_mapping",
										curmapping.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (hardmapmi == source.getParent()) {
					curhardmapping = (Locale) mi.item;
					console.setKbdLocale(curhardmapping);
				}
				setExclusive(mi);
			} else if (source.getParent() != null
					&& source.getParent() == cursormi) {
				MyCBMenuItem mi = (MyCBMenuItem) source;
				currentCursor = (CursorType) mi.item;
				cursors.setCurrentCursor(currentCursor);
				console.setCursor(currentCursor.cursor);
				try {
					primeRFBHandler.rfbProto
							.writeUserPropChangeEvent("local_cursor",
									currentCursor.sName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setExclusive(mi);

			} else if (source == itemVideoSettings) {
				if (ievt.getStateChange() == ItemEvent.SELECTED) {
					if (!wlVideoReg) {
						final CheckboxMenuItem myItem = (CheckboxMenuItem) ievt
								.getSource();
						vsframe.getAsWindow().addWindowListener(
								new WindowAdapter() {
									public void windowClosing(WindowEvent e) {
										myItem.setState(false);
									}
								});
						wlVideoReg = true;
					}
					vsframe.setVisible(true);
				} else
					vsframe.setVisible(false);
			} else if (source == miMouseRel) {
				setMouseSingle();
			} else if (source == miMouseAbs) {
				setMouseDouble();
			} else if (source.getParent() == compSubMenu
					|| source.getParent() == colorSubMenu
					|| source == lossymi
					){
					RFBEncoding encoding = profile.encoding;
					boolean ok = false;
					// Colour depth changes request a full update whenever they succeed.
					// Compression changes request one only if they also changed the colour depth,
					// and lossy changes always do when they succeed.
					boolean sendFBUR = true;
					if (source.getParent() == compSubMenu) {
						String val = (String) ((MyCBMenuItem) source).item;
						String prevCol = encoding.getCurrentColorName();
						ok = encoding.setCompression(val);
						sendFBUR = !prevCol.equals(encoding.getCurrentColorName());
					} else if (source.getParent() == colorSubMenu) {
						String val = (String) ((MyCBMenuItem) source).item;
						ok = sendFBUR = profile.encoding.setColorDepth(val);
					} else if (source == lossymi) {
						ok = profile.encoding.setLossyState(lossymi.getState());
					}

					if (ok) {
						adjustEncodingSubmenus();
						currentRFBHandler.pendingFormatChange = true;
						if (sendFBUR) {
							try {
								currentRFBHandler
										.sendFullFramebufferUpdateRequest();

							} catch (IOException tex) {
								logger
										.println(T
												.__("Unable to send Full Framebuffer Update Request message"));
							}
						}

					}

			}
		}
	}

	/**
	 * Pushes the new state to the console, button pane and video frame, and swaps the read-only
	 * image between 5 and 4. The field is updated last, after the sync controls were enabled or
	 * disabled.
	 */
	private void changeMonitorState(boolean newMonitorState) {
		console.setMonitorMode(newMonitorState);
		buttonpane.setMonitorMode(newMonitorState);
		if (vsframe != null)
			vsframe.setMonitorMode(newMonitorState);

		if (btnRO != null) {
			btnRO.setImageIndex(newMonitorState ? 5 : 4);
		}


		handleFocus(null);
		allowMouseHandling(!newMonitorState);
		monitorModeOn = newMonitorState;
	}

	/**
	 * Toggles the drive redirection view; the image index is 7 when shown and 6 when hidden, and
	 * the parent must be a DriveRedirectionContainer.
	 */
	private void switchDriveRedirection() {
		showDriveRedirection = ! showDriveRedirection;
		btnDrvRedir.setImageIndex(showDriveRedirection?7:6);
		((DriveRedirectionContainer)getParent()).showDriveRedirection(showDriveRedirection);
	}

	private void switchForensic() {
		showForensic = ! showForensic;
		btnForensic.setImageIndex(showForensic?9:8);
		((ServerConsoleFrame)getParent()).showForensic(showForensic);
	}

	/**
	 * Resyncs check marks with the encoding after any change. All predefined entries are enabled
	 * again, colour entries the encoding cannot use are disabled, and only the current compression
	 * and colour are checked.
	 */
	private void adjustEncodingSubmenus() {
		RFBEncoding encoding = profile.encoding;
		Menu pm = fixSubMenu;
		for (int i = 0; i < pm.getItemCount(); i++)
			pm.getItem(i).setEnabled(true);
		Menu m = compSubMenu;
		String s = encoding.getCurrentCompName();
		for (int i = 0; i < m.getItemCount(); i++) {
			MyCBMenuItem mi = (MyCBMenuItem) m.getItem(i);
			mi.setState(((String) mi.item).equals(s));
		}

		m = colorSubMenu;
		s = encoding.getCurrentColorName();
		for (int i = 0; i < m.getItemCount(); i++) {
			MyCBMenuItem mi = (MyCBMenuItem) m.getItem(i);
			String str = (String) mi.item;
			mi.setEnabled(encoding.isColorPossible(str));
			mi.setState(str.equals(s));
		}

		if (encoding.isHwSupported())
			lossymi.setState(encoding.isLossy());
	}

	protected String get_hotkey_settings_string() {
		return new String(
				T
						.__("Please define a mouse hotkey in Remote Console Settings."));

	}

	/**
	 * Maps a percentage to images 0 to 5. 0 or below gives 0, 100 or above gives 5, and values
	 * between give 5*i/100+1, so 50 gives 3, 99 gives 5 and 1 gives 1. The tooltip is created on
	 * the first report.
	 */
	public void setWLANQuality(int i) {
		int imageIdx = 0;
		int minIdx = 0, maxIdx = 5; // number of quality images
		if (i <= 0)
			imageIdx = minIdx;
		else if (i >= 100)
			imageIdx = maxIdx;
		else
			imageIdx = (maxIdx - minIdx) * i / 100 + minIdx + 1;
		if (btnWL != null) {
			btnWL.setImageIndex(imageIdx);
			if (mytooltip == null)
				mytooltip = new ToolTip(btnWL, wlantext, scframe, verInfo.isMSJava());
			wlantext.setText(T.__("WLAN link quality:") + " " + i + "%");
		}
	}

	public void setExclusiveMode(boolean exclusive) {
		this.exclusive = exclusive;
		if (itemExcl != null)
			itemExcl.setState(this.exclusive);
		setShareIcon();
	}

	public void setShareMode(int ucount) {
		userscount = ucount;
		setShareIcon();
	}

	/**
	 * Exclusive mode shows image 2 when connected and 3 otherwise; the connection is taken as up
	 * if the check throws. Without exclusive mode, more than one user shows image 1 and otherwise
	 * image 0.
	 */
	private void setShareIcon() {
		if (btnSM == null)
			return;
		if (exclusive) {
			boolean connected = true;
			try {
				connected = currentRFBHandler.rfbProto.connected();
			} catch (Exception e) { }
			if (connected)
				btnSM.setImageIndex(2);
			else
				btnSM.setImageIndex(3);
		} else if (userscount > 1)
			btnSM.setImageIndex(1);
		else
			btnSM.setImageIndex(0);
	}

	/**
	 * Switches to the relative handler and saves "yes" on the server if it exists. Otherwise it
	 * explains why in a dialog: an old VM, a missing sync key, the reason stored by init, or an
	 * unknown error. It then stays on the absolute handler.
	 */
	public void setMouseSingle() {
		if (mhandler_rel != null) {
			switchMouseHandler(true);
			logger.println(T.__("Single mouse mode (click into screen to start)"));
			saveMouseMode("yes");
		} else {
			String msg;
			if (!verInfo.isJava14())
				msg = new String(
						T
								.__("Java VM version not suported. Version 1.4 or higher required."));
			else if (synckey == null || synckey.length() == 0)
				msg = get_hotkey_settings_string();
			else if (noRelativeMouseHandlerReason != null) {
				msg = noRelativeMouseHandlerReason;
			} else {
				msg = new String(
						T
								.__("Unknown error while activating single mouse mode."));
			}
			ConfirmDialog setWMode = new ConfirmDialog(msg, T
					.__("Could not activate single mouse mode"),
					ConfirmDialog.OK, true);
			setWMode.show();
			setWMode.dispose();
			setWMode = null;
			switchMouseHandler(false);
		}
	}

	public void setMouseDouble() {
		switchMouseHandler(false);
		logger.println(T.__("Double mouse mode (use 'Keyboard/Mouse Settings' to setup)"));
		saveMouseMode("no");
	}

	/**
	 * Stores "yes" or "no" under "exclusive_mouse"; a failed write is only logged.
	 */
	public void saveMouseMode(String mode) {
		try {
			// "yes" or "no"
			primeRFBHandler.rfbProto.writeUserPropChangeEvent("exclusive_mouse", mode);
		} catch (IOException e) {
			logger.println(T.__("Saving single mouse mode failed:") + " " + e.getMessage());
		}
	}


	///////////// For Enter FullScreen

	private Object[] toArray(Vector v) {
		Object[] result = new Object[v.size()];
		for (int i = 0; i < v.size(); i++) {
			result[i] = v.elementAt(i);
		}
		return result;
	}

	public void changeMode() {
		if (isFullScreenMode) {

			windowScreenMode();
		} else {
			fullScreenMode();
		}

	}

	/**
	 * Resets zoom to 100%, then moves the console out of the scroll pane into an undecorated frame
	 * made full screen on the default device. Because the frame closes with EXIT_ON_CLOSE, closing
	 * it ends the VM.
	 */
	public void fullScreenMode() {

		isFullScreenMode = true;

		comboBoxzoomStep.select("100%");

		itemStateChanged(new ItemEvent(comboBoxzoomStep,
				0, null, 0));

		graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice();

		orgdm = graphicsDevice.getDisplayMode();

		fullFrame = new JFrame("Full Screen Mode");
		fullFrame.setUndecorated(true);

		fullFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		sccsp.removeAll();

		fullFrame.getContentPane().add(console);

		graphicsDevice.setFullScreenWindow(fullFrame);
		graphicsDevice.setDisplayMode(orgdm);
		// keys go to the console in the new frame also when entered by Alt+Enter / Alt+F11
		handleFocus(null);

	}

	/**
	 * Leaves full screen, puts the console back in the scroll pane and changes the parent height
	 * by one pixel and back to force a new layout before the frame is disposed.
	 */
	public void windowScreenMode() {

		graphicsDevice.setFullScreenWindow(null);

		sccsp.add(console);

		Container c = this.getParent();
		Dimension nd = c.getSize();

		c.setSize(new Dimension(nd.width, nd.height + 1));
		c.setSize(new Dimension(nd.width, nd.height));

		fullFrame.dispose();

		c.setVisible(true);

		isFullScreenMode = false;

	}

	/**
	 * Writes the image through ComponentWriter. A failed write is printed, and the target path is
	 * logged only when a file came back.
	 */
	public void captureScreen(BufferedImage image, String filename){
		File file = null;
		try {
			file = ComponentWriter.writeimage(image, new File(filename));

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (file != null)
			logger.println("Screen captured to "+file.getAbsolutePath());

	}

	public void setProfile(RFBProfile profile){
		this.profile = profile;
	}


	/**
	 * Refuses to start when less than 25 MiB (26,214,400 bytes) of heap is left, then starts with
	 * the stored profile.
	 */
	public void start() {
		if (availableMemory() < 25 * 1024 * 1024) {
			JOptionPane.showMessageDialog(ServerConsolePanelBase.this, "Cannot start KVM due to the maximum memory limitation\n");
			return;
		}

		start(profile);
	}

	/**
	 * Heap still obtainable: the maximum heap minus the part in use (total minus free). For
	 * example, 256 MiB max, 100 MiB total and 40 MiB free give 196 MiB.
	 */
	public static long availableMemory() {
		return Runtime.getRuntime().maxMemory()
				- (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
						.freeMemory());

	}


	/**
	 * Shows a short description of the control under the pointer in the state line of the log
	 * pane.
	 */
	public void mouseEntered(MouseEvent e) {

		if (e.getSource() == buttonStart) {

			logpane.getStateline().setText("Start Video redirection");

		} else if (e.getSource() == buttonStop) {

			logpane.getStateline().setText("Stop Video redirection");

		} else if (e.getSource() == buttonFullScreen) {

			logpane.getStateline().setText("Full Screen");

		} else if (e.getSource() == buttonScreenShot) {

			logpane.getStateline().setText("Screen capture");
		} else if (e.getSource() == buttonQuickShot) {

			logpane.getStateline().setText("Quick shot screen");
		} else if (e.getSource() == buttonQuickShotView) {

			logpane.getStateline().setText("View Quick shot images");
		} else if (e.getSource() == buttonZoomIn) {

			logpane.getStateline().setText("Zoom in");
		} else if (e.getSource() == buttonZoomOut) {

			logpane.getStateline().setText("Zoom out");
		} else if (e.getSource() == comboBoxzoomStep) {

			logpane.getStateline().setText("Select scale to zoom in or zoom out");
		} else if (e.getSource() == btnDrvRedir) {

			logpane.getStateline().setText("Dirve redirection");
		} else if (e.getSource() == btnAA) {

			logpane.getStateline().setText("Auto adjustment");
		} else if (e.getSource() == btnSM) {

			logpane.getStateline().setText("Share mode");
		}

	}

	public void mouseExited(MouseEvent e) {

	}

	public void mouseClicked(MouseEvent e) {

	}

	public void mousePressed(MouseEvent e) {

	}

	public void mouseReleased(MouseEvent e) {

	}

	public void sendDVOString() {
		console.sendDVOString();
	}

	public void getResolution() {
		System.out.println("" + console.mysize.toString());

	}

	/**
	 * Compares the live capture with "kvm.png" from the working directory. Returns 6 when the file
	 * cannot be read, 1 when no capture exists, 2 when the reference is null, 5 on the first
	 * differing pixel (after saving the capture as "kvm1.png") and 0 when all match.
	 */
	public int testVideoSignal() {

		orgImage = null;

		try {
			orgImage = ImageIO.read(new File("kvm.png"));

		} catch (IOException e) {
			return 6;

		}

		capImage = ComponentWriter.captureScreenByRCCanvasPanel(console);

		if (capImage == null) {
			return 1;
		}

		if (orgImage == null) {
			return 2;
		}

		int ratio = 8;

		int imax = capImage.getWidth();
		int jmax = capImage.getHeight();

		// Splits the capture into an 8x8 grid and samples each cell centre at the same coordinates
		// in both images. For width 1024, istep is 128, so columns are sampled at 64, 192, ...
		// 960.
		int istep = imax / ratio;
		int jstep = jmax / ratio;

		// compare the centre pixel of each cell of a ratio x ratio grid
		for (int i = 1; i <= ratio; i++) {
			for (int j = 1; j <= ratio; j++) {

				int istart = i * istep - istep / 2;
				int jstart = j * jstep - jstep / 2;

				if (capImage.getRGB(istart, jstart) != orgImage.getRGB(istart,
						jstart)) {
					System.out.println("Color is different at (" + i + "," + j
							+ ")");

					try {

						ComponentWriter.writeimage(capImage, new File(
								"kvm1.png"));

					} catch (IOException e1) {
					}

					orgImage = null;

					capImage = null;
					return 5;

				}
			}
		}

		orgImage = null;

		capImage = null;

		return 0;
	}

	public void requestFocusForConsole(){
		console.requestFocus();
	}

	public RCCanvasPanel getConsole() {
		return console;
	}

	/**
	 * Only created after verInfo.isJava14() is checked, since Toolkit.getScreenInsets is a 1.4
	 * API.
	 */
	class J14GetGraphicsConfigurationHelper {
		public Insets getScreenInsets(Frame c){
			GraphicsConfiguration gc=c.getGraphicsConfiguration();
			Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			return ins;
		}
	}


	/**
	 * For overall traffic and fps display
	 */
	public class TrafficLabel extends FixedLabel {

		/**
		 * Starts with placeholder readings; setTitle replaces the text with the live frame rate
		 * and traffic figures.
		 */
		TrafficLabel() {
			super(T.__("   Fps: 88 In: 8888 KB/s Out: 888 KB/s "));
		}

	}

}
