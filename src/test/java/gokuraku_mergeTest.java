/*
 * Tests for one sketch instance launched once through its main and shared by all tests: files are
 * written to a temporary folder, passed to fileSelected or validation, and checked through the
 * stored data list, the on-screen message and the merged export file. Each test starts from an
 * emptied data list, but the export target and window stay as earlier tests left them.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;

// The sketch runs as its main starts it, so the tests need a screen (xvfb-run).
class gokuraku_mergeTest {
  /**
   * Shared by every test because the sketch window is started only once.
   */
  static gokuraku_merge app;
  static String first_folder;

  @TempDir Path dir;

  @BeforeAll
  static void start() throws Exception {
    app = new gokuraku_merge();
    PApplet.runSketch(new String[] { "gokuraku_merge" }, app);
    wait_frames(5);
    // Captured before any test runs, since folderSelected in later tests changes the export
    // folder.
    first_folder = app.ex_file.export_folder;
  }

  static void wait_frames(int n) throws InterruptedException {
    int until = app.frameCount + n;
    // Polls every 50 ms for at most 200 tries, so it waits about ten seconds before failing.
    for (int i = 0; i < 200 && app.frameCount < until; i++) Thread.sleep(50);
    assertTrue(app.frameCount >= until, "the sketch draws frames");
  }

  @BeforeEach
  void clear() {
    // Needed because the sketch is shared: without it, data stored by one test would change the
    // counts that the next test expects.
    app.data.allclear();
  }

  File file(String name, String text) throws Exception {
    Path p = dir.resolve(name);
    // Creates parent folders so that names like folder/b.txt work.
    Files.createDirectories(p.getParent());
    return Files.writeString(p, text).toFile();
  }

  File leaf() throws Exception {
    // A version 2.0 file with three points numbered 0 to 2; its coordinates come back halved with
    // integer division, so 41 becomes 20.
    return file("leaf.txt", "2.0\t640\t480\tleaf.jpg\n0\t10\t20\t1\t2\t3\n1\t30\t41\t4\t5\t6\n2\t50\t60\t7\t8\t9\n");
  }

  File folder() throws Exception {
    file("folder/b.txt", "1.0\t800\t600\n0\t11\t12\t1\t2\t3\n1\t21\t22\t4\t5\t6\n");
    // A file that does not hold measurement data; the counts in the tests show it is skipped when
    // the folder is read.
    file("folder/notes.txt", "hello\nworld\n");
    return dir.resolve("folder").toFile();
  }

  static String message() throws Exception {
    // The message field is private to ShortMessage, so it is read through reflection.
    var f = gokuraku_merge.ShortMessage.class.getDeclaredField("message");
    f.setAccessible(true);
    return (String) f.get(app.shortMessage);
  }

  @Test
  void setup_makes_its_parts_and_drop_target() {
    assertNotNull(app.data);
    assertNotNull(app.im_file);
    assertNotNull(app.shortMessage);
    assertSame(app.getSurface().getNative(), app.dropTarget.getComponent());
    assertEquals(app.sketchPath(), first_folder);
  }

  @Test
  void drop_stores_valid_files_and_shows_the_message() throws Exception {
    app.fileSelected(List.of(leaf(), folder()));

    // The leaf file and b.txt count as two; notes.txt is not stored.
    assertEquals(2, app.data.num);
    gokuraku_merge.OneData a = app.data._top, b = a.next;
    assertEquals("leaf.jpg", a.filename);
    assertEquals(3, a.num);
    assertArrayEquals(new int[] { 5, 15, 25 }, java.util.Arrays.copyOf(a.px, 3));
    assertArrayEquals(new int[] { 10, 20, 30 }, java.util.Arrays.copyOf(a.py, 3));
    assertEquals("b.txt", b.filename); // no image name on line 1: the file's own name
    assertEquals(800, b.org_width);
    assertEquals("Data imported: b.txt 2 points", message());

    // the message is drawn in white inside the window while files are held
    boolean white = false;
    // The alpha byte is masked off, so any fully white pixel counts.
    for (int i = 0; i < 20 && !white; i++) { // a frame may be half drawn: look at several
      wait_frames(1);
      for (int p : app.get().pixels) white |= (p & 0xffffff) == 0xffffff;
    }
    assertTrue(white, "message drawn inside the window");

    File short_line = file("short.txt", "1.0\t800\t600\tshort.jpg\n0\t11\t12\t1\t2\n");
    app.fileSelected(List.of(short_line));
    // A refused file leaves the stored count unchanged.
    assertEquals(2, app.data.num);
    assertEquals("Error: データ形式が正しくない（一行のデータ数が少ない)", message());

    String rows = "";
    // 33 points, numbered 0 to 32, is one more than the 32-point limit.
    for (int i = 0; i < 33; i++) rows += i + "\t1\t2\t3\t4\t5\n";
    app.fileSelected(List.of(file("big.txt", "1.0\t800\t600\n" + rows)));
    assertEquals(2, app.data.num);
    assertEquals("Error: データ形式が正しくない（計測点が32点を超える）", message());
  }

  @Test
  void validation_refuses_what_is_not_measurement_data() throws Exception {
    String points = "0\t1\t2\t3\t4\t5\n";
    assertTrue(app.im_file.validation(leaf().getPath()));
    // Refused in turn: version 0, width 0, height -1, a first point not numbered 0, a header with
    // no points, and a missing file.
    assertFalse(app.im_file.validation(file("s.txt", "0\t640\t480\n" + points).getPath()));
    assertFalse(app.im_file.validation(file("w.txt", "1\t0\t480\n" + points).getPath()));
    assertFalse(app.im_file.validation(file("h.txt", "1\t640\t-1\n" + points).getPath()));
    assertFalse(app.im_file.validation(file("n.txt", "1\t640\t480\n1\t1\t2\t3\t4\t5\n").getPath()));
    assertFalse(app.im_file.validation(file("one.txt", "1\t640\t480\n").getPath()));
    assertFalse(app.im_file.validation(dir.resolve("missing.txt").toString()));
  }

  @Test
  void folder_selected_sets_the_export_file() {
    app.folderSelected(dir.toFile());
    String chosen = dir.resolve("merged.txt").toAbsolutePath().toString();
    assertEquals(chosen, app.ex_file.fullpathname);
    // A null selection keeps the export file chosen before.
    app.folderSelected(null);
    assertEquals(chosen, app.ex_file.fullpathname);
  }

  @Test
  void key_e_exports_all_and_clears() throws Exception {
    app.folderSelected(dir.toFile());
    app.keyCode = 'E';
    app.keyPressed();
    assertFalse(Files.exists(dir.resolve("merged.txt")), "nothing to export");

    app.fileSelected(List.of(leaf(), folder()));
    // keyCode is still 'E', so this exports again. The leaf coordinates are written halved, and
    // b.txt's as read.
    app.keyPressed();
    assertEquals(List.of("leaf.jpg\t2.0\t640\t480\t3\t5\t10\t15\t20\t25\t30",
                         "b.txt\t1.0\t800\t600\t2\t11\t12\t21\t22"),
                 Files.readAllLines(dir.resolve("merged.txt")));
    assertEquals(0, app.data.num);
    assertNull(app.data._top.next);
  }

  @Test
  void key_c_clears_the_data() throws Exception {
    app.fileSelected(List.of(leaf()));
    app.keyCode = 'C';
    app.keyPressed();
    assertEquals(0, app.data.num);
    assertNull(app.data._top.next);
  }
}
