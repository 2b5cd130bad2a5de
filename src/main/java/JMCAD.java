/*
 * Builds the main window of an editor for models made of connected JMCADObject elements, and
 * routes menu, tool bar and mouse actions to the documents it holds. In normal mode jbInit lays
 * out a menu bar, a tool bar, a left pane that switches between an element tree and a list of
 * .jmcad files, and a desktop of internal frames. Each frame holds one JMCADDocument, and most
 * actions work on whichever frame is selected. Load_Menu reads JMCAD.menu from the working
 * directory to fill the Elements menu and tree, and then calls Load_List. With -single the frame
 * instead shows one opened document, with no desktop or tool bar. The help window is generated
 * each time from the live menus, tool bar, element tree and system properties.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;


/**
 * The frame itself is the application window. The static isSingle flag must be set before
 * construction, because the constructor branches on it.
 */
public class JMCAD extends JFrame {

  public static boolean isSingle=false;
  
  /**
   * Used as the window title, printed at start, passed to JMCADNewVersionInfo and used as the
   * title of the about dialog.
   */
  private String VERSION="JMCAD v 07.085 http://modeler.example";
  /**
   * Counts the frames NewFrame has ever created, to number their titles. Closing a frame never
   * lowers it, so a number is not reused within a run.
   */
  private int openFrameCount = 0;
  /**
   * Position of the next new internal frame. Each NewFrame call moves it 30 pixels right and down,
   * and it wraps back to 30 near the window edge.
   */
  private int xOffset = 30, yOffset = 30;
  /**
   * Tool bar icons are loaded as class-path resources that sit beside JMCAD.class.
   */
  ImageIcon
    img_new     = new ImageIcon(JMCAD.class.getResource("new.gif")),
    img_open    = new ImageIcon(JMCAD.class.getResource("open.gif")),
    img_save    = new ImageIcon(JMCAD.class.getResource("save.gif")),
    img_config  = new ImageIcon(JMCAD.class.getResource("config.gif")),
    img_run     = new ImageIcon(JMCAD.class.getResource("run.gif")),
    img_stop    = new ImageIcon(JMCAD.class.getResource("stop.gif")),
    img_debug   = new ImageIcon(JMCAD.class.getResource("debug.gif")),
    img_visual   = new ImageIcon(JMCAD.class.getResource("visual.gif")),
    img_help    = new ImageIcon(JMCAD.class.getResource("help.png")),
    img_about   = new ImageIcon(JMCAD.class.getResource("about.png")),
    img_select  = new ImageIcon(JMCAD.class.getResource("select.gif")),
    img_erase     = new ImageIcon(JMCAD.class.getResource("erase.gif"));
  /**
   * Help window. It is created on first use and then emptied and rebuilt in place on each later
   * request.
   */
  private JFrame w_help;
  /**
   * Holds the text pane of the latest help build. The jump buttons read this field when clicked,
   * so they scroll whichever pane was built last.
   */
  private JTextPane TextPane;

/***** Menu ******/
  private JMenuBar jMenuBar1 = new JMenuBar();
  /**
   * Every label comes from the JMCAD_Internationalize bundle at field initialisation. A missing
   * key throws MissingResourceException before the constructor body runs.
   */
  private JMenu
    Menu_File     = new JMenu(ResourceBundle.getBundle("JMCAD_Internationalize").getString("File")),
    Menu_Elements = new JMenu(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Elements")),
    Menu_Run      = new JMenu(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Run")),
    Menu_Window   = new JMenu(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Window")),
    Menu_Help     = new JMenu(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Help"));
  private JMenuItem
    mnu_new       = new JMenuItem(ResourceBundle.getBundle("JMCAD_Internationalize").getString("New")),
    mnu_open      = new JMenuItem(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Open")),
    mnu_save      = new JMenuItem(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save")),
    mnu_saveas    = new JMenuItem(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save_as")),
    mnu_quit      = new JMenuItem(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Quit")),
    mnu_about     = new JMenuItem(ResourceBundle.getBundle("JMCAD_Internationalize").getString("About")),
    mnu_help      = new JMenuItem(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Help"));
/***** ToolBar *****/
  private JToolBar TB = new JToolBar();
  private JButton
    b_new     =  new JButton(),
    b_erase     =  new JButton(),
    b_open      =  new JButton(),
    b_save      =  new JButton();
  public JToggleButton
    b_select    =  new JToggleButton();
  private JButton
    b_config    =  new JButton(),
    b_about     =  new JButton(),
    b_help      =  new JButton();
  public JToggleButton
    b_start      =  new JToggleButton(),
    b_debug      =  new JToggleButton();
  public JButton
    b_visual      =  new JButton();

  /**
   * In the default horizontal split, JSplitPane.TOP and BOTTOM place components on the left and
   * right, so tools_pane goes left and the desktop goes right.
   */
  private JSplitPane split_pane = new JSplitPane();
  public JButton
    b_elements = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Elements")),
    b_files = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Files"));
  /**
   * tools_pane_center uses a CardLayout whose cards are named Elements and Files. The two tab
   * buttons in tools_pane_top switch between them.
   */
  private JPanel
    tools_pane      = new JPanel(new BorderLayout()),
    tools_pane_top  = new JPanel(new GridLayout(1,2)),
    tools_pane_center = new JPanel(new CardLayout());
  private JScrollPane
    sp_list = new JScrollPane(),
    sp_tree_menu = new JScrollPane();
  private JDesktopPane desktop   = new JDesktopPane();
  /**
   * Shows the .jmcad file names of the working directory without their extension. Load_List fills
   * it, and a double click opens an entry.
   */
  private JList list = new JList();
  /**
   * Hidden root node. Its children are the section nodes read from JMCAD.menu, and their children
   * hold the JToggleButton of each element.
   */
  private DefaultMutableTreeNode root_node_tree_menu   = new DefaultMutableTreeNode("Root Node");
  private DefaultTreeModel       model_tree_menu = new DefaultTreeModel(root_node_tree_menu);
  public JTree       tree_menu = new JTree(model_tree_menu);

/*** Document shown in the visual dialog ***/
  private JMCADDocument doc_visual;

  public JMCAD() {
  try {
      // In single mode only the title, a fixed size and exit-on-close are set. The menus, tool bar
      // and desktop are never built, and main opens the document afterwards.
      if(isSingle)NewMainFrame();
      else{
        System.out.println(VERSION);
        System.out.println("Default Localization: "+Locale.getDefault());
        // JMCADNewVersionInfo gets the version string and is started before the window is laid
        // out.
        new JMCADNewVersionInfo(VERSION).start();
        jbInit();
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Main start for JMCAD
   */
  public static void main(String[] args){
    /**
    * LookAndFeel *
    */
    try {
      // These settings must come before any frame is created. Decorations and the Metal look apply
      // only to windows made after they are set.
      UIManager.put("swing.boldMetal", Boolean.FALSE);
      JDialog.setDefaultLookAndFeelDecorated(true);
      JFrame.setDefaultLookAndFeelDecorated(true);
      Toolkit.getDefaultToolkit().setDynamicLayout(true);
      System.setProperty("sun.awt.noerasebackground", "true");
      UIManager.setLookAndFeel(new MetalLookAndFeel());
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    if(args.length>=2){
    if(args[0].equalsIgnoreCase("-single")){
      isSingle=true;
      JMCAD jmcad=new JMCAD();
      // The document is opened before the frame is shown, so the frame takes the document's saved
      // size. The centring below then replaces only the position. For example, an 800-pixel-wide
      // frame on a 1920-pixel screen goes to x=560.
      jmcad.Open_Document(args[1]);
      jmcad.setVisible(true);
      jmcad.validate();
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      jmcad.setLocation((d.width-jmcad.getWidth())/2, (d.height-jmcad.getHeight())/2);
    }
    else new JMCAD();
    }else new JMCAD();
  }
  private void jbInit() throws Exception {

    setTitle(VERSION);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    setJMenuBar(jMenuBar1);
    // Bounds are set before maximizing, so restoring from the maximized state gives a window 50
    // pixels in from each screen edge.
    setBounds(50, 50, d.width-100, d.height-100);
    setExtendedState(JMCAD.MAXIMIZED_BOTH);
    getContentPane().setLayout(new BorderLayout());
    // The window never closes by itself. Closing goes through exit(), which asks about every open
    // model and quits only once all frames have closed.
    setDefaultCloseOperation(JMCAD.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent e){
        exit();
      }
    });
    tree_menu.addTreeSelectionListener(new TreeSelectionListener(){
      public void valueChanged(TreeSelectionEvent e) {
        // Picking an element leaf creates an instance of the class named by its button's action
        // command and hands it to the selected document. Section nodes hold plain strings and are
        // ignored.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree_menu.getLastSelectedPathComponent();
        if (node != null) {
          try{
            if (node.getUserObject() instanceof JToggleButton) {
              Add_Object((JMCADObject)Class.forName(((JToggleButton)node.getUserObject()).getActionCommand()).newInstance());
              b_select.setSelected(false);
            }
          } catch (Exception ex) {
            System.out.println(ex);
          }
        }
      }
    });
    /**** Menu *****/
    jMenuBar1.add(Menu_File);
    jMenuBar1.add(Menu_Elements);
    jMenuBar1.add(Menu_Run);
    jMenuBar1.add(Menu_Window);
    jMenuBar1.add(Menu_Help);

    Menu_File.add(mnu_new);
    Menu_File.add(mnu_open);
    Menu_File.addSeparator();
    Menu_File.add(mnu_save);
    Menu_File.add(mnu_saveas);
    Menu_File.addSeparator();
    Menu_File.add(mnu_quit);

    Menu_Help.add(mnu_about);
    Menu_Help.add(mnu_help);

    mnu_new.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        NewFrame();
      }
    });
    mnu_open.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_open_document();
      }
    });
    mnu_save.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_save_actionPerformed(e);
      }
    });
    mnu_saveas.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_saveas_actionPerformed(e);
      }
    });
    mnu_quit.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        exit();
      }
    });
    mnu_about.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        about();
      }
    });
    mnu_help.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_help_actionPerformed(e);
      }
    });
    b_new.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        NewFrame();
      }
    });
    b_new.setIcon(img_new);
    b_new.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("New"));
    b_open.setIcon(img_open);
    b_open.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Open"));
    b_open.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_open_document();
      }
    });
    b_save.setIcon(img_save);
    b_save.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save"));
    b_save.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_save_actionPerformed(e);
      }
    });
    b_select.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Select_object"));
    b_select.setIcon(img_select);
    b_select.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        // Passes null to the selected document's add call. It then forces the toggle on when there
        // is no frame or nothing is chosen in the tree, so a click in those cases cannot turn
        // select mode off.
        Add_Object(null);
        if(desktop.getSelectedFrame()==null||tree_menu.getSelectionCount()==0)b_select.setSelected(true);
        // The tree listener fires only when the selection changes, so clearing it here lets the
        // same element be picked again later.
        tree_menu.clearSelection();
      }
    });
    b_config.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Configuring_model"));
    b_config.setIcon(img_config);
    b_config.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_config_actionPerformed(e);
      }
    });
    b_help.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Help"));
    b_help.setIcon(img_help);
    b_help.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_help_actionPerformed(e);
      }
    });
    b_about.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("About"));
    b_about.setIcon(img_about);
    b_about.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        about();
      }
    });
    b_start.setIcon(img_run);
    b_start.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Run"));
    b_start.setSelectedIcon(img_stop);
    b_start.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        try{
          // With no selected frame the toggle is reset, and the lookups that follow throw into the
          // empty catch. Otherwise the document's own calculating flag sets the final state, so
          // the button shows the model's state rather than the click.
          if(desktop.getSelectedFrame()==null)b_start.setSelected(false);
          ((JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0)).Document_Calc();
          b_start.setSelected(((JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0)).Document_isCalc());
        }catch (Exception ex){}
      }
    });
    b_debug.setIcon(img_debug);
    b_debug.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Debug")+". "+
        ResourceBundle.getBundle("JMCAD_Internationalize").getString("It_is_set_in_model_parametres"));
    b_debug.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        try{
          // The click's new state is passed to the document, and the button is then set from what
          // the document reports back.
          if(desktop.getSelectedFrame()==null)b_debug.setSelected(false);
          ((JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0)).Document_setDebug(b_debug.isSelected());
          b_debug.setSelected(((JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0)).Document_isDebug());
        }catch (Exception ex){}
      }
    });

    b_visual.setIcon(img_visual);
    b_visual.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("GUI_for_control_and_display_data"));
    b_visual.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_visual_actionPerformed(e);
      }
    });

    b_erase.setToolTipText(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Deleting_of_the_selected_objects"));
    b_erase.setIcon(img_erase);
    b_erase.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        b_erase_actionPerformed(e);
      }
    });

    b_elements.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        ((CardLayout)tools_pane_center.getLayout()).show(tools_pane_center,"Elements");
        b_files.setBackground(SystemColor.controlHighlight);
        b_elements.setBackground(Color.WHITE);
      }
    });
    b_files.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        ((CardLayout)tools_pane_center.getLayout()).show(tools_pane_center,"Files");
        b_elements.setBackground(SystemColor.controlHighlight);
        b_files.setBackground(Color.WHITE);
      }
    });

    split_pane.setOneTouchExpandable(true);

    /******* split_pane *********/
    getContentPane().add(TB, BorderLayout.NORTH);
    getContentPane().add(split_pane,BorderLayout.CENTER);
    split_pane.add(desktop, JSplitPane.BOTTOM);
    split_pane.add(tools_pane,JSplitPane.TOP);
    tools_pane.add(tools_pane_top, BorderLayout.NORTH);
    tools_pane.add(tools_pane_center, BorderLayout.CENTER);
//tools_pane_top
    b_elements.setBackground(Color.WHITE);
    b_elements.setMargin(new Insets(0,0,0,0));
    b_elements.setFocusPainted(false);
    b_elements.setFocusable(false);
    b_files.setBackground(SystemColor.controlHighlight);
    b_files.setMargin(new Insets(0,0,0,0));
    b_files.setFocusPainted(false);
    b_files.setFocusable(false);
    tools_pane_top.add(b_elements);
    tools_pane_top.add(b_files);
//tools_pane_center
    tools_pane_center.add(sp_tree_menu, "Elements");
    tools_pane_center.add(sp_list, "Files");
    // Hiding the root makes the section nodes appear as the top-level entries.
    tree_menu.setRootVisible(false);
    tree_menu.setShowsRootHandles(true);
    tree_menu.putClientProperty("JTree.lineStyle", "Horizontal");
    sp_tree_menu.getViewport().add(tree_menu, null);
    list.setMinimumSize(new Dimension(0, 0));
    sp_list.getViewport().add(list, null);
    list.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e) {
        // A double click opens the chosen name with the .jmcad extension added back, relative to
        // the working directory. With no selection the index is -1, and the lookup throws into the
        // empty catch.
        if (e.getClickCount() == 2) {
          try{
            JList target = (JList)e.getSource();
            Open_Document(((DefaultListModel)target.getModel()).elementAt(target.getSelectedIndex())+".jmcad");
          }catch (Exception er){}
        }
      }
    });

    TB.add(b_new);
    TB.add(b_open, null);
    TB.add(b_save, null); TB.addSeparator();
    TB.add(b_config, null);

    TB.add(b_start, null);
    TB.add(b_debug, null); TB.addSeparator();
    TB.add(b_visual, null); TB.addSeparator();

    TB.add(b_select, null);
    TB.add(b_erase, null);  TB.addSeparator();
    TB.add(b_about, null);
    TB.add(b_help, null);

    // The window is shown before Load_Menu runs, so the element tree and file list fill in on a
    // window that is already visible. The divider is placed afterwards at 200 pixels from the
    // left.
    setVisible(true);
    Load_Menu();
    split_pane.setDividerLocation(200);
    setFocusable(true);
  }
/**** NewMainFrame *****/
  protected void NewMainFrame() {
    setTitle(VERSION);
    setResizable(false);
    addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent e){
        System.exit(0);
      }
    });
  }
/**** NewFrame ****/
  protected void NewFrame() {
    // The cascade wraps back to 30 when a 200-pixel margin would pass the main window's edge. For
    // example, with width 1000 and xOffset 810, 810+200=1010>1000, so this frame starts at x=30.
    if (xOffset+200>getWidth()) xOffset = 30;
    if (yOffset+200>getHeight()) yOffset = 30;
    // The four true flags make the frame resizable, closable, maximizable and iconifiable.
    JInternalFrame frame = new JInternalFrame(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Model")+" #"+(++openFrameCount), true, true, true, true);
    frame.setLocation(xOffset,yOffset);
    frame.setSize(550, 400);
      
    frame.setVisible(true);
    frame.getContentPane().setLayout(new BorderLayout());
    // Every frame holds its JMCADDocument as content child 0. The rest of the class reaches a
    // frame's model through getComponent(0).
    frame.getContentPane().add(new JMCADDocument(),BorderLayout.CENTER);
    desktop.add(frame);
    try{
      // Selecting the frame makes it desktop.getSelectedFrame(), which Open_Document relies on
      // right after calling NewFrame. The listener is added only below, so the buttons are reset
      // here by hand.
      frame.setSelected(true);
      b_start.setSelected(false); b_debug.setSelected(false); b_select.doClick(); b_select.setSelected(true);
    }catch (Exception ex){}
/*** InternalFrameListener ***/
    frame.addInternalFrameListener(new InternalFrameAdapter(){
      // Each time a frame comes to the front, the run and debug toggles are set from its model and
      // select mode is switched back on.
      public void internalFrameActivated(InternalFrameEvent e) {
        JMCADDocument doc = (JMCADDocument)e.getInternalFrame().getContentPane().getComponent(0);
        b_start.setSelected(doc.Document_isCalc()); b_debug.setSelected(doc.Document_isDebug());
        b_select.doClick(); b_select.setSelected(true);
      }
      public void internalFrameOpened(InternalFrameEvent e) {
        JMCADDocument doc = (JMCADDocument)e.getInternalFrame().getContentPane().getComponent(0);
        b_start.setSelected(doc.Document_isCalc()); b_debug.setSelected(doc.Document_isDebug());
        b_select.doClick(); b_select.setSelected(true);
      }
      public void internalFrameClosing(InternalFrameEvent e) {
        // The close is held back first so that Cancel leaves the model open. Yes selects
        // the closing frame and saves its model, and Yes or No switches the frame to dispose.
        // Closing the prompt itself returns -1, which counts as No.
        e.getInternalFrame().setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        int result=JOptionPane.showInternalConfirmDialog(desktop,
          ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save")+": "+e.getInternalFrame().getTitle(),
          ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save"),JOptionPane.YES_NO_CANCEL_OPTION);
        if(result==JOptionPane.YES_OPTION){
          try{e.getInternalFrame().setSelected(true);}catch (Exception ex){}
          b_save_actionPerformed(null);
        }
        if(result!=JOptionPane.CANCEL_OPTION){
          e.getInternalFrame().setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
          // Once the frame is going away, its model's calculation is stopped and the run toggle is
          // released.
          b_start.setSelected(false);
          ((JMCADDocument)e.getInternalFrame().getContentPane().getComponent(0)).Document_Calc_Stop();
        }
        b_select.doClick(); b_select.setSelected(true);
      }
    });
    xOffset+=30;
    yOffset+=30;
  }
/****** Add_Object to the selected document ******
 *     ADD OBJECT JMCADObject   *
 ***********************************/
  public void Add_Object(JMCADObject object) {
    // With no selected frame the lookup throws and the object is dropped without notice.
    try{
      ((JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0)).Document_Add_Object(object);
    }catch (Exception er){}
  }
/******** Load_Menu *********
 ** Reads JMCAD.menu into the Elements menu and tree **
 **************************/
  private void Load_Menu(){
  // JMCAD.menu is read line by line from the working directory. Blank lines and lines starting
  // with # are skipped, a bracketed line such as [Sources] opens a section, and every other line
  // gives an element class and its icon path, separated by whitespace.
  try{
    /*Menu*/
    RandomAccessFile file = new RandomAccessFile("JMCAD.menu", "r");
    JMenu menu=null;
    DefaultMutableTreeNode nodeMenu=null;
    /*Tree Menu*/
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer(){
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                    boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        if (node.getUserObject() instanceof JToggleButton){
          setIcon(((JToggleButton)node.getUserObject()).getIcon());
          setToolTipText(((JToggleButton)node.getUserObject()).getToolTipText());
        }
        else setIcon(null);
        return this;
      }
    };
    renderer.setLeafIcon(null);
    renderer.setClosedIcon(null);
    renderer.setOpenIcon(null);
    renderer.setBackground(new JPanel().getBackground());
    tree_menu.setCellRenderer(renderer);
    DefaultMutableTreeNode nodeTree=null;
    String str;
    while((str=file.readLine())!=null) {
    try{
    str=str.trim();
    if(str.startsWith("#")||str.length()==0)continue;
    if(str.startsWith("[")&&str.endsWith("]")) {
    str=str.substring(1, str.length()-1);
    // The section title is looked up in the bundle with spaces turned into underscores, so [Signal
    // Sources] becomes the key Signal_Sources. When the key is missing, the error is printed and
    // the raw title is kept.
    try{ str=ResourceBundle.getBundle("JMCAD_Internationalize").getString(str.trim().replace(' ','_')); }
    catch (Exception er){System.out.println(er);}
    menu=new JMenu(str);
    Menu_Elements.add(menu);
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(str);
    root_node_tree_menu.add(node);
    // The new section becomes the target of the following element lines, in both the Elements menu
    // and the tree.
    nodeMenu=node;
    nodeTree=node;
    }else
    try{
    JToggleButton jtb=new JToggleButton()
    {
      // toString returns the tool tip, so the tree and the help page show the element's
      // description as its text.
      public String toString(){
        return getToolTipText();
      }
    };
    StringTokenizer st = new StringTokenizer(str);
    // The first token is the element's class name. It is kept as the action command and is
    // instantiated by reflection on every click.
    String key_name=st.nextToken();
    jtb.setActionCommand(key_name);
    jtb.setMargin(new Insets(0,0,0,0));
    jtb.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try{
          Add_Object((JMCADObject)Class.forName(e.getActionCommand()).newInstance());
        } catch (Exception ex) {
          System.out.println(ex);
        }
      }
    });
    // The second token is the icon path relative to the JMCAD class. A line with only one token
    // throws here, and only that line is skipped after its trace is printed.
    ImageIcon imageIcon=new ImageIcon(JMCAD.class.getResource(st.nextToken()));
    // A throwaway instance supplies the text used for the tool tip and the menu label. Each listed
    // class therefore needs a public no-argument constructor and must be a JMCADObject.
    str=((JMCADObject)Class.forName(jtb.getActionCommand()).newInstance()).ToolTipText;
    jtb.setIcon(imageIcon);
    jtb.setToolTipText(str);
    /*Menu*/
    JMenuItem jmi=new JMenuItem(str);
    jmi.setIcon(imageIcon);
    jmi.setActionCommand(key_name);
    jmi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try{
          Add_Object((JMCADObject)Class.forName(e.getActionCommand()).newInstance());
        } catch (Exception ex) {
          System.out.println(ex);
        }
      }
    });
    // An element line that comes before any section header has no menu yet, so this call throws
    // and that line is skipped.
    menu.add(jmi);
    /*TreeMenu*/
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(jtb);
    nodeMenu.add(node);
    nodeMenu=nodeTree;
    }catch(Exception e){
      e.printStackTrace();
    }
    }catch(Exception er){er.printStackTrace();}
    }
    // Nodes were added straight to the tree nodes rather than through the model, so reload is
    // needed for the tree to show them.
    model_tree_menu.reload();
    file.close();
    // Load_List is called only here. When JMCAD.menu cannot be opened, the outer catch prints the
    // error and the file list stays empty as well.
    Load_List();
    }catch(Exception e){
      System.out.println(e);
    }
  }
/******** Load_List *******
 ** Lists the model files of the current directory **
 **************************/
  public void Load_List(){
 try{
    // File(".") is the working directory, not the directory of any opened model.
    String[] list_files = new File(".").list();
    DefaultListModel dlm=new DefaultListModel();
    for(int i=0; i<list_files.length; i++){
      // Any name containing .jmcad is listed with its last six characters cut off, so pump.jmcad
      // shows as pump.
      if(list_files[i].indexOf(".jmcad")!=-1)
        dlm.addElement(list_files[i].substring(0, list_files[i].length()-6));
    }
    // A fresh model replaces the old one, so calling this after a save shows any new file.
    list.setModel(dlm);
    list.doLayout();
    } 
    catch(Exception e){
      System.out.println(e);
    }
  }
/***** Exceptions ******/
  public void error(Object str){
    // Accepts any object and shows its string form. Exceptions also get a stack trace, and other
    // values are printed to the console.
    JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error:")+str,
    ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error!"),JOptionPane.ERROR_MESSAGE);
    if(str instanceof Exception)((Exception)str).printStackTrace();
    else System.out.println(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error:")+str);
  }
/*** Exit JMCAD ***/
  public void exit(){
    // doDefaultCloseAction fires each frame's save prompt. Cancel keeps that frame open, so the
    // program exits only when no frame is left after the loop.
    JInternalFrame[] all_frames=desktop.getAllFrames();
    try{
    for(int i=0; i< all_frames.length; i++)all_frames[i].doDefaultCloseAction();
    }catch (Exception er){}
    if(desktop.getAllFrames().length==0) System.exit(0);
  }

/****** b_config_actionPerformed ************
  **** button "Configure module"  *******
  * Calls panel to configuration of model *
 ******************************************/
  void b_config_actionPerformed(ActionEvent e){
  try{
      // With no model in front the button does nothing. Failures inside the document's
      // configuration are shown through error().
      if(desktop.getSelectedFrame()==null)return;
      ((JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0)).setConfig();
  }catch (Exception ex){
      error(ex);
    }
  }
/****** b_help_actionPerformed ************
 **** button/menu  "Help"  ***********
  * Builds the help window from menu, tool bar, elements and system info *
 **************************************/
  void b_help_actionPerformed(ActionEvent b_help){
    // The window is created once, 100 pixels inside each screen edge. Later calls empty it and
    // generate the page again, so it reflects the menus and elements present at that moment.
    if(w_help==null){
      w_help = new JFrame();
      w_help.getContentPane().setLayout(new BorderLayout());
      w_help.setTitle(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Help._The_menu_and_elements.")+" "+ getTitle());
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      w_help.setBounds(100, 100, d.width-200, d.height-200);
    }
    else w_help.getContentPane().removeAll();
    JScrollPane helpPane = new JScrollPane();
  try{
    // A new text pane is made for each build and stored in TextPane, so the jump buttons created
    // below scroll the page they belong to.
    TextPane = new JTextPane();
    StyledDocument doc = TextPane.getStyledDocument();
    Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
    Style s;
    s = doc.addStyle("txt_bold_grey", def);
      StyleConstants.setFontFamily(s, "SansSerif");
      StyleConstants.setBold(s, true);
      // The alpha value of 100 out of 255 gives menu and section names a translucent blue-grey
      // background.
      StyleConstants.setBackground(s, new Color(100,100,170,100));
    s = doc.addStyle("txt_bold", def);
      StyleConstants.setFontFamily(s, "SansSerif");
      StyleConstants.setBold(s, true);
    // txt_size10 is derived from txt_bold, so it is bold as well, at size 10 in blue.
    s = doc.addStyle("txt_size10", s);
      StyleConstants.setFontFamily(s, "SansSerif");
      StyleConstants.setFontSize(s, 10);
      StyleConstants.setForeground(s, Color.BLUE);
//style menu
    final JButton jbtn1 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Menu"));
    final JButton jbtti1 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tool_Bar"));
    final JButton jbtt1 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tabs"));
    final JButton jbti1 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Info"));

    jbtn1.setBackground(Color.ORANGE);
    jbtn1.setEnabled(false);

    jbtti1.setContentAreaFilled(false);
    jbtt1.setContentAreaFilled(false);
    jbti1.setContentAreaFilled(false);

    jbtti1.setFocusPainted(false);
    jbtt1.setFocusPainted(false);
      jbtti1.setFocusable(false);
      jbtt1.setFocusable(false);
      jbti1.setFocusable(false);

    jbtti1.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          // The caret goes to the start first and then to the offset held in the action command,
          // which the build sets to a section boundary. The pane scrolls to follow the caret.
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });
    jbtt1.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });
    jbti1.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });

    // Each style has the previous one as parent, so all keep the txt_size10 font while each sets
    // its own component. Text inserted with such a style is shown as that component.
    Style tbn1 = doc.addStyle("bt_menu1", s);
      // The setComponent link is what makes text inserted with this style show up as the button.
      StyleConstants.setComponent(tbn1, jbtn1);
    Style tbti1 = doc.addStyle("bt_tool_bar1", tbn1);
      StyleConstants.setComponent(tbti1, jbtti1);
    Style tbt1 = doc.addStyle("bt_tabs1", tbti1);
      StyleConstants.setComponent(tbt1, jbtt1);
    Style tbi1 = doc.addStyle("bt_info1", tbt1);
      StyleConstants.setComponent(tbi1, jbti1);

//style menu
    final JButton jbtn2 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Menu"));
    final JButton jbtti2 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tool_Bar"));
    final JButton jbtt2 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tabs"));
    final JButton jbti2 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Info"));

    jbtti2.setBackground(Color.ORANGE);
    jbtti2.setEnabled(false);

    jbtn2.setContentAreaFilled(false);
    jbtt2.setContentAreaFilled(false);
    jbti2.setContentAreaFilled(false);

    jbtn2.setFocusPainted(false);
    jbtt2.setFocusPainted(false);
      jbtn2.setFocusable(false);
      jbtt2.setFocusable(false);
      jbti2.setFocusable(false);

    jbtn2.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          // Menu buttons jump to offset 1, which is the top of the page where the menu list
          // begins.
          TextPane.setCaretPosition(1);
        }catch (Exception er){}
      }
    });
    jbtt2.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });
    jbti2.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });

    Style tbn2 = doc.addStyle("bt_menu2", tbi1);
      StyleConstants.setComponent(tbn2, jbtn2);
    Style tbti2 = doc.addStyle("bt_tool_bar2", tbn2);
      StyleConstants.setComponent(tbti2, jbtti2);
    Style tbt2 = doc.addStyle("bt_tabs2", tbti2);
      StyleConstants.setComponent(tbt2, jbtt2);
    Style tbi2 = doc.addStyle("bt_info2", tbt2);
      StyleConstants.setComponent(tbi2, jbti2);

//style menu
    final JButton jbtn3 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Menu"));
    final JButton jbtti3 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tool_Bar"));
    final JButton jbtt3 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tabs"));
    final JButton jbti3 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Info"));

    jbtt3.setBackground(Color.ORANGE);
    jbtt3.setEnabled(false);

    jbtn3.setContentAreaFilled(false);
    jbti3.setContentAreaFilled(false);
    jbtti3.setContentAreaFilled(false);

    jbtn3.setFocusPainted(false);
    jbtt3.setFocusPainted(false);
    jbtti3.setFocusPainted(false);
      jbtn3.setFocusable(false);
      jbtti3.setFocusable(false);
      jbti3.setFocusable(false);

    jbtn3.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(1);
        }catch (Exception er){}
      }
    });
    jbtti3.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });
    jbti3.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });

    Style tbn3 = doc.addStyle("bt_menu3", tbi2);
      StyleConstants.setComponent(tbn3, jbtn3);
    Style tbti3 = doc.addStyle("bt_tool_bar3", tbn3);
      StyleConstants.setComponent(tbti3, jbtti3);
    Style tbt3 = doc.addStyle("bt_tabs3", tbti3);
      StyleConstants.setComponent(tbt3, jbtt3);
    Style tbi3 = doc.addStyle("bt_info3", tbt3);
      StyleConstants.setComponent(tbi3, jbti3);

//style menu
    final JButton jbtn4 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Menu"));
    final JButton jbtti4 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tool_Bar"));
    final JButton jbtt4 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tabs"));
    final JButton jbti4 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Info"));

    jbti4.setBackground(Color.ORANGE);
    jbti4.setEnabled(false);

    jbtn4.setContentAreaFilled(false);
    jbtt4.setContentAreaFilled(false);
    jbtti4.setContentAreaFilled(false);

    jbtn4.setFocusPainted(false);
    jbtt4.setFocusPainted(false);
    jbtti4.setFocusPainted(false);
      jbtn4.setFocusable(false);
      jbtt4.setFocusable(false);
      jbtti4.setFocusable(false);

    jbtn4.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(1);
        }catch (Exception er){}
      }
    });
    jbtt4.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });
    jbtti4.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });

    Style tbn4 = doc.addStyle("bt_menu4", tbi3);
      StyleConstants.setComponent(tbn4, jbtn4);
    Style tbti4 = doc.addStyle("bt_tool_bar4", tbn4);
      StyleConstants.setComponent(tbti4, jbtti4);
    Style tbt4 = doc.addStyle("bt_tabs4", tbti4);
      StyleConstants.setComponent(tbt4, jbtt4);
    Style tbi4 = doc.addStyle("bt_info4", tbt4);
      StyleConstants.setComponent(tbi4, jbti4);

//style menu
    final JButton jbtn5 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Menu"));
    final JButton jbtti5 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tool_Bar"));
    final JButton jbtt5 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Tabs"));
    final JButton jbti5 = new JButton(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Info"));

    jbtti5.setContentAreaFilled(false);
    jbtn5.setContentAreaFilled(false);
    jbtt5.setContentAreaFilled(false);
    jbti5.setContentAreaFilled(false);

    jbtn5.setFocusPainted(false);
    jbtti5.setFocusPainted(false);
    jbtt5.setFocusPainted(false);
    jbti5.setFocusPainted(false);
      jbtn5.setFocusable(false);
      jbtti5.setFocusable(false);
      jbtt5.setFocusable(false);
      jbti5.setFocusable(false);

    jbtn5.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(1);
        }catch (Exception er){}
      }
    });
    jbtti5.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });
    jbtt5.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });
    jbti5.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        try{
          TextPane.setCaretPosition(0);
          TextPane.setCaretPosition(Integer.parseInt(e.getActionCommand()));
        }catch (Exception er){}
      }
    });
    Style tbn5 = doc.addStyle("bt_menu5", tbi4);
      StyleConstants.setComponent(tbn5, jbtn5);
    Style tbti5 = doc.addStyle("bt_tool_bar5", tbn5);
      StyleConstants.setComponent(tbti5, jbtti5);
    Style tbt5 = doc.addStyle("bt_tabs5", tbti5);
      StyleConstants.setComponent(tbt5, jbtt5);
    Style tbi5 = doc.addStyle("bt_info5", tbt5);
      StyleConstants.setComponent(tbi5, jbti5);

    // Text inserted with a component style is replaced on screen by that component, so the
    // inserted words only reserve its place.
    doc.insertString(doc.getLength(),ResourceBundle.getBundle("JMCAD_Internationalize").getString("The_documentation_is_automatically_generated_depending_on_presence_of_elements"),doc.getStyle("txt_size10"));
    doc.insertString(doc.getLength(),"\n\n",def);
    doc.insertString(doc.getLength(),"bt_menu",doc.getStyle("bt_menu1"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tool_bar",doc.getStyle("bt_tool_bar1"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tabs",doc.getStyle("bt_tabs1"));
      doc.insertString(doc.getLength(),"   ",def);
     doc.insertString(doc.getLength(),"bt_info1",doc.getStyle("bt_info1"));
      doc.insertString(doc.getLength(),"\n\n",def);
      
    /*Menu*/
    for(int i=0; i< jMenuBar1.getMenuCount(); i++) {
      JMenu jmenu=jMenuBar1.getMenu(i);
      doc.insertString(doc.getLength(),jmenu.getText(),doc.getStyle("txt_bold_grey"));
      doc.insertString(doc.getLength(),(jmenu.getToolTipText()!=null?" - "+jmenu.getToolTipText():"")+"\n",def);
      for(int ii=0; ii< jmenu.getItemCount(); ii++) {
        JMenuItem item=jmenu.getItem(ii);
        if(item==null) continue;
        doc.insertString(doc.getLength(),"\t",def);
        doc.insertString(doc.getLength(),item.getText(),doc.getStyle("txt_bold_grey"));
        doc.insertString(doc.getLength(),(item.getToolTipText()!=null?" - "+item.getToolTipText():"")+"\n",def);
        if(item instanceof JMenu) {
          JMenu jmenuSub=(JMenu)item;
          for(int iii=0; iii< jmenuSub.getItemCount(); iii++) {
          JMenuItem jmi=jmenuSub.getItem(iii);

          final JButton bti = new JButton(jmi.getIcon());
            bti.setContentAreaFilled(false);
            bti.setFocusPainted(false);
              bti.setFocusable(false);
            bti.setMargin(new Insets(0,0,0,0));
            bti.setActionCommand(jmi.getActionCommand());
            bti.setToolTipText(jmi.getText());
            bti.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                showHelp(w_help, e.getActionCommand(), ((JButton)e.getSource()).getToolTipText());
              }
            });
            // Each icon gets a new style derived from the previous tbi5 and named by its index.
            // The names repeat across submenus, and the getStyle call just below fetches the style
            // that was just added.
            tbi5=doc.addStyle("icon"+iii,tbi5);
            StyleConstants.setComponent(tbi5, bti);
            doc.insertString(doc.getLength(),"\t",def);
            doc.insertString(doc.getLength(),""+iii,doc.getStyle("icon"+iii));
            doc.insertString(doc.getLength()," "+jmi.getText()+"\n",def);
          }
          doc.insertString(doc.getLength(),"\n",def);
        }
      }
      doc.insertString(doc.getLength(),"\n",def);
    }
    // Offsets are recorded as the text grows. Here the length marks where the tool bar part
    // starts, so the tool bar buttons of rows 2 to 5 jump to this point.
    jbtti2.setActionCommand(""+doc.getLength());
    jbtti3.setActionCommand(""+doc.getLength());
    jbtti4.setActionCommand(""+doc.getLength());
    jbtti5.setActionCommand(""+doc.getLength());
      doc.insertString(doc.getLength(),"\n\n\n",def);
  //style menu2
    doc.insertString(doc.getLength(),"bt_menu",doc.getStyle("bt_menu2"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tool_bar",doc.getStyle("bt_tool_bar2"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tabs",doc.getStyle("bt_tabs2"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_info",doc.getStyle("bt_info2"));
      doc.insertString(doc.getLength(),"\n\n",doc.getStyle("txt_center"));

    /*ToolBar*/
    for(int i=0; i< TB.getComponentCount(); i++) {
      // Separators in the tool bar are not buttons and are skipped. The index i still counts them,
      // so the style numbers can have gaps.
      if( !(TB.getComponentAtIndex(i) instanceof AbstractButton)) continue;
      AbstractButton tb=(AbstractButton)TB.getComponentAtIndex(i);
      tbi5=doc.addStyle("icon"+i,tbi5);
        // The icon attribute shows the button's image without making it clickable, unlike the
        // embedded buttons in the other lists.
        StyleConstants.setIcon(tbi5, tb.getIcon());
      doc.insertString(doc.getLength(),""+i,doc.getStyle("icon"+i));
      doc.insertString(doc.getLength(),(tb.getToolTipText()!=null?" - "+tb.getToolTipText():"")+"\n",def);
    }
    // The length here is the end of the tool bar list. Row 1's tool bar button and the tabs
    // buttons of rows 4 and 5 jump here, just before row 3.
    jbtti1.setActionCommand(""+doc.getLength());
    jbtt4.setActionCommand(""+doc.getLength());
    jbtt5.setActionCommand(""+doc.getLength());
      doc.insertString(doc.getLength(),"\n\n\n",def);
  //style menu3
    doc.insertString(doc.getLength(),"bt_menu",doc.getStyle("bt_menu3"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tool_bar",doc.getStyle("bt_tool_bar3"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tabs",doc.getStyle("bt_tabs3"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_info",doc.getStyle("bt_info3"));
      doc.insertString(doc.getLength(),"\n\n",def);
    // The tabs buttons of rows 1 to 3 jump to the start of the element tree list.
    jbtt1.setActionCommand(""+doc.getLength());
    jbtt2.setActionCommand(""+doc.getLength());
    jbtt3.setActionCommand(""+doc.getLength());

    /*TreeMenu*/
    for(int i=0; i< root_node_tree_menu.getChildCount(); i++) {
      doc.insertString(doc.getLength(),root_node_tree_menu.getChildAt(i)+"\n",doc.getStyle("txt_bold_grey"));
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)root_node_tree_menu.getChildAt(i);
          for(int ii=0; node!=null && ii< node.getChildCount(); ii++) {
            // Children of a section are element nodes whose user object is the JToggleButton that
            // Load_Menu created.
            JToggleButton tb=(JToggleButton)((DefaultMutableTreeNode)node.getChildAt(ii)).getUserObject();
            JButton bti = new JButton(tb.getIcon());
              bti.setContentAreaFilled(false);
              bti.setFocusPainted(false);
              bti.setFocusable(false);
              bti.setMargin(new Insets(0,0,0,0));
              bti.setActionCommand(tb.getActionCommand());
              bti.setToolTipText(tb.getToolTipText());
              bti.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  // The element's class name is passed as the help page name, so each element
                  // opens its own page.
                  showHelp(w_help, e.getActionCommand(), ((JButton)e.getSource()).getToolTipText());
                }
              });
            tbi5=doc.addStyle("jbt_tb"+ii,tbi5);
              StyleConstants.setComponent(tbi5, bti);
            doc.insertString(doc.getLength()," ",def);
            doc.insertString(doc.getLength(),""+ii,doc.getStyle("jbt_tb"+ii));
            doc.insertString(doc.getLength()," "+tb.getToolTipText()+"\n",def);
          }
      doc.insertString(doc.getLength(),"\n",def);
    }
    // Row 5's info button targets the end of the element list, just before row 4.
    jbti5.setActionCommand(""+doc.getLength());
      doc.insertString(doc.getLength(),"\n\n\n",def);
  //style menu4
    doc.insertString(doc.getLength(),"bt_menu",doc.getStyle("bt_menu4"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tool_bar",doc.getStyle("bt_tool_bar4"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tabs",doc.getStyle("bt_tabs4"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_info",doc.getStyle("bt_info4"));
      doc.insertString(doc.getLength(),"\n\n",def);

    /***** Network, System, Environment ********/
    doc.insertString(doc.getLength(),"InetAddress.LocalHost:\t",doc.getStyle("txt_bold"));
      // A lookup failure here ends the build through the catch below, but the window still opens
      // with the part of the page already filled.
      doc.insertString(doc.getLength(),InetAddress.getLocalHost()+"\n",def);
    doc.insertString(doc.getLength(),"InetAddress.Name:\t",doc.getStyle("txt_bold"));
      doc.insertString(doc.getLength(),InetAddress.getByName("")+"\n",def);

    // The info buttons of rows 1 to 4 point past the network lines, to the start of the system
    // property list.
    jbti1.setActionCommand(""+doc.getLength());
    jbti2.setActionCommand(""+doc.getLength());
    jbti3.setActionCommand(""+doc.getLength());
    jbti4.setActionCommand(""+doc.getLength());
    Properties properties = System.getProperties();
    for(Enumeration e = properties.keys(); e.hasMoreElements() ;){
      Object o = e.nextElement();
      doc.insertString(doc.getLength(),o +":\t",doc.getStyle("txt_bold"));
      doc.insertString(doc.getLength(),properties.get(o)+"\n",def);
    }
    // The environment map is copied into a Hashtable so that it can be walked with an Enumeration,
    // the same way as the properties.
    Hashtable environment=new Hashtable(System.getenv());
    for(Enumeration e = environment.keys(); e.hasMoreElements() ;){
      Object o = e.nextElement();
      doc.insertString(doc.getLength(),o +":\t",doc.getStyle("txt_bold"));
      doc.insertString(doc.getLength(),environment.get(o)+"\n",def);
    }

    doc.insertString(doc.getLength(),"\n\n",def);
  //style menu5
    doc.insertString(doc.getLength(),"bt_menu",doc.getStyle("bt_menu5"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tool_bar",doc.getStyle("bt_tool_bar5"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_tabs",doc.getStyle("bt_tabs5"));
      doc.insertString(doc.getLength(),"   ",def);
    doc.insertString(doc.getLength(),"bt_info",doc.getStyle("bt_info5"));
      doc.insertString(doc.getLength(),"\n",def);
    
    TextPane.setCaretPosition(0);
  }catch (Exception er){er.printStackTrace();}
    // This runs even after a failure in the build, so whatever text was inserted is still shown,
    // read-only.
    w_help.getContentPane().add(helpPane,BorderLayout.CENTER);
    helpPane.getViewport().add(TextPane, null);
    TextPane.setEditable(false);

    w_help.show();
    // Setting the state to NORMAL brings the window back if it was iconified.
    w_help.setState(JFrame.NORMAL);
  }

  /**
   * Uses the main window as the owner of the help dialog.
   */
  public void showHelp(String url, String title) {
    showHelp(this,url,title);
  }
  public void showHelp(Frame w, String url, String title) {
    JDialog dialog = new JDialog(w,title);
    dialog.setSize(600, 300);
    JScrollPane helpPane = new JScrollPane();
    JEditorPane html      = new JEditorPane();
    helpPane.getViewport().add(html, null);
    try{ 
      // Looks for a page named after the element class and the default locale, so Sum with locale
      // de_DE gives help/Sum_de_DE.html. When that resource is absent, getResource yields null,
      // setPage throws, and help/Sum.html is tried instead. If both fail, the dialog opens empty.
      html.setPage(JMCAD.class.getResource("help/"+url+"_"+Locale.getDefault()+".html"));
    }catch (Exception e) {
      try{ 
        html.setPage(JMCAD.class.getResource("help/"+url+".html")); 
      }catch (Exception er) {}
    }
    html.setEditable(false);
    dialog.getContentPane().add(helpPane);
    dialog.setVisible(true);
  }
  void b_erase_actionPerformed(ActionEvent e){
    if(desktop.getSelectedFrame()==null)return;
    JMCADDocument doc = (JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0);
    Component[] comp=doc.getComponents();
    // First pass: for every output link of every object, when the input button it feeds on the
    // target object is red, the colour is reset and the link is cleared. Colours are compared by
    // identity, so only buttons set to the Color.red constant match.
    for(int i=0; i< comp.length; i++){
      // out_obj[k] is the object fed by output k, and out_obj_index[k] is the index of the input
      // button on that object.
      Object[] out_obj=((JMCADObject)comp[i]).out_obj;
      int[] out_obj_index=((JMCADObject)comp[i]).out_obj_index;
      for(int ii=0; ii< out_obj.length; ii++){
      try{
      if(((JButton)((JMCADObject)out_obj[ii]).panel_in.getComponent(out_obj_index[ii])).getBackground()==Color.red){
        ((JButton)((JMCADObject)out_obj[ii]).panel_in.getComponent(out_obj_index[ii])).setBackground(new JButton().getBackground());
        out_obj[ii]=null;
      }
      }catch (Exception er){}
      }
    }
    // Second pass: links whose own output button is red are cleared, matching out_obj entries to
    // buttons by their position in panel_out.
    for(int i=0; i< comp.length; i++){
      Object[] out_obj=((JMCADObject)comp[i]).out_obj;
      Component[] out_buttons=((JMCADObject)comp[i]).panel_out.getComponents();
    for(int ii=0; ii< out_buttons.length; ii++){
    try{
    if(((JButton)out_buttons[ii]).getBackground()==Color.red){
        out_obj[ii]=null;
        ((JButton)out_buttons[ii]).setBackground(new JButton().getBackground());
      }
    }catch (Exception er){}
      }
    }
 // Selected objects are removed from the highest index down so that the earlier indexes stay
 // valid. With objects 0 and 2 selected, removing 0 first would shift the old object 2 to index 1.
 for(int i=comp.length-1; i>=0; i--){
  if (((JMCADObject)comp[i]).isSelected)doc.remove(i);
 }
    doc.repaint();
  }
  
 void b_visual_actionPerformed(ActionEvent e) {
 if(desktop.getSelectedFrame()==null)return;
	JMCADDocument doc = (JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0);
  int result=JOptionPane.showInternalConfirmDialog(desktop,
    ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save")+": "+desktop.getSelectedFrame().getTitle(),
    ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save"),JOptionPane.YES_NO_OPTION);
    // Only Yes goes on; No or closing the prompt does nothing. The visual dialog gets its own
    // copy read back from the file just saved, so the model being edited is not changed by the
    // dialog itself.
    if(result==JOptionPane.YES_OPTION){
    b_save_actionPerformed(null);
    // The copy is read back from the file name the save just used, so the dialog always starts
    // from what is on disk.
    doc_visual = JMCADDocument.Document_Open(doc.getFileName());
    doc_visual.Document_setVisual(true);
       // The dialog is modal, so setVisible at the end blocks until it is closed.
       JDialog visual = new JDialog(this,desktop.getSelectedFrame().getTitle(),true);
          Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
          // A model never shown in visual mode has 0 by 0 saved, so the size of the edit window is
          // used instead.
          if(doc_visual.window_visual_w==0&&doc_visual.window_visual_h==0){
            doc_visual.window_visual_w   =doc.window_w;
            doc_visual.window_visual_h   =doc.window_h;
          }
    doc_visual.Document_setDebug(false);
      visual.setSize(doc_visual.window_visual_w, doc_visual.window_visual_h);
      // The dialog is centred on the screen. An 800 by 600 dialog on a 1920 by 1080 screen goes to
      // (560, 240).
      visual.setLocation((d.width-doc_visual.window_visual_w)/2, (d.height-doc_visual.window_visual_h)/2);
      visual.getContentPane().setLayout(new BorderLayout());
      visual.getContentPane().add(doc_visual,BorderLayout.CENTER);
      visual.addWindowListener(new WindowAdapter(){
        public void windowClosing(WindowEvent e){
          ((JDialog)e.getSource()).setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
          int result=JOptionPane.showConfirmDialog((JDialog)e.getSource(),
          ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save")+": "+
          ((JDialog)e.getSource()).getTitle(),
          ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save"),JOptionPane.YES_NO_CANCEL_OPTION);
          // Yes copies the dialog size, and the positions and sizes of visual objects, back into
          // the edited model. Objects are matched by Id, ignoring case. These values reach the
          // file only with the next save. No discards them, and Cancel keeps the dialog open.
          if(result==JOptionPane.YES_OPTION){
            JMCADDocument doc = (JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0);
            doc.window_visual_w=((JDialog)e.getSource()).getWidth();
            doc.window_visual_h=((JDialog)e.getSource()).getHeight();
            Component[] comp=((JMCADDocument)((JDialog)e.getSource()).getContentPane().getComponent(0)).getComponents();
            for(int i=0; i< comp.length; i++){
              JMCADObject obj=(JMCADObject)comp[i];
              if(obj.isVisual){
                System.out.println(obj.Id);
                Component[] comp_doc = doc.getComponents();
                for(int ii=0; ii< comp_doc.length; ii++){
                  if(((JMCADObject)comp_doc[ii]).Id.compareToIgnoreCase(obj.Id)==0){
                    ((JMCADObject)comp_doc[ii]).position_visual_x=obj.getLocation().x;
                    ((JMCADObject)comp_doc[ii]).position_visual_y=obj.getLocation().y;
                    ((JMCADObject)comp_doc[ii]).size_visual_w=obj.w;
                    ((JMCADObject)comp_doc[ii]).size_visual_h=obj.h;
                  }
                }
              }
            }
          }
          if(result!=JOptionPane.CANCEL_OPTION){
            ((JDialog)e.getSource()).setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            ((JMCADDocument)((JDialog)e.getSource()).getContentPane().getComponent(0)).Document_Calc_Stop();
          }
        }
      });
      visual.setVisible(true);
    }
 }

  void b_saveas_actionPerformed(ActionEvent e){
  if(desktop.getSelectedFrame()==null)return;
    JMCADDocument doc = (JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0);
    // The old name is kept and the field cleared, so that the save below must ask for a new file
    // through the chooser.
    String doc_name=doc.getFileName();
    doc.setFileName(null);
    b_save_actionPerformed(e);
    // If the save recorded no new name, for example because the chooser was cancelled, the
    // previous name is put back.
    if(doc.getFileName()==null&&doc_name!=null)doc.setFileName(doc_name);
  }
/**** Save Document ****/
  void b_save_actionPerformed(ActionEvent e){
  try{
    if(desktop.getSelectedFrame()==null)return;
    JMCADDocument doc = (JMCADDocument)desktop.getSelectedFrame().getContentPane().getComponent(0);
    // The frame's bounds are copied into the model before saving, so a later Open_Document
    // restores the same position and size.
    Rectangle r = desktop.getSelectedFrame().getBounds();
    doc.window_x=r.x;
    doc.window_y=r.y;
    
    doc.window_w=r.width;
    doc.window_h=r.height;
    String model_name=doc.getFileName();
    // A model without a file name gets a chooser that starts in the working directory. Cancelling
    // returns without saving anything.
    if(model_name==null){
      FileNameExtensionFilter filter = new FileNameExtensionFilter(
        ResourceBundle.getBundle("JMCAD_Internationalize").getString("Save_JMCAD_model_*.jmcad"),"jmcad");
      JFileChooser fd=null;
      try{  
        fd=new JFileChooser(".");
        fd.addChoosableFileFilter(filter);
        if(fd.showSaveDialog(this)==JFileChooser.APPROVE_OPTION){
          model_name=fd.getSelectedFile().getAbsolutePath();
        }
        else return;
      }
      catch(Exception ex){ ex.printStackTrace(); }
    }
    doc.Document_Save(model_name);
    // The file list is refreshed so that a newly created file appears in the Files tab.
    Load_List();
    }catch (Exception er){
      error(er);
    }
  }
  /**** Open Document ****/
  public void b_open_document(){
    FileNameExtensionFilter filter = new FileNameExtensionFilter(
      ResourceBundle.getBundle("JMCAD_Internationalize").getString("Open_JMCAD_model_*.jmcad"),"jmcad");
    JFileChooser fd=null;
    try{  
      fd=new JFileChooser(".");
      fd.addChoosableFileFilter(filter);
      // Several files can be chosen at once, and each opens in its own frame.
      fd.setMultiSelectionEnabled(true);
      if(fd.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
        File[] f_n=fd.getSelectedFiles();
        // Files open only while the .jmcad filter is the active one. If the all-files filter is
        // chosen, nothing opens.
        if(fd.getFileFilter().equals(filter))
        for(int i=0; i<f_n.length; i++){
          Open_Document(f_n[i].getAbsolutePath());
        }
      }
    }
    catch(Exception e){ e.printStackTrace(); }
  }

  public synchronized void Open_Document(String doc_name){
  try{
    JMCADDocument doc = JMCADDocument.Document_Open(doc_name);
    // In single mode the loaded document becomes the main window's content, with its saved bounds,
    // and the title also shows the path and the document's own name when that name is not empty.
    if(isSingle){
      NewMainFrame();
      setBounds(
        doc.window_x,
        doc.window_y,
        doc.window_w,
        doc.window_h);
      getContentPane().add(doc, BorderLayout.CENTER);
      setTitle(VERSION+" "+doc_name+(doc.doc_name.length()>0?" - "+doc.doc_name:""));
    } 
    else {
      // NewFrame leaves its new frame selected, so it is fetched back here and its empty document
      // is replaced by the loaded one. The frame stays hidden while its content and bounds change.
      NewFrame();
      JInternalFrame frame=desktop.getSelectedFrame();
      frame.setVisible(false);
      frame.getContentPane().removeAll();
      frame.setBounds(
        doc.window_x,
        doc.window_y,
        doc.window_w,
        doc.window_h);
      b_debug.setSelected(doc.Document_isDebug());
      frame.setMaximum(doc.window_max);
      frame.getContentPane().add(doc, BorderLayout.CENTER);
      // Recording the path lets a later Save write back to the same file without asking.
      doc.setFileName(doc_name);
      frame.setVisible(true);
    }
    doc.revalidate();
  }catch (Exception er){er.printStackTrace();}
  }
/**** Dialog about  ****/
  public void about() {
    // The JMCADAbout component is the body of the message dialog, which is titled with the version
    // string.
    JOptionPane.showMessageDialog(this, new JMCADAbout(), VERSION, JOptionPane.PLAIN_MESSAGE);
  }
}
