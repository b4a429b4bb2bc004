/*
 * A Swing window for editing Java source, compiling it with the external javac and showing the
 * javap -c bytecode listing of the result. main builds one frame with three stacked text areas
 * (source, bytecode, status) and a menu whose handlers all share the srcFile field, so load, save,
 * compile and disassemble act on one file on disk. Compile & Disassemble saves, compiles, asks
 * getCommand for an OS-dependent Command, runs it in the source file's directory, then shows its
 * output and any temporary result file. The frame must exist before the menu and panes are built,
 * since they attach themselves to it.
 */
package de.allatia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Java Assembler Playground.
 *
 * The JAP displays a small window with two text panels and one status area.
 * In the first text panel the user can use any Java program, which will invoke a small
 * dissambleing tool behind the scenes and will display the generated assembler code
 * in the second panel.
 */


public class JAP
{
  /** this is the version constant of the JAP program */
  private final static String VERSION = "Version 1.1";

  /** main window */
  static JFrame frame;

  /** logger */
  static Logger log;

  /** area to enter the Java source code */
  JTextArea javaSrc;

  /** area to display assembler code */
  JTextArea assDst;

  /** status area */
  JTextArea status;


  /** currently loaded/saved file */
  File srcFile = null;


  public static void main(String[] args) throws Exception
  {
      /* Setup log handler */
      log = Logger.getLogger(JAP.class.getName());
      // Level.OFF silences every log.info call in the class, so the diagnostics stay in the code
      // but print nothing.
      log.setLevel(Level.OFF);

      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

      /* Instantiation of this class */
      final JAP app = new JAP();

      /* Create the main window */
      frame = new JFrame("Java Assembler Playground " + VERSION);

      // Three rows, one per createNamedScrollablePane call; the call order below fixes the order
      // from top to bottom: source, bytecode, status.
      frame.setLayout(new GridLayout(3, 1));

      // createMenu calls frame.setJMenuBar, so it must run after frame is assigned; the menu bar
      // sits outside the grid and takes no row.
      app.createMenu();
      app.createJavaSrcPane();
      app.createJavaAssPane();
      app.createStatusPane();

      frame.addWindowListener( new WindowAdapter()
      {
	  public void windowClosing(WindowEvent e)
	  {
	      // Closing the window ends the whole JVM, including any javac or javap process still
	      // being waited on.
	      System.exit(0);
	  }
      });

      // pack sizes the window from the 400x100 preferred size given to each scroll pane.
      frame.pack();
      frame.setVisible(true);

  }


  private void createMenu()
  {
    /* Menu bar */
    final JMenuBar menuBar = new JMenuBar();
    frame.setJMenuBar(menuBar);

    /* File menu */
    final JMenu fileMenu = new JMenu("File");
    menuBar.add(fileMenu);

    final JMenuItem newMenuItem = new JMenuItem("New");
    fileMenu.add(newMenuItem);
    newMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.event.InputEvent.CTRL_MASK));

    final JMenuItem loadMenuItem = new JMenuItem("Open");
    fileMenu.add(loadMenuItem);
    loadMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));

    final JMenuItem saveMenuItem = new JMenuItem("Save");
    fileMenu.add(saveMenuItem);
    saveMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));

    final JMenuItem saveAsMenuItem = new JMenuItem("Save as");
    fileMenu.add(saveAsMenuItem);

    /* Build menu */
    final JMenu buildMenu = new JMenu("Build");
    menuBar.add(buildMenu);

    final JMenuItem compMenuItem = new JMenuItem("Compile");
    buildMenu.add(compMenuItem);

    final JMenuItem cdMenuItem = new JMenuItem("Compile & Diassemble");
    cdMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_B, java.awt.event.InputEvent.CTRL_MASK));
    buildMenu.add(cdMenuItem);


    /* About menu */
    final JMenu aboutMenu = new JMenu("About");
    menuBar.add(aboutMenu);

    final JMenuItem infoMenuItem = new JMenuItem("Info");
    aboutMenu.add(infoMenuItem);

    /* File menu handling */
    loadMenuItem.addActionListener(new ActionListener()
    {
	// Open replaces the editor text with the chosen file and makes that file the target of later
	// saves and builds.
	public void actionPerformed(ActionEvent e)
	{
	    JAP.log.info("load invoked");

	    final JFileChooser chooser = new JFileChooser();
	    if (chooser.showOpenDialog(JAP.frame) != JFileChooser.APPROVE_OPTION)
		return;

	    // srcFile is set before the read, so a later Save writes back to the same file.
	    srcFile = chooser.getSelectedFile();
	    // The old bytecode listing belonged to the previous source, so it is cleared.
	    assDst.setText("");

	    status.setText("loading file: " + srcFile + "\n");
	    FileInputStream fis = null;

	    try
	    {
		fis = new FileInputStream(srcFile);
	    }
	    catch (FileNotFoundException fnfe)
	    {
		status.append("ERROR: file not found!\n");
	    }

	    // The buffer holds the file length in bytes and is filled by one read call; new String
	    // decodes it with the platform default charset.
	    byte[] input = new byte[(int)srcFile.length()];
	    try
	    {
		int x = fis.read(input);
		JAP.log.info("read " + x + " bytes");
	    }
	    catch (java.io.IOException ioe)
	    {
		status.append("ERROR: while reading file!\n");
	    }
	    javaSrc.setText(new String(input));
	}
    });

    saveMenuItem.addActionListener(new ActionListener()
    {
	public void actionPerformed(ActionEvent e)
	{
	    saveFile();
	}
    });

    newMenuItem.addActionListener(new ActionListener()
    {
	public void actionPerformed(ActionEvent e)
	{
	    status.append("clearing input buffer\n");

	    // With srcFile null, the next save goes through writeNewFile and prompts for a file name.
	    srcFile = null;
	    javaSrc.setText("");
	    assDst.setText("");
	}
    });


    saveAsMenuItem.addActionListener(new ActionListener()
    {
	public void actionPerformed(ActionEvent e)
	{
	    assDst.setText("");
	    writeNewFile();
	}
    });



    /* Build menu handling */
    compMenuItem.addActionListener(new ActionListener()
    {
	public void actionPerformed(ActionEvent e)
	{
	    compile();
	}
    });


    /* About menu handling */
    infoMenuItem.addActionListener(new ActionListener()
    {
	public void actionPerformed(ActionEvent e)
	{
	    status.append("Java Assembler Playground\n");
	    status.append(VERSION);
	    status.append("(c) by Example Author 2004\n");
	    status.append("http://www.jap.example/freeStuff/javaAssemblerPlayground/\n");
	}
    });


    /* Compile & diassemble */
    cdMenuItem.addActionListener(new ActionListener()
    {
	// Runs the full pipeline: save, compile, then disassemble the class named after the source
	// file.
	public void actionPerformed(ActionEvent e)
	{
	    JAP.log.info("compile & diassamle invoked");

	    // Saving first means javac sees the text in the editor rather than an older file; if the
	    // user cancels the save dialog, srcFile stays null and the check below stops here.
	    saveFile();
	    assDst.setText("");

	    compile();
	    if (srcFile == null)
		return;

	    JAP.log.info("compile process finished");
	    status.append("diassembling in progress ...\n");


	    /* Setting working directory */
	    File workingDir = new File(srcFile.getPath().substring(0,srcFile.getPath().lastIndexOf(srcFile.getName())));

	    /* Generating shell/bath script */
	    final Command command = getCommand(
			srcFile.getName().substring(0,srcFile.getName().lastIndexOf(".java")),
			workingDir
		    );

	    final Runtime rt = Runtime.getRuntime();
	    Process p = null;

	    JAP.log.info("diassembling file");
	    for (int i=0; i<command.command.length; i++)
		JAP.log.info("command:"+command.command[i]);

	    try
	    {
		// A null environment makes the child inherit this JVM's environment; workingDir becomes
		// its current directory.
		p = rt.exec(command.command, null, workingDir);
	    }
	    catch (java.io.IOException ioe)
	    {
		status.append("ERROR: cannot invoke javap command\n");
	    }

	    final BufferedInputStream compErr = new BufferedInputStream(p.getErrorStream());
	    final BufferedInputStream compOut = new BufferedInputStream(p.getInputStream());

	    byte[] err=null;
	    byte[] out=null;

	    try
	    {
		/* read before waiting, so that javap never blocks on a full pipe */
		out = compOut.readAllBytes();
		err = compErr.readAllBytes();
	    }
	    catch (IOException ioe)
	    {
		JAP.log.info("error reading err stream");
	    }

	    try
	    {
		JAP.log.info("waiting");
		p.waitFor();
		JAP.log.info("waiting done");
	    }
	    catch (InterruptedException ie)
	    {
		status.append("ERROR: processing aborted!\n");
	    }

	    // The exit code is only logged; failures reach the user through the stderr text shown
	    // below.
	    JAP.log.info("return=" + p.exitValue());

	    // javap stderr goes to the status area, stdout to the bytecode area; on Linux and Windows
	    // the script redirects the listing into tmpResult, so stdout there is usually empty.
	    status.append(new String(err)+"\n");
	    assDst.append(new String(out)+"\n");


	    /* Reading assembler file */
	    if (command.tmpResult != null)
	    {
		    FileInputStream fis = null;
		    try
		    {
			fis = new FileInputStream(command.tmpResult);
		    }
		    catch (FileNotFoundException fnfe)
		    {
			status.append("cannot read temporary file\n");
		    }

		    byte[] b=new byte[(int)command.tmpResult.length()];

		    try
		    {
			fis.read(b,0,(int)command.tmpResult.length());
		    }
		    catch (IOException ioe)
		    {
			status.append("error while reading temporary file\n");
		    }
		    assDst.append(new String(b)+"\n");

		    /* remove and clear all temporary files */
		    command.tmpResult.delete();
		    command.tmpScript.delete();
	    }

	    // Scrolls the bytecode area back to its first line after all the appends.
	    assDst.setCaretPosition(0);
	    status.append("... done\n");
	}
    });
  }

  private void createJavaSrcPane()
  {
    javaSrc = createNamedScrollablePane("Java Source", true);
  }

  private void createJavaAssPane()
  {
    assDst = createNamedScrollablePane("Java Assembler Source", false);
  }

  private void createStatusPane()
  {
    status = createNamedScrollablePane("status", false);
    status.setFont(new Font(status.getFont().getName(), Font.PLAIN, 10));
  }

  /**
   * Wraps a new text area in a titled, padded scroll panel and adds it straight to the frame, so
   * frame must already be set.
   */
  private JTextArea createNamedScrollablePane(String name, boolean enableState)
  {
    final JPanel thePanel = new JPanel();
    thePanel.setLayout(new BorderLayout());

    final JTextArea theArea = new JTextArea();

    final JScrollPane scrollPane = new JScrollPane(theArea);
    scrollPane.setPreferredSize(new Dimension(400, 100));

    thePanel.setBorder(BorderFactory.createCompoundBorder(
	BorderFactory.createTitledBorder(name),
	BorderFactory.createEmptyBorder(5,5,5,5)));

    thePanel.add(scrollPane);
    frame.add(thePanel);

    // A disabled area cannot be edited by the user; only the source area is created enabled.
    theArea.setEnabled(enableState);

    return (theArea);
  }

  /**
   * Writes the editor text to srcFile in the platform default encoding, replacing any earlier
   * content.
   */
  private void writeFile()
  {
    FileOutputStream fos = null;;

    try
    {
      fos = new FileOutputStream(srcFile);
    }
    catch (java.io.FileNotFoundException fnfe)
    {
      status.append("ERROR: cannot write file!\n");
    }

    final byte[] output = javaSrc.getText().getBytes();

    try
    {
      fos.write(output);
    }
    catch (java.io.IOException ioe)
    {
      status.append("ERROR: while writing file!\n");
    }
  }

  /** will compile the currently loaded Java source code */
  void compile()
  {
    // Without a file there is nothing on disk for javac to read, so the editor text is not
    // compiled.
    if (srcFile != null)
    {
	    status.append("compiling ...\n");

	    // The old class file is deleted so that a failed compile cannot leave a stale class for
	    // javap, e.g. "/a/Foo.java" gives "/a/Foo.class".
	    final File oldClassFile = new File(srcFile.getAbsolutePath().substring(0, srcFile.getAbsolutePath().lastIndexOf(".java"))+".class");
	    log.info("deleting old class file" + oldClassFile.getAbsolutePath());
	    oldClassFile.delete();

	    /* Compiling file */
	    log.info("compiling");

	    // Without a -d option javac writes the class file next to the source, which is where the
	    // disassemble step looks for it.
	    final String[] cmd = new String[2];
		 cmd[0] = "javac";
		 cmd[1] = srcFile.getAbsolutePath();

	    final Runtime rt = Runtime.getRuntime();
	    Process p = null;

	    try
	    {
	      p = rt.exec(cmd);
	    }
	    catch (IOException ioe)
	    {
	      status.append("ERROR: cannot invoke compiler command\n");
	    }

	    final BufferedInputStream compErr = new BufferedInputStream(p.getErrorStream());
	    final BufferedInputStream compOut = new BufferedInputStream(p.getInputStream());

	    byte[] err=null;
	    byte[] out=null;

	    try
	    {
	      /* read before waiting, so that javac never blocks on a full pipe; its messages go to err */
	      err = compErr.readAllBytes();
	      out = compOut.readAllBytes();
	    }
	    catch (IOException ioe)
	    {
	      log.info("error reading err stream");
	    }

	    try
	    {
	      p.waitFor();
	    }
	    catch (InterruptedException ie)
	    {
	      status.append("ERROR: compilation aborted!\n");
	    }

	    log.info("return=" + p.exitValue());

	    // javac output from both streams goes to the status area, since none of it is bytecode.
	    status.append(new String(err)+"\n");
	    status.append(new String(out)+"\n");
 	    status.append("... done!\n");
    }
    else
    {
	    status.append("no input cannot compile\n");
    }
  }

  /** will write the current source code into a new file */
  void writeNewFile()
  {
    final JFileChooser chooser = new JFileChooser();
    // Cancelling the dialog leaves srcFile unchanged and writes nothing.
    if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
      return;
    srcFile = chooser.getSelectedFile();

    status.append("saving file as "+srcFile + "\n");
    writeFile();
  }

  /** will save the current source code into its former file. if no file is known a new one must be entered */
  void saveFile()
  {
    status.append("saving file\n");
    assDst.setText("");

    // A known file is overwritten silently; otherwise the user is asked for a name first.
    if (srcFile != null)
    {
      writeFile();
    }
    else
    {
      writeNewFile();
    }
  }

  /** This method will return the commands to be executed via Runtime.exec depending on the underlying operating system */
  Command getCommand(String fileName, File workingDir)
  {
    Command command = new Command();

    /* Checking operating system */
    String osName = System.getProperty("os.name");
    log.info("OSName=" + osName);

    /* setting commands */
    command.command = null;

    // Only the exact name "Linux" selects the sh branch; other names without "Windows" fall to
    // compatibility mode.
    if (osName.compareTo("Linux")==0)
    {
      /* Unix/Linux */
      try
      {
	// The temp files are created in workingDir so the script can refer to them by bare name
	// relative to the process directory.
	command.tmpScript = File.createTempFile("JAP-", ".cmd", workingDir);
	command.tmpResult = File.createTempFile("JAP-", ".asm", workingDir);

      }
      catch (IOException e)
      {
	e.printStackTrace();
      }

      FileOutputStream fos = null;
      try
      {
	fos = new FileOutputStream(command.tmpScript);
      }
      catch (FileNotFoundException e1)
      {
	status.append("cannot create temporary file\n");
      }

      final PrintWriter pw = new PrintWriter(fos);
      // For class Foo the script holds one line such as "javap -c Foo> JAP-123.asm", sending the
      // listing into the result file.
      pw.print("javap -c " + fileName + "> " + command.tmpResult.getName());
      pw.close();

      try
      {
	fos.close();
      }
      catch (IOException e2)
      {
	status.append("cannot close temporary file\n");
      }

      // sh runs the script by its bare name, found because exec starts in workingDir.
      command.command = new String[3];
      command.command[0] = "sh";
      command.command[1] = command.tmpScript.getName();
      command.command[2] = fileName;
    }
    else if (osName.contains("Windows"))
    {
      // Windows
      try
      {
	command.tmpScript = File.createTempFile("JAP-", ".cmd", workingDir);
	command.tmpResult = File.createTempFile("JAP-", ".asm", workingDir);
      }
      catch (IOException e)
      {
	e.printStackTrace();
      }

      FileOutputStream fos = null;
      try
      {
	fos = new FileOutputStream(command.tmpScript);
      }
      catch (FileNotFoundException e1)
      {
	status.append("cannot create temporary file\n");
      }

      final PrintWriter pw = new PrintWriter(fos);
      pw.print("javap -c " + fileName + "> " + command.tmpResult.getName());
      pw.close();

      try
      {
	fos.close();
      }
      catch (IOException e2)
      {
	status.append("cannot close temporary file\n");
      }

      // cmd /D skips AutoRun commands and /C runs the script and exits; the script is given by its
      // full path.
      command.command = new String[4];
      command.command[0] = "cmd";
      command.command[1] = "/D";
      command.command[2] = "/C";
      command.command[3] = workingDir + "\\" + command.tmpScript.getName();
    }
    else
    {
      // Here no temporary files are made; javap runs directly and its listing is read from stdout.
      status.append("unknown operating system JAP will run in compatibility mode\n");
      /* default - invoke the disassembler directly */
      command.command = new String[3];

      command.command[0] = "javap";
      command.command[1] = "-c";
      command.command[2] = fileName;

    }
    return (command);
  }

  /* Used to abstract commands and associated files. */
  class Command
  {
    /**
     * Holds the argument array for Runtime.exec plus the script and result files it uses; both
     * files stay null in compatibility mode.
     */
    String   command[] = null;
    File     tmpScript = null;
    File     tmpResult = null;
  }
}
