/*
 * Tests the JAP window end to end: main is started once, its three text areas are found by
 * position, and the menus are driven from the test thread while Swing runs each action on the
 * event thread. click and cancel queue a menu item's doClick, then wait for its file chooser to
 * show and answer or cancel it. settle then waits until the event queue has handled the job.
 * Uncaught exceptions from any thread land in one shared static field that settle reads and
 * clears, so an action that throws fails the step that caused it. The window and the file it
 * remembers carry over from test to test.
 */
package de.allatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the JAP window as its main builds it: clicks the real menu items and
 * answers their file choosers. The window is never closed, since closing exits.
 */
public class JAPTest
{
  /**
   * The areas for source, disassembly and status, taken in the order collect finds them in the
   * content pane.
   */
  static JTextArea javaSrc;
  static JTextArea assDst;
  static JTextArea status;
  /**
   * Set by the default handler installed in start and cleared by settle.
   */
  static Throwable crash;

  /**
   * Each test gets a fresh folder, and the files JAP opens, saves and compiles live there:
   * Ok.class, for example, appears beside Ok.java.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception
  {
    // Installed before main, so exceptions thrown while the window is built or on the event thread
    // are caught from the start.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
    JAP.main(new String[0]);
    final List<JTextArea> areas = new ArrayList<JTextArea>();
    // start relies on source, assembler and status being the first three areas found.
    collect(JAP.frame.getContentPane(), JTextArea.class, areas);
    javaSrc = areas.get(0);
    assDst = areas.get(1);
    status = areas.get(2);
  }

  /**
   * Walks depth first and adds a container before its children, so a match nested inside another
   * match comes after it.
   */
  static <T> void collect(Container parent, Class<T> type, List<T> found)
  {
    for (Component c : parent.getComponents())
    {
      if (type.isInstance(c))
	found.add(type.cast(c));
      if (c instanceof Container)
	collect((Container)c, type, found);
    }
  }

  static JMenuItem item(String menu, String name)
  {
    // Every component in the matching menu must be a JMenuItem, since each is cast before its text
    // is compared.
    final JMenuBar bar = JAP.frame.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (bar.getMenu(i).getText().equals(menu))
	for (Component c : bar.getMenu(i).getMenuComponents())
	  if (((JMenuItem)c).getText().equals(name))
	    return ((JMenuItem)c);
    // Reached when no menu or no item has exactly those texts.
    throw new AssertionError("no menu item " + menu + " > " + name);
  }

  /* clicks a menu item; when answer is given, the item's file chooser is answered with it */
  static void click(String menu, String name, final File answer) throws Exception
  {
    // invokeLater, not invokeAndWait: a modal chooser keeps the click from returning until it is
    // answered, and waiting for it here would block the thread that has to answer.
    SwingUtilities.invokeLater(item(menu, name)::doClick);
    if (answer != null)
    {
      final JFileChooser chooser = showingChooser();
      // The chooser is used on the event thread, and approving it lets the waiting menu action go
      // on with the chosen file.
      SwingUtilities.invokeAndWait(() ->
      {
	chooser.setSelectedFile(answer);
	chooser.approveSelection();
      });
    }
    settle(name);
  }

  /* clicks a menu item and cancels its file chooser */
  static void cancel(String menu, String name) throws Exception
  {
    SwingUtilities.invokeLater(item(menu, name)::doClick);
    SwingUtilities.invokeAndWait(showingChooser()::cancelSelection);
    settle(name);
  }

  /* waits for the window to finish a job; a job that hangs has its processes ended, one that throws fails */
  static void settle(String name) throws Exception
  {
    // An empty task queued after the click: the queue runs tasks in order, so once this task runs,
    // every event posted before it has been handled.
    final FutureTask<Object> done = new FutureTask<Object>(() -> null);
    SwingUtilities.invokeLater(done);
    try
    {
      done.get(60, TimeUnit.SECONDS);
    }
    catch (TimeoutException te)
    {
      // Ends child processes of the test JVM, such as a compiler that never exits, so later tests
      // are not stuck behind them.
      ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
      throw new AssertionError(name + " hangs");
    }
    // Read and cleared together, so one crash fails only the step it happened in.
    final Throwable thrown = crash;
    crash = null;
    if (thrown != null)
      throw new AssertionError(name + " throws", thrown);
  }

  static JFileChooser showingChooser() throws Exception
  {
    // 200 tries at 50 ms apart, which is about ten seconds.
    for (int i = 0; i < 200; i++)
    {
      for (Window w : Window.getWindows())
      {
	final List<JFileChooser> found = new ArrayList<JFileChooser>();
	// Only showing dialogs count, because a chooser dialog that closed in an earlier step can
	// still be listed by getWindows.
	if (w instanceof JDialog && w.isShowing())
	  collect((JDialog)w, JFileChooser.class, found);
	if (!found.isEmpty())
	  return (found.get(0));
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no file chooser showed");
  }

  static void setText(final JTextArea area, final String text) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> area.setText(text));
  }

  File source(String name, String text) throws Exception
  {
    // newFile fails if the name already exists in this test's folder. The text is written in the
    // platform default charset.
    final File file = tmp.newFile(name);
    Files.write(file.toPath(), text.getBytes());
    return (file);
  }

  static String read(File file) throws Exception
  {
    return (new String(Files.readAllBytes(file.toPath())));
  }

  @Test
  public void startShowsTitledWindowWithPanesAndMenus()
  {
    assertEquals("Java Assembler Playground Version 1.1", JAP.frame.getTitle());
    final List<String> panes = new ArrayList<String>();
    // Each direct child must be a JComponent whose border is a CompoundBorder with a TitledBorder
    // outside, or a cast fails.
    for (Component c : JAP.frame.getContentPane().getComponents())
      panes.add(((TitledBorder)((CompoundBorder)((JComponent)c).getBorder()).getOutsideBorder()).getTitle());
    assertEquals(Arrays.asList("Java Source", "Java Assembler Source", "status"), panes);
    final JMenuBar bar = JAP.frame.getJMenuBar();
    final List<String> menus = new ArrayList<String>();
    for (int i = 0; i < bar.getMenuCount(); i++)
      menus.add(bar.getMenu(i).getText());
    assertEquals(Arrays.asList("File", "Build", "About"), menus);
  }

  @Test
  public void newClearsPanesAndForgetsFile() throws Exception
  {
    // Opening a file first gives the window a remembered file for New to drop.
    click("File", "Open", source("Old.java", "class Old {}"));
    setText(assDst, "some bytecode");
    // Status is emptied, so the contains checks below see only messages from later steps.
    setText(status, "");
    click("File", "New", null);
    assertEquals("", javaSrc.getText());
    assertEquals("", assDst.getText());
    assertTrue(status.getText().contains("clearing input buffer"));
    /* with the file forgotten, Compile has nothing to work on */
    click("Build", "Compile", null);
    assertTrue(status.getText().contains("no input cannot compile"));
  }

  @Test
  public void openShowsFileInSource() throws Exception
  {
    click("File", "Open", source("Hello.java", "class Hello {}\n"));
    assertEquals("class Hello {}\n", javaSrc.getText());
    cancel("File", "Open");
    assertEquals("class Hello {}\n", javaSrc.getText());
  }

  @Test
  public void saveAsksOnceThenWritesSameFile() throws Exception
  {
    click("File", "New", null);
    setText(javaSrc, "class First {}");
    final File file = new File(tmp.getRoot(), "First.java");
    // After New no file is known, so this Save asks through a chooser. The later Save passes null
    // because it must write the same file without asking.
    click("File", "Save", file);
    assertEquals("class First {}", read(file));
    setText(javaSrc, "class First { int x; }");
    click("File", "Save", null);
    assertEquals("class First { int x; }", read(file));
  }

  @Test
  public void saveAsWritesNewFile() throws Exception
  {
    click("File", "Open", source("A.java", "class A {}"));
    final File other = new File(tmp.getRoot(), "B.java");
    click("File", "Save as", other);
    assertEquals("class A {}", read(other));
    cancel("File", "Save as");
  }

  @Test
  public void compileLeavesClassOrReportsError() throws Exception
  {
    click("File", "Open", source("Ok.java", "class Ok {}"));
    click("Build", "Compile", null);
    assertTrue(new File(tmp.getRoot(), "Ok.class").exists());
    setText(javaSrc, "class Ok {");
    // Saved first, so Compile works on the broken text.
    click("File", "Save", null);
    setText(status, "");
    click("Build", "Compile", null);
    assertTrue(status.getText(), status.getText().contains("error"));
    /* more messages than a pipe holds */
    final StringBuilder big = new StringBuilder("class Big\n{\n  void m()\n  {\n");
    for (int i = 0; i < 100; i++)
      big.append("    int v" + i + " = " + "missing".repeat(100) + ";\n");
    click("File", "Open", source("Big.java", big.append("  }\n}\n").toString()));
    click("Build", "Compile", null);
    assertTrue(status.getText().contains("100 errors"));
  }

  @Test
  public void compileAndDisassembleShowsBytecode() throws Exception
  {
    click("File", "Open", source("Calc.java",
	"class Calc\n{\n  int add(int a, int b) { return a + b; }\n  long mul(long a, long b) { return a * b; }\n}\n"));
    // The item text is spelled exactly as it appears in the menu.
    click("Build", "Compile & Diassemble", null);
    assertTrue(assDst.getText(), assDst.getText().contains("iadd"));
    assertTrue(assDst.getText(), assDst.getText().contains("lmul"));
    // Any file whose name starts with JAP- that disassembly creates in the folder must be gone
    // afterwards.
    for (String name : tmp.getRoot().list())
      assertTrue(name, !name.startsWith("JAP-"));
    /* on other systems javap prints straight to JAP, here more than a pipe holds */
    final StringBuilder longer = new StringBuilder("class Long\n{\n  int m(int x)\n  {\n");
    for (int i = 0; i < 1000; i++)
      longer.append("    x = x * 3 + 1;\n");
    click("File", "Open", source("Long.java", longer.append("    return x;\n  }\n}\n").toString()));
    final String osName = System.getProperty("os.name");
    // An unknown system name takes the direct javap path that getCommandForOtherSystems checks.
    // The finally block restores the real name for the other tests.
    System.setProperty("os.name", "Plan 9");
    try
    {
      click("Build", "Compile & Diassemble", null);
    }
    finally
    {
      System.setProperty("os.name", osName);
    }
    assertTrue(assDst.getText().contains("ireturn"));
    /* cancelling the chooser of an unsaved source */
    click("File", "New", null);
    setText(status, "");
    cancel("Build", "Compile & Diassemble");
    assertTrue(status.getText().contains("no input cannot compile"));
  }

  @Test
  public void infoShowsVersionAndAddress() throws Exception
  {
    setText(status, "");
    click("About", "Info", null);
    assertTrue(status.getText().contains("Version 1.1"));
    assertTrue(status.getText().contains("http://www.jap.example/freeStuff/javaAssemblerPlayground/"));
  }

  @Test
  public void getCommandForOtherSystems() throws Exception
  {
    final String osName = System.getProperty("os.name");
    // A separate instance with its own status area, so its messages stay out of the shared window.
    final JAP app = new JAP();
    app.status = new JTextArea();
    final File dir = tmp.getRoot();
    try
    {
      System.setProperty("os.name", "Plan 9");
      // On an unknown system javap runs directly on the class name, and a compatibility warning
      // goes to status.
      assertArrayEquals(new String[] {"javap", "-c", "Calc"}, app.getCommand("Calc", dir).command);
      assertTrue(app.status.getText().contains("unknown operating system JAP will run in compatibility mode"));

      System.setProperty("os.name", "Windows 10");
      final JAP.Command command = app.getCommand("Calc", dir);
      // On Windows the command is written to a temporary script that redirects javap's output into
      // a temporary result file.
      assertEquals("javap -c Calc> " + command.tmpResult.getName(), read(command.tmpScript));
      // cmd runs that script by its path in dir, joined with a backslash. /D skips AutoRun
      // commands and /C exits once the script ends.
      assertArrayEquals(new String[] {"cmd", "/D", "/C", dir + "\\" + command.tmpScript.getName()}, command.command);
    }
    finally
    {
      System.setProperty("os.name", osName);
    }
  }
}
